/*
 * Runs module.doWork in a loop on its own thread, with a pause of interval milliseconds between
 * calls, until stopWorker is called. The running flag is read and written under the worker's own
 * lock. It is checked before and after each doWork, so a stop takes effect after the current call
 * finishes or after the pause ends.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread 
{
	private boolean running = true;
    private int interval = 500;	// milliseconds
    private ModuleDRMBuyDRM module = null;

    public BuyDRMWorker(ModuleDRMBuyDRM module)
    {
    	this.module = module;
    }
    
    public void stopWorker()
    {
    	synchronized (this)
		{
    		running = false;
		}
    }
    
    public int getInterval()
    {
		return interval;
	}
    
	public void setInterval(int interval)
    {
		this.interval = interval;
	}

	public void run()
	{
		
		// An exception from doWork or an interrupted sleep is only logged. The loop keeps going
		// until running is false.
		while(true)
		{
			synchronized (this)
			{
				if (!running)
					break;				
			}
			
			try
			{
				module.doWork();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(Base64.valueOf("", 1238 / 206)+e.toString());
			}
			synchronized (this)
			{
				if (!running)
					break;				
			}
			
			long ms = interval;
			
			try
			{
				Thread.currentThread().sleep(ms);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(FileChunk.getChars(-17 - -53, "")+e.toString());
			}
		}

	}
	
}
