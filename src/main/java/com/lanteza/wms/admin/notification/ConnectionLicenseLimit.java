/*
 * Holds five mutable strings (virtual host, application, application instance, IP address and
 * referrer), set and read through getter/setter pairs and rendered together by toString. Each
 * field starts as null and stays null until its setter is called.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
	/**
	 * The fields are package-private, so classes in the same package can read or change them
	 * without going through the setters.
	 */
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;
	
	public ConnectionLicenseLimit()
	{
		super();
	}
	
	public String getApplicationInstanceName() {
		return applicationInstanceName;
	}

	public void setApplicationInstanceName(String applicationInstanceName) {
		this.applicationInstanceName = applicationInstanceName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	@Override
	public String toString()
	{
		// Each field is appended after a label string returned by Base64.valueOf or
		// FileChunk.getChars. A null field is appended as the text "null".
		StringBuffer sb = new StringBuffer();
		
		// encoded segments are decoded at runtime
		sb.append(Base64.valueOf("\u001a5528=+inlOmfci{lFbadz5k",14+107));
		sb.append(FileChunk.getChars(669/198,"uljusFhgn"+1)+vhostName);
		sb.append(FileChunk.getChars(51-26,"5{klqw|aukljKgjm"+4)+applicationName);
		sb.append(FileChunk.getChars(339/78,"(dvwd`ijxdaaY"+'\177'+"agu{urVxw~"+(char)33)+applicationInstanceName);
		sb.append(Base64.valueOf(")owImnyi~}"+(char)50,352/60)+ipAddress);
		sb.append(Base64.valueOf("(wcam{xn~"+(char)48,573/135)+referrer);
		// The closing brace is the only literal text, appended after the last field.
		sb.append("}");
		
		return sb.toString();
	}
}
