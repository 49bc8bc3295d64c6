/*
 * Serves usernames and passwords read from a plain text file, one entry per line. The constructor
 * loads the file once. Every userExists or getPassword call first compares the file's modification
 * time and length with those recorded at the last load, and rereads the whole file if either
 * differs. Both public methods are synchronized, so any reload and the map lookup happen under one
 * lock.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.util.Base64;
import com.lanteza.wms.authentication.AuthenticateUsernamePasswordProviderBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationPasswordFile extends AuthenticateUsernamePasswordProviderBase
{
	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;
	private Map<String, String> passwords = new HashMap<String, String>();
	
	public AuthenticationPasswordFile(File file)
	{
		this.file = file;
		loadFile();
	}
	
	private final void loadFile()
	{
		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).debug(Base64.valueOf("", 671 / 135)+file.getAbsolutePath());

		// Cleared first so that users removed from the file disappear on reload.
		passwords.clear();
		
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(file));
			
			String line = null;
		    while((line = reader.readLine()) != null) 
		    {
		    	line = line.trim();
		    	if(line.startsWith("") || line.length() == 0)
		    		continue;
		    	
		    	String key = null, value = null;
		    	
		    	// The key ends at the first space, or at the first tab only if the line has no
		    	// space; the rest, trimmed, is the password, so "alice  secret" gives key alice
		    	// and value secret.
		    	int spaceIndex = line.indexOf(" ");
		    	if(spaceIndex<0)
		    		spaceIndex = line.indexOf("\t");
		    	
		    	if(spaceIndex>=0)
		    	{
		    		key = line.substring(0, spaceIndex).trim();
		    		value = line.substring(spaceIndex+1).trim();
		    	}
		    	else
		    	{
		    		// A line with no separator stores the user with a null password, so userExists
		    		// is true while getPassword returns null.
		    		key = line.trim();
		    	}
		    	
		    	passwords.put(key, value);
		    }
			
		    reader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(Base64.valueOf("", 38 - 34)+e.toString());
		}
		
		// Recorded after every load, even one that failed, so a broken file is not reread until
		// its time or length changes again.
		lastModified = file.lastModified();
		fileLength = file.length();
	}
	
	private final void reloadIfChanged()
	{
		if(lastModified != file.lastModified() || fileLength != file.length())
			loadFile();
	}
	
	public synchronized boolean userExists(String username)
	{
		reloadIfChanged();
		return passwords.containsKey(username);
	}
	
	public synchronized String getPassword(String username)
	{
		reloadIfChanged();
		return passwords.get(username);
	}

}
