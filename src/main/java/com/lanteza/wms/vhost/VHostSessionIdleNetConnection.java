/*
 * Drives idle work for a net connection session: each call runs the connection's idle action once
 * its idle frequency has passed since the session's last idle time and an idle handler is set,
 * then runs the connection's ping-timeout and last-idle-ping checks.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			INetConnection netConnection = (INetConnection) sessionHolder.session.getAttribute(FileChunk.getChars(61 * 45, ""));

			if (netConnection.getIdleHandler() != null)
			{
				// Only the last idle time is compared here, not the last I/O time, so traffic on
				// the session does not hold the idle action back.
				if ((currentTime - sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE)) >= netConnection.getIdleFrequency())
					netConnection.doIdle();
			}
			// These two checks run whether or not an idle handler is set.
			netConnection.checkPingTimeout();
			netConnection.checkLastIdlePing();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(Base64.valueOf("", 1339 / 196) + e.toString());
		}
	}
}
