/*
 * Holds the stream command handlers that act on a client's request. Nearly all are static and
 * share one signature: the client, the RequestFunction whose getSrc() gives the client-side stream
 * id, and an AMFDataList whose arguments are read from index 3 onward. Handlers look up streams in
 * the application instance's MediaStreamMap and change them inside synchronized(stream) blocks.
 * Replies either go back through sendResult or are queued as ResponseFunction status messages on
 * the client's ResponseFunctions. The stream lifecycle runs from createStream/initStream (allocate
 * an id), through publish/play/play2 (bind a name and open), and seek/pause (drive the player), to
 * closeStream/deleteStream (tear down).
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * getAppInstance, sendResult, getParamString, getParamBoolean and getLogger are not defined in
 * this class, so they come from ModuleBase.
 */
public class ModuleCore extends ModuleBase {
	/**
	 * Allocates the next free stream index for this client and creates the stream by passing true
	 * as the third argument. It stores the index as the client's last stream id, which
	 * getLastStreamId reads back, and sends the index to the caller.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int streamId = streams.getNextStreamIndex(client);
		IMediaStream newlyCreatedStream=streams.getStream(client,streamId,true);
		
		// The creation is logged with status 200 only when a stream was actually returned and the
		// client is still connected. The id is still stored and sent whether or not the stream
		// exists.
		if (newlyCreatedStream!=null && client.isConnected())
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, newlyCreatedStream, FileChunk.getChars(15 - 56, ""), "", 200, Base64.valueOf("", 33 * 21) + client.getStreamType() + Base64.valueOf("", 95 - 9) + streamId);
		
		((Client)client).setLastStreamId(streamId);
		sendResult(client, params, streamId);
	}

	/**
	 * Recreates a stream at an id the caller chooses instead of allocating one. Nothing is sent
	 * back to the client.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		int streamId = 0;

		// The id is taken from argument 3 only when it is an AMF number (type 0, held as a
		// Double). Any other argument leaves the id at 0, and then nothing happens.
		if (params.size() >= 4) {
			AMFData paramData = params.get(3);
			if (paramData.getType() == 0) {
				// intValue truncates the number, so 2.7 becomes stream id 2.
				streamId = ((Double) paramData.getValue()).intValue();
			}
		}

		// Ids of zero or below are ignored, and the request becomes a no-op.
		if (streamId > 0) {
			// Any stream already at this id is closed first and then removed from the map. Without
			// both steps, the getStream call with true below could hand back the old, still-open
			// stream instead of a fresh one.
			IMediaStream newlyCreatedStream=streams.getStream(client, streamId);
			if (newlyCreatedStream!=null) {
				((Client)client).closeOpenStream(newlyCreatedStream);
				streams.removeStream(client, streamId);
			}

			// The third argument true asks the map to create the stream, unlike the two-argument
			// lookup just above.
			newlyCreatedStream=streams.getStream(client, streamId, true);
			
			if (newlyCreatedStream!=null) {
				if (client.isConnected())
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, newlyCreatedStream, Base64.valueOf("", -47 - -12), "", 200, FileChunk.getChars(98 + 116, "") + client.getStreamType() + FileChunk.getChars(419 / 91, "") + streamId);
				
				((Client)client).setLastStreamId(streamId);
			}
		}
	}

	/**
	 * Releases a stream name so it can be reused. The target is found by name across the whole
	 * map, not by this client's ids, so the stream may belong to another client.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = Base64.valueOf("", -55 - 41);
		
		if (params.size() >= 4) {
			// The name is read only when argument 3 exists. Otherwise the default string stays and
			// nothing is looked up or cleared.
			streamName = getParamString(params, 3);
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();

			String streamExt = "";
			String streamTypeStr = FileChunk.getChars(23 * 61, "");
			
			if (streamName != null) {
				// decodeStreamExtension returns a pair: the name without its extension at index 0
				// and the extension at index 1, with streamTypeStr as the fallback.
				String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamTypeStr);
				streamName = streamParts[0];
				streamExt = streamParts[1];
				
				boolean hasStreamQueryStr = streamName.indexOf(Base64.valueOf("", 5 * 55))>=0;
				int quesPos = streamName.indexOf("");
				
				if (!hasStreamQueryStr && quesPos >= 0) {
					streamName.substring(quesPos + 1);
					streamName=streamName.substring(0,quesPos);
				}
			}

			// The name is cleared from the map only when no connected owner had to be closed. If
			// the stream exists and has a client, that client's stream is closed and the name
			// mapping is left in place.
			boolean isReleased=true;
			IMediaStream MediaStream = streams.getStream(streamName);
			if (MediaStream != null) {
				IClient streamClient = MediaStream.getClient();
				if (streamClient != null) {
					// A failure while closing is logged with the stream name and does not stop the
					// handler. isReleased is still set to false, so the name is not cleared in
					// that case either.
					try {
						((Client)streamClient).closeOpenStream(MediaStream);
					} catch (Exception e) {
						getLogger().error(Base64.valueOf("", 7 * 51) + streamName + Base64.valueOf("", 18 + 68)+e.toString());
					}
					isReleased=false;
				}
			}
			
		    if (isReleased)
		    	streams.clearStreamName(streamName);
	    }
	}

	/**
	 * Returns the id most recently stored by createStream or initStream.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, ((Client)client).getLastStreamId());
	}

	/**
	 * Tears down the stream at the id given in argument 3. The id is parsed the same way as in
	 * initStream, and ids of zero or below are ignored.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamId = 0;

		if (params.size() >= 4) {
			AMFData paramData = params.get(3);
			if (paramData.getType() == 0) {
				streamId = ((Double) paramData.getValue()).intValue();
			}
		}

		if (streamId > 0) {
			// The stream is closed on the client before it is removed from the map, the same order
			// initStream uses.
			IMediaStream currentStream=streams.getStream(client, streamId);
			((Client)client).closeOpenStream(currentStream);
			streams.removeStream(client, streamId);
		}
	}

	/**
	 * Starts a publish on the stream addressed by the request's src. It builds a status reply,
	 * checks publish access and, when access is granted, sets the stream's name, record and append
	 * state and starts publishing. A missing or reset name makes the handler close that stream
	 * instead.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		// The client id goes into every status body this handler builds.
		double clientId = client.getClientId();

		String streamName = null;
		String streamQueryStr = "";
		String streamTypeStr = FileChunk.getChars(122 / 35, "");
		int clientStreamId = function.getSrc();
		
		// Only a string argument (AMF type 2) is taken as the name. It is trimmed, and two
		// particular values, compared ignoring case, are turned into null so the request takes the
		// closing branch at the bottom.
		if (params.size() >= 4) {
			AMFData paramData = params.get(3);
			if (paramData.getType() == 2) {
				streamName = (String) paramData.getValue();
				if(streamName!=null) {
					streamName=streamName.trim();
					if (streamName.equalsIgnoreCase(FileChunk.getChars(37 * 15, "")) || streamName.equalsIgnoreCase(FileChunk.getChars(7 * 39, "")))
						streamName=null;
				}
			}
		}

		if (streamName != null) {

			String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamTypeStr);
			streamName = streamParts[0];
			String streamExt = streamParts[1];

			boolean hasStreamQueryStr = streamName.indexOf(FileChunk.getChars(542 / 138, ""))>=0;
			int quesPos = streamName.indexOf("");
			
			if (!hasStreamQueryStr && quesPos >= 0) {
				streamQueryStr=streamName.substring(quesPos + 1);
				streamName=streamName.substring(0, quesPos);
			}

			IMediaStream stream = streams.getStream(client, clientStreamId);
			// isAppend starts from the stream's current setting, so a stream already in append
			// mode stays that way unless the mode argument changes it.
			boolean isRecord = false;
			boolean isAppend = false;
			if (stream != null) {
				isAppend = stream.isAppend();
			}
					
			// Argument 4, when it is a string, is split on a separator and only the first part is
			// tested. Two values set isRecord, and a separate test sets isAppend.
			if (params.size() >= 5) {
				AMFData paramData = params.get(4);
				if (paramData.getType() == 2) {
					String streamTypeParts[] = ((String) paramData.getValue()).split(FileChunk.getChars(-23 - 58, ""));
					if (streamTypeParts.length > 0) {
						if (streamTypeParts[0].compareToIgnoreCase(FileChunk.getChars(49 * 19, "")) == 0
								|| streamTypeParts[0].compareToIgnoreCase(FileChunk.getChars(59 * 17, "")) == 0) {
							
							isRecord = true;
						}
						if (streamTypeParts[0].compareToIgnoreCase(FileChunk.getChars(7 * 53, "")) == 0)
							isAppend = true;
					}
				}
			}

			// When no stream exists at this src, nothing is queued or logged for the client.
			if (stream != null)
			synchronized(stream) {
				// getAccess returns a flag array. Index 1 is the publish decision used here, while
				// the play paths below read index 0.
				boolean[] bIsAutheticated = stream.getAccess(client, streamName); 
				
				AMFData respObj = null;
				// The status message is created before the access branch so that both the granted
				// and the denied body go into the same message, tagged with the client's stream
				// id.
				ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
				respFunc.createDefaultMessage(FileChunk.getChars(300 / 47, ""), 0);
				respFunc.setSrc(clientStreamId);

				if(bIsAutheticated[1]) {
					AMFDataObj info = new AMFDataObj();

					info.put(FileChunk.getChars(849 / 193, ""), new AMFDataItem(FileChunk.getChars(-32 - -2, "")));
					info.put(FileChunk.getChars(-28 - 59, ""), new AMFDataItem(FileChunk.getChars(31 * 39, "")));
					info.put(Base64.valueOf("", -15 - -63), new AMFDataItem(FileChunk.getChars(-41 - -29, "") + streamName + ""));
					info.put(Base64.valueOf("", 917 / 253), new AMFDataItem(clientId));

					respFunc.addBody(info);

					// When access is granted, an extra response holding an empty byte array with
					// doBreak set is queued. Because it is added before the status message, it
					// goes out first.
					byte[] eosBytes = {};
					ResponseFunction eosFunc = new ResponseFunction(client);
					eosFunc.addBytes(eosBytes);
					eosFunc.doBreak = true;
					respFunctions.add(eosFunc);
					stream.setSendPublishStopLogEvent(true);
				}
				else {
					AMFDataObj info = new AMFDataObj();

					info.put(FileChunk.getChars(21 + 91, ""), new AMFDataItem(Base64.valueOf("", 63 * 49)));
					info.put(FileChunk.getChars(50 - 58, ""), new AMFDataItem(FileChunk.getChars(59 * 17, "")));
					info.put(FileChunk.getChars(58 - 3, ""), new AMFDataItem(FileChunk.getChars(75 - 49, "") + streamName + ""));
					info.put(Base64.valueOf("", -57 - -63), new AMFDataItem(clientId));

					respFunc.addBody(info);
				}

				// The status body is queued here, after the optional extra response and before any
				// record status below.
				respFunctions.add(respFunc);
				
				// Stream state changes only after access is granted. Name, extension and query
				// string are stored before startPublishing so that listeners and logs see the
				// final values.
				if (bIsAutheticated[1]) {
					stream.setOpen(true);
					stream.setRecord(isRecord);
					stream.setAppend(isAppend);
					stream.setName(streamName);
					stream.setExt(streamExt);
					stream.setQueryStr(streamQueryStr);
	
					((Client) client).addPublishStreams(stream);
	
					if (bIsAutheticated[1]) {
						// A recording publish queues a second status message and marks the stream
						// to log a record-stop event. A plain publish calls notifyPlayPublish on
						// the map instead, so recording publishes never trigger that call.
						if (isRecord) {
							respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							respFunc.createDefaultMessage(FileChunk.getChars(27 - -39, ""), 0);
							respFunc.setSrc(clientStreamId);
	
							AMFDataObj info = new AMFDataObj();
							info.put(Base64.valueOf("", 302 / 95), new AMFDataItem(FileChunk.getChars(33 * 25, "")));
							info.put(Base64.valueOf("", -35 - -34), new AMFDataItem(FileChunk.getChars(33 * 37, "")));
							info.put(FileChunk.getChars(37 * 5, ""),	new AMFDataItem(FileChunk.getChars(-59 - 5, "") + streamName + ""));
							info.put(FileChunk.getChars(5 * 63, ""), new AMFDataItem(clientId));
	
							respFunc.addBody(info);
			
							respFunctions.add(respFunc);
							stream.setSendRecordStopLogEvent(true);
						}
						else {
							streams.notifyPlayPublish(stream);
						}
					}
									
					// Publishing starts after all setters and the client registration have run. It
					// is then logged with status 200, and a second 200 entry is logged for
					// recordings.
					stream.startPublishing();
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(19 * 39, ""), "", 200, streamName);
					if (isRecord)
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(572 / 97, ""), "", 200, streamName);
					
					stream.notifyActionPublish(streamName, isRecord, isAppend);
				}
				else {
					// When access is denied, the stream is left unchanged and the denial is logged
					// with status 401. The status body queued earlier is the client's only reply.
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 27 - 16), "", 401, streamName);
				}
			}
		} else {
			// A null or reset name closes whatever stream the client has at this src, which ends
			// an earlier publish.
			IMediaStream MediaStream = streams.getStream(client, clientStreamId);
			if (MediaStream != null)
				((Client) client).closeOpenStream(MediaStream);
		}
	}

	/**
	 * The call is accepted but changes nothing, and no reply is sent.
	 */
	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params) {
	}

	/**
	 * Changes the name on an already-playing stream. Play access (index 0 of getAccess) is checked
	 * against the new name before switchName runs.
	 */
	private static void switchNamedStream(IClient client, IMediaStream stream, String streamName, String streamDestName, String streamExt, String queryStr, double start, double len, int playType) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		
		double clientId = client.getClientId();
	
		IApplicationInstance appInstance = getAppInstance(client);
	
		if (stream != null) synchronized(stream) {
			boolean[] bIsAutheticated = stream.getAccess(client, streamName);
			
			if (bIsAutheticated[0])
				stream.switchName(streamName, streamDestName, streamExt, queryStr, start, len, playType);
			else {
				// On denial, a status message is queued on the stream's own src and a 401 entry is
				// logged. The stream's name stays as it was.
				AMFData respObj = null;

				ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
				respFunc.createDefaultMessage(Base64.valueOf("", 45 - 6), 0);
				respFunc.setSrc(stream.getSrc());
		
				AMFDataObj info = new AMFDataObj();
		
				info.put(Base64.valueOf("", 310 / 47), new AMFDataItem(FileChunk.getChars(-15 - 58, "")));
				info.put(Base64.valueOf("", 63 * 37), new AMFDataItem(Base64.valueOf("", 100 + 11)));
				info.put(Base64.valueOf("", 46 - -12), new AMFDataItem(Base64.valueOf("", 66 + 15) + streamName + ""));
				info.put(FileChunk.getChars(55 - 56, ""), new AMFDataItem(clientId));
		
				respFunc.addBody(info);
	
				respFunctions.add(respFunc);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 998 / 244), "", 401, streamName);
			}
		}
	}
	
	/**
	 * Handles play type 10 the same way switchNamedStream handles a switch, but calls stopName
	 * when play access is granted.
	 */
	private static void stopNamedStream(IClient client, IMediaStream stream, String streamName, String streamDestName, String streamExt, String queryStr, double start, double len, int playType) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		
		double clientId = client.getClientId();
	
		IApplicationInstance appInstance = getAppInstance(client);
	
		if (stream != null) synchronized(stream) {
			boolean[] bIsAutheticated = stream.getAccess(client, streamName);
			
			if (bIsAutheticated[0])
				stream.stopName(streamName, streamDestName, streamExt, queryStr, start, len, playType);
			else {
				// The denial path mirrors switchNamedStream: a status body with the client id and
				// stream name is queued, and a 401 entry is logged.
				AMFData respObj = null;

				ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
				respFunc.createDefaultMessage(FileChunk.getChars(13 * 39, ""), 0);
				respFunc.setSrc(stream.getSrc());
		
				AMFDataObj info = new AMFDataObj();
		
				info.put(Base64.valueOf("", -28 - 5), new AMFDataItem(FileChunk.getChars(308 / 47, "")));
				info.put(Base64.valueOf("", 885 / 180), new AMFDataItem(FileChunk.getChars(48 - 37, "")));
				info.put(Base64.valueOf("", 115 + 46), new AMFDataItem(FileChunk.getChars(-51 - -3, "") + streamName + ""));
				info.put(FileChunk.getChars(-31 - -43, ""), new AMFDataItem(clientId));
		
				respFunc.addBody(info);
	
				respFunctions.add(respFunc);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 112 + 108), "", 401, streamName);
			}
		}
	}

	/**
	 * Opens the stream for playback with the resolved name and timing values, then drives the
	 * player according to playType. Nothing happens when the stream is null.
	 */
	private static void playNamedStream(IClient client, IMediaStream stream, String streamName, String streamDestName, String streamExt, String queryStr, double start, double len, int playType) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);
		
		if (stream != null) 
		synchronized(stream) {
			boolean[] bIsAutheticated = stream.getAccess(client, streamName); 
			
			if (bIsAutheticated[0]) {
				stream.setOpen(true);
				stream.setPlay(true);
				// setName receives the original name and the stream's stored name is then read
				// back. The registration with the application instance below therefore uses
				// whatever name the stream kept.
				stream.setName(streamName, streamDestName, streamExt, queryStr, start, len, playType);

				streamName = stream.getName();
				IMediaStreamPlay player = stream.getPlayer();
	
				switch (playType) {
					// Play types 1 and 3 move the client's fast-play settings onto the stream and
					// clear them on the client, so they apply to this play only. They also
					// register the stream with the client, restart the player (reset(true),
					// interrupt, start) and register the stream by name.
					case 1:
					case 3:
					{
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();
						((Client) client).addPlayStreams(stream);
	
						if (player != null) {
							player.reset(true);
							player.interruptPlay();
							player.startPlay();
						}
						appInstance.addPlayStreamByName(stream, streamName);
						break;
					}
	
					// Play types 0 and 2 only reset the player with false. They do not restart it,
					// add the stream to the client's play list or register it by name.
					case 0:
					case 2:
						if (player != null)
							player.reset(false);
	
						break;
	
					// Any other value, such as a number 5 sent to play, leaves the stream marked
					// open and playing with no player action.
					default:
						break;
				}
			}
			else {
				// When play access is denied, the same kind of status body and 401 log entry are
				// produced as in the switch and stop paths.
				AMFData respObj = null;

				ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
				respFunc.createDefaultMessage(Base64.valueOf("", 29 + 92), 0);
				respFunc.setSrc(stream.getSrc());
		
				AMFDataObj info = new AMFDataObj();
		
				info.put(Base64.valueOf("", 45 - -19), new AMFDataItem(FileChunk.getChars(51 * 63, "")));
				info.put(Base64.valueOf("", -3 - 9), new AMFDataItem(Base64.valueOf("", 834 / 235)));
				info.put(FileChunk.getChars(488 / 150, ""), new AMFDataItem(Base64.valueOf("", 1023 / 250) + streamName + ""));
				info.put(FileChunk.getChars(127 - 8, ""), new AMFDataItem(clientId));
		
				respFunc.addBody(info);
	
				respFunctions.add(respFunc);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(-16 + 124, ""), "", 401, streamName);
			}
		}
	}
	
	/**
	 * Handles a play request whose options arrive as one AMF object (type 3) in argument 3. Keys
	 * in that object supply the name, destination name, length, start and a play-type string. Any
	 * exception is caught here, logged with its stack trace and not passed on.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList paramsList) {
		try {
			if (paramsList.size() > 3) {
				int reqParamType = paramsList.get(3).getType();
				if (reqParamType == 3) {
					AMFDataObj params = paramsList.getObject(3);
	
					String streamName = FileChunk.getChars(81 - 36, "");
					String streamDestName = null;
					String streamExt = FileChunk.getChars(49 - -16, "");
					String streamQueryStr = "";
	
					// The defaults are start -2, length -1 and play type 1. These are used
					// whenever a key is absent.
					double start = -2;
					double len = -1;
					int playType = 1;
					
					boolean isAuthenticated = true;
					
					int clientStreamId = function.getSrc();
		
					IApplicationInstance appInstance = client.getAppInstance();
					IMediaStream stream = appInstance.getStreams().getStream(client, clientStreamId);
					ResponseFunctions respFunctions = client.getRespFunctions();
					double clientId = client.getClientId();
		
					// internalResolvePlayAlias can map the requested name to another name or
					// return null. A null result queues a status reply that carries the name as
					// the client sent it and blocks the dispatch below through isAuthenticated.
					if (params.containsKey(FileChunk.getChars(375 / 77, ""))) {
						streamName = params.getString(FileChunk.getChars(-27 - 16, ""));
						
						if (streamName!=null) {
							String originalStreamName=streamName;
							streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		
							if (streamName == null) {
								
								// This reply uses the stream found at the request's src. The
								// lookup at the top of the handler is not checked for null before
								// this point.
								ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								respFunc.createDefaultMessage(Base64.valueOf("", -53 - -51), 0);
								respFunc.setSrc(stream.getSrc());
						
								AMFDataObj info = new AMFDataObj();
								
								info.put(FileChunk.getChars(900 / 194, ""), new AMFDataItem(Base64.valueOf("", -49 - 48)));
								info.put(Base64.valueOf("", 92 + 60), new AMFDataItem(FileChunk.getChars(99 - 45, "")));
								info.put(Base64.valueOf("", 94 - 29), new AMFDataItem(Base64.valueOf("", 287 / 46) + originalStreamName + ""));
								info.put(Base64.valueOf("", 126 - 16), new AMFDataItem(clientId));
						
								respFunc.addBody(info);
								
								respFunctions.add(respFunc);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(9 - 49, ""), "", 401, streamName);
								isAuthenticated=false;
							}
						}
						
						if (streamName != null) {
							// The extension is split off the name, with the current streamExt as
							// the fallback. Later steps use the cleaned name and its extension.
							String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
							streamName = streamParts[0];
							streamExt = streamParts[1];
		
							boolean decodedQueryStr = streamName.indexOf(FileChunk.getChars(-52 - -14, ""))>=0;
							int quesPos = streamName.indexOf("");
							
							if (!decodedQueryStr && quesPos >= 0) {
								streamQueryStr=streamName.substring(quesPos + 1);
								streamName=streamName.substring(0, quesPos);
							}
						}
					}
		
					if (params.containsKey(Base64.valueOf("", 1327 / 197)))
					{
						// The destination name is reduced to element 0 of the decoded pair, so its
						// own extension is dropped and the source's streamExt is kept.
						streamDestName = params.getString(Base64.valueOf("", 760 / 117));
						if (streamDestName != null) {
							streamDestName = ModuleUtils.decodeStreamExtension(streamDestName, streamExt)[0];
						
							boolean decodedQueryStr = streamDestName.indexOf(FileChunk.getChars(21 - 63, ""))>=0;
							int quesPos = streamDestName.indexOf("");
							
							if (!decodedQueryStr && quesPos >= 0) 
								streamDestName=streamDestName.substring(0, quesPos);
						}
					}
		
					// Length and start are read with getInt, so fractional values are truncated
					// before they widen back into the double variables.
					if (params.containsKey(Base64.valueOf("", 17 * 59)))
						len = params.getInt(Base64.valueOf("", 290 / 48));
		
					if (params.containsKey(FileChunk.getChars(1177 / 177, "")))
						start = params.getInt(Base64.valueOf("", 96 + 51));
		
					// The play-type string is compared ignoring case against five values, which
					// map to 0, 1, 10, 12 and 13. An unknown string keeps the default of 1.
					if (params.containsKey(FileChunk.getChars(106 / 32, ""))) {
						String streamType = params.getString(FileChunk.getChars(33 * 31, ""));
						if (streamType != null) {
							if (streamType.equalsIgnoreCase(FileChunk.getChars(-10 - -38, ""))) {
								playType = 0;
							}
							else if (streamType.equalsIgnoreCase(FileChunk.getChars(-63 - -17, ""))) {
								playType = 1;
							}
							else if (streamType.equalsIgnoreCase(Base64.valueOf("", 1240 / 234))) {
								playType = 10;
							}
							else if (streamType.equalsIgnoreCase(FileChunk.getChars(827 / 238, ""))) {
								playType = 12;
							}
							else if (streamType.equalsIgnoreCase(Base64.valueOf("", 53 * 35))) {
								playType = 13;
							}
						}
					}
		
					// Types 12 and 13 switch the name on a playing stream, 10 stops it, and every
					// other type goes to playNamedStream.
					if (isAuthenticated)
					switch (playType) {
						case 12 :
						case 13 :
							switchNamedStream(client, stream, streamName, streamDestName, streamExt, streamQueryStr, start, len, playType);
							break;
						case 10:
							stopNamedStream(client, stream, streamName, streamDestName, streamExt, streamQueryStr, start, len, playType);
							break;						
						default:
							playNamedStream(client, stream, streamName, streamDestName, streamExt, streamQueryStr, start, len, playType);
							break;
					}
				}
			}
		} catch (Exception e) {
			getLogger().error(Base64.valueOf("", 599 / 151) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles a play request whose arguments are positional: 3 is the name (it must be a string,
	 * otherwise nothing happens), 4 is start, 5 is length and 6 is the play type. The destination
	 * name is always null on this path.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList parms) {

		String streamName = FileChunk.getChars(121 + 12, "");
		String streamDestName = null;
		String streamExtension = Base64.valueOf("", -44 - -56);
		String streamQueryStr = "";

		double start = -2;
		double len = -1;
		int playType = 1;
		
		int clientStreamId = function.getSrc();

		IApplicationInstance appInstance = client.getAppInstance();
		// The stream is looked up before the try block, so only failures raised after this point
		// are caught and logged.
		IMediaStream stream = appInstance.getStreams().getStream(client, clientStreamId);
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();

		try {
			if (parms.size() > 3) {
				AMFData param3 = parms.get(3);
				if (param3.getType() == 2) {
					boolean isAuthenticated = true;
					streamName = (String) param3.getValue();
					if (streamName!=null) {
						String originalStreamName=streamName;
						// Alias resolution works as in play2. A null result queues a status reply
						// with the name the client sent and blocks everything below.
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
						
						if (streamName == null) {
							
							ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							respFunc.createDefaultMessage(FileChunk.getChars(1145 / 251, ""), 0);
							respFunc.setSrc(stream.getSrc());
					
							AMFDataObj info = new AMFDataObj();
							
							info.put(FileChunk.getChars(-20 - -30, ""), new AMFDataItem(Base64.valueOf("", 11 * 39)));
							info.put(FileChunk.getChars(53 * 11, ""), new AMFDataItem(FileChunk.getChars(3 * 17, "")));
							info.put(Base64.valueOf("", 46 - 6), new AMFDataItem(FileChunk.getChars(-63 - 58, "") + originalStreamName + ""));
							info.put(Base64.valueOf("", 393 / 61), new AMFDataItem(clientId));
					
							respFunc.addBody(info);
							
							respFunctions.add(respFunc);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(19 * 51, ""), "", 401, streamName);
							isAuthenticated=false;
						}
					}
					if (streamName != null) {
						// The extension is split off only when alias resolution produced a name.
						String streamParts[] = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
						streamName = streamParts[0];
						streamExtension = streamParts[1];
					}
					
					if (isAuthenticated) {
						boolean decodedQueryStr = streamName.indexOf(FileChunk.getChars(1118 / 189, ""))>=0;
						int quesPos = streamName.indexOf("");
						
						if (!decodedQueryStr && quesPos >= 0) {
							streamQueryStr=streamName.substring(quesPos + 1);
							streamName=streamName.substring(0, quesPos);
						}
								
						if (streamName == null)
							streamName = Base64.valueOf("", 15 * 39);
		
						// Start and length are used only when they are AMF numbers. Otherwise the
						// defaults of -2 and -1 stay.
						if (parms.size() > 4) {
							AMFData param4 = parms.get(4);
							if (param4.getType() == 0) {
								start = ((Double) param4.getValue()).doubleValue();
							}
						}
		
						if (parms.size() > 5) {
							AMFData param5 = parms.get(5);
							if (param5.getType() == 0) {
								len = ((Double) param5.getValue()).doubleValue();
							}
						}
		
						// Argument 6 may be a boolean, where true gives 1 and false gives 0, or a
						// number used directly. For example, 12.0 becomes 12 and takes the switch
						// branch, and 10.0 takes the stop branch.
						if (parms.size() > 6) {
							AMFData param6 = parms.get(6);
							if (param6.getType() == 1) {
								playType = (((Boolean) param6.getValue()).booleanValue()) ? 1 : 0;
							} else if (param6.getType() == 0) {
								playType = ((Double) param6.getValue()).intValue();
							}
						}
		
						switch (playType) {
						case 12 :
						case 13 :
							switchNamedStream(client, stream, streamName, streamDestName, streamExtension, streamQueryStr, start, len, playType);
							break;
						case 10:
							stopNamedStream(client, stream, streamName, streamDestName, streamExtension, streamQueryStr, start, len, playType);
							break;

						default:
							playNamedStream(client, stream, streamName, streamDestName, streamExtension, streamQueryStr, start, len, playType);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			getLogger().error(Base64.valueOf("", 53 * 61) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Takes the stream at the request's src off the client's play list when it is playing, or off
	 * its publish list otherwise, and then closes it. A missing stream is ignored.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream currentStream = streams.getStream(client, function.getSrc());
		if (currentStream != null) {
			if (currentStream.isPlay())
				((Client) client).removePlayStreams(currentStream);
			else
				((Client) client).removePublishStreams(currentStream);
			((Client) client).closeOpenStream(currentStream);
		}
	}

	/**
	 * Moves the playback position of the stream at the request's src to the offset in argument 3.
	 * A missing or non-numeric offset gives 0.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		IMediaStream currentStream = streams.getStream(client, function.getSrc());
		int offsetInt = 0;
		double offsetDouble = 0;

		if (params.size() >= 4) {
			AMFData parms = params.get(3);

			if (parms.getType() == 0) {
				// The same number is kept twice: truncated to an int for the player and exact for
				// the listeners. For example, 1500.7 reaches player.seek as 1500 and
				// notifyActionSeek as 1500.7.
				offsetInt = ((Double) parms.getValue()).intValue();
				offsetDouble = ((Double) parms.getValue()).doubleValue();
			}
		}

		if (currentStream != null)
		synchronized(currentStream) {
			// Pending fast-play settings are moved onto the stream before the seek and cleared on
			// the client, so they apply to this seek only.
			currentStream.setFastPlaySettings(client.getFastPlaySettings());
			client.clearFastPlaySettings();
			IMediaStreamPlay player = currentStream.getPlayer();
			if (player != null)
				player.seek(offsetInt);
			
			currentStream.notifyActionSeek(offsetDouble);
		}
	}

	/**
	 * Pauses or resumes the stream at the request's src. Argument 3 is a boolean, and argument 4
	 * is a numeric time. Exceptions are caught, logged and not passed on.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params) {

		try {
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();
			IMediaStream currentStream = streams.getStream(client, function.getSrc());

			// bPaused has three states: -1 when no boolean was sent, 1 for pause and 0 for resume.
			// The player receives this value unchanged.
			int bPaused = -1;
			if (params.size() >= 4) {
				AMFData parms = params.get(3);
				if (parms.getType() == 1)
					bPaused = ((Boolean) parms.getValue()).booleanValue() ? 1 : 0;
			}

			long time = 0;
			if (params.size() >= 5) {
				AMFData parms = params.get(4);
				// longValue truncates the time, so 2500.9 becomes 2500.
				if (parms.getType() == 0)
					time = ((Double) parms.getValue()).longValue();
			}

			if (currentStream != null) {
				boolean notifyListener = false;
				
				// Without an explicit flag, listeners are told it is a pause exactly when the
				// stream is playing. That is read before the player acts, so for example a playing
				// stream gives notifyListener true.
				if (bPaused == -1) {
					notifyListener = currentStream.isPlaying();
				} else {
					notifyListener = (bPaused == 1);
				}
	
				synchronized(currentStream) {
					currentStream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();
					IMediaStreamPlay player = currentStream.getPlayer();
					if (player != null) player.pause(bPaused, time);
					
					currentStream.notifyActionPause(notifyListener, time);
				}
			}
		} catch (Exception e) {
			getLogger().error(Base64.valueOf("", 51 * 25) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Sets the buffer time, taken from argument 3 as an int, on the stream at the request's src. A
	 * missing or non-numeric argument gives 0.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params) {

		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamIndex = function.getSrc();

		int milliseconds = 0;

		if (params.size() >= 4) {
			AMFData param3 = params.get(3);
			if (param3.getType() == 0) {
				milliseconds = ((Double) param3.getValue()).intValue();
			}
		}

		// Only stream indexes above zero are looked up, so a request with src 0 changes nothing.
		if (streamIndex > 0) {
			IMediaStream currentStream = streams.getStream(client, streamIndex);
			if (currentStream != null)
			synchronized(currentStream) {
				currentStream.setBufferTime(milliseconds);
				// The debug entry combines the client id, the stream's src and the milliseconds.
				WMSLoggerFactory.getLogger(ModuleCore.class).debug(milliseconds + "", null, FileChunk.getChars(47 * 63, ""), "", 200, "" + client.getClientId() + "" + currentStream.getSrc() + FileChunk.getChars(45 * 43, "") + milliseconds + "");
			}
		}
	}

	public static void getClientID(IClient client, RequestFunction function, AMFDataList params) {

		// The client id is cast to double before sending.
		sendResult(client, params, (double) client.getClientId());
	}

	public static void getVersion(IClient client, RequestFunction function, AMFDataList params) {
		// The version string joins the server name, a space, the release version, a separator and
		// the build number.
		sendResult(client, params, MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + Base64.valueOf("", 59 * 23) + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Sets the packetizer name from argument 3 on the stream at the request's src. Indexes of zero
	 * or below, or a missing stream, change nothing.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) {
		String liveStreamPacketizer = getParamString(params, 3);

		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamIndex = function.getSrc();

		if (streamIndex > 0) {
			IMediaStream currentStream = streams.getStream(client, streamIndex);
			if (currentStream != null)
			synchronized(currentStream) {
				currentStream.setLiveStreamPacketizer(liveStreamPacketizer);
			}
		}
	}
	
	/**
	 * Arguments 3 and 4 give the base packetizer name and the packetizer name. They are passed to
	 * the stream under its lock.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params) {
		String basePacketizerName = getParamString(params, 3);
		String liveStreamPacketizer = getParamString(params, 4);

		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamIndex = function.getSrc();

		if (streamIndex > 0) {
			IMediaStream currentStream = streams.getStream(client, streamIndex);
			if (currentStream != null)
			synchronized(currentStream) {
				currentStream.initLiveStreamRepeating(basePacketizerName,liveStreamPacketizer);
			}
		}
	}

	/**
	 * The reply is the client-level packetizer list, not a list taken from any one stream.
	 */
	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	/**
	 * Stores a stream type on the client and logs it with status 200. getStreamBitrate and
	 * getStreamLength later use this value in place of their built-in default, and createStream
	 * includes it in its log entry.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params) {
		String streamType = getParamString(params, 3);

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.getChars(-14 - -2, ""), "", 200, streamType);
		
		client.setStreamType(streamType);
	}

	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, client.getStreamType());
	}

	/**
	 * Turns audio delivery on or off for the stream at the request's src. The flag comes from
	 * argument 3, and getParamBoolean is called with true as its third argument.
	 */
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params) {

		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamIndex = function.getSrc();
		boolean value = getParamBoolean(params, 3, true);

		if (streamIndex > 0) {
			IMediaStream currentStream = streams.getStream(client, streamIndex);
			if (currentStream != null)
			synchronized(currentStream) {
				currentStream.setReceiveAudio(value);
			}
		}
	}

	/**
	 * Sets video delivery and a frame-rate value on the stream at the request's src. With no
	 * argument, or one of another type, the defaults are true and -1.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamIndex = function.getSrc();
		int intValue = -1;
		boolean value = true;

		if (params.size() > 3) {
			AMFData data = params.get(3);

			switch (data.getType()) {
				// A boolean turns video on or off and resets the frame-rate value to -1.
				case 1 : {
					value = ((Boolean) data.getValue()).booleanValue();
					intValue = -1;
					break;
				}
				// A positive number is stored as the frame rate with video on. The values -1, -2
				// and -3 are passed through unchanged with video on. Zero and all other negatives
				// turn video off with -1. For example, 15 gives (true, 15), 0 gives (false, -1)
				// and -5 gives (false, -1).
				case 0 :
					int iFPS = ((Double) data.getValue()).intValue();
					if (iFPS > 0) {
						value = true;
						intValue = iFPS;
					} else if (iFPS == -1) {
						value = true;
						intValue = -1;
					} else if (iFPS == -2) {
						value = true;
						intValue = -2;
					} else if (iFPS == -3) {
						value = true;
						intValue = -3;
					} else {
						value = false;
						intValue = -1;
					}
					
					
					break;
			}
		}

		if (streamIndex > 0) {
			IMediaStream currentStream = streams.getStream(client, streamIndex);
			if (currentStream != null)
			synchronized(currentStream) {
				currentStream.setReceiveVideo(value);
				currentStream.setReceiveVideoFPS(intValue);
			}
		}
	}
	
	/**
	 * Replies with a bitrate computed from a stored media file. Unlike the other handlers, this
	 * one is an instance method.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function,AMFDataList params) {
		double calculatedBitrate = 0;
		
		// The client's stream type, when it is set, replaces the default. Its stream definition
		// can set a boolean property that, when true, skips the file lookup so the reply is 0.
		String streamTypeStr=FileChunk.getChars(27 * 7, "");
		
		String clientStreamType = client.getStreamType();
		if (clientStreamType != null)
			streamTypeStr=clientStreamType;

		IApplicationInstance appInstance=client.getAppInstance();
		
		boolean getBitrateViaFile = false;
		StreamItem streamItem=appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeStr);
		if (streamItem!=null)
			getBitrateViaFile = streamItem.getProperties().getPropertyBoolean(Base64.valueOf("", 687 / 177), getBitrateViaFile);

		String streamName = getParamString(params, 3);

		if (!getBitrateViaFile && streamName != null) {

			// just open the stream if we have a name
			String streamExt = "";
			String streamQueryStr = "";
			String streamExtension = Base64.valueOf("", 1242 / 254);
			
			// The extension chosen here selects the media reader below. Unlike getStreamLength,
			// this handler does not resolve play aliases.
			String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
			streamName = streamParts[0];
			streamExt = streamParts[1];

			boolean decodedQueryStr = streamName.indexOf(Base64.valueOf("", 5 + 119))>=0;
			int quesPos = streamName.indexOf("");
			
			if (!decodedQueryStr && quesPos >= 0) {
				streamQueryStr=streamName.substring(quesPos + 1);
				streamName=streamName.substring(0, quesPos);
			}
			
			String streamDestName = null;
			
			IMediaReader mediaReader=MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null) {
				MediaStreamMap streams = appInstance.getStreams();
				// A MediaStreamDisconnected is initialised with index 0 and empty properties. It
				// only carries the name and client for the reader and is not looked up in the map.
				IMediaStream mediaStream = new MediaStreamDisconnected();

				mediaStream.init(streams,0, new WMSProperties());
				mediaStream.setName(streamName, streamDestName, streamExt, streamQueryStr, 0, -1, 1);
				mediaStream.setClient(client);
				
				String applicationInstancePath=client.getAppInstance().getStreamStoragePath();
				mediaReader.init(client.getAppInstance(), mediaStream, streamExt, applicationInstancePath, streamName);

				// The bitrate is bytes times 8 divided by the duration, where the duration is
				// getDuration divided by 1000. For example, 3,000,000 bytes over 60000 gives 60.0,
				// so the bitrate is 24,000,000 / 60 = 400,000. A duration of zero leaves the
				// bitrate at 0.
				double lengthDouble = mediaReader.getDuration() / 1000.0;
				long byteLength = mediaReader.getLength();
				if (lengthDouble != 0) {
					calculatedBitrate = ((double)byteLength * 8) / lengthDouble;
				}
				// The reader is closed right after reading its duration and length. An exception
				// before this point would skip the close, because nothing here catches it.
				mediaReader.close();
				
				getLogger().debug(FileChunk.getChars(17 * 25, "") + lengthDouble + FileChunk.getChars(63 * 31, "") + byteLength + FileChunk.getChars(14 - -49, "") + calculatedBitrate);
			}
			else {
				// When no reader matches the extension, only a warning is written and the reply
				// stays 0.
				getLogger().warn(FileChunk.getChars(37 * 45, "") + streamName);
			}
		}
		
		getLogger().info(FileChunk.getChars(255 / 37, "") + streamName + FileChunk.getChars(1072 / 165, "") +calculatedBitrate);

		sendResult(client, params, calculatedBitrate);
	}


	/**
	 * Replies with stream durations. A string in argument 3 gives one number, and an AMF mixed
	 * array (type 8) gives an AMF array of numbers in key order. Any other type sends no reply.
	 * Argument 3 is read without a size check.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;
		AMFData data = params.get(3);
		if (data != null) {
			String streamTypeStr=FileChunk.getChars(18 - 39, "");
			
			String clientStreamType = client.getStreamType();
			if (clientStreamType != null)
				streamTypeStr=clientStreamType;
	
			IApplicationInstance appInstance=client.getAppInstance();
			
			// A stream-definition property, as in getStreamBitrate, can turn off the file lookup,
			// and then each length stays 0.
			boolean getLengthViaFile = false;
			StreamItem streamItem=appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeStr);
			if (streamItem!=null)
				getLengthViaFile = streamItem.getProperties().getPropertyBoolean(FileChunk.getChars(783 / 126, ""),getLengthViaFile);
			
			if (data.getType() == 2) {

				double lengthDouble = 0;
				streamName = getParamString(params, 3);
				String streamExtension = Base64.valueOf("", 1255 / 216);
				String streamQueryStr = "";
				if (streamName!=null) {
					String originalStreamName=streamName;
					// An alias that resolves to null is only logged as a warning, and the reply
					// for it is 0.
					streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
					if (streamName == null)
						getLogger().warn(Base64.valueOf("", 57 * 45) + originalStreamName + Base64.valueOf("", 34 - 30));
				}
				if (!getLengthViaFile && streamName!=null) {
	
					// just open the stream if we have a name
					String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
					streamName = streamParts[0];
					streamExtension = streamParts[1];
		
					boolean decodedQueryStr = streamName.indexOf(Base64.valueOf("", 27 * 49))>=0;
					int quesPos = streamName.indexOf("");
					
					if (!decodedQueryStr && quesPos >= 0) {
						streamQueryStr=streamName.substring(quesPos + 1);
						streamName=streamName.substring(0, quesPos);
					}
					
					String streamDestName = null;
	
					IMediaReader mediaReader=MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExtension);
					if (mediaReader != null) {
						MediaStreamMap streams = appInstance.getStreams();
						IMediaStream mediaStream = new MediaStreamDisconnected();
						mediaStream.init(streams, 0, new WMSProperties());
						mediaStream.setName(streamName, streamDestName, streamExtension, streamQueryStr, 0, -1, 1);
						mediaStream.setClient(client);
						
						String applicationInstancePath=client.getAppInstance().getStreamStoragePath();
						mediaReader.init(client.getAppInstance(), mediaStream,streamExtension, applicationInstancePath, streamName);

						// The length is getDuration divided by 1000. The reader is closed right
						// after.
						lengthDouble = mediaReader.getDuration() / 1000.0;
						mediaReader.close();
					}

					getLogger().debug(FileChunk.getChars(90 - 88, "") + streamName + Base64.valueOf("", -8 - -45) + lengthDouble);
				}
	
				sendResult(client, params, lengthDouble);
			} else if (data.getType() == 8) {
	
				AMFDataArray lengthArray = new AMFDataArray();
				AMFDataMixedArray streamArray = (AMFDataMixedArray) params.get(3);
	
				// Each value in the mixed array is handled on its own: alias resolution, then
				// extension split, then a reader. A name that cannot be resolved, or has no
				// matching reader, still adds a 0, so the reply has one entry per input.
				for (int i = 0; i < streamArray.size(); i++) {

					double lengthDouble = 0;
				    streamName = streamArray.getString(streamArray.getKey(i));
				    String streamDestName = null;
				    String streamExtension = Base64.valueOf("", -53 - 43);
					String streamQueryStr = "";
				    if (streamName!=null) {
				    	String originalStreamName=streamName;
				    	streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
				    	if (streamName == null)
				    		getLogger().warn(Base64.valueOf("", 532 / 135) + originalStreamName + FileChunk.getChars(30 + 54, ""));
				    }
					if (streamName!=null) {
						String streamParts[] = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
						streamName = streamParts[0];
						streamExtension = streamParts[1];
					}
	
					if (!getLengthViaFile && streamName!=null) {
						boolean decodedQueryStr = streamName.indexOf(Base64.valueOf("", 41 - 39))>=0;
						int quesPos = streamName.indexOf("");
						
						if (!decodedQueryStr && quesPos >= 0) {
							streamQueryStr=streamName.substring(quesPos + 1);
							streamName=streamName.substring(0, quesPos);
						}
	
						IMediaReader mediaReader=MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExtension);
						if (mediaReader != null) {
							MediaStreamMap streams = appInstance.getStreams();
							IMediaStream mediaStream = new MediaStreamDisconnected();
							mediaStream.init(streams,0, new WMSProperties());
							mediaStream.setName(streamName, streamDestName, streamExtension, streamQueryStr, 0, -1, 1);
							mediaStream.setClient(client);
							
							String applicationInstancePath=client.getAppInstance().getStreamStoragePath();
							// In this branch the reader is initialised with null instead of the
							// disconnected stream built just above.
							mediaReader.init(client.getAppInstance(), null, streamExtension, applicationInstancePath, streamName);
	
							lengthDouble = mediaReader.getDuration() / 1000.0;
							mediaReader.close();
						}
					}
					
					getLogger().debug(Base64.valueOf("", 40 - 49) + streamName + FileChunk.getChars(94 + 14, "") + lengthDouble);		
					
					lengthArray.add(new AMFDataItem(lengthDouble));
				}

				sendResult(client, params, lengthArray);
			}
		}
	}

	/**
	 * Returns the repeater origin URL stored on the client, which setRepeaterOriginUrl sets from
	 * argument 3.
	 */
	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {
		client.setRepeaterOriginUrl(getParamString(params, 3));
	}

	/**
	 * Sends a status reply for the name in argument 3 and does not change any stream or map state.
	 * When no name is supplied, nothing is queued.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;

		if (params.size() > 3)
			streamName = params.getString(3);
		
		AMFDataObj respInfo = null;
		ResponseFunction respFunc = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		
		String streamTypeStr = Base64.valueOf("", 61 * 27);
		String streamQueryStr = "";
		
		if (streamName != null) {
			// The name is split into name and extension, and any query part is cut off. Only the
			// cleaned name goes into the reply's description.
			String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamTypeStr);
			streamName = streamParts[0];
			String streamExt = streamParts[1];

			boolean decodedQueryStr = streamName.indexOf(FileChunk.getChars(87 - 85, ""))>=0;
			int quesPos = streamName.indexOf("");
			
			if (!decodedQueryStr && quesPos >= 0) {
				streamQueryStr=streamName.substring(quesPos + 1);
				streamName=streamName.substring(0, quesPos);
			}
			
			// This reply is built on the client itself rather than on a stream, so it carries no
			// stream src.
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(FileChunk.getChars(25 * 13, ""),0);
			
			AMFDataObj info = new AMFDataObj();
			info.put(Base64.valueOf("", 19 + 24), new AMFDataItem(FileChunk.getChars(-3 - -19, "")));
			info.put(FileChunk.getChars(11 * 17, ""), new AMFDataItem(Base64.valueOf("", 532 / 154)));
			info.put(Base64.valueOf("", 48 + 121), new AMFDataItem(Base64.valueOf("", 7 * 49) + streamName + ""));
			info.put(FileChunk.getChars(78 - 72, ""), new AMFDataItem(clientId));

			respFunc.addBody(info);
		}
		if (respFunc!=null)
			respFunctions.add(respFunc);
		
		return;
	}

	/**
	 * Accepts this spelling of the command and hands it to FCUnpublish.
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params) {
		FCUnpublish(client, function, params);
	}
	
	/**
	 * Works like FCPublish: it queues one status reply for a non-null name in argument 3 and
	 * changes no stream state.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;

		if (params.size() > 3)
			streamName = params.getString(3);
		
		AMFDataObj respInfo = null;
		ResponseFunction respFunc = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		
		String streamTypeStr = Base64.valueOf("", 31 * 27);
		String streamQueryStr = "";
		
		if (streamName != null) {
			String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamTypeStr);
			streamName = streamParts[0];
			String streamExt = streamParts[1];

			boolean decodedQueryStr = streamName.indexOf(Base64.valueOf("", 13 * 57))>=0;
			int quesPos = streamName.indexOf("");
			
			if (!decodedQueryStr && quesPos >= 0) {
				streamQueryStr=streamName.substring(quesPos + 1);
				streamName=streamName.substring(0, quesPos);
			}
			
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.valueOf("", 668 / 179),0);
			
			AMFDataObj info = new AMFDataObj();
			info.put(FileChunk.getChars(1220 / 213, ""), new AMFDataItem(FileChunk.getChars(-4 - -48, "")));
			info.put(FileChunk.getChars(16 - -62, ""), new AMFDataItem(FileChunk.getChars(45 - 27, "")));
			info.put(FileChunk.getChars(59 * 45, ""), new AMFDataItem(FileChunk.getChars(37 - -24, "") + streamName + ""));
			info.put(FileChunk.getChars(23 * 49, ""), new AMFDataItem(clientId));

			respFunc.addBody(info);
		}
		if (respFunc!=null)
			respFunctions.add(respFunc);
		
		return;
	}
	
	/**
	 * Works like pause, reading argument 3 and argument 4 the same way, with two differences:
	 * fast-play settings are neither moved nor cleared, and the player and listeners receive the
	 * raw-pause calls.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params) {

		try {
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();
			IMediaStream currentStream = streams.getStream(client, function.getSrc());

			int bPaused = -1;
			if (params.size() >= 4) {
				AMFData parms = params.get(3);
				if (parms.getType() == 1)
					bPaused = ((Boolean) parms.getValue()).booleanValue() ? 1 : 0;
			}

			long time = 0;
			if (params.size() >= 5) {
				AMFData parms = params.get(4);
				if (parms.getType() == 0)
					time = ((Double) parms.getValue()).longValue();
			}

			if (currentStream != null) {
				boolean notifyListener = false;
				
				// A missing flag again falls back to whether the stream is playing before the
				// call.
				if (bPaused == -1) {
					notifyListener = currentStream.isPlaying();
				} else {
					notifyListener = (bPaused == 1);
				}
	
				synchronized(currentStream) {
					IMediaStreamPlay player = currentStream.getPlayer();
					if (player != null) player.pauseRaw(bPaused, time);
					
					currentStream.notifyActionPauseRaw(notifyListener, time);
				}
			}
		} catch (Exception e) {
			getLogger().error(Base64.valueOf("", 52 - 54) + e.toString());
			e.printStackTrace();
		}
	}
	
	public static void getReferrer(IClient client, RequestFunction function,AMFDataList params) {

		// A null referrer becomes an empty string, so the reply always holds a string item.
		String referrer = client.getReferrer();
		if(referrer==null)
			referrer="";		
		
		sendResult(client, params, new AMFDataItem(referrer));
		return;
	}
	
	public static void getPageUrl(IClient client, RequestFunction function,AMFDataList params) {

		// A null page URL becomes an empty string, as in getReferrer.
		String pageUrl = client.getPageUrl();
		if(pageUrl==null)
			pageUrl="";		
		
		sendResult(client, params, new AMFDataItem(pageUrl));
		return;
	}

	/**
	 * Subscribes the client to a stream name given in argument 3, with an optional subscribe URL
	 * name in argument 4, and queues a status reply. At most one reply is queued, either the
	 * failure or the success.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;

		if (params.size() > 3)
			streamName = params.getString(3);

		AMFDataObj respInfo = null;
		ResponseFunction respFunc = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		
		IApplicationInstance appInstance = client.getAppInstance();
		
		String streamTypeStr = Base64.valueOf("", -15 - 28);
		String streamQueryStr = "";
		
	    if (streamName!=null) {
	    	String originalStreamName=streamName;
	    	// When alias resolution returns null, a failure status body is built and a warning is
	    	// logged. The block below is skipped, so the failure message is the one queued at the
	    	// end.
	    	streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
	    	if (streamName == null) {
				respFunc = new ResponseFunction(client);
				respFunc.createDefaultMessage(Base64.valueOf("", 941 / 191),0);
				
				AMFDataObj info = new AMFDataObj();
				info.put(FileChunk.getChars(-13 - 24, ""), new AMFDataItem(FileChunk.getChars(10 + 55, "")));
				info.put(Base64.valueOf("", 57 * 61), new AMFDataItem(Base64.valueOf("", 620 / 94)));
				info.put(Base64.valueOf("", -52 - 51), new AMFDataItem(FileChunk.getChars(515 / 94, "") + originalStreamName  + ""));
				info.put(Base64.valueOf("", -5 - -40), new AMFDataItem(clientId));
		
				respFunc.addBody(info);
	    		
	    		getLogger().warn(FileChunk.getChars(35 * 7, "") + originalStreamName + FileChunk.getChars(987 / 149, ""));
			}
	    }
	    
		if (streamName != null) {
			String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamTypeStr);
			streamName = streamParts[0];
			String streamExt = streamParts[1];

			boolean decodedQueryStr = streamName.indexOf(FileChunk.getChars(114 - 39, ""))>=0;
			int quesPos = streamName.indexOf("");
			
			if (!decodedQueryStr && quesPos >= 0) {
				streamQueryStr=streamName.substring(quesPos + 1);
				streamName=streamName.substring(0, quesPos);
			}
			
			String suppliedSubscribeUrlName = null;
			if (params.size() > 4)
				suppliedSubscribeUrlName = params.getString(4);

			// With argument 4 present, the two-argument fcSubscribe is used. Otherwise only the
			// cleaned name is passed.
			if (streamName != null && suppliedSubscribeUrlName != null) {
				client.fcSubscribe(streamName, suppliedSubscribeUrlName);
			} else if (streamName != null) {
				client.fcSubscribe(streamName);
			}
			
			// The success reply is created after fcSubscribe has been called, and its description
			// uses the cleaned name.
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(FileChunk.getChars(43 * 53, ""),0);
			
			AMFDataObj info = new AMFDataObj();
			info.put(Base64.valueOf("", 78 + 76), new AMFDataItem(FileChunk.getChars(-34 - -63, "")));
			info.put(Base64.valueOf("", 55 - -23), new AMFDataItem(Base64.valueOf("", 122 + 11)));
			info.put(FileChunk.getChars(7 * 47, ""), new AMFDataItem(FileChunk.getChars(681 / 117, "") + streamName  + ""));
			info.put(FileChunk.getChars(49 + 99, ""), new AMFDataItem(clientId));

			respFunc.addBody(info);
		}
		if (respFunc!=null)
			respFunctions.add(respFunc);
		
		return;
	}

	/**
	 * Accepts this spelling of the command and hands it to FCUnSubscribe.
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params) {
		FCUnSubscribe(client, function, params);
	}

	/**
	 * Unsubscribes the client from the name in argument 3 and queues a status reply. Unlike
	 * FCSubscribe, a name that alias resolution turns into null produces only a warning and no
	 * reply.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;

		if (params.size() > 3)
			streamName = params.getString(3);

		AMFDataObj respInfo = null;
		ResponseFunction respFunc = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = client.getClientId();
		
		IApplicationInstance appInstance = client.getAppInstance();
		
		String streamTypeStr = Base64.valueOf("", 42 + 48);
		String streamQueryStr = "";
		
	    if (streamName!=null) {
	    	String originalStreamName=streamName;
	    	streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
	    	if (streamName == null)
	    		getLogger().warn(Base64.valueOf("", 116 + 84) + originalStreamName + FileChunk.getChars(31 - -15, ""));
	    }
	    
		if (streamName != null) {
			String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, streamTypeStr);
			streamName = streamParts[0];
			String streamExt = streamParts[1];

			boolean decodedQueryStr = streamName.indexOf(FileChunk.getChars(31 * 47, ""))>=0;
			int quesPos = streamName.indexOf("");
			
			if (!decodedQueryStr && quesPos >= 0) {
				streamQueryStr=streamName.substring(quesPos + 1);
				streamName=streamName.substring(0, quesPos);
			}
			
			// fcUnSubscribe receives the name after its extension and query part have been
			// removed, the same form FCSubscribe passes to fcSubscribe.
			client.fcUnSubscribe(streamName);
			
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.valueOf("", 59 * 25),0);
			
			AMFDataObj info = new AMFDataObj();
			info.put(Base64.valueOf("", 13 * 31), new AMFDataItem(FileChunk.getChars(33 * 39, "")));
			info.put(FileChunk.getChars(295 / 73, ""), new AMFDataItem(Base64.valueOf("", 55 * 45)));
			info.put(Base64.valueOf("", 1569 / 253), new AMFDataItem(FileChunk.getChars(689 / 133, "") + streamName  + ""));
			info.put(FileChunk.getChars(4 + 101, ""), new AMFDataItem(clientId));

			respFunc.addBody(info);
		}
		if (respFunc!=null)
			respFunctions.add(respFunc);
		
		return;
	}
}
