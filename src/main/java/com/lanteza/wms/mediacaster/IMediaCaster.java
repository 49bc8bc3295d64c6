/*
 * Contract for a media caster. It is set up once through init with its stream item, definition,
 * application instance, id and stream extension. It then exposes its stream and settings, tracks
 * the players that register with it, reacts to network sessions opening and closing, and offers a
 * watchdog check, a forced reset and a shutdown.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);

	public IVHost getVHost();

	public String getMediaCasterId();

	public IMediaStream getStream();

	public MediaCasterItem getMediaCasterDef();

	public int getIdleTimeout();

	public MediaCasterStreamItem getMediaCasterStreamItem();

	public void forceReset();

	public boolean doWatchdog();

	public int getMediaCasterType();

	public void registerPlayer(IMediaStreamPlay player);

	public void unregisterPlayer(IMediaStreamPlay player);

	public void sessionOpened(IoSession session);

	public void sessionClosed(IoSession session);

	public void shutdown(boolean force);
}
