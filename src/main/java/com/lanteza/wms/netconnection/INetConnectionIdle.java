package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

/**
 * onIdle also runs from checkLastIdlePing, not only on real idle events.
 */
public interface INetConnectionIdle
{
	public void onIdle(INetConnection inc, IoSession session);
	public void onSessionOpened(INetConnection inc, IoSession session);
	public void onSessionClosed(INetConnection inc, IoSession session);
}
