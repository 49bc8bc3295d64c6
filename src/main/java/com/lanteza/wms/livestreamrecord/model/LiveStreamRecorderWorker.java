/*
 * Calls the recorder's work() in a loop with a 125 ms sleep until quit() is requested. It then
 * clears its running flag and calls workStop() while holding the recorder's write lock, which
 * quit() and running() also use.
 */
package com.lanteza.wms.livestreamrecord.model;

public class LiveStreamRecorderWorker extends Thread
{
	private boolean runningFlag = true;
	private boolean quitRequested = false;
	private ILiveStreamRecord recorder = null;
	private int sleepIntervalMs = 125;
	private Object writeLock = null;
	
	LiveStreamRecorderWorker(ILiveStreamRecord recorder)
    {
    	this.recorder = recorder;
    	this.writeLock = recorder.getWriteLock();
    }

	public void quit()
	{
		synchronized(writeLock)
		{
			quitRequested = true;			
		}
	}
	
    public boolean running()
    {
		synchronized(writeLock)
		{
			return runningFlag;
		}
    }
    
    @Override
    public void run()
    {
    	while (true)
    	{
    		recorder.work();

    		// Quit is checked both before and after the sleep, so a request made during the sleep
    		// ends the loop without another work pass.
    		synchronized(writeLock)
    		{
    			if (quitRequested)
    			{
    				runningFlag = false;
    				recorder.workStop();
    				break;
    			}
    		}

    		try
			{
				this.sleep(sleepIntervalMs);
			}
			catch (Exception e)
			{
			}

			synchronized(writeLock)
    		{
				if (quitRequested)
				{
					runningFlag = false;
					recorder.workStop();
					break;
				}
    		}
    	}
    }
    
}
