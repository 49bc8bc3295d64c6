/*
 * Collects SIP response messages in insertion order, then either writes them all to the output
 * stream of one RTMP response message or concatenates their text.
 */
package com.lanteza.wms.sip;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.server.RtmpResponseMessage;

public class SIPResponseMessages
{
	private RtmpResponseMessage responseMessage = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void serialize()
	{
		// Without a response message nothing is written and the collected messages stay in the
		// list.
		if (responseMessage == null)
			return;

		OutputStream outputStream = responseMessage.getOutputStream();
		// Messages are serialized one after another into the same stream, in the order they were
		// added.
		for (SIPResponseMessage message : messages)
			message.serialize(outputStream);
	}

	public String toString()
	{
		// Joins each message's own toString with no separator; an empty list gives an empty
		// string.
		StringBuffer ret = new StringBuffer();
		for (SIPResponseMessage message : messages)
			ret.append(message.toString());
		return ret.toString();
	}
}
