/*
 * processNextReq parses a byte range into a list of function calls and only then runs them for the
 * client. run drains the client's queued request data until getNextRequestData returns null. While
 * run is active, thread holds the running thread. run clears both thread and the running flag, set
 * through setRunning, when it ends, all under the worker's lock.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// processes a client's received bytes: directly, or as a pooled task draining the client's queue
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	public static void processNextReq(IVHost vhost, Client client, ByteBuffer body, int pos, int len)
	{
		// The list is filled completely by parsing before any function in it is processed.
		List functions = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, body, pos, len, functions);
		RequestProcessFunctions.processFunctions(vhost, client, functions);
	}

	public void run()
	{
		synchronized (this)
		{
			thread = Thread.currentThread();
		}
		try
		{
			while (true)
			{
				RequestData requestData = client.getNextRequestData();
				if (requestData == null)
					break;
				processNextReq(client.getVHost(), client, requestData.getBuffer(), 0, requestData.getSize());
			}
		}
		catch (Exception e)
		{
			// Any exception ends this pass of the loop; it is logged with the client id, and the
			// finally block still clears the state.
			WMSLoggerFactory.getLogger(ClientWorker.class).error(client.getClientId() + ":" + e.toString());
		}
		finally
		{
			// Cleared under the same lock that isRunning and getThread use, so readers never see a
			// cleared thread with running still set.
			synchronized (this)
			{
				thread = null;
				running = false;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
