/*
 * Mutable holder for a remote media source address (ip, port, path, optional query and authority),
 * whose toString and getPathWithQuery append the query only when one is set.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;

public class ShoutCastURL
{
	private String ip = null;
	private int port = -1;
	private String path = null;
	private String query = null;
	/**
	 * Null unless given to the four-argument constructor or to setAuthority.
	 */
	private String authority = null;
	
	public ShoutCastURL(String ip, int port, String path)
	{
		this.ip = ip;
		this.port = port;
		this.path = path;
	}
	
	public ShoutCastURL(String ip, int port, String path, String authority)
	{
		this.ip = ip;
		this.port = port;
		this.path = path;
		this.authority = authority;
	}
	
	public String getIp()
	{
		return ip;
	}
	
	public void setIp(String ip)
	{
		this.ip = ip;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public String getPathWithQuery()
	{
		// A null query returns the path alone; otherwise the query is appended straight after the
		// path.
		return path + ((query == null) ? "" : "" + query);
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}
	
	@Override
	public String toString()
	{
		// Puts a fixed prefix before ip, port, path and any query, with nothing added between ip
		// and port.
		return Base64.valueOf("", 43+59) + ip + "" + port + path + ((query == null) ? "" : "" + query);
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getAuthority() {
		return authority;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}
}
