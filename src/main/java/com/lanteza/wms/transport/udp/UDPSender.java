/*
 * Sends queued byte arrays through their IUDPSender on an Executor, one task at a time, because
 * the scheduled flag allows only one run task to be pending or running. run polls under the lock
 * but sends outside it. It clears scheduled only on finding the queue empty under the lock, so an
 * item added meanwhile is either drained or starts a new task.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

public class UDPSender implements Runnable
{
	private Executor executor = null;
	private LinkedList<SendItem> queue = new LinkedList<SendItem>();
	private boolean scheduled = false;
	private Object lock = new Object();

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(IUDPSender sender, byte[] data, int off, int len)
	{
		// The copy lets the caller reuse its buffer after this returns.
		byte[] copy = new byte[len];
		System.arraycopy(data, off, copy, 0, len);

		synchronized (lock)
		{
			queue.add(new SendItem(sender, copy));
			if (!scheduled)
			{
				scheduled = true;
				executor.execute(this);
			}
		}
	}

	public void run()
	{
		while (true)
		{
			SendItem item = null;
			synchronized (lock)
			{
				item = queue.poll();
				if (item == null)
				{
					scheduled = false;
					break;
				}
			}

			try
			{
				item.sender.handleSendMessage(item.data, 0, item.data.length);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(UDPSender.class).error("UDPSender.run: " + e.toString());
			}
		}
	}

	class SendItem
	{
		IUDPSender sender = null;
		byte[] data = null;

		public SendItem(IUDPSender sender, byte[] data)
		{
			this.sender = sender;
			this.data = data;
		}
	}
}
