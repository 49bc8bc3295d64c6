/*
 * Binds UDP endpoints through Apache MINA, either as a connector toward a remote address
 * (direction 2) or as a datagram acceptor, and tracks each one in the acceptors map under the
 * address the caller asked for. bind first reserves that address through acquireSocketAddress
 * under the shared socket lock, then builds a filter chain that dispatches events on the
 * transport's executor, and releases the reservation again if setup does not succeed. unbind and
 * unbindAll remove holders, release their addresses, unbind acceptors and close the handler's
 * active sessions, while the packet-count getters read from each holder's handler.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Maps the requested address to its holder; the holder's bindAddress can differ when bind fell
	 * back to the wildcard address. Writes are synchronized on the map, the count getters read it
	 * without the lock.
	 */
	Map<InetSocketAddress, AcceptorHolder>acceptors = new HashMap<InetSocketAddress, AcceptorHolder>();
	
	/**
	 * Holds what unbind needs to tear down one endpoint; acceptor stays null for connector
	 * endpoints.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}
	
	/**
	 * Probes an address by opening a DatagramSocket on it and closing it at once; any exception on
	 * open, such as the address being in use, yields false.
	 */
	private final boolean isSocketAvailable(InetSocketAddress address)
	{
		boolean result = false;
		
		DatagramSocket s = null;

		try
		{
			s = new DatagramSocket(address);
			result = true;
		}
		catch(Exception e) {}
		
		try
		{
			if (s != null)
				s.close();
			s = null;
		}
		catch(Exception e) {}
		
		return result;
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String bindIp, int bindPort, String remoteIp, int remotePort, int direction)
	{
		InetSocketAddress addr = null;
		
		if (bindIp == null)
			addr = new InetSocketAddress(bindPort);
		else
			addr = new InetSocketAddress(bindIp, bindPort);
		
		InetSocketAddress bindAddr = addr;
		
		boolean isSocketPrepared = false;
		
		synchronized(getSocketLock())
		{
			// The reservation runs under the shared socket lock so two binds cannot both acquire
			// the same address; on failure a warning is logged and bind returns null without any
			// MINA call.
			if (!acquireSocketAddress(bindAddr))
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.valueOf("", 63 * 61) + loggingContextStr + Base64.valueOf("", 82 - 28) + bindAddr.toString());
			}
			else
			{
				if (bindIp != null)
				{
					// If the specific IP cannot be opened, the endpoint falls back to the wildcard
					// address on the same port while the reservation and map key stay on addr.
					// Example: a requested IP that fails the probe on port 6970 gives bindAddr as
					// the wildcard address on 6970, addr still holding the requested IP.
					if (!isSocketAvailable(bindAddr))
					{
						bindAddr = new InetSocketAddress(bindPort);
					}
				}
				
				isSocketPrepared = true;
			}
		}
		
		
		if (!isSocketPrepared)
			return null;
		
		Executor executor = getExecutor();
		
		boolean isInitialized = false;

		try
		{
			// direction 2 connects to the remote address; other directions bind an acceptor
			if (direction == 2)
			{
				InetSocketAddress remoteAddress = null;
				// With remotePort of 0 or less, remoteAddress stays null and is passed to connect
				// as null.
				if (remotePort > 0)
				{
					if (remoteIp == null)
						remoteAddress = new InetSocketAddress(remotePort);
					else
						remoteAddress = new InetSocketAddress(remoteIp, remotePort);					
				}

				DatagramConnectorConfig connCfg = new DatagramConnectorConfig();
				// Connectors come round-robin from the transport manager, so several binds can
				// share one MINA connector and its session recycler.
				UDPTransportUnicastConnector connector = rtpContext.getUDPTransportManager().getNextConnector();
				// MANUAL thread model plus the ExecutorFilter added last means session events run
				// on this transport's executor.
				connCfg.setThreadModel(ThreadModel.MANUAL);
				connCfg.getFilterChain().addLast(Base64.valueOf("", 61 * 27), new ExecutorFilter(new ExecutorExecutor(executor)));
				connCfg.setSessionRecycler(connector.getRecycler());
				
				IoSessionConfig recvSessionConfig = connCfg.getSessionConfig();
				// The caller's datagram settings are applied only when a config is given and
				// MINA's session config is a DatagramSessionConfig.
				if (config != null && recvSessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)recvSessionConfig);

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, bindAddr, rtpContext);
				DatagramConnector conn = connector.getConnector();
				
				boolean isConnected = false;
				String reason = Base64.valueOf("", 31 + 91);
				try
				{
					// Connect failures are caught here only to record the reason for the log line;
					// they never reach the outer catch.
					conn.connect(remoteAddress, bindAddr, handlerAdapter, connCfg);
					isConnected = true;
						
				}
				catch (Exception e)
				{
					reason = e.toString();
				}
				
				if (isConnected)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.valueOf("", 328 / 95) + loggingContextStr + FileChunk.getChars(17 * 11, "") + bindAddr.toString() + Base64.valueOf("", 16 - 15) + (remoteAddress == null ? FileChunk.getChars(62 - -30, "") : remoteAddress.toString()));
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.valueOf("", 21 * 9) + loggingContextStr + Base64.valueOf("", 34 - -38) + bindAddr.toString() + FileChunk.getChars(42 + 72, "") + reason);					

				
				// Set whether or not the connect succeeded, so a failed connect still keeps the
				// reservation and stores a holder whose acceptor is null.
				isInitialized = true;
				
				synchronized(acceptors)
				{
					acceptors.put(addr, new AcceptorHolder(handlerAdapter, null, direction, bindAddr));
				}
			}
			else
			{
				DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();			
				UDPTransportUnicastAcceptor acceptor = rtpContext.getUDPTransportManager().getNextAcceptor();

				acceptorConfig.setThreadModel(ThreadModel.MANUAL);
				acceptorConfig.getFilterChain().addLast(Base64.valueOf("", -1 - -4), new ExecutorFilter(new ExecutorExecutor(executor)));
				// Sessions stay open when the acceptor unbinds; unbind and unbindAll close the
				// handler's active sessions themselves.
				acceptorConfig.setDisconnectOnUnbind(false);
				acceptorConfig.setSessionRecycler(acceptor.getRecycler());
				
				
				IoSessionConfig recvSessionConfig = acceptorConfig.getSessionConfig();
				if (config != null && recvSessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)recvSessionConfig);

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, bindAddr, rtpContext);
				DatagramAcceptor da = acceptor.getAcceptor();
				
				boolean isBound = false;
				String reason = FileChunk.getChars(-45 - 29, "");
				try
				{
					da.bind(bindAddr, handlerAdapter, acceptorConfig);
					isBound = true;
						
				}
				catch (Exception e)
				{
					reason = e.toString();
				}
				
				if (isBound)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.valueOf("", -12 - -52) + loggingContextStr + Base64.valueOf("", 27 - 28) + bindAddr.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.valueOf("", 11 - -58) + loggingContextStr + FileChunk.getChars(96 + 12, "") + bindAddr.toString() + Base64.valueOf("", 5 * 63) + reason);					

				
				// For acceptors success follows the bind result; a failed bind stores no holder
				// and the reservation is released below.
				isInitialized = isBound;
				
				synchronized(acceptors)
				{
					if (isBound)
						acceptors.put(addr, new AcceptorHolder(handlerAdapter, da, direction, bindAddr));
				}
				
			}
		}
		catch(Exception e)
		{
			// Setup exceptions outside the inner try blocks land here and leave isInitialized as
			// it was, normally false.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.getChars(257 / 67, "") + loggingContextStr + FileChunk.getChars(46 - -5, "") + e.toString());
			e.printStackTrace();
		}
		
		if (!isInitialized)
		{
			// addr is always non-null here, so a failed initialization always releases the
			// reservation.
			if (addr != null)
			{				
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.valueOf("", -55 - -45) + loggingContextStr + Base64.valueOf("", 124 - 21) + addr.toString());
				releaseSocketAddress(addr);
			}
		}
			
		// Callers get the requested address, not a fallen-back bindAddr; that address is the key
		// for unbind and the count getters.
		return isInitialized ? addr : null;
	}
	
	public void unbindAll()
	{
		try
		{
			// The map is copied and cleared under its lock and torn down outside it, so the lock
			// is not held during MINA calls.
			Map<InetSocketAddress, AcceptorHolder> temp = new HashMap<InetSocketAddress, AcceptorHolder>();
			
			synchronized(acceptors)
			{
				temp.putAll(acceptors);
				acceptors.clear();
			}
			
			for(InetSocketAddress addr : temp.keySet())
			{
				AcceptorHolder acceptorAdapter = temp.get(addr);
				if(acceptorAdapter != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(29 * 41, "") + loggingContextStr + FileChunk.getChars(57 * 55, "") + addr.toString());
					// The reservation is released before the endpoint is unbound; teardown errors
					// are swallowed so one failing endpoint does not stop the others.
					releaseSocketAddress(addr);
					try
					{
						if (acceptorAdapter.acceptor != null)
							acceptorAdapter.acceptor.unbind(acceptorAdapter.bindAddress);
						acceptorAdapter.handlerAdapter.unbind();
						for (IoSession session : acceptorAdapter.handlerAdapter.getActiveSessions())
							session.close();
					}
					catch(Exception ex) {}
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.getChars(-50 - 29, "") + loggingContextStr + Base64.valueOf("", 1106 / 204) + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public long getReceivedPacketCount(InetSocketAddress bindAddr)
	{
		long ret = 0;
		// An address with no holder reports 0; the key must be the address bind returned.
		AcceptorHolder acceptor = acceptors.get(bindAddr);
		if (acceptor != null)
			ret = acceptor.handlerAdapter.getReceivedPacketCount();
		return ret;
	}
	
	@Override
	public long getSentPacketCount(InetSocketAddress bindAddr)
	{
		long ret = 0;
		AcceptorHolder acceptor = acceptors.get(bindAddr);
		if (acceptor != null)
			ret = acceptor.handlerAdapter.getSentPacketCount();
		return ret;
	}
	
	/**
	 * Same teardown as unbindAll for one address, logging sent and received counts first; an
	 * unknown address does nothing.
	 */
	public void unbind(InetSocketAddress addr)
	{
		AcceptorHolder acceptorAdapter = null;
		
		synchronized(acceptors)
		{
			acceptorAdapter = acceptors.remove(addr);
		}
		
		try
		{
			if (acceptorAdapter != null)
			{
				
				long pktrecv = acceptorAdapter.handlerAdapter.getReceivedPacketCount();
				long pktsent = acceptorAdapter.handlerAdapter.getSentPacketCount();

				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.valueOf("", 25 * 29) + loggingContextStr + Base64.valueOf("", 29 * 17) + addr.toString() + FileChunk.getChars(9 + 63, "") + pktsent + FileChunk.getChars(836 / 145, "") + pktrecv);
				releaseSocketAddress(addr);
				try
				{
					if (acceptorAdapter.acceptor != null)
						acceptorAdapter.acceptor.unbind(acceptorAdapter.bindAddress);
					acceptorAdapter.handlerAdapter.unbind();
					for (IoSession session : acceptorAdapter.handlerAdapter.getActiveSessions())
						session.close();
				}
				catch(Exception ex) {}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.getChars(86 - 48, "") + loggingContextStr + FileChunk.getChars(-16 - -5, "") + e.toString());
			e.printStackTrace();
		}
	}

	
}
