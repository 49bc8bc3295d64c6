/*
 * Adds path matching, authentication method, request filters and an init step.
 */
package com.lanteza.wms.http;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public boolean canHandle(String path);
	public String getAuthenticationMethod();
	public String getRequestFilters();
	public void init();
	public void setAuthenticationMethod(String authenticationMethod);
	public void setRequestFilters(String filters);
}
