/*
 * Fires a MINA idle event on a media caster session once it has had no I/O or idle event for the
 * caster's own idle timeout. The caster is taken from a session attribute and its timeout is read
 * again on every call.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			// If the attribute is absent, the next line throws a NullPointerException, which the
			// catch below logs, and no event fires on that call.
			IMediaCaster mediaCaster = (IMediaCaster) sessionHolder.session.getAttribute(FileChunk.getChars(127 + 93, ""));
			long idleTimeout = mediaCaster.getIdleTimeout();

			long lastIOTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// Example: with a 60000 ms timeout and a last time of 1000, a call at 61000 fires and
			// a call at 60999 does not.
			if (idleTimeout > 0 && lastIOTime != 0)
			{
				if ((currentTime - lastIOTime) >= idleTimeout)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(Base64.valueOf("", 55 * 27) + e.toString());
		}
	}
}
