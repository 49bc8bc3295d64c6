/*
 * Collects the RTSP response messages for one RTMP response and writes them to that response's
 * output stream in the order they were added. When the RtmpResponseMessage is null, serialize and
 * setIsDidClose do nothing.
 */
package com.lanteza.wms.rtsp;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.server.RtmpResponseMessage;

public class RTSPResponseMessages
{
	private RtmpResponseMessage responseMessage = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void setIsDidClose(boolean isDidClose)
	{
		if (responseMessage != null)
			responseMessage.setDidClose(isDidClose);
	}

	public void serialize()
	{
		if (responseMessage == null)
			return;

		OutputStream outputStream = responseMessage.getOutputStream();
		// Every message writes to the same stream in turn, so the output is the messages back to
		// back.
		for (RTSPResponseMessage message : messages)
			message.serialize(outputStream);
	}

	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		// Joins each message's own text with no separator between them.
		for (RTSPResponseMessage message : messages)
			ret.append(message.toString());
		return ret.toString();
	}
}
