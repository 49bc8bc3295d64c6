package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * 
 *  NetConnectionAdapter:
 * 
 *  Drives the client side of an INetConnection: performs the RTMP handshake, then processes incoming
 *  requests and writes pending responses and published data.
 * 
*/

public class NetConnectionAdapter
{
	public NetConnectionAdapter()
	{
	}

	public static void service(INetConnection inc, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		try
		{
			int handshake = inc.getHandshake();

			// Handshake 0 - Initiate
			if(handshake == 0)
			{
                OutputStream os = responseMessage.getOutputStream();
                byte[] clientHandshake = new byte[1537];
                clientHandshake[0] = 3;

                IServer server = Server.getInstance();
        		if(((Server) server).debugWOWZProtocol)
        			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.valueOf("", 455 / 103)+server.isInitiateWOWZConnections());
                if(server.isInitiateWOWZConnections())
                	System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, clientHandshake, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
                else
                	System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, clientHandshake, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
                os.write(clientHandshake);

                // Indicate that we are at handshake 1 - we have sent the handshake, now wait for the server's reply
				inc.setHandshake(1);

				// wait for a response from the server...
				return;
			}

			int contentLength = requestMessage.getContentLength();
			int headerLength = requestMessage.getHeaderLength();
            ByteBuffer bb = requestMessage.getBody();

            NetConnection netConnecion = (NetConnection)inc;
        	netConnecion.incrementTotalInBytes(contentLength); 
			
            // Handshake 1 - Check if valid
			if(handshake == 1)
			{
				if(contentLength == 0)
					return;

				byte[] payload = readPayload(inc, bb,headerLength,contentLength);

				// keep collecting until the whole server handshake has arrived
				if(payload.length<3073)
				{
					inc.setLeftOverData(payload, 0, payload.length);
					return;
				}

                OutputStream os = responseMessage.getOutputStream();
				byte[] serverHandshake = payload;
				// skip the first byte in this handshake
				int wowzVersion = WOWZUtils.getWOWZServerVersion(serverHandshake, 1);
        		if(Server.getInstance().debugWOWZProtocol)
        			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(FileChunk.getChars(42 - 60, "")+wowzVersion);
                if(wowzVersion>=1)
                {
                	WOWZSession wowzSession = new WOWZSession(wowzVersion, 0);
                    inc.setProtocol(4);
					inc.setWowzSession(wowzSession);
					IFasterByteArrayOutputStream.setProtocol(os,4);
					IFasterByteArrayOutputStream.setWOWZSession(os,wowzSession);
                	os.write(RequestConnectHandshake.generateWOWZClientHandshake(serverHandshake, 1));
                }
                else
                {
                	os.write(RequestConnectHandshake.generateClientHandshake(serverHandshake, 1));
                }

				inc.setHandshake(2);
				contentLength = 0;

				// check and see if we have a result handler to notify...
				INetConnectionCallResult result = inc.getHandshakeResult();
				if (result != null) result.onResult(inc, null, null);
			}

			if (contentLength > 0)
			{
				inc.setLastValidateTime(System.currentTimeMillis());

				List requestFunctions = new ArrayList();
				
				NetConnectionProcessData.processNextRequest(inc,bb,headerLength,contentLength,requestFunctions);
				if(requestFunctions.size()>0)
				{
                	WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(FileChunk.getChars(9 + 3, "")+requestFunctions.size());
				}
				
				inc.packetComplete();
				inc.checkPingTimeout();
				inc.checkLastIdlePing();

				long lastBytesReceived = inc.getTotalInBytes();

				if (lastBytesReceived > inc.getNextConfirmBytesReceived())
				{
					inc.incrementNextConfirmBytesReceived();

					ResponseFunction responseFunction = new ResponseFunction(inc);
					byte[] newChannelMessage = {};
					responseFunction.addBytes(newChannelMessage);
					inc.getRespFunctions().add(responseFunction);
				}

				inc.setLastValidateTime(System.currentTimeMillis());
			}

			// write any remaining result chunks...
	        int totalOut=0;
            OutputStream os = responseMessage.getOutputStream();
            
            IFasterByteArrayOutputStream.setProtocol(os,inc.getProtocol());
            IFasterByteArrayOutputStream.setWOWZSession(os,inc.getWowzSession());

            ResponseFunctions responseFunctions = inc.getRespFunctions();

			if (responseFunctions.isPending())
			{
				int wroteBytes = responseFunctions.output(os,inc.getSendChunkSize());

				totalOut += wroteBytes;
			}

			INetConnectionPublisher publishHandler = inc.getPublishHandler();
			
			if (publishHandler != null)
			{
				long[] timeAtStart = new long[8];

				publishHandler.play(inc, os, timeAtStart);
			}

			netConnecion.incrementTotalOutBytes(totalOut); 
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(FileChunk.getChars(20 + 35, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param inc
	 * 		Network connection - source and sink of data left over from earlier packets
	 * @param bb
	 * 		ByteBuffer - The body of the RTMP packet; released after reading
	 * @param offset
	 * 		Integer - Starting position within the body
	 * @param size
	 * 		Integer - Number of bytes to read
	 * @return
	 * 		Returns a byte array with any left over data followed by the read bytes
	 */
	@SuppressWarnings("deprecation")
	private static byte[] readPayload(INetConnection inc, ByteBuffer bb, int offset, int size)
	{
		byte[] result = null;

		// prepend any data left over from a previous packet
        byte[] leftOverData = inc.getLeftOverData();
        inc.clearLeftOverData();

        if(leftOverData!=null)
        {
        	result = new byte[leftOverData.length+size];
        	System.arraycopy(leftOverData, 0, result, 0, leftOverData.length);
        	bb.position(offset);
        	bb.get(result,leftOverData.length,size);
        }
        else
        {
        	result = new byte[size];
        	bb.position(offset);
        	bb.get(result);
        }
        bb.release();

		return result;
	}

}
