package com.lanteza.wms.httpstreamer.model;

/**
 * The session found or created for an HTTP request, and whether it was created by the request.
 */
public class HTTPSessionGetResponse
{
	public IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * True only when this request created the session; the caller then records its id and
	 * announces it.
	 */
	public boolean didCreate = false;

	public HTTPSessionGetResponse()
	{
	}
}
