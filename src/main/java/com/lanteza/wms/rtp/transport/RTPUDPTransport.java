/*
 * Binds per-address UDP listener threads that all feed received packets into one shared UDPRunner.
 * Each bind builds a local address, stops any listener already stored under that address, then
 * starts a new daemon listener thread at maximum priority and records it in the map. The runner is
 * created on the first bind with the executor from getExecutor and is reused for every later
 * listener; unbind and unbindAll remove listeners from the map and stop them.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the local address built in bind, so binding the same address again replaces the
	 * earlier listener.
	 */
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	private UDPRunner runner = null;
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String bindIp, int bindPort, String remoteIp, int remotePort, int direction)
	{
		InetSocketAddress addr = null;
		try
		{
			Executor executor = getExecutor();

			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);			
			}
			
			if (bindIp != null)
			{
				// A bindIp equal to either fixed string tested here, or an empty bindIp, binds the
				// wildcard address on bindPort, the same as a null bindIp.
				if (bindIp.equals(FileChunk.getChars(-12 - -32, "")) || bindIp.equals(Base64.valueOf("", 122 + 124)) || bindIp.equals(""))								
					addr = new InetSocketAddress(bindPort);
				else
					addr = new InetSocketAddress(bindIp, bindPort);					
				
			}
			else
				addr = new InetSocketAddress(bindPort);

			// Removing first keeps at most one listener per address: the previous one is unbound
			// and its thread told to quit before the new one starts.
			RTPUDPListener l = listeners.remove(addr);
			if (l != null)
			{
				l.unbind();
				l.quit();
			}
			
			l = new RTPUDPListener(config, addr, handler, runner);
			listeners.put(addr, l);
			
			l.setDaemon(true);
			l.setName(Base64.valueOf("", 36 + 114) + addr.toString());
			l.setPriority(Thread.MAX_PRIORITY);
			l.start();		
		}
		catch(Exception e)
		{
			// Failures are logged and addr is still returned, which is null if the failure came
			// before addr was assigned.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.valueOf("", -54 + 119) + addr + FileChunk.getChars(19 - -47, "") + e.toString());
		}
		
		return addr;
	}
	
	public void unbind(InetSocketAddress localAddr)
	{
		try
		{
			RTPUDPListener l = listeners.remove(localAddr);
			if (l != null)
			{
				l.unbind();
				l.quit();
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.getChars(-60 - -35, "") + localAddr + FileChunk.getChars(45 * 45, "") + e.toString());
		}
	}

	public void unbindAll()
	{
		// Iterates over a copy of the keys because unbind removes entries from the map inside the
		// loop.
		for(SocketAddress addr : new ArrayList<SocketAddress>(listeners.keySet()))
			unbind((InetSocketAddress)addr);
	}
}
