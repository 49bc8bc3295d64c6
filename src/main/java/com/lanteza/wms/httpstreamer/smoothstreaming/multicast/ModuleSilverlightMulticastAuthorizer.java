/*
 * Reads a property listing multicast names when the application starts, and for each non-blank
 * line gets a shared listener from the process-wide registry, keeping the returned id under that
 * name. When the application stops, it hands each kept id back, so the registry shuts down a
 * listener once no holder of its name is left. onAppStart must run first, because it is the only
 * place the map is filled. If the property is absent, nothing is acquired and a warning is logged
 * instead.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Map;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase
{
	class MyAuthorizer
	{
		String name = null;
		long idStart = 0;
	}
	private IApplicationInstance appInstance = null;
	/**
	 * Keyed by the trimmed line text; each value keeps the registry id that onAppStop must return.
	 */
	private Map<String,MyAuthorizer> myAuthorizers = new HashMap<String,MyAuthorizer>();
	
	public ModuleSilverlightMulticastAuthorizer()
	{
	}
	
    public void onAppStart(IApplicationInstance appInstance)
    {
    	this.appInstance = appInstance;
    	
    	String propName = FileChunk.getChars(3 * 9, "");
		WMSProperties wmsProperties = appInstance.getProperties();
		// A null result means the property is not set, which leads to the warning branch below.
		String multicastNames = wmsProperties.getPropertyStr(propName, null);
		if (multicastNames != null)
		{
			SmoothStreamingMulticastAuthorizers smms = SmoothStreamingMulticastAuthorizers.getInstance();
			String lines[] = multicastNames.replace("", "").split(FileChunk.getChars(4 + 81, ""));
			for(int i=0;i<lines.length;i++)
			{
				// Trimming before the length check skips blank lines, such as a trailing
				// separator.
				String line = lines[i].trim();
				if (line.length() > 0)
				{
					int pos = line.indexOf("");
					if (pos >= 0)
						line = line.substring(0, pos);
					// A new listener thread starts only if no other holder already has this name;
					// otherwise this only adds a new id to the shared entry.
					long idStart=smms.acquireAuthorizer(line);
					MyAuthorizer myAuthorizer = new MyAuthorizer();
					myAuthorizer.name=line;
					myAuthorizer.idStart=idStart;
					getLogger().info(Base64.valueOf("", 41 * 13) + appInstance.getContextStr() + Base64.valueOf("", -44 - -3) + line);
					myAuthorizers.put(line, myAuthorizer);
				}				
			}
		}
		else
		{
			getLogger().warn(Base64.valueOf("", -60 - 14) + appInstance.getContextStr() + FileChunk.getChars(55 * 15, ""));
		}
    }

    public void onAppStop(IApplicationInstance appInstance)
    {
    	SmoothStreamingMulticastAuthorizers smms = SmoothStreamingMulticastAuthorizers.getInstance();
		for(MyAuthorizer myAuthorizer: myAuthorizers.values())
		{
			getLogger().info(Base64.valueOf("", 33 * 29) + appInstance.getContextStr() + Base64.valueOf("", 57 * 61) + myAuthorizer.name);
			// Releases only this module's reference, so a listener that other holders of the name
			// share keeps running.
			smms.releaseAuthorizer(myAuthorizer.idStart);
		}
    }

}
