/*
 * Builds IAuthenticate providers from the authentication items registered on a virtual host. Both
 * createInstance overloads look the name up in the vhost's authentication list, load the item's
 * base class by reflection and call init with the item plus either the application instance or the
 * vhost. A missing item logs a warning and yields null, and a blank base class returns null at
 * once. Exceptions from lookup, class loading or init are logged with a stack trace and not
 * rethrown.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{	
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String name)
	{
		IAuthenticate authenticate = null;
		
		try
		{
			// The application instance only supplies the vhost here; with no vhost the method
			// returns null without logging anything.
			IVHost vhost = appInstance.getVHost();
			
			if (vhost != null)
			{
				AuthenticationItem authItem = vhost.getAuthenticationList().getAuthenticationItem(name);
				
				if (authItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.valueOf("", 15 - -15)+name);
				} 
				else
				{
					String baseClass = authItem.getBaseClass();
					
					if (baseClass == null || baseClass.length() == 0)
						return null;
					
					// Class.forName plus newInstance needs an accessible no-argument constructor,
					// and a class that is not an IAuthenticate fails the cast and lands in the
					// catch below.
					authenticate = (IAuthenticate)Class.forName(baseClass).newInstance();
					
					if(authenticate != null)
						authenticate.init(appInstance, authItem);
				}
			}
			
		} 
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.valueOf("", 272 / 81)+e.toString());
			e.printStackTrace();
		}

		return authenticate;
	}

	/**
	 * Same lookup as the overload above, for callers that only have a vhost; the provider is
	 * initialized against the vhost instead of an application instance.
	 */
	public static IAuthenticate createInstance(IVHost vhost, String name)
	{
		IAuthenticate authenticate = null;
		
		try 
		{
			if (vhost != null)
			{
				AuthenticationItem authItem = vhost.getAuthenticationList().getAuthenticationItem(name);
				
				if (authItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.valueOf("", 19 * 41)+name);
				} 
				else
				{
					String baseClass = authItem.getBaseClass();
					
					if (baseClass == null || baseClass.length() == 0)
						return null;
					
					authenticate = (IAuthenticate)Class.forName(baseClass).newInstance();

					if(authenticate != null)
						authenticate.init(vhost, authItem);
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.valueOf("", 23 - 50)+e.toString());
			e.printStackTrace();
		}
		
		return authenticate;
	}
}
