/*
 * Extends the session settings class with an accept backlog, a connect timeout in milliseconds and
 * a read buffer size, and copies all of these onto acceptor and connector configurations.
 * configureSocketAcceptor and configureSocketConnector each set their own options. Both hand the
 * nested session config to applySessionConfig, which copies reuse-address, buffer sizes, traffic
 * class, keep-alive, out-of-band inline, linger and no-delay from this object. In every method, an
 * exception stops the remaining copies and is logged as an error instead of being thrown.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	private int acceptorBackLog = 100;
	/**
	 * Milliseconds; configureSocketConnector converts this to whole seconds.
	 */
	private int connectionTimeout = 10000;
	/**
	 * Acts as a floor for the receive buffer in applySessionConfig.
	 */
	private int readBufferSize = 	65000;
	
	private final void applySessionConfig(SocketSessionConfig socketSessionConfig)
    {
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// Dropping the logger when debug is off lets every later null check skip building the
		// before-and-after debug messages.
		if (!logger.isDebugEnabled())
			logger = null;
		
		try
		{
			// Each step logs the target's current value next to this object's value before
			// overwriting it, so a debug log shows exactly what changed.
			if (logger != null)
				logger.debug(FileChunk.getChars(-60 - -28,"")+socketSessionConfig.isReuseAddress()+FileChunk.getChars(28-33,"")+isReuseAddress());
			socketSessionConfig.setReuseAddress(isReuseAddress());
			
			if (logger != null)
				logger.debug(Base64.valueOf("",48-50)+socketSessionConfig.getReceiveBufferSize()+FileChunk.getChars(50+49,"")+getReceiveBufferSize());
			socketSessionConfig.setReceiveBufferSize(getReceiveBufferSize());

			if (logger != null)
				logger.debug(FileChunk.getChars(861/143,"")+socketSessionConfig.getReceiveBufferSize()+FileChunk.getChars(59*55,"")+getReadBufferSize());
			// This second set replaces the first, so the receive buffer ends at least as large as
			// the read buffer. A receive size of 8192 with a read size of 65000 gives 65000, while
			// a receive size of 131072 stays 131072.
			socketSessionConfig.setReceiveBufferSize(Math.max(getReceiveBufferSize(), getReadBufferSize()));
			

			if (logger != null)
				logger.debug(Base64.valueOf("",53*37)+socketSessionConfig.getSendBufferSize()+Base64.valueOf("",123-79)+getSendBufferSize());
			socketSessionConfig.setSendBufferSize(getSendBufferSize());

			if (logger != null)
				logger.debug(Base64.valueOf("",73+14)+socketSessionConfig.getTrafficClass()+Base64.valueOf("",63 - -30)+getTrafficClass());
			socketSessionConfig.setTrafficClass(getTrafficClass());
			
			if (logger != null)
				logger.debug(Base64.valueOf("",13*33)+socketSessionConfig.isKeepAlive()+FileChunk.getChars(-19-56,"")+isKeepAlive());
			socketSessionConfig.setKeepAlive(isKeepAlive());
			
			if (logger != null)
				logger.debug(Base64.valueOf("",119+1)+socketSessionConfig.isOobInline()+FileChunk.getChars(13*61,"")+isOobInline());
			socketSessionConfig.setOobInline(isOobInline());
			
			if (logger != null)
				logger.debug(FileChunk.getChars(649/168,"")+socketSessionConfig.getSoLinger()+FileChunk.getChars(118+122,"")+getSoLinger());
			socketSessionConfig.setSoLinger(getSoLinger());
			
			if (logger != null)
				logger.debug(Base64.valueOf("",1431/236)+socketSessionConfig.isTcpNoDelay()+Base64.valueOf("",37+85)+isTcpNoDelay());
			socketSessionConfig.setTcpNoDelay(isTcpNoDelay());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.getChars(-40+122,"")+e.toString());
		}
    }
	
	public void configureSocketConnector(SocketConnectorConfig socketConnectorConfig)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			SocketSessionConfig socketSessionConfig = socketConnectorConfig.getSessionConfig();
			// Session settings are applied before the timeout. A failure inside applySessionConfig
			// is caught there, so the timeout is still set.
			if (socketSessionConfig != null)
				applySessionConfig(socketSessionConfig);
			
			// Integer division truncates, so 10000 ms gives 10 seconds and 1500 ms gives 1.
			int connectTimeoutSeconds = getConnectionTimeout()/1000;
			
			// Timeouts under one second, including zero and negative values, would truncate to 0
			// or less, so they are raised to 1.
			if (connectTimeoutSeconds < 1)
				connectTimeoutSeconds = 1;

			if (logger != null)
				logger.debug(FileChunk.getChars(9+57,"")+socketConnectorConfig.getConnectTimeout()+Base64.valueOf("",126-62)+connectTimeoutSeconds);
			socketConnectorConfig.setConnectTimeout(connectTimeoutSeconds);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.getChars(31*57,"")+e.toString());
		}
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig socketAcceptorConfig)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		try
		{
			if (logger != null)
				logger.debug(Base64.valueOf("",35-45)+socketAcceptorConfig.isReuseAddress()+FileChunk.getChars(9 - -8,"")+isReuseAddress());
			// If this throws, the shared catch skips both the backlog and the session settings
			// that follow.
			socketAcceptorConfig.setReuseAddress(isReuseAddress());
			
			socketAcceptorConfig.setBacklog(getAcceptorBackLog());
			
			SocketSessionConfig socketSessionConfig = socketAcceptorConfig.getSessionConfig();
			if (socketSessionConfig != null)
				applySessionConfig(socketSessionConfig);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.valueOf("",328/105)+e.toString());
		}
	}
	
	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}
	
	public void setAcceptorBackLog(int backLog)
	{
		this.acceptorBackLog = backLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}
	
}
