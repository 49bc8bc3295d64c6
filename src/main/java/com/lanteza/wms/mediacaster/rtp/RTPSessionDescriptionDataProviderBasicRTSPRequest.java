/*
 * Builds an outgoing request as a command, target, protocol, ordered headers and an optional byte
 * body. getMessage serializes it into one byte array: a request line, header lines, a blank
 * separator, then the body. Before writing, getMessage adds a length header when content is
 * present, and a default header when that header is missing. Flags such as handled, authResponse
 * and initialReq, plus trackId, are carried for callers and are not used in serialization.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest 
{
	/**
	 * headers holds the current value for each name, and headerNames keeps the order in which
	 * names were first added; both serializers write lines in that order.
	 */
	Map<String,String> headers = new HashMap<String,String>();
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;
	String command = FileChunk.getChars(61*31,"");
	String target = "";
	String protocol = FileChunk.getChars(913/197,"");
	boolean handled = false;
	boolean authResponse = false;
	boolean initialReq = false;
	
	String trackId = null;
	
	/**
	 * The header map and name list are copied into new collections, but the content array is
	 * shared with the source; handled is reset so the copy starts unprocessed.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest out = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		out.headers.putAll(this.headers);
		out.headerNames.addAll(this.headerNames);
		out.content = this.content;
		out.command = this.command;
		out.target = this.target;
		out.protocol = this.protocol;
		out.handled = false;
		out.authResponse = this.authResponse;
		out.initialReq = this.initialReq;
		out.trackId = this.trackId;
		
		return out;
	}
	
	/**
	 * Re-adding a name replaces its value but keeps its first position: adding A=1, B=2, then A=3
	 * serializes as A=3 followed by B=2.
	 */
	public void addHeader(String name, String value)
	{
		headers.put(name, value);
		if (!headerNames.contains(name)) 
			headerNames.add(name);
	}
	
	/**
	 * The sequence number is stored as its decimal text, for example 5 becomes "5", under a fixed
	 * header name.
	 */
	public void setCSeq(int cseq)
	{
		this.addHeader(Base64.valueOf("",91-16),cseq+"");
	}
	
	public boolean containsHeader(String name)
	{
		return headers.containsKey(name);
	}
	
	public void setContent(byte[] content)
	{
		this.content = content;
	}

	public void setContent(String content)
	{
		// String content is converted with the platform default charset, so the length header
		// counts bytes in that encoding.
		this.content = content.getBytes();
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		// Commands are stored upper-cased, so "describe" is kept as "DESCRIBE".
		this.command = command.toUpperCase();
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String toString()
	{
		StringBuffer out = new StringBuffer();
		
		// Uses plain "\n" line breaks and writes no body, unlike getMessage.
		out.append(command+" "+target+" "+protocol+"\n");
		
		for(String key : headerNames)
		{
			String val = headers.get(key);
			out.append(key + FileChunk.getChars(97-56,"") + val + "\n");
		}
		
		
		return out.toString();
	}
	
	/**
	 * getMessage changes the headers map as a side effect. Calling it again replaces the same two
	 * headers in their existing positions instead of duplicating them. If anything throws, the
	 * error is logged and null is returned.
	 */
	public byte[] getMessage()
	{
		byte out[] = null;
		
		try 
		{
			if (content != null)
				addHeader(FileChunk.getChars(49-63,""), content.length+""); 
	
			if (!this.containsHeader(Base64.valueOf("",61*45)))
				addHeader(FileChunk.getChars(-26-(0-62),""), Base64.valueOf("",33*59)+MediaStreamBase.p+" "+ReleaseInfo.getVersion()+FileChunk.getChars(53*47,"")+ReleaseInfo.getBuildNumber()); 
	
			StringBuffer bout = new StringBuffer();
			
			bout.append(command+" "+target+" "+protocol+FileChunk.getChars(36+78,""));
			
			for(String key : headerNames)
			{
				String val = headers.get(key);
				bout.append(key + FileChunk.getChars(124+63,"") + val + Base64.valueOf("",1290/217));
			}
	
			bout.append(FileChunk.getChars(749/113,""));
			
			// The header text is encoded with the default charset. The result array is sized as
			// header bytes plus body bytes, so a 200-byte header and a 120-byte body give 320
			// bytes.
			byte[] bheader = bout.toString().getBytes();
			out = new byte[bheader.length+(content==null?0:content.length)];
	
			int i = 0;
			System.arraycopy(bheader, 0, out, i, bheader.length);
			i += bheader.length;
	
			if (content != null)
				System.arraycopy(content, 0, out, i, content.length);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(FileChunk.getChars(643/126,"")+e.toString());
		}
				
		return out;
	}

	public boolean isHandled() 
	{
		return handled;
	}

	public void setHandled(boolean handled) 
	{
		this.handled = handled;
	}

	public String getTrackId() 
	{
		return trackId;
	}

	public void setTrackId(String trackId) 
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse() {
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse) {
		this.authResponse = authResponse;
	}

	public boolean isInitialReq() {
		return initialReq;
	}

	public void setInitialReq(boolean initialReq) {
		this.initialReq = initialReq;
	}
}
