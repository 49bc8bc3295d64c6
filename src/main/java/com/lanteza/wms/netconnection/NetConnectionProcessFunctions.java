/*
 * Dispatches assembled RequestFunction messages and skips any still marked partial. A data message
 * goes to the media stream named by its source id. A function message whose first AMF item is a
 * string goes to the connection's call-result handler for two method names, and otherwise to a
 * stream callback (source id above 0) or to the connection's callback. Any other type is only
 * logged with its bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection conn, List reqFunctions2)
	{
		MediaStreamMap streams = conn.getStreams();
		
        int count = 0;
        int dst = conn.getNetConnectionId();
        int src = conn.getClientId();
        
        Iterator iter = reqFunctions2.iterator();
		while (iter.hasNext())
		{
			count++;
			RequestFunction req = (RequestFunction) iter.next();

			if (req.isPartial())
				continue;

			if ((req.getType() == IVHost.CONTENTTYPE_DATA) || (req.getType() == IVHost.CONTENTTYPE_DATA3))
			{
				int streamId = req.getSrc();
				if (streamId > 0)
				{
					IMediaStream stream = streams.getStream(conn, streamId);
					if (stream != null)
						stream.handleCallback(req);
				}
				continue;
			}

			if ((req.getType() == IVHost.CONTENTTYPE_FUNCTION) || (req.getType() == IVHost.CONTENTTYPE_FUNCTION3))
			{
				
				AMFDataList list = req.getMessage();
				if (list != null)
				{
					AMFData method = list.get(0);
					// Type 2 is checked as the string type before the value is cast; a function
					// whose first item is not a string is dropped.
					if (method.getType() == 2)
					{
						String methodName = (String)method.getValue();
	
						if (methodName.equals(Base64.valueOf("", 29 * 33)) || methodName.equals(FileChunk.getChars(58 - 2, "G|hiso")))
						{
							conn.getCallResults().handleResult(conn, req, list);
						}
						else
						{
							// A positive source id sends the call to that stream's callback; any
							// other id makes it a connection-level call.
							int streamID = req.getSrc();
							if (streamID > 0)
							{
								IMediaStream stream = streams.getStream(conn, streamID);
								if (stream != null)
									stream.handleCallback(req);
							}
							else
							{
								conn.handleCallback(req);
							}					
						}
					}
				}
				continue;
			}
			
			// Types not matched above end up here, logged with the connection id, client id and a
			// formatted dump of the payload.
			WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(FileChunk.getChars(93 + 55, "") + dst + ":" + src + Base64.valueOf("", 262 / 68) + DebugUtils.formatBytes(req.getData())+"\n");
		}
	}

}
