/*
 * Carries a handler's verdict as one of three action codes, plus a description that the session
 * code sets only when closing.
 */
package com.lanteza.wms.protocol.wowz;

public class WOWZProtocolMsgResponse
{
	public static final int ACTION_CONTINUE = 0;
	public static final int ACTION_SKIP = 1;
	public static final int ACTION_CLOSE = 2;

	public int action = ACTION_CONTINUE;
	public String description = null;

	public WOWZProtocolMsgResponse(int action, String description)
	{
		this.action = action;
		this.description = description;
	}
}
