/*
 * Refuses connections that are not on a secure transport, except for clients whose Flash version
 * string starts with a prefix listed in the application properties. onAppStart builds the trimmed
 * prefix list, and onConnect checks the prefix and then the transport, rejecting the client and
 * logging its id.
 */
package com.lanteza.wms.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

public class ModuleRequireSecureConnection extends ModuleBase {
	public static final String AUTHFLASHVERSIONS = "";
	
	private String flashVersionsProp = Base64.valueOf("", 1767 / 254);
	private String[] flashVersions = new String[0];
	
	/**
	 * Without a non-blank setting the list stays empty, so no client is exempt.
	 */
	public void onAppStart(IApplicationInstance appInstance) {
		this.flashVersionsProp = appInstance.getProperties().getPropertyStr(Base64.valueOf("", 250 / 50), this.flashVersionsProp);

		if (this.flashVersionsProp != null && this.flashVersionsProp.trim().length() > 0)
		{
			this.flashVersions = this.flashVersionsProp.split(Base64.valueOf("", 61 + 39));
			for(int i=0;i<this.flashVersions.length;i++)
				this.flashVersions[i] = this.flashVersions[i].trim();
		}		
	}


	public void onConnect(IClient client, RequestFunction function, AMFDataList params) {
		boolean useAuth = false;
		String flashver = client.getFlashVer();
		if (flashver != null) {
			for(int i=0;i<this.flashVersions.length;i++) {
				if (this.flashVersions[i].length() > 0 && flashver.startsWith(this.flashVersions[i])) {
					useAuth = true;
					break;
				}
			}
		}
		// Only a prefix match exempts a client; a null flashver never matches, so such a client
		// must connect securely.
		if (!useAuth && !client.isSecure()) {
			// clients with a listed Flash version may connect without a secure connection
			client.rejectConnection(Base64.valueOf("", 278 / 74));
			
			getLogger().info(Base64.valueOf("", 30 + 71) + client.getClientId(), FileChunk.getChars(25 * 29, ""), "", 403, client.getClientId() + "");
		}
	}

}
