/*
 * Calls the client's own doIdle once the client's idle frequency has passed since the later of the
 * session's last I/O and last idle time; no MINA filter-chain event is fired here.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			// The client comes from notifySessionOpen in VHostSessionMap; if it is null this line
			// throws and the catch logs the message.
			long idleTimeout = sessionHolder.client.getIdleFrequency();
			long lastIOTime = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			// A frequency of zero or less, or no recorded I/O or idle time yet, skips doIdle.
			if (idleTimeout > 0 && lastIOTime != 0)
			{
				if ((currentTime - lastIOTime) >= idleTimeout)
				{
					sessionHolder.client.doIdle();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(FileChunk.getChars(93 + 48, "") + e.toString());
		}
	}
}
