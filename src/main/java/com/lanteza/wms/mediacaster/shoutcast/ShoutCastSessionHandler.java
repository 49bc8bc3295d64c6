/*
 * Opens a connection to a remote media source by building a request string and writing it to the
 * MINA session as soon as the session opens. The string joins fixed text pieces with the
 * configured path, the peer's IP address and, only when an authority has been set, that authority
 * encoded by Base64.encodeBytes. setPath and setAuthority must be called before the session opens,
 * because sessionOpened reads both fields once while it builds the request.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler {

	/**
	 * Empty by default, so the request carries no path until setPath is called.
	 */
	protected String path = "";
	/**
	 * Stays null unless setAuthority is called; null leaves the whole authority block out of the
	 * request.
	 */
	protected String authority = null;

	public ShoutCastSessionHandler(ShoutCastReceiver mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		super(mediaCaster, dataReceiver);
	}	

    public void setPath(String value)
    {
    	path = value;
    }
    
    public void setAuthority(String value)
    {
    	authority = value;
    }

    @Override
    public void sessionOpened(IoSession session) 
    {
    	super.sessionOpened(session);
    	// Fallback text used as the IP when the remote address is not an InetSocketAddress, so the
    	// request can still be built.
    	String mediaCasterIP = FileChunk.getChars(147, "");
		SocketAddress mediaCaster_sockaddr = session.getRemoteAddress();
		if (mediaCaster_sockaddr instanceof InetSocketAddress)
		{
			InetSocketAddress mediaCaster_inetsockaddr = (InetSocketAddress)mediaCaster_sockaddr;
			InetAddress ip2 = mediaCaster_inetsockaddr.getAddress();
			mediaCasterIP = ip2.getHostAddress();
		}
    	
    	String httpRequest = FileChunk.getChars(1073, "");
    	httpRequest += path;
    	httpRequest += FileChunk.getChars(945, "");
    	
    	httpRequest += Base64.valueOf("", 903);
    	httpRequest += mediaCasterIP;
    	httpRequest += Base64.valueOf("", -1);
    	
    	// The encoded authority sits between two fixed pieces and is added only for a non-null
    	// value; an empty string would still add the block.
    	if (authority != null)
        {
    		httpRequest += FileChunk.getChars(-41, "");
        	httpRequest += Base64.encodeBytes(authority.getBytes(), 8);    		
    		httpRequest += Base64.valueOf("", 57);
        }

        httpRequest += FileChunk.getChars(54, "");
		
        httpRequest += Base64.valueOf("", 31);
        httpRequest += FileChunk.getChars(739/153, "");
        httpRequest += FileChunk.getChars(-15+46, "");
        httpRequest += Base64.valueOf("", 8+121);
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.getChars(56-28, ""));
		
		ByteBuffer byteBuffer = ByteBuffer.wrap(httpRequest.getBytes());
		// A separate byte copy is made only for the hex-formatted debug log below.
		byte[] requestBytes = httpRequest.getBytes();
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(requestBytes));
		
		// Divides the configured timeout by 1000 to get the idle time MINA expects in seconds,
		// with a floor of 1: 12000 gives 12, and 500 gives 0, which is raised to 1, so the idle
		// timer is never turned off.
		session.setIdleTime(IdleStatus.BOTH_IDLE, Math.max(1, mediaCaster.getMediaCasterDef().getConnectionTimeout() / 1000));
        session.write(ByteBuffer.wrap(httpRequest.getBytes()));
	}
}
