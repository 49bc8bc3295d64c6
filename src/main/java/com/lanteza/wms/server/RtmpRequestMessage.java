/*
 * Holds one decoded request: protocol code, request-line fields, selected headers, body buffer,
 * session link and timestamps. RtmpRequestDecoder fills it through the setters and then calls
 * decodeHeader(). That method may reclassify protocol 32 as 3, 34, 40 or 37 and, for protocol 3,
 * derives the request type, client id, sequence and command from the path. clone() produces a copy
 * that shares the session and metadata but has a new body over a byte range.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
    public static final int REQTYPE_UNKNOWN = 0;
    public static final int REQTYPE_OPEN = 1;
    public static final int REQTYPE_SEND = 2;
    public static final int REQTYPE_IDLE = 3;
    public static final int REQTYPE_CLOSE = 4;
    public static final int REQTYPE_FCS = 5;
    public static final int REQTYPE_RTSP = 6;

    private ByteBuffer body = null;

    /**
     * Defaults to 3; the decoder overwrites it from the session before decodeHeader() runs.
     */
    private int protocol = 3;
    private boolean ssl = false;

    private String vhostName;

    private RtmpSessionInfo sessionInfo = null;
    private long lastReadTime = 0;
    /**
     * decodeHeader() resets this to REQTYPE_SEND, and only protocol 3 requests get another value.
     */
    private int type = REQTYPE_SEND;      // defined in REQTYPE_ constants (above)

    /**
     * -1 means no client id or sequence was parsed from the path.
     */
    private int clientId = -1;
    private long sequence = -1;
    private int contentLength = 0;
    private int headerLength = 0;
    private String userAgent;
    private HostPort hostPort = null;
    private IVHost vHost = null;

    private String fcsCommand = null;

    private String protocolStr;
    private String contentType = "";
    private String accept = "";
    private String method = "";
    private IHTTPStreamerAdapter httpStreamerAdapter = null;

    private String path = "";

    /**
     * Wall-clock milliseconds at construction; clone() carries the source's value over.
     */
    private long createTime = -1;
    
    private boolean chunkedMsg = false;
    
    private String httpPendingRequestSessionId = null;
    
    /**
     * Fallback user-agent substrings that decodeHeader() uses when the caller supplies no list.
     */
    public static final String[] REQUSERAGENT_FLASH = new String[] {
    	FileChunk.getChars(21 - -30, ""), FileChunk.getChars(-51 - -32, ""), FileChunk.getChars(89 - 50, "")
    };
    

    public RtmpRequestMessage()
    {
    	// Both constructors fill vhost name, user agent and protocol string with fixed defaults
    	// and stamp the creation time.
    	vhostName = FileChunk.getChars(23 - -46, "");
    	userAgent = FileChunk.getChars(619 / 150, "");
    	protocolStr = FileChunk.getChars(-51 - 8, "");
    	stampCreateTime();
    }

    /**
     * Sets the defaults first, then the given session, vhost name, protocol and SSL flag.
     */
    public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vhostName, int protocol, boolean ssl)
    {
    	this.vhostName = Base64.valueOf("", -35 - 62);
    	this.userAgent = FileChunk.getChars(45 - -57, "");
    	this.protocolStr = Base64.valueOf("", 87 + 10);
    	this.sessionInfo = sessionInfo;
        this.vhostName = vhostName;
        this.protocol = protocol;
        this.ssl = ssl;
    	stampCreateTime();
    }

    private final void stampCreateTime()
    {
    	createTime = System.currentTimeMillis();
    }
    
    /**
     * The copy's body wraps data from offset for length bytes, and other fields are assigned by
     * reference, so the session, host and adapter objects are shared. chunkedMsg and the
     * pending-request id keep their defaults, and the constructor's fresh time stamp is replaced
     * by the source's createTime.
     */
    public RtmpRequestMessage clone(byte[] data, int offset, int length)
    {
        RtmpRequestMessage req = new RtmpRequestMessage();
        req.body = ByteBuffer.wrap(data, offset, length);
        

        req.protocol = this.protocol;
        req.ssl = this.ssl;

        req.vhostName = this.vhostName;
        req.sessionInfo = this.sessionInfo;
        req.lastReadTime = this.lastReadTime;
        req.type = this.type;      // defined in REQTYPE_ constants (above)

        req.clientId = this.clientId;
        req.sequence = this.sequence;
        req.contentLength = this.contentLength;
        req.headerLength = this.headerLength;
        req.userAgent = this.userAgent;
        req.hostPort = this.hostPort;
        req.vHost = this.vHost;

        req.fcsCommand = this.fcsCommand;

        req.protocolStr = this.protocolStr;
        req.contentType = this.contentType;
        req.accept = this.accept;
        req.method = method;
        req.httpStreamerAdapter = this.httpStreamerAdapter;

        req.path = this.path;

        req.createTime = this.createTime;
        
        return req;
    }
    
	@Override
	public String toString()
	{
		// Appends each field between fixed labels.
		StringBuffer byteBuff = new StringBuffer();
		byteBuff.append(Base64.valueOf("", 63 * 29));
		byteBuff.append(Base64.valueOf("", 24 - -19) + method + FileChunk.getChars(57 * 41, ""));
		byteBuff.append(FileChunk.getChars(48 - 37, "") + path + Base64.valueOf("", -11 - 20));
		byteBuff.append(Base64.valueOf("", 11 * 47) + protocolStr + FileChunk.getChars(89 + 6, ""));
		byteBuff.append(Base64.valueOf("", 56 - -27) + contentType + FileChunk.getChars(7 + 60, ""));
		byteBuff.append(Base64.valueOf("", 35 * 13) + accept + Base64.valueOf("", 71 + 88));
		byteBuff.append(FileChunk.getChars(46 - 8, "") + protocol + Base64.valueOf("", 7 - 55));
		byteBuff.append(Base64.valueOf("", 857 / 251) + vhostName + Base64.valueOf("", 359 / 91));
		byteBuff.append(FileChunk.getChars(57 + 109, "") + userAgent + Base64.valueOf("", 65 + 61));
		byteBuff.append("");
		return byteBuff.toString();
	}

    public ByteBuffer getBody()
    {
        return body;
    }

    public void setBody(ByteBuffer body)
    {
        this.body = body;
    }

    public int getProtocol()
    {
        return protocol;
    }

    public void setProtocol(int protocol)
    {
        this.protocol = protocol;
    }

    public String getVHostName()
    {
        return vhostName;
    }

    public void setVHostName(String vhostName)
    {
        this.vhostName = vhostName;
    }

    public boolean isSSL()
    {
        return ssl;
    }

    public void setSSL(boolean ssl)
    {
        this.ssl = ssl;
    }
    

    public RtmpSessionInfo getSessionInfo()
    {
        return sessionInfo;
    }

    public void setSessionInfo(RtmpSessionInfo sessionInfo)
    {
        this.sessionInfo = sessionInfo;
    }

    public long getLastReadTime()
    {
        return lastReadTime;
    }

    public void setLastReadTime(long lastReadTime)
    {
        this.lastReadTime = lastReadTime;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Works in three steps: reclassify 32 by user agent and path, refine 32 (or confirm 37) by
     * protocol string or streamer lookup, then for 3 derive the type and ids from the path. A 32
     * request whose agent matches a listed substring and whose first path part is listed becomes
     * 3; with an unlisted first part it returns to 32 and goes on to step two.
     */
    public void decodeHeader(IVHost vhost, String userAgentStr, String[] userAgents, HostPort hostPort, String path)
    {
    	this.type = REQTYPE_SEND;
    	
    	if (protocol == 32)
    	{
    		if (userAgentStr != null)
    		{
                // A null list, as the decoder passes when the session has no server, falls back to
                // REQUSERAGENT_FLASH.
                if (userAgents == null)
                	userAgents = REQUSERAGENT_FLASH;

                for(int i=0;i<userAgents.length;i++)
                {
            		// Substring match: the first listed entry found anywhere in the agent string
            		// decides.
            		if (userAgentStr.indexOf(userAgents[i]) >= 0)
                	{
            			protocol = 3;
                    	break;
                	}
                }
                
            	if (protocol == 3 && path != null)
            	{
        			String pathParts[] = path.split(""); 
        			
        			if (pathParts == null)
        				protocol = 32;
        			else
        			{
        				// Only requests whose first path part equals one of five fixed values stay
        				// as 3; any other returns to 32.
        				String firstPathPart = pathParts[0];
        				
        				if (!firstPathPart.equals(FileChunk.getChars(19 * 15, "")) &&
    						!firstPathPart.equals(FileChunk.getChars(463 / 93, "")) && 
    						!firstPathPart.equals(Base64.valueOf("", -4 - -28)) && 
    						!firstPathPart.equals(Base64.valueOf("", 30 - -6)) &&
    						!firstPathPart.equals(FileChunk.getChars(-10 - -26, "")))
        				{
            				protocol = 32;
        				}
        			}
            	}            
    		}
    	}
    	
    	if (protocol == 32)
    	{
    		// Prefix checks run in order, 34 before 40; the streamer lookup runs only when neither
    		// matches and both host and vhost are known.
    		if (protocolStr.startsWith(FileChunk.getChars(61 * 43, "")))
    		{
    			protocol = 34;
    		}
    		else if (protocolStr.startsWith(FileChunk.getChars(3 * 29, "")))
    		{
    			protocol = 40;
    		}
    		else if(hostPort != null && vhost != null)
    		{
        		// A non-null adapter switches the request to 37 and is kept, and the decoder
        		// stores it in the session; a null result leaves protocol 32.
        		IHTTPStreamerAdapter httpStreamer = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, path);
        		if(httpStreamer != null)
        		{
            		protocol = 37;
        			this.httpStreamerAdapter = httpStreamer;
        		}
    		}
    	}
    	else if (protocol == 37 && hostPort != null && vhost != null)
		{
    		// A message already at 37 has its adapter looked up again; a null result keeps 37
    		// without an adapter.
    		IHTTPStreamerAdapter httpStreamer = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, path);
    		if(httpStreamer != null)
    		{
        		protocol = 37;
    			this.httpStreamerAdapter = httpStreamer;
    		}
		}

    	
    	if (protocol == 3)
    	{
    		// The type stays REQTYPE_UNKNOWN when the first path part matches none of the five
    		// names below.
    		this.type = REQTYPE_UNKNOWN;
    		
			String pathParts[] = (path == null ? "" : path).split(""); 
			String pathStr = pathParts[0];
			
            // extract clientId and sequence number
            if (pathParts.length == 3)
            {
                // Ids are read only when the path has exactly three parts. A non-numeric part is
                // ignored, but if the client id parses and the sequence does not, the client id is
                // kept and the sequence stays -1.
                try
                {
                    clientId = Integer.parseInt(pathParts[1]);
                    sequence = Long.parseLong(pathParts[2]);
                }
                catch (Exception ignore) { }
            }

            if (pathStr.equals(Base64.valueOf("", 29 * 19)))
            {
                type = REQTYPE_IDLE;
            }
            else if (pathStr.equals(FileChunk.getChars(78 - 5, "")))
            {
                type =  REQTYPE_SEND;
            }
            else if (pathStr.equals(Base64.valueOf("", 47 * 31)))
            {
                type = REQTYPE_OPEN;
            }
            else if (pathStr.equals(FileChunk.getChars(17 - -6, "")))
            {
                type = REQTYPE_CLOSE;
            }
            else if (pathStr.equals(FileChunk.getChars(-24 - -20, "")))
            {
                type = REQTYPE_FCS;
                // The command starts at a fixed value and is replaced by the second path part when
                // one exists.
                fcsCommand = Base64.valueOf("", -62 - -29);

                if (pathParts.length >= 2)
                    fcsCommand = pathParts[1];
            }
    	}
    	
    }

	public int getType()
    {
        return type;
    }

    public int getClientId()
    {
        return clientId;
    }

    public void setClientId(int clientId)
    {
    	this.clientId = clientId;
    }
    
    public long getSequence()
    {
        return sequence;
    }

    public void setSequence(long sequence)
    {
    	this.sequence = sequence;
    }
    

	public int getContentLength()
    {
        return contentLength;
    }

    public void setContentLength(int length)
    {
        this.contentLength = length;
    }

    public int getHeaderLength()
    {
        return headerLength;
    }

    public void setHeaderLength(int headerLength)
    {
    	this.headerLength = headerLength;
    }


	public String getUserAgent()
    {
        return userAgent;
    }
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}


	public HostPort getHostPort()
    {
        return hostPort;
    }

    public void setHostPort(HostPort hostPort)
    {
    	this.hostPort = hostPort;
    }
    
	public IVHost getVHost()
    {
        return vHost;
    }

    public void setVHost(IVHost vHost)
    {
    	this.vHost = vHost;
    }


	public String getFcsCommand()
    {
        return fcsCommand;
    }
	
	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand  = fcsCommand;
	}


	public String getProtocolStr()
    {
        return protocolStr;
    }

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

    public boolean isHTTP10()
    {
		// A null protocol string counts as not matching.
		return protocolStr == null ? false : protocolStr.equals(Base64.valueOf("", 32 - 45));
    }

	public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

    public IHTTPStreamerAdapter getHTTPStreamerAdapter()
    {
        return httpStreamerAdapter;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
    	this.path = path;
    }
    
	public String getAccept()
    {
        return accept;
    }

    public void setAccept(String accept)
    {
    	this.accept = accept;
    }

	
	public String getMethod()
    {
        return method;
    }

    public void setMethod(String method)
    {
    	this.method = method;
    }

    public long getCreateTime()
    {
    	return createTime;
    }

    public boolean isChunkedMsg()
    {	
        return chunkedMsg;
    }

    public void setChunkedMsg(boolean chunkedMsg)
    {
    	this.chunkedMsg = chunkedMsg;
    }
    
    public String getHTTPPendingRequestSessionId()
    {
    	return httpPendingRequestSessionId;
    }

    public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId)
    {
    	this.httpPendingRequestSessionId = httpPendingRequestSessionId;
    }

}
