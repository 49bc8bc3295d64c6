/*
 * Wraps an IIOTarget as a Runnable: run marks the request running, calls the target, and logs any
 * exception. It then resets the state to idle and wakes every thread waiting on this object. The
 * getter and setter are synchronized, so other threads see each change.
 */
package com.lanteza.io;

import com.lanteza.wms.logging.WMSLoggerFactory;

/** One read of an IIOTarget run on the IOScheduler; state 0: idle, 1: queued, 2: running. */
public class IORequest implements IIORequest, Runnable
{
	private IIOTarget target = null;
	private int state = 0;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
	}

	public void run()
	{
		setState(2);
		try
		{
			target.executeIORequest();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(IORequest.class).error("IORequest.run: " + e.toString());
		}
		finally
		{
			// notifyAll needs this object's monitor; waiters are woken even when the target threw.
			synchronized (this)
			{
				state = 0;
				notifyAll();
			}
		}
	}
}
