/*
 * Fires a MINA idle event on an HTTP streaming session at the frequency set by that session's HTTP
 * streamer adapter. onIdle reads the session info attribute, takes the adapter from it, and
 * returns without firing when the holder's host or session, the session info or the adapter is
 * missing.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			if (sessionHolder.vhost == null || sessionHolder.session == null)
			{
				return;
			}

			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(Base64.valueOf("", 21 - 43));
			if (sessionInfo != null)
			{
				IHTTPStreamerAdapter adapter = sessionInfo.getHTTPStreamerAdapter();
				if (adapter != null)
				{
					long idleTimeout = adapter.getIdleFrequency();
					long lastIOTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
					// The elapsed time is measured from the last idle time alone, so with a
					// positive frequency the event repeats every frequency interval even while I/O
					// continues; lastIOTime is used only for the not-zero guard.
					long _lastIdlePing = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
					if (idleTimeout > 0 && lastIOTime != 0)
					{
						// Example: with a frequency of 10000 ms and a last idle time of 50000, a
						// call at 60000 fires and a call at 59999 does not.
						if ((currentTime - _lastIdlePing) >= idleTimeout)
						{
							sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
							sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, such as a failed cast of the attribute, is logged with its message
			// and not passed to the caller.
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.valueOf("", 742 / 204) + e.toString());
		}
	}
}
