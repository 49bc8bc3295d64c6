/*
 * Fires a MINA idle event on an RTSP session after a timeout that prefers a value from the
 * matching RTP session over the virtual host's RTP idle frequency. That value is looked up through
 * the session info's RTSP session id in the host's RTP context, on each call until one is found,
 * and then kept in sessionIdleTimeout.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * Stays at -1 until the RTP session reports a frequency of zero or more; once set, the lookup
	 * block is skipped on all later calls.
	 */
	public long sessionIdleTimeout = -1;

	public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			if (sessionHolder.vhost == null)
				return;

			// resolve the per-session idle timeout once from the RTP session
			if (this.sessionIdleTimeout < 0)
			{
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(FileChunk.getChars(121 - 112, ""));
				if (sessionInfo != null)
				{
					String rtspSessionId = sessionInfo.getRTSPSessionId();
					if (rtspSessionId != null)
					{
						RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
						if (rtpSession != null)
						{
							int timeout = rtpSession.getIdleFrequency();
							// A negative frequency, like a missing session info, id or RTP
							// session, leaves the field at -1, so the lookup runs again on the
							// next call.
							if (timeout >= 0)
								this.sessionIdleTimeout = timeout;
						}
					}
				}
			}

			long idleTimeout = sessionHolder.vhost.getRTPIdleFrequency();
			// Only a positive per-session value overrides the host value; for example a kept 0
			// with a host frequency of 60000 gives 60000.
			if (sessionIdleTimeout > 0)
				idleTimeout = sessionIdleTimeout;
			long lastIOTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			// If both values are zero or less, or nothing has been recorded on the session yet, no
			// event fires.
			if (idleTimeout > 0 && lastIOTime != 0)
			{
				if ((currentTime - lastIOTime) >= idleTimeout)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					// The idle count is raised before the event is fired, so filters that handle
					// the event see the updated count.
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.valueOf("", 19 * 33) + e.toString());
		}
	}
}
