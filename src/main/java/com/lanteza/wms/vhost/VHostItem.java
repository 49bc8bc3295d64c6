package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

/**
* VHostItem: A class for specifying the properties for a virtual host
* 
* <p>
* Each virtual host has a set of properties that configure:
* </p>
* 
* <p>
* <ul>
* <li>The name of the virtual host</li>
* <li>The folder where the virtual host configuration information is stored</li>
* <li>The connection limit for the entire virtual host, for all applications</li>
* <li>The various properties of the virtual host</li>
* </ul>
* </p>
*/
public class VHostItem
{
	private String name = FileChunk.getChars(35 * 29, "");
	private String configDir = "";
	private WMSProperties properties = new WMSProperties();
	private boolean visited = false;
	private int connectionLimit = 0;

	@NoMBean
	public void reset()
	{
		name = FileChunk.getChars(84 + 92, "");
		configDir = "";
		properties.clear();
		visited = false;
		connectionLimit = 0;
	}

	/** @exclude
	 * @return Returns the configDir.
	 */
	public String getConfigDir()
	{
		return configDir;
	}
	/** @exclude
	 * @param configDir The configDir to set.
	 */
	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}
	/**
	 * Gets the name of the virtual host
	 * @return String
	 */
	public String getName()
	{
		return name;
	}
	/**
	 * Sets the name of the virtual host
	 * @param name the virtual host name
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	/** @exclude
	 * @return properties.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
	/** @exclude
	 * @param properties      properties.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	/** @exclude
	 * @return Returns the visited.
	 */
	public boolean isVisited()
	{
		return visited;
	}
	/** @exclude
	 * @param visited The visited to set.
	 */
	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}
	
	/**
	 * Gets the maximum number of incoming connections for the virtual host
	 * @return int 
	 */
	public int getConnectionLimit()
	{
		return connectionLimit;
	}
	
	/**
	 * Sets the maximum number of incoming connections for the virtual host
	 * <p>
	 * If this value is greater than 0, the maximum number of incoming connections
	 * is limited to this value for all applications managed by the vhost combined.
	 * </p>
	 * @param connectionLimit the maximum number of incoming connections for the virtual host
	 */		
	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}
	
	@Override
	public String toString()
	{
		String str = ""+Base64.valueOf("", 17 * 23)+name+FileChunk.getChars(19 - -28, "")+configDir+FileChunk.getChars(79 - 17, "")+connectionLimit+FileChunk.getChars(101 - 32, "");

		String props = "";
		for (String key : (Set<String>)properties.keySet())
		{
			if (props.length()>0)
				props += " ";
			props = props + key + "" + properties.get(key);
		}
		return str+props+Base64.valueOf("", 34 + 86);
	}
}
