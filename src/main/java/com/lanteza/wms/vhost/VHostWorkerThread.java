/*
 * Worker thread that carries a request's context (client, application instance, virtual host) so
 * that log output can be tagged and logging durations updated at the right level. setClient and
 * setAppInstance fill the context and drop the cached log string; getLogContext rebuilds it lazily
 * from whatever is set; reset and clear release the context between uses. ownVHost records whether
 * the thread was built without a host; only then is the host borrowed from a client and dropped
 * again on reset or clear.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vHost = null;
	/**
	 * True when constructed with a null host, meaning the host field is filled from clients and
	 * may be cleared, not fixed for the thread's life.
	 */
	boolean ownVHost = false;
	/**
	 * Cache for getLogContext; null means it is rebuilt on the next call.
	 */
	String logContext = null;
    Client client = null;
    IApplicationInstance appInstance = null;
	
	public VHostWorkerThread(Runnable runnable, IVHost vHost)
	{
		super(runnable);
		this.vHost = vHost;
		ownVHost = vHost==null;
	}

	public VHostWorkerThread(IVHost vHost)
	{
		this.vHost = vHost;
		ownVHost = vHost==null;
	}
	
	public IVHost getVHost()
	{
		return vHost;		
	}
	
	/**
	 * Goes through setClient(null), which also empties logContext, but unlike clear() it keeps
	 * appInstance.
	 */
	public void reset()
	{
		setClient(null);
		if (ownVHost)
		{
			vHost = null;
		}
	    WMSLoggerFactory.resetMDC();
	}
	
	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		if (ownVHost)
		{
			vHost = null;
		}
	    WMSLoggerFactory.resetMDC();
	}
	
	public void clearContext()
	{
		logContext = null;
	}

    /**
     * When a client is bound, the first chain refreshes or clears client logging values and the
     * second picks whose duration to update: server, the client's host, its application instance,
     * the stream's client or the bound client. With no client, the application instance's duration
     * is updated, or the server's if there is none.
     */
    public void updateLoggingValues(String type, IMediaStream stream)
    {
        if (type.equals(Base64.valueOf("", 116 + 88)))
            Server.getInstance().updateLoggingDuration();
        if (client != null)
        {
            IClient cl = null;
            // Prefers the stream's own client, falling back to the bound client when the stream is
            // null or has no client.
            if (type.equals(FileChunk.getChars(35 * 55, "")))
            {
                if (stream != null)
                    cl = stream.getClient();
                if (cl == null)
                    cl = client;
            }
            if (type.equals(FileChunk.getChars(1201 / 242, "")))
                ((Client) cl).updateLoggingValues();
            else if (type.equals(Base64.valueOf("", 5 * 15)))
                client.updateLoggingValues();
            else
                client.clearLoggingValues();
            if (type.equals(Base64.valueOf("", 15 - 39)))
                Server.getInstance().updateLoggingDuration();
            else if (type.equals(FileChunk.getChars(1 + 109, "")))
                client.getVHost().updateLoggingDuration();
            else if (type.equals(FileChunk.getChars(9 * 37, "")) || type.equals(Base64.valueOf("", 92 + 4)))
            {
                // The client may not be attached to an application instance yet.
                if (client.getAppInstance() != null)
                    ((ApplicationInstance) client.getAppInstance()).updateLoggingDuration();
            }
            else if (type.equals(Base64.valueOf("", 100 - 70)))
                ((Client) cl).updateLoggingDuration();
            else if (type.equals(FileChunk.getChars(44 + 37, "")))
                client.updateLoggingDuration();
        }
        else
        { 
        	if (appInstance != null)
        	{
        		((ApplicationInstance) appInstance).updateLoggingDuration();	
        	}
        	else
        	{
        		Server.getInstance().updateLoggingDuration();
        	}
        }
    }
	
	public void setClient(Client client)
	{
		this.client = client;
		if (this.client != null && ownVHost)
		{
			vHost = client.getVHost();
		}
		
		clearContext();
	}
	
	/**
	 * Unlike setClient, a non-null instance replaces the host whatever ownVHost says.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		if (this.appInstance != null)
		{
			vHost = appInstance.getVHost();
		}
		
		clearContext();
	}
	

	/**
	 * Source order: the client's application instance if a client is bound (the appInstance field
	 * is then ignored, even when the client has none), else the appInstance field; without an
	 * instance, the host name; without a host, a fixed string.
	 */
	public String getLogContext()
	{
		if (logContext == null)
		{
            IApplicationInstance instance = null;
            if (client != null)
            {
            	instance = client.getAppInstance();
            }
            else
            {
            	instance = appInstance;
            }

            if (instance != null)
            {
                IVHost curVHost = instance.getVHost();
                logContext = new StringBuilder().append(curVHost.getName()).append("").append(instance.getApplication().getName()).append("").append(instance.getName()).toString();
            }
            else
            {
            	if (vHost != null)
            	{
            		logContext = vHost.getName();
            	}
            	else
            	{
            		logContext = Base64.valueOf("", 7 * 57);
            	}
            }
		}
		
		return logContext;
	}
	
}
