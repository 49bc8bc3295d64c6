/*
 * Answers every SIP request method with the same refusal. Each public handler checks the constant
 * flag and passes its request to addForbiddenResponse. That method builds one 403 response, echoes
 * the request's CSeq number and method, and copies up to four request headers when they are
 * present. It then adds a header naming the supported methods and appends the response to the
 * caller's collection. No handler reads or changes the session argument.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore
{
	/**
	 * Final and set to true, so every handler below always adds the 403 response.
	 */
	private static final Boolean enabled = true;

	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";

	/**
	 * Builds a complete response from the request alone, so the result is the same whatever the
	 * request's method or body.
	 */
	private static void addForbiddenResponse(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages rtspResponse)
	{
		SIPResponseMessage resp = new SIPResponseMessage();
		resp.setResponseCode(403);
		resp.setResponseMessage(FileChunk.getChars(2597, ""));
		// Echoing the request's CSeq number and method lets the peer match this reply to its
		// request; getCSeq falls back to 0 when the value is absent or not numeric.
		resp.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());
		// Each of the four request headers is copied only when the request carried it, so a
		// request with none of them gets a response without them.
		String session = sipRequest.getHeader(Base64.valueOf("", 121+62));
		if (session != null)
			resp.setHeader(Base64.valueOf("", 25-19), session);
		String context = sipRequest.getHeader(Base64.valueOf("cthe", 1090/184));
		if (context != null)
			resp.setHeader(FileChunk.getChars(117-51, ""), context);
		String userAgent = sipRequest.getHeader(FileChunk.getChars(-64, "4."));
		if (userAgent != null)
			resp.setHeader(Base64.valueOf("", 269/82), userAgent);
		String transport = sipRequest.getHeader(Base64.valueOf("", 543/133));
		if (transport != null)
			resp.setHeader(FileChunk.getChars(395/75, ""), transport);
		// Set unconditionally, so every refusal also lists the methods named in this literal.
		resp.setHeader(Base64.valueOf("", 9*5), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");

		// The response is appended to the collection the caller passed in; this method does not
		// send anything.
		rtspResponse.addMessage(resp);
	}

	/**
	 * Every public handler in this class has this same shape, differing only in name.
	 */
	public static void invite(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages rtspResponse)
	{
		if (enabled)
			addForbiddenResponse(rtspSession, sipRequest, rtspResponse);
	}

	public static void ack(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages rtspResponse)
	{
		if (enabled)
			addForbiddenResponse(rtspSession, sipRequest, rtspResponse);
	}

	public static void cancel(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages rtspResponse)
	{
		if (enabled)
			addForbiddenResponse(rtspSession, sipRequest, rtspResponse);
	}

	public static void options(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages rtspResponse)
	{
		if (enabled)
			addForbiddenResponse(rtspSession, sipRequest, rtspResponse);
	}

	public static void refer(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages rtspResponse)
	{
		if (enabled)
			addForbiddenResponse(rtspSession, sipRequest, rtspResponse);
	}

	public static void notify(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages rtspResponse)
	{
		if (enabled)
			addForbiddenResponse(rtspSession, sipRequest, rtspResponse);
	}

	public static void message(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages rtspResponse)
	{
		if (enabled)
			addForbiddenResponse(rtspSession, sipRequest, rtspResponse);
	}

	public static void subscribe(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages rtspResponse)
	{
		if (enabled)
			addForbiddenResponse(rtspSession, sipRequest, rtspResponse);
	}

	public static void info(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages rtspResponse)
	{
		if (enabled)
			addForbiddenResponse(rtspSession, sipRequest, rtspResponse);
	}

	public static void register(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages rtspResponse)
	{
		if (enabled)
			addForbiddenResponse(rtspSession, sipRequest, rtspResponse);
	}

	public static void bye(RTPSession rtspSession, SIPRequestMessage sipRequest, SIPResponseMessages rtspResponse)
	{
		if (enabled)
			addForbiddenResponse(rtspSession, sipRequest, rtspResponse);
	}

}
