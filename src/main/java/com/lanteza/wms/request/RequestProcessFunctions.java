package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Iterator;
import java.util.List;

// dispatches a client's complete messages: commands, stream data messages and shared object messages
public class RequestProcessFunctions
{
	/**
	 * Only complete messages are handled here. A failure in one message is logged and the rest of
	 * the list still runs.
	 */
	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		Iterator iter = functions.iterator();
		while (iter.hasNext())
		{
			RequestFunction function = (RequestFunction)iter.next();
			// A message whose chunks have not all arrived is skipped.
			if (function.isPartial())
				continue;

			try
			{
				int type = function.getType();
				if (type == IVHost.CONTENTTYPE_FUNCTION || type == IVHost.CONTENTTYPE_FUNCTION3)
					processCommand(vhost, client, function);
				else if (type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3)
					processData(client, function);
				else if (type == IVHost.CONTENTTYPE_SHAREDOBJECTS || type == IVHost.CONTENTTYPE_SHAREDOBJECTS3)
					processSharedObject(client, function);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error(client.getClientId() + ":" + e.toString());
				e.printStackTrace();
			}
		}
	}

	private static void processCommand(IVHost vhost, Client client, RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		// The first value must be a string method name; anything else is dropped without a reply.
		if (params.size() == 0 || params.get(0).getType() != AMFData.DATA_TYPE_STRING)
			return;
		String methodName = params.getString(0);

		IApplicationInstance appInstance = client.getAppInstance();
		// Until the client has an app instance, a command only counts as a connect, and only while
		// not yet connected. Other commands are dropped.
		if (appInstance == null)
		{
			if (!client.isConnected())
				ModuleConnect.connect(vhost, client, function, params);
			return;
		}

		ModuleFunctions modFunctions = appInstance.getModFunctions();
		boolean handled = modFunctions.invoke(methodName, client, function, params);
		// onCall takes every method no module handled.
		if (!handled && modFunctions.isOnCall())
		{
			modFunctions.onCall(methodName, client, function, params);
			handled = true;
		}
		// otherwise it answers a call this server made to the client
		if (!handled && params.size() > 1 && params.get(1).getType() == AMFData.DATA_TYPE_NUMBER)
			client.getCallResults().handleResult(client, function, params);
	}

	private static void processData(Client client, RequestFunction function)
	{
		int streamId = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		// Data on a src of 0 or below, or before an app instance exists, is dropped.
		if (streamId <= 0 || appInstance == null)
			return;
		IMediaStream stream = appInstance.getStreams().getStream(client, streamId);
		if (stream != null)
			stream.handleCallback(function);
	}

	// shared object message: name, version, flags, then events (type byte, size, data)
	private static void processSharedObject(Client client, RequestFunction function) throws Exception
	{
		if (client.getAppInstance() == null)
			return;

		byte[] data = function.getData();
		// The AMF3 form carries one extra leading byte, skipped here. Its events are decoded with
		// a fresh context.
		int offset = function.getType() == IVHost.CONTENTTYPE_SHAREDOBJECTS3 ? 1 : 0;
		AMFDataContextDeserialize amfCtx = function.getType() == IVHost.CONTENTTYPE_SHAREDOBJECTS3 ? AMFData.createContextDeserialize() : null;

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
		String name = in.readUTF();
		// Of the three ints, only whether the middle one is nonzero is kept, as persistent.
		in.readInt();
		boolean persistent = in.readInt() != 0;
		in.readInt();

		// Events repeat to the end of the message. A size past the bytes left ends it with an
		// exception that processFunctions logs.
		while (in.available() > 0)
		{
			int eventType = in.readUnsignedByte();
			int eventSize = in.readInt();
			// The whole event is read before its type is checked, so unknown types are skipped
			// cleanly.
			byte[] eventData = new byte[eventSize];
			in.readFully(eventData);

			switch (eventType)
			{
				case 1:
					SharedObjectActions.connect(client, name, persistent, amfCtx);
					break;
				case 2:
					SharedObjectActions.disconnect(client, name, persistent, amfCtx);
					break;
				case 3:
				{
					DataInputStream eventIn = new DataInputStream(new ByteArrayInputStream(eventData));
					String slotName = eventIn.readUTF();
					// Everything after the slot name is the value, passed on undecoded.
					byte[] value = new byte[eventIn.available()];
					eventIn.readFully(value);
					SharedObjectActions.setValue(client, name, persistent, slotName, value, amfCtx);
					break;
				}
				case 6:
				{
					DataInputStream eventIn = new DataInputStream(new ByteArrayInputStream(eventData));
					// One byte ahead of the message name is skipped.
					eventIn.readUnsignedByte();
					String msg = eventIn.readUTF();
					byte[] args = new byte[eventIn.available()];
					eventIn.readFully(args);
					SharedObjectActions.send(client, name, persistent, msg, args, amfCtx);
					break;
				}
				case 10:
				{
					DataInputStream eventIn = new DataInputStream(new ByteArrayInputStream(eventData));
					SharedObjectActions.delete(client, name, persistent, eventIn.readUTF(), amfCtx);
					break;
				}
				default:
					break;
			}
		}
	}
}
