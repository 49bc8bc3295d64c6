/*
 * Builds a text status report of virtual hosts and their applications and returns it as the
 * response body. invoke reads an optional host and application, reloads the host configuration and
 * writes a header. It then calls writeVHostStatus for every configured host, or for just the named
 * one. writeVHostStatus in turn calls writeApplicationStatus for every application folder, or for
 * just the named application. All three methods append to one shared StringBuffer, so the order of
 * the calls is the order of the report.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;
import java.util.Map;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	
	/**
	 * Writes one host's block: its name and a running flag from isVHostRunning. Only when
	 * VHostSingleton returns an object does it add a nested section of application entries. A null
	 * app means every name from getApplicationFolderNames; otherwise only the given name is
	 * written, even if no such folder exists. The closing text is appended whether or not the
	 * nested section was written.
	 */
	private final void writeVHostStatus(Server appInstance, Map<String, VHostItem> vhostMap, StringBuffer output, String vhostName, String app)
	{
    	boolean isRunning = appInstance.isVHostRunning(vhostName);
    	
		output.append(FileChunk.getChars(1315 / 191, ""));
		output.append(Base64.valueOf("", 59 * 19)+vhostName+Base64.valueOf("", 38 + 19));
		output.append(FileChunk.getChars(-45 - -35, "")+(isRunning?Base64.valueOf("", 55 * 37):Base64.valueOf("", 700 / 227))+FileChunk.getChars(33 - 38, ""));
		
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost != null)
		{
			output.append(FileChunk.getChars(28 - -51, ""));

			if (app == null)
			{
				// This is an unchecked cast, and each element is then used as a String.
				List<String> appNames = (List<String>)vhost.getApplicationFolderNames();
				for(String appName: appNames)
				{
					writeApplicationStatus(appInstance, vhostMap, output, vhost, appName);
				}
				
			}
			else
			{
				writeApplicationStatus(appInstance, vhostMap, output, vhost, app);
			}

			output.append(FileChunk.getChars(145 / 31, ""));			
		}
		
		output.append(Base64.valueOf("", 6 + 49));
	}

	/**
	 * Writes one application's entry: its name, a running flag and its instance names. The
	 * application counts as running only when the host lists it in getApplicationNames and
	 * getApplication returns non-null. A folder with no loaded application is therefore reported
	 * as not running, with no instances.
	 */
	private final void writeApplicationStatus(Server appInstance, Map<String, VHostItem> vhostMap, StringBuffer output, IVHost vhost, String appName)
	{
		output.append(Base64.valueOf("", 2 - 58));
		
		output.append(FileChunk.getChars(13 * 19, "")+appName+FileChunk.getChars(8 + 23, ""));

		
	    boolean isApplicationRunning = false;
	    
	    String appInstanceStatus = "";
    	if (vhost.getApplicationNames().contains(appName))
    	{
    		IApplication applicationInstance = vhost.getApplication(appName);
    		if (applicationInstance != null)
    		{
    			isApplicationRunning = true;
    			
    			// Instance names are concatenated in the order getAppInstanceNames yields them,
    			// with a separator appended before every name after the first.
    			for(String ai: applicationInstance.getAppInstanceNames())
    			{
    				if (appInstanceStatus.length() > 0)
    					appInstanceStatus+="";
    				appInstanceStatus+=ai;
    			}
    		}
    	}
		   	
		output.append(FileChunk.getChars(29 * 45, "")+(isApplicationRunning?FileChunk.getChars(6 - -31, ""):FileChunk.getChars(-7 - 12, ""))+FileChunk.getChars(9 * 59, ""));

		// The instance part and its surrounding text are written only when at least one instance
		// name was collected.
		output.append(FileChunk.getChars(61 + 58, "")+(appInstanceStatus.length()>0?Base64.valueOf("", 16 - 14)+appInstanceStatus+FileChunk.getChars(82 + 75, ""):"")+Base64.valueOf("", 23 - 11));
		
		output.append(FileChunk.getChars(182 / 38, ""));
	}

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage writeQueue)
	{
		try
		{
			// Both names stay null when their parameter is absent. A null host selects the
			// all-hosts report, and a null application selects all applications of that host.
			String vhostName = null;
			String appName = null;
			
			String vhostParam = requestMessage.getQueryParam(Base64.valueOf("", 55 + 69));
			if (vhostParam != null)
				vhostName = vhostParam;

			String appParam = requestMessage.getQueryParam(Base64.valueOf("", 257 / 50));
			if (appParam != null)
				appName = appParam;

			StringBuffer outputStream = new StringBuffer();
			
			Server appInstance = Server.getInstance();
			// The configuration is reloaded before the map is read, so the report is built from
			// the reloaded host list.
			appInstance.reloadVHostConfig();

			Map<String, VHostItem> vhostMap = appInstance.getVHostList().getVHostMap();
			
			outputStream.append(Base64.valueOf("", 744 / 210));
			outputStream.append(FileChunk.getChars(27 * 31, ""));
			outputStream.append(FileChunk.getChars(35 * 41, ""));
			outputStream.append(Base64.valueOf("", 123 + 68));

	        if (vhostName == null)
	        {
		        for(String vhost:vhostMap.keySet())
		        {
	    			// This looks up the key just taken from the same map; a null value skips that
	    			// host.
	    			VHostItem vhostItem = appInstance.getVHostList().getVHostMap().get(vhost);
	    			if (vhostItem == null)
	    			{
	    				continue;
	    			}
	    			
	    			writeVHostStatus(appInstance, vhostMap, outputStream, vhost, null);		        	
		        }
	        }
	        else
	        {
	        	// A named host is reported even when it is absent from the map; its name and
	        	// running flag are still written.
	        	writeVHostStatus(appInstance, vhostMap, outputStream, vhostName, appName);
	        }

	        outputStream.append(FileChunk.getChars(-51 - -24, ""));
	        outputStream.append(Base64.valueOf("", 25 * 47));
	        
	        // getBytes with a charset name can throw UnsupportedEncodingException. The catch below
	        // then logs it without setting a response code.
	        if (outputStream.length() > 0)
	        	writeQueue.setBody(outputStream.toString().getBytes(Base64.valueOf("", 118 + 18)));
	        
	        writeQueue.setResponseCode(200);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(FileChunk.getChars(1159 / 195, "")+e.toString());
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}
	
}
