/*
 * Runs a background thread that calls the module's ping at a fixed interval until doStop is
 * called. Each pass pings, sleeps, then checks the stop flag under the lock, so a stop takes
 * effect only after the current ping and sleep finish. With a null module the loop only sleeps.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * VerimatrixPinger class: This thread pings the Verimatrix server through the module at a fixed interval until stopped.
 */

public class VerimatrixPinger extends Thread
{
    protected boolean running = true;
    protected Object lock = new Object();
    protected ModuleDRMVerimatrix module = null;
    /**
     * Default interval in milliseconds: 1000 * 4 = 4000 ms.
     */
    protected int interval = (1000 * 4);

    /**
     * Set ping interval
     * 
     * @param interval
     */
    public void setInterval(int interval)
    {
        this.interval = interval;
    }

    public void setModule(ModuleDRMVerimatrix module)
    {
        this.module = module;
    }

    /**
     * Stop ping heartbeat
     */
    public void doStop()
    {
        synchronized (lock)
        {
            running = false;
        }
    }

    @Override
    public void run()
    {
        while (true)
        {
            try
            {
                if (module != null)
                    module.ping();
                Thread.currentThread();
                Thread.sleep(interval);
            }
            catch (Exception e)
            {
                // Any exception from ping or sleep, including an interrupt, is logged and the loop
                // still reaches the stop check instead of ending the thread.
                WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(Base64.valueOf("", -22 - -47) + e.toString());
            }
            synchronized (lock)
            {
                if (!running)
                    break;
            }
        }
    }

}
