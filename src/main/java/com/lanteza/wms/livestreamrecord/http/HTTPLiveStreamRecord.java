/*
 * Serves a recording control page and turns submitted form parameters into live-stream recordings.
 * onHTTPRequest first authenticates the request. A request with a non-empty metadata parameter is
 * parsed into the StartRecordParameters of a new HTTPRecorder, which is then registered with,
 * split on, or unregistered from the stream name recorder. The outcome text is parked in
 * pendingMessages under a counter id, and the client is redirected. The redirected page load
 * removes those messages by id and renders the template with one row per stream. The recordings
 * themselves run from the onStartRecord, onStopRecord and onSwitchRecord callbacks, which build an
 * MP4 or FLV recorder in startRecorder. init must run before onBind, because onBind uses the
 * recorder that init creates.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.livestreamrecord.streamnamerecorder.ILiveStreamRecordStreamNameRecorderActionNotify;
import com.lanteza.wms.livestreamrecord.streamnamerecorder.LiveStreamRecordStreamNameRecorder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

public class HTTPLiveStreamRecord extends HTTProvider2Base implements ILiveStreamRecordStreamNameRecorderActionNotify
{
	private static final Class<HTTPLiveStreamRecord> selfClass = HTTPLiveStreamRecord.class;

	/**
	 * Format codes kept in StartRecordParameters.format. FORMAT_UNKNOWN is turned into FORMAT_MP4
	 * when recording starts, and a format parameter that does not match the FLV value also selects
	 * MP4.
	 */
	public static final int FORMAT_UNKNOWN = 0;
	public static final int FORMAT_FLV = 1;
	public static final int FORMAT_MP4 = 2;
			
	/**
	 * Maps the decimal string of messageCounter to the messages for one redirect. Entries are
	 * added after an action and removed by the page load that presents the id. All access
	 * synchronizes on this map.
	 */
	private HashMap<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();
	
	/**
	 * Entities matched by index to htmlSpecialChars: the character at index j is replaced by the
	 * entry at index j, so the two arrays must stay aligned.
	 */
	private static final String htmlEntities[] = {
		Base64.valueOf("", 141 / 41),
		FileChunk.getChars(1245 / 234, ""),
		Base64.valueOf("", 1527 / 249),
		FileChunk.getChars(48 + 48, ""),
	};
	
	private static final char htmlSpecialChars[] = {
	};
	
	/**
	 * Encodes text in two passes: characters found in htmlSpecialChars are replaced from
	 * htmlEntities, then commons-lang escapeHtml runs over the whole result, including any entity
	 * text inserted by the first pass. A null input throws NullPointerException at input.length().
	 */
	public static String HTMLEncode(String input)
	{
	    StringBuffer filtered = new StringBuffer();
	    for(int i=0;i< input.length(); i++)
	    {
	    	boolean appendChar = true;
	      	char c = input.charAt(i);
	          // A linear scan in which the first matching table entry wins and stops the search.
	          for(int j=0; j<htmlSpecialChars.length; j++)
	          {
	                if(htmlSpecialChars[j] == c)
	                {
	              		filtered.append(htmlEntities[j]);
	                    appendChar = false;
	                    break;
	                }
	          }
	
	          if (appendChar)
	          	filtered.append(c);
	     }
	
	     return StringEscapeUtils.escapeHtml(filtered.toString());
	  }

	/**
	 * vhost is set in onBind and is used as the prefix of every log line. pageTemplate is filled
	 * lazily on the first page load. messageCounter only grows, under the pendingMessages lock, so
	 * message ids are unique for the life of this provider.
	 */
	private IVHost vhost = null;
	private String pageTemplate = null;
	private int messageCounter = 0;
	
	/**
	 * Holds the warning and info text shown on the page after one redirect. A null field means
	 * there is nothing of that kind to show.
	 */
	class NextLoadMessages
	{
		String warning=null;
		String info=null;
		
		/**
		 * The first warning is stored as is, and each later one is joined to it with a separator
		 * string.
		 */
		final void appendWarning(String message)
		{
			if (warning==null)
				warning = message;
			else
				warning += Base64.valueOf("", -18 - 45)+message;
		}
		
		/**
		 * Joins info messages the same way appendWarning joins warnings, with its own separator.
		 */
		final void appendInfo(String message)
		{
			if (info==null)
				info = message;
			else
				info += Base64.valueOf("", 407 / 128)+message;
		}
	};
	

	/**
	 * Created in init and bound to the vhost in onBind. It holds the HTTPRecorder opaque for each
	 * registered stream name and calls back into this class.
	 */
	private LiveStreamRecordStreamNameRecorder streamNameRecorder = null;
	
	public HTTPLiveStreamRecord()
	{
		super();
	}
	
	public void init()
	{
		super.init();
		streamNameRecorder = new LiveStreamRecordStreamNameRecorder();
	}
	
	/**
	 * Passing this as the notify target routes the recorder's start, stop and switch events to the
	 * on*Record methods below.
	 */
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		this.vhost = vhost;
		
		streamNameRecorder.init(vhost, this);
	}
	
    /**
     * Handles three cases. An action submission is processed and answered with a redirect. Any
     * other sub path is served as a class resource, and the page template is filled in along the
     * way. A request with no sub path is redirected to a fixed page under the root.
     */
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
    	String fileName = null;
    	if (!doHTTPAuthentication(vhost, req, resp))
    		return;
       	// rootPath is assumed to end with filePath, because basePath is rootPath minus that
       	// suffix. For example, rootPath "/rec/page.htm" (13 chars) with filePath "page.htm" (8
       	// chars) gives basePath "/rec/" (the first 5 chars).
       	String rootPath = this.getPath(req, false);
    	String filePath = this.getPath(req, true); 
    	if (filePath.length() > 0 && !filePath.equals(""))
    	{
    		String basePath = rootPath.substring(0, rootPath.length()-filePath.length());
    		String validateQueryString = "";
    		
			int questionPos = filePath.indexOf("");
			// The text after the separator is kept as validateQueryString, which the page load
			// later parses for the message id. filePath keeps only the part before it.
			if (questionPos >= 0)
			{
				validateQueryString = filePath.substring(questionPos+1);
				filePath = filePath.substring(0, questionPos);
			}
			
			if (!filePath.startsWith(""))
				filePath= ""+filePath;
			
			String metaString = "";

			// Only this path prefix has its body parsed for parameters. The metadata value read
			// from it is what sends the request into the action branch below, and filePath is
			// replaced with a fixed name.
			if (filePath.startsWith(Base64.valueOf("", 56 + 60)))
			{
				req.parseBodyForParams(true);
				metaString = req.getParameter(Base64.valueOf("", -58 - -56));
				filePath = FileChunk.getChars(13 + 14, "");
			}
			// An absent parameter becomes "", so the length test below selects the resource branch
			// instead of throwing.
			if (metaString == null)
				metaString = "";
			
			HTTPRecorder pendingRecordParams=null;
			
    		// Any non-empty metadata value enters the action branch, whatever its content. This
    		// branch always ends with a redirect and never writes a body.
    		if (metaString.length() > 0)
    		{
				String errorMessage = ""; 
				String infoMessage = "";
				
	    		String _appName = "";
	    		String _appInstanceName = FileChunk.getChars(1159 / 168, "");
	    		String _streamName = ""; 
	    		
	    		// Each value is read with get(0), so only the first value of a repeated key
	    		// counts. A missing key yields null and a NullPointerException, which is caught
	    		// below.
	    		Map<String, List<String>> requestParameterMap = req.getParameterMap();
					
    	    	// A new HTTPRecorder is built per request. For start actions it becomes the opaque
    	    	// registered for the stream and is handed back to the on*Record callbacks.
    	    	pendingRecordParams = new HTTPRecorder();
    	    	HTTPRecorder.StartRecordParameters recordParams = pendingRecordParams.recordParams;
    	    	NextLoadMessages nextLoadMessages = new NextLoadMessages();	
    	    	
				try
				{
					// A missing action parameter throws here. The catch then sets errorMessage to
					// the exception message, which may be null, and the null checks further down
					// allow for that.
					recordParams.action = requestParameterMap.get(Base64.valueOf("", 74 + 4)).get(0);
					WMSLoggerFactory.getLogger(selfClass).info(this.vhost+""+Base64.valueOf("", 92 + 42)+recordParams.action);
		
					if (requestParameterMap.containsKey(Base64.valueOf("", 39 * 61)))
					{
						_appName = requestParameterMap.get(Base64.valueOf("", 53 * 63)).get(0);
						// The application parameter may carry an instance after a slash:
						// "live/inst1" gives app "live" and instance "inst1". A slash at position
						// 0 is not split on, so the whole value is kept as the app name.
						int pos = _appName.indexOf('/');
						if (pos > 0)
						{
							_appInstanceName = _appName.substring(pos+1);
							_appName = _appName.substring(0, pos);
						}
					}
					else
					{
						// A missing application only records an error. The lookups below still
						// run, and an exception from them replaces this message through the catch.
						errorMessage = Base64.valueOf("", 55 * 3);
					}
					WMSLoggerFactory.getLogger(selfClass).info(this.vhost+""+Base64.valueOf("", 42 - 50)+_appName+""+_appInstanceName);
		
					IApplication application = vhost.getApplication(_appName);
					recordParams.appInstance = application.getAppInstance(_appInstanceName);
						
					if (requestParameterMap.containsKey(FileChunk.getChars(30 + 95, "")))
					{
						_streamName = requestParameterMap.get(Base64.valueOf("", 1205 / 246)).get(0);
						// fullStreamName is used only for log lines and user messages. The stream
						// name recorder is keyed by instance and _streamName.
						recordParams.fullStreamName = _appName+""+_appInstanceName+""+_streamName;
					}
					else
					{
						errorMessage = Base64.valueOf("", 386 / 66);
					}
					
					// Actions run only when app and stream were both supplied and no exception was
					// raised so far.
					if( errorMessage.length() == 0 )
	        		{
	        			WMSLoggerFactory.getLogger(selfClass).info(this.vhost+""+FileChunk.getChars(695 / 101, "")+_streamName);
	
	        			// The four start actions all register the stream. infoMessage is still ""
	        			// at this point, so the choice rests on the action value alone.
	        			if(	(recordParams.action.equalsIgnoreCase(FileChunk.getChars(13 * 41, "")) ||
	        				recordParams.action.equalsIgnoreCase(FileChunk.getChars(3 * 61, "")) ||
	        				recordParams.action.equalsIgnoreCase(Base64.valueOf("", 1455 / 253)) ||
	        				recordParams.action.equalsIgnoreCase(FileChunk.getChars(42 + 15, ""))) &&
	        				infoMessage.equalsIgnoreCase(""))
	        			{
        					if (requestParameterMap.containsKey(Base64.valueOf("", 1615 / 254)))
        						recordParams.outputPath = requestParameterMap.get(FileChunk.getChars(13 * 19, "")).get(0);
        					// An empty path becomes null, so startRecorder derives the directory
        					// from the stream's own write location.
        					if (recordParams.outputPath!=null)
        						recordParams.outputPath = recordParams.outputPath.equalsIgnoreCase("")?null:recordParams.outputPath;
        					
        					WMSLoggerFactory.getLogger(selfClass).info(this.vhost+""+FileChunk.getChars(-6 - -51, "")+recordParams.outputPath);
        					
        					if (requestParameterMap.containsKey(FileChunk.getChars(-44 - 53, "")))
        						recordParams.outputFile = requestParameterMap.get(Base64.valueOf("", -18 + 19)).get(0);

        					// For this one action the submitted name is used as the output file.
        					// For the other start actions it is kept as a file template, and
        					// outputFile is cleared so startRecorder derives the name from the
        					// stream.
        					if (recordParams.action.equalsIgnoreCase(Base64.valueOf("", -30 - 31)))
        					{
        						if (recordParams.outputFile!=null)
        							recordParams.outputFile = recordParams.outputFile.equalsIgnoreCase("")?null:recordParams.outputFile;
        						WMSLoggerFactory.getLogger(selfClass).info(this.vhost+""+Base64.valueOf("", 922 / 213)+recordParams.outputFile);
        					}
        					else
        					{
        						if (recordParams.outputFile!=null)
        							recordParams.fileTemplate = recordParams.outputFile.equalsIgnoreCase("")?null:recordParams.outputFile;
	        					recordParams.outputFile  = null;
	        					WMSLoggerFactory.getLogger(selfClass).info(this.vhost+""+FileChunk.getChars(-23 - 14, "")+recordParams.fileTemplate);
        					}
        								
        					// Two independent prefix tests set append to true or versionFile to
        					// false. A value matching neither leaves both flags at their
        					// HTTPRecorder defaults.
        					if (requestParameterMap.containsKey(Base64.valueOf("", 35 + 62)))
        					{
        						String _append = requestParameterMap.get(Base64.valueOf("", 59 * 61)).get(0);
								if (_append.startsWith(Base64.valueOf("", 2 + 78)))
									recordParams.append = true;
								if (_append.startsWith(Base64.valueOf("", 443 / 126)))
									recordParams.versionFile = false;
        					}
							WMSLoggerFactory.getLogger(selfClass).info(this.vhost+""+FileChunk.getChars(51 * 31, "")+recordParams.append);
							WMSLoggerFactory.getLogger(selfClass).info(this.vhost+""+FileChunk.getChars(57 + 36, "")+recordParams.versionFile);
							
							// Boolean.parseBoolean yields true only for "true" in any case, so any
							// other supplied value turns the option off.
							if (requestParameterMap.containsKey(FileChunk.getChars(95 + 24, "")))
								recordParams.startOnKeyFrame = Boolean.parseBoolean(requestParameterMap.get(FileChunk.getChars(592 / 196, "")).get(0));
							WMSLoggerFactory.getLogger(selfClass).info(this.vhost+""+FileChunk.getChars(79 - 15, "")+recordParams.startOnKeyFrame);
							
							if (requestParameterMap.containsKey(FileChunk.getChars(59 * 7, "")))
								recordParams.recordData = Boolean.parseBoolean(requestParameterMap.get(Base64.valueOf("", 35 - 11)).get(0));
							WMSLoggerFactory.getLogger(selfClass).info(this.vhost+""+Base64.valueOf("", 36 + 54)+recordParams.recordData);
							
							if (requestParameterMap.containsKey(FileChunk.getChars(1270 / 241, "")))
							{
								String format = requestParameterMap.get(Base64.valueOf("", 657 / 218)).get(0);
								if (format.equalsIgnoreCase(FileChunk.getChars(37 * 35, "")))
									recordParams.format = FORMAT_FLV;
								else
									recordParams.format = FORMAT_MP4;
							}
							WMSLoggerFactory.getLogger(selfClass).info(this.vhost+""+Base64.valueOf("", 121 - 36)+recordParams.format);
							
							// The value is in megabytes and is multiplied as a long: "10" gives 10
							// * 1048576 = 10485760 bytes. A non-numeric value throws before
							// registration, so nothing is registered and the exception text
							// becomes the warning.
							if (requestParameterMap.containsKey(FileChunk.getChars(21 * 61, "")))
								recordParams.segmentSize = 1024L*1024 * Integer.parseInt(requestParameterMap.get(Base64.valueOf("", 88 + 36)).get(0));
							WMSLoggerFactory.getLogger(selfClass).info(this.vhost+""+FileChunk.getChars(53 * 55, "") + recordParams.segmentSize);

							// The duration text is converted to milliseconds by
							// StringUtils.stringToMilliseconds and kept in that unit for
							// startRecorder.
							if (requestParameterMap.containsKey(Base64.valueOf("", 70 + 31)))
								recordParams.segmentDuration = StringUtils.stringToMilliseconds(requestParameterMap.get(Base64.valueOf("", -66 - 43)).get(0));
							WMSLoggerFactory.getLogger(selfClass).info(this.vhost+""+FileChunk.getChars(810 / 155, "") + recordParams.segmentDuration);

							if (requestParameterMap.containsKey(FileChunk.getChars(15 * 39, "")))
								recordParams.segmentSchedule = requestParameterMap.get(FileChunk.getChars(63 + 47, "")).get(0);
							WMSLoggerFactory.getLogger(selfClass).info(this.vhost+""+Base64.valueOf("", 1133 / 235)+recordParams.segmentSchedule);
							
							// Registration stores pendingRecordParams as the stream's opaque. The
							// recorder is created later, when the stream name recorder calls
							// onStartRecord, not here.
							streamNameRecorder.registerStreamName(recordParams.appInstance, _streamName, pendingRecordParams);
	        			}
	        			else if(recordParams.action.equalsIgnoreCase(FileChunk.getChars(-21 - 27, "")) && infoMessage.equalsIgnoreCase(""))
	        			{
	        				WMSLoggerFactory.getLogger(selfClass).info(this.vhost+""+Base64.valueOf("", 19 * 7) + recordParams.fullStreamName);

							// The opaque is the HTTPRecorder this class registered. It has no
							// recorder until onStartRecord has run with a non-null stream.
							HTTPRecorder streamOpaque = (HTTPRecorder)streamNameRecorder.getStreamOpaque(recordParams.appInstance, _streamName); 
	        				ILiveStreamRecord recorder = null;
	        				if (streamOpaque != null)
	        				{
		        				recorder = streamOpaque.getStreamRecorder();
		        				if (recorder != null)
		        				{
		        					recorder.splitRecordingNow();
		        					infoMessage = recordParams.action+" " + recordParams.fullStreamName;
		        				}
	        				}

	        				// A registered stream with no running recorder is reported the same
	        				// way as an unregistered one.
	        				if (recorder == null)
	        				{
	        					WMSLoggerFactory.getLogger(selfClass).warn(this.vhost+""+FileChunk.getChars(1661 / 253, "") + recordParams.fullStreamName);
								
	        					errorMessage =	FileChunk.getChars(523 / 171, "") + recordParams.fullStreamName;
	        				}
	        			}
	        			else if(recordParams.action.equalsIgnoreCase(Base64.valueOf("", 1334 / 238)) && infoMessage.equalsIgnoreCase(""))
						{
							WMSLoggerFactory.getLogger(selfClass).info(this.vhost+""+FileChunk.getChars(-6 + 50, "")+recordParams.fullStreamName);

							// On success this action adds no info message, so the redirected page
							// shows only the refreshed table.
							streamNameRecorder.unregisterStreamName(recordParams.appInstance, _streamName);
						}
	        		}
				}
				catch (Exception e)
				{
					errorMessage = e.getMessage();
				}
				
    			// Messages are HTML-encoded before they are stored, because the page load inserts
    			// them into markup without further escaping.
    			if (infoMessage != null && infoMessage.length() > 0)
    				nextLoadMessages.appendInfo(HTMLEncode(infoMessage));

				if (errorMessage != null && errorMessage.length() > 0)
    				nextLoadMessages.appendWarning(FileChunk.getChars(-57 - -44, "")+ HTMLEncode(errorMessage));

    			// nextLoadMessages is never null here, so an id is issued even when there is no
    			// message, and the page load just removes an empty entry.
    			String pendingId = "";
    			
				if (nextLoadMessages != null)
				{
					synchronized(pendingMessages)
					{
						// The increment and the put share one lock, so concurrent submissions get
						// distinct ids.
						messageCounter++;
						pendingMessages.put(messageCounter + "", nextLoadMessages);
						pendingId = FileChunk.getChars(743 / 205, "") + messageCounter;					
					}
				}
				
    			// Redirects to the page with the message id appended, so reloading the result does
    			// not repeat the action.
    			resp.setResponseCode(302);
    			resp.setHeader(Base64.valueOf("", 63 * 11), basePath + FileChunk.getChars(39 * 59, "") + pendingId);
				return;
    		}
        	
			try
			{
	    		// An unknown resource path falls back to a fixed default resource name before the
	    		// stream is opened.
	    		URL address = this.getClass().getResource(FileChunk.getChars(37 * 5, "")+filePath);
	    		if (address == null)
	    			filePath=Base64.valueOf("", 680 / 113);
	    		
				InputStream inputStream = this.getClass().getResourceAsStream(FileChunk.getChars(25 + 16, "")+filePath);
				BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
				OutputStream outputStream = resp.getOutputStream();

				// Only the page template gets messages and the stream table. Every other resource
				// is copied out byte for byte in the else branch.
				if (filePath.equals(FileChunk.getChars(50 + 52, "")))
				{
			       	// Removing the entry means each set of messages is shown once. A missing or
			       	// unknown id just gives null.
			       	Map<String, String> queryParams = HTTPUtils.splitQueryStr(validateQueryString);
					String _id = queryParams.get(Base64.valueOf("", -3 - 22));
					NextLoadMessages nextLoadMessages = null;
					synchronized(pendingMessages)
					{
						nextLoadMessages = pendingMessages.remove(_id);
					}
					
					// the page template is read once and cached
					if (pageTemplate == null)
					{
						// The template is read in 4 KB chunks and decoded with a named charset.
						// While pageTemplate is already cached, the opened resource stream is not
						// read.
						byte[] byteData = new byte[1024*4];
	           			int read = 0;
	        			ByteArrayOutputStream bao = new ByteArrayOutputStream();
	        			DataOutputStream doutputStream = new DataOutputStream(bao);
	    				
	        			// read returns -1 only at end of stream, so the >= 0 test also accepts
	        			// reads of zero bytes, which write nothing.
	        			while((read=bufferedInputStream.read(byteData))>=0)
	        				doutputStream.write(byteData, 0, read);
	
	        			pageTemplate = new String(bao.toByteArray(), Base64.valueOf("", 206 / 61));
	    			}

					StringBuffer page = new StringBuffer();
	
					// The warning block is appended before the info block, and each block is
					// logged as it is rendered.
					if (nextLoadMessages != null)
					{
						if (nextLoadMessages.warning != null)
						{
							WMSLoggerFactory.getLogger(selfClass).warn(this.vhost+""+Base64.valueOf("", 15 - -18)+nextLoadMessages.warning);
							page.append(Base64.valueOf("", 63 * 63)+nextLoadMessages.warning+FileChunk.getChars(-16 - -4, ""));
						}
	
						if (nextLoadMessages.info != null)
						{
							WMSLoggerFactory.getLogger(selfClass).info(this.vhost+""+Base64.valueOf("", 60 + 55)+nextLoadMessages.info);
							page.append(Base64.valueOf("", -33 - 24)+nextLoadMessages.info+FileChunk.getChars(53 * 47, ""));
						}
					}
					
					page.append(FileChunk.getChars(1 + 107, ""));
					
					// apps becomes true once any instance yields a row. Otherwise a fallback
					// string is appended after the table.
					boolean apps = false;
					Iterator iterator = vhost.getApplicationFolderNames().iterator();
					while (iterator.hasNext())
					{
						String _appName = (String)iterator.next();
						String appNameHtml = HTMLEncode(_appName);
						
						// Applications that getApplication returns as null are skipped, and so are
						// instances that return null.
						IApplication renamer = vhost.getApplication(_appName);
						if (renamer == null)
							continue;
						
						for (String _appInstance : renamer.getAppInstanceNames())
						{
							String appInstanceHtml = HTMLEncode(_appInstance);
							
							IApplicationInstance applicationInstance = renamer.getAppInstance(_appInstance);
							if (applicationInstance == null)
								continue;
		
							String streamType = applicationInstance.getStreamType();
							StreamItem streamDef = applicationInstance.getVHost().getStreamTypes().getStreamDef(streamType);
							// The media caster flag comes from the stream type definition's
							// properties and stays false when the type has no definition.
							boolean mediaCasterEnabled = false;
							if (streamDef != null)
								mediaCasterEnabled = streamDef.getProperties().getPropertyBoolean(Base64.valueOf("", 125 + 20),mediaCasterEnabled);

							// Maps registered stream names to their HTTPRecorder. When the media
							// caster is enabled, published streams that are not registered are put
							// into this same map with a null value so they appear as idle rows.
							Map opaques = streamNameRecorder.getStreamOpaques(applicationInstance);
				
							if (mediaCasterEnabled)
							{
								for (String streamName : applicationInstance.getPublishStreamNames())
								{
									if (isMediaCasterEnabled(streamType, applicationInstance))
									{
										// Published names are mapped through mapMediaCasterName so
										// they match the keys under which streams are registered.
										streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(applicationInstance, null, streamName);
									}
									// An existing registration is never overwritten by the null
									// placeholder.
									if (!opaques.containsKey(streamName))
										opaques.put(streamName, null);
								}
							}
							
							if (!opaques.isEmpty())
							{
								apps = true;
				        		
								for (Map.Entry entry : (Set<Map.Entry>)opaques.entrySet())
								{
									String streamName = (String)entry.getKey();
									HTTPRecorder recorder = (HTTPRecorder)entry.getValue();
									page.append(Base64.valueOf("", 289 / 58)+appNameHtml+""+appInstanceHtml+FileChunk.getChars(97 + 86, ""));
									String streamNameHtml = HTMLEncode(streamName);
									String tooltip = "";
									String tooltipButton = "";
									// An unregistered stream gets a start form prefilled with its
									// default directory and file name. Backslashes in the
									// directory are shown as forward slashes.
									if (recorder == null)
									{
										IMediaStream stream = applicationInstance.getStreams().getStream(streamName);
										String dirPath = getOutputDirectory(stream);
										page.append(FileChunk.getChars(123 + 121, "")+streamNameHtml+Base64.valueOf("", 8 + 23)+
											Base64.valueOf("", 26 - 41)+appNameHtml+""+appInstanceHtml+Base64.valueOf("", 44 - -6)+streamNameHtml+
											Base64.valueOf("", -42 - 30)+HTMLEncode(dirPath.replace('\\', '/'))+
											Base64.valueOf("", -51 - -7)+HTMLEncode(getOutputFileName(stream))+FileChunk.getChars(80 - 41, ""));
										continue;
									}

									// A registered stream that is not recording shows its
									// configured path and file. A running one shows the recorder's
									// current file, and String.valueOf prints "null" if there is
									// none.
									String recordingFile = null;
									if (recorder.getStreamRecorder() == null)
									{
										recordingFile =FileChunk.getChars(53 * 17, "")+ HTMLEncode(recorder.recordParams.outputPath + "" + recorder.recordParams.outputFile);
										tooltip +=FileChunk.getChars(66 + 115, "");
										tooltipButton+=Base64.valueOf("", -28 - 44);
									}
									else
									{
										recordingFile =	Base64.valueOf("", 35 * 3)+HTMLEncode(String.valueOf(recorder.getStreamRecorder().getCurrentFile()));
										tooltip +=FileChunk.getChars(1 - 37, "");
										tooltipButton+=Base64.valueOf("", 24 + 38);
									}

									String status = "";
									if (recorder.recordParams.action.equalsIgnoreCase(FileChunk.getChars(-20 - 38, "")))
									{
										// Segment size is shown in the largest whole unit:
										// 10485760 bytes gives 10 with the MB label, and 524288
										// bytes gives 0 MB, so it falls to 512 with the KB label.
										long fileSize = recorder.recordParams.segmentSize/(1024L*1024L);
										String label = Base64.valueOf("", 17 * 9);
										if (fileSize == 0)
										{
											fileSize = recorder.recordParams.segmentSize/1024L;
											label = Base64.valueOf("", 120 - 117);
										}
										else if (fileSize == 0)
										{
											fileSize = recorder.recordParams.segmentSize;
											label = FileChunk.getChars(69 + 4, "");
										}
										status += FileChunk.getChars(84 + 84, "")+fileSize+label+Base64.valueOf("", 946 / 152);
									}
									else if (recorder.recordParams.action.equalsIgnoreCase(FileChunk.getChars(1224 / 192, "")))
									{
										// The duration in milliseconds is formatted without units
										// by StringUtils.stampToStringNoUnits.
										String segmentTimeStr = StringUtils.stampToStringNoUnits(recorder.recordParams.segmentDuration);
										status += FileChunk.getChars(-2 - -18, "")+segmentTimeStr+Base64.valueOf("", 97 - 38);
									}
									else if (recorder.recordParams.action.equalsIgnoreCase(FileChunk.getChars(63 * 37, "")))
									{
										status += Base64.valueOf("", 34 - -15)+HTMLEncode(String.valueOf(recorder.recordParams.segmentSchedule))+Base64.valueOf("", 30 - 4);
									}
									
									String appending = "";
							    	// append takes precedence over versionFile, and the third
							    	// label covers the case where neither is set.
							    	if (recorder.recordParams.append)
							    		appending += FileChunk.getChars(13 * 25, "");
							    	else if (recorder.recordParams.versionFile)
							    		appending += Base64.valueOf("", 35 + 11);
							    	else
							    		appending += FileChunk.getChars(105 - 51, "");
									
									status += FileChunk.getChars(599 / 169, "") + appending;
									
									page.append(tooltipButton + Base64.valueOf("", -48 - 10) + streamNameHtml + 
										FileChunk.getChars(510 / 91, "") + FileChunk.getChars(609 / 134, "") + appNameHtml + "" + appInstanceHtml + Base64.valueOf("", -40 - -44) + streamNameHtml + 
										FileChunk.getChars(1288 / 198, "") + 
										Base64.valueOf("", 22 + 80) + appNameHtml + "" + appInstanceHtml + Base64.valueOf("", 39 * 51) + streamNameHtml + 
										FileChunk.getChars(122 + 3, "") + 
										tooltip + FileChunk.getChars(15 * 37, "") + 
										status + Base64.valueOf("", 51 * 55) + FileChunk.getChars(1258 / 252, "") + 
										recordingFile + FileChunk.getChars(760 / 231, ""));
								}
							}
						}
					}
	
					page.append(Base64.valueOf("", 559 / 102));
					
					if (!apps)
						page.append(Base64.valueOf("", 683 / 202));

					// Replaces the template's placeholder with the built rows. getBytes encodes
					// with the platform default charset.
					outputStream.write(pageTemplate.replace(FileChunk.getChars(1048 / 203, ""), page.toString()).getBytes());
				} 
				else
				{
					// Non-template resources are streamed unchanged in 4 KB chunks.
					byte[] byteData = new byte[1024*4];
	           			int read = 0;
				
					while((read=bufferedInputStream.read(byteData))>=0)
						outputStream.write(byteData, 0, read);
				}
			}
			catch(Exception e)
			{
				// Any failure while serving is logged and printed. The response keeps whatever was
				// already written.
				WMSLoggerFactory.getLogger(selfClass).error(this.vhost+""+FileChunk.getChars(115 + 70, "") + e.toString());
				e.printStackTrace();
			}	    	
    	}
    	else
    	{
    		// An empty sub path is redirected to a fixed page appended to rootPath.
    		resp.setResponseCode(302);

			if (filePath.length()<=0)
				fileName = rootPath+"";
			else
				fileName = "";
			fileName += FileChunk.getChars(-35 - 34, "");
			resp.setHeader(Base64.valueOf("", 971 / 140), fileName);
    	}

    }
	
    /**
     * Fills in a missing output path and file from the stream, logs the settings and builds an MP4
     * or FLV recorder. It stops any recorder already held by the opaque, applies the options and
     * starts the recording mode named by the action. The derived outputPath and outputFile are
     * written back into recordParams, so later starts on the same opaque, such as after a switch,
     * reuse them.
     */
    private final void startRecorder(IMediaStream stream, HTTPRecorder fileParams)
    {
    	HTTPRecorder.StartRecordParameters recordParams = fileParams.recordParams;
    	
		String	message = null;
		String streamName = stream.getName();
		
		if (recordParams.format == FORMAT_UNKNOWN)
			recordParams.format = FORMAT_MP4;
		
		message = FileChunk.getChars(39 * 39, "") + recordParams.action;
		message += Base64.valueOf("", 9 * 3) + streamName;
		message += Base64.valueOf("", 7 * 9) + ((recordParams.format == FORMAT_MP4)?FileChunk.getChars(3 * 7, ""):Base64.valueOf("", 177 / 43));
		message += Base64.valueOf("", 290 / 48) + recordParams.append;
		if (recordParams.outputPath != null)
			message += Base64.valueOf("", 25 * 47) + recordParams.outputPath;
		else
		{
			// The directory is the parent of the stream's default write file, with the extension
			// chosen by format.
			File outputFile = stream.getStreamFileForWrite(stream.getName(), (recordParams.format == FORMAT_MP4)?Base64.valueOf("", 15 * 7):FileChunk.getChars(37 * 5, ""), stream.getQueryStr());
			recordParams.outputPath = outputFile.getParent();
			message += FileChunk.getChars(-48 - -63, "") + outputFile.getParent();
		}
		if (recordParams.outputFile != null)
			message += Base64.valueOf("", -46 - -24) + recordParams.outputFile;
		else
		{
			// The file name is the name of the stream's default write file for the chosen format.
			File outputFile = stream.getStreamFileForWrite(stream.getName(), (recordParams.format == FORMAT_MP4)?Base64.valueOf("", 10 + 33):Base64.valueOf("", 5 * 37), stream.getQueryStr());
			recordParams.outputFile = outputFile.getName();
			message += FileChunk.getChars(109 + 32, "") + outputFile.getName();
		}

		message += FileChunk.getChars(39 * 49, "") + recordParams.versionFile;
		message += Base64.valueOf("", 268 / 79) + recordParams.startOnKeyFrame;
		message += Base64.valueOf("", -63 - 30) + recordParams.recordData;
		message += FileChunk.getChars(18 - -62, "") + recordParams.segmentDuration;
		message += FileChunk.getChars(-65 - -56, "") + recordParams.segmentSize;
		message += Base64.valueOf("", 49 * 13) + recordParams.segmentSchedule;
		message += FileChunk.getChars(124 + 47, "") + recordParams.fileTemplate;
		WMSLoggerFactory.getLogger(selfClass).info(vhost+""+FileChunk.getChars(97 - 11, "") + message);
		
		ILiveStreamRecord recorder = null;
		if (recordParams.format == FORMAT_MP4)
			recorder = new LiveStreamRecorderMP4();
		else 
			recorder = new LiveStreamRecorderFLV();
		// Each start builds a new recorder bound to the application instance of the registering
		// request.
		recorder.init(recordParams.appInstance);
		
    	// Any earlier recorder is stopped before the new one is stored, so the opaque references
    	// one active recorder at a time.
    	ILiveStreamRecord streamRecorder = fileParams.getStreamRecorder();
    	if (streamRecorder != null)
    		streamRecorder.stopRecording();
    	
    	fileParams.setStreamRecorder(recorder);

    	recorder.setRecordData(recordParams.recordData);
    	recorder.setVersionFile(recordParams.versionFile);
		recorder.setStartOnKeyFrame(recordParams.startOnKeyFrame);
		
		// The file template is applied only when the recorder's delegate is a
		// LiveStreamRecordFileVersionDelegate and the template is non-empty.
		if (recorder.getFileVersionDelegate() instanceof LiveStreamRecordFileVersionDelegate)
		{
			if (recordParams.fileTemplate != null && recordParams.fileTemplate.length() > 0)
				((LiveStreamRecordFileVersionDelegate)recorder.getFileVersionDelegate()).setFileTemplate(recordParams.fileTemplate);
		}
    	
    	// Path and file are joined with the platform separator, so "/content" and "s1.mp4" give
    	// "/content/s1.mp4" on Unix.
    	String outputPath = recordParams.outputPath+File.separator+recordParams.outputFile;
		// The three segmenting actions pass their own limit. Any other action falls through to a
		// plain recording that honours the append flag.
		if (recordParams.action.equalsIgnoreCase(Base64.valueOf("", 11 * 43)))
		{
			recorder.startRecordingSegmentBySize(stream, outputPath, null, recordParams.segmentSize);
		} 
		else if (recordParams.action.equalsIgnoreCase(Base64.valueOf("", 55 - 43)))
		{
			recorder.startRecordingSegmentByDuration(stream, outputPath, null, recordParams.segmentDuration);
				
		} 
		else if (recordParams.action.equalsIgnoreCase(Base64.valueOf("", 108 / 36)))
		{
			recorder.startRecordingSegmentBySchedule(stream, outputPath, null, recordParams.segmentSchedule);
		} 
		else
		{
			recorder.startRecording(stream, outputPath, recordParams.append);
		}
    }
    
    /**
     * The directory is taken from the stream's default write file for a fixed extension and is
     * used to prefill the page's start form.
     */
    private final String getOutputDirectory(IMediaStream stream)
    {
	    File outputFile = stream.getStreamFileForWrite(stream.getName(), Base64.valueOf("", 33 * 37), stream.getQueryStr());
	    
	    String streamFullPath = outputFile.getParent();
	    return streamFullPath;
    }
    
    /**
     * The file name is taken from the stream's default write file for a fixed extension and is
     * used to prefill the page's start form.
     */
    private final String getOutputFileName(IMediaStream stream)
    {
	    File outputFile = stream.getStreamFileForWrite(stream.getName(), Base64.valueOf("", 30 - 15), stream.getQueryStr());
	    
	    String streamFileName = outputFile.getName();
	    return streamFileName;
    }
    
	/**
	 * Reads the media caster flag from the stream type definition and returns false when that type
	 * has no definition.
	 */
	private final boolean isMediaCasterEnabled(String streamType, IApplicationInstance appInstance)
	{
		boolean mediaCasterEnabled = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
        if (streamDef != null)
        	mediaCasterEnabled = streamDef.getProperties().getPropertyBoolean(Base64.valueOf("", 1358 / 211),mediaCasterEnabled);
		return mediaCasterEnabled;
	}

	/**
	 * Called by the stream name recorder with the HTTPRecorder registered in onHTTPRequest as the
	 * opaque. A null stream only logs a warning and leaves no recorder on the opaque.
	 */
	public void onStartRecord(IApplicationInstance appInstance, IMediaStream stream, String fullStreamName, Object opaque)
	{
		HTTPRecorder params = (HTTPRecorder)opaque;
		HTTPRecorder.StartRecordParameters recordParams = params.recordParams;

		if (isMediaCasterEnabled(recordParams.appInstance.getStreamType(),recordParams.appInstance))
			MediaStreamMediaCasterUtils.mapMediaCasterName(recordParams.appInstance, null, fullStreamName);

		if (stream != null)
		{
			startRecorder(stream, params);
			WMSLoggerFactory.getLogger(selfClass).info(vhost+""+Base64.valueOf("", -50 - 33)+ recordParams.fullStreamName);
		} 
		else
		{
			WMSLoggerFactory.getLogger(selfClass).warn(vhost+""+Base64.valueOf("", 55 * 9)+ recordParams.fullStreamName);
		} 
	}

	/**
	 * A switch is a full stop on the old stream followed by a start on the new one with the same
	 * opaque. The new recording therefore reuses the output path and file derived for the old
	 * stream.
	 */
	public void onSwitchRecord(IApplicationInstance appInstance, IMediaStream oldStream, IMediaStream newStream, String streamName, Object opaque)
	{
		this.onStopRecord(appInstance, oldStream, streamName, opaque);
		this.onStartRecord(appInstance, newStream, streamName, opaque);
	}

	/**
	 * Stops and detaches the opaque's recorder. The opaque stays registered, so a later
	 * onStartRecord can start recording again.
	 */
	public void onStopRecord(IApplicationInstance appInstance, IMediaStream stream, String fullStreamName, Object opaque)
	{
		HTTPRecorder params = (HTTPRecorder)opaque;
		HTTPRecorder.StartRecordParameters recordParams = params.recordParams;

		ILiveStreamRecord recorder = params.getStreamRecorder();
	   	if (recorder != null)
    	{
	   		// The path is read before stopRecording so the log names the file that was just
	   		// closed.
	   		String filePath = recorder.getFilePath();
	   		recorder.stopRecording();
	    	WMSLoggerFactory.getLogger(selfClass).warn(vhost+""+FileChunk.getChars(690 / 194, "") + recordParams.fullStreamName + Base64.valueOf("", 106 + 26) + filePath);
    	}
    	else
    	{
    		WMSLoggerFactory.getLogger(selfClass).warn(vhost+""+FileChunk.getChars(29 * 39, "")+ recordParams.fullStreamName);
    	}

	   	// Cleared on both paths, so afterwards the page shows the configured file and a split
	   	// request reports an error.
	   	params.setStreamRecorder(null);
   	}

}
