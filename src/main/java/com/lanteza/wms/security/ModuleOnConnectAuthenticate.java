/*
 * Checks connecting clients against a username and password taken from the connect parameters.
 * onAppStart must run first: it reads a provider class name and a password file path from
 * application properties. It expands placeholders in the path with the vhost name, vhost home
 * path, application name and instance name. In onConnect a configured provider class takes
 * precedence over the password file. A missing credential, a mismatch or any exception rejects the
 * connection.
 */
package com.lanteza.wms.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleOnConnectAuthenticate extends ModuleBase
{
	public static final String AUTHPASSWORDFILEPATH = "";
	/**
	 * Set only by onAppStart when a path is configured; used as the fallback password source.
	 */
	private File passwordFile = null;
	private String usernamePasswordProviderClass = null;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		
		String filePath = props.getPropertyStr(FileChunk.getChars(24 - -21, ""), AUTHPASSWORDFILEPATH);
		usernamePasswordProviderClass = props.getPropertyStr(FileChunk.getChars(37+4, ""), usernamePasswordProviderClass);

		if (filePath != null)
		{
			Map<String, String> subValues = new HashMap<String, String>();
			
			IVHost vhost = appInstance.getVHost();
			subValues.put(Base64.valueOf("", 21*19), vhost.getName());
			subValues.put(FileChunk.getChars(56 - -26, ""), vhost.getHomePath());
			subValues.put(FileChunk.getChars(88+98, ""), appInstance.getApplication().getName());
			subValues.put(Base64.valueOf("", 11 - -4), appInstance.getName());
			
			filePath = SystemUtils.expandEnvironmentVariables(filePath, subValues);
			
			passwordFile = new File(filePath);
		}
		
		if (passwordFile != null)
			getLogger().info(Base64.valueOf("", 872/185)+passwordFile.getAbsolutePath());
		if (usernamePasswordProviderClass != null)
			getLogger().info(Base64.valueOf("", 44-18)+usernamePasswordProviderClass);
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean ok = false;
		String user = null;
		try
		{
			// Indexes 3 and 4 are read below, so at least five parameters are needed; with fewer,
			// ok stays false and the client is rejected.
			if (params.size()>4)
			{
				user = params.getString(3);
				String password = params.getString(4);
				if (user != null && password != null)
				{
					IAuthenticateUsernamePasswordProvider usernamePassword = null;
					
					if (usernamePasswordProviderClass != null)
					{
						// A new provider instance is built for every connection attempt rather
						// than once at start-up.
						usernamePassword = AuthenticationUtils.createUsernamePasswordProvider(usernamePasswordProviderClass);
					}
					else if (passwordFile != null)
					{
						usernamePassword = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
					}
					
					if (usernamePassword != null)
					{
						// The provider gets the client before lookup, so a lookup can depend on
						// the connecting client.
						usernamePassword.setClient(client);
						
						String filePassword = usernamePassword.getPassword(user);
						// A user with no stored password gets null here and is rejected; the match
						// is an exact case-sensitive string comparison.
						if (filePassword != null && filePassword.equals(password))
						{
							ok = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures from provider creation or lookup end in rejection rather than propagating
			// to the caller.
			getLogger().error(FileChunk.getChars(-63 - -38, "")+e.toString());
			ok = false;
		}
		
		if (!ok)
		{
			// user may still be null here when too few parameters were sent.
			client.rejectConnection(Base64.valueOf("", 25*21)+client.getClientId()+Base64.valueOf("", 1591/239)+user);
		}
		else
		{
			client.acceptConnection();
		}
	}
}
