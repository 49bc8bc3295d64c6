/*
 * Holds the request state shared by SanJose index implementations: the application context and
 * instance, the requested stream name and extension, the play window, the caption request and a
 * stream reference. The argument-taking init stores that state. The no-argument init then reads
 * the chunk duration target once; it needs appContext, so it must run second. adjustStreamName
 * maps a requested name to a resolved source name, for subclasses that list renditions.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

import org.apache.commons.lang.StringEscapeUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex 
{
	/**
	 * Cleared by the no-argument init after its first run and never set again here. Later calls,
	 * even after the other init replaces appContext, keep the first chunkDurationTarget.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;

	protected String streamExt = null;
	protected String streamName = null;
	/**
	 * Not set in this class; HTTPStreamerSanJoseLiveIndex assigns it in its init.
	 */
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession=null;

	protected int chunkDurationTarget = 10000;

	/**
	 * 65 * 1024 = 66560; read and written only through the SMIL size accessors.
	 */
	protected long maxFileSize = 1024 * 65;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected TimedTextRequest timedTextRequest=new TimedTextRequest();
	protected TranscoderVODSession transcoderSession=null;

	public HTTPStreamerSanJoseIndexBase()
	{
		super();
	}

	/**
	 * Stores the request state. appContext must be non-null because appInstance is read from it;
	 * streamType is not kept.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamType, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.timedTextRequest = timedTextRequest;
	}

	/**
	 * Resolves inStr through the application's play-alias lookup, splits the result with
	 * ModuleUtils.decodeStreamExtension and returns the name part. A null alias result gives null,
	 * which getStreamNames uses to drop a rendition. appInstance must be an ApplicationInstance,
	 * or the cast throws ClassCastException.
	 */
	protected String adjustStreamName(String inStr)
	{
		String outStr=null;
		String delim=com.lanteza.io.FileChunk.getChars(-12 - -15, "");
		String tmpStr=((ApplicationInstance)appInstance).internalResolvePlayAlias(inStr, httpStreamerSession);
		if (tmpStr != null)
		{
			String[] srcNameInfo = ModuleUtils.decodeStreamExtension(tmpStr,delim);
			outStr = srcNameInfo[0];
			String srcExt = srcNameInfo[1];
			boolean hasStartIndex = (outStr.indexOf(com.lanteza.io.FileChunk.getChars(69 + 26, ""))>=0);
			int startPlay=outStr.indexOf("");
			if (!hasStartIndex && startPlay>=0)
			{
				String encodedStartStr=outStr.substring(startPlay + 1);
				outStr=outStr.substring(0, startPlay);
			}
		}
		return outStr;
	}

	/**
	 * Plain holder that pairs an int slot with a string value.
	 */
	class ABSTCacheItem
	{
		int slot = 0;
		String value = null;
		
		public ABSTCacheItem(int slot, String value)
		{
			this.slot = slot;
			this.value = value;
		}
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	/**
	 * Each lookup passes the value so far as its default, so the last of the four keys that is set
	 * wins; if none is set, 10000 stays. Application properties and the instance's HTTP streamer
	 * properties are read in turn.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties appProps = appContext.getProperties();
			WMSProperties instProps = appContext.getAppInstance().getHTTPStreamerProperties();
			chunkDurationTarget = appProps.getPropertyInt(com.lanteza.io.FileChunk.getChars(108 - 48, ""), chunkDurationTarget);
			chunkDurationTarget = instProps.getPropertyInt(com.lanteza.util.Base64.valueOf("", 199 / 31), chunkDurationTarget);
			chunkDurationTarget = appProps.getPropertyInt(com.lanteza.io.FileChunk.getChars(35 + 57, ""), chunkDurationTarget);
			chunkDurationTarget = instProps.getPropertyInt(com.lanteza.io.FileChunk.getChars(498 / 154, ""), chunkDurationTarget);
			init = false;
		}
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Escapes the XML special characters (&, <, >, quotes) with commons-lang StringEscapeUtils.
	 */
	public String xmlCleanStr(String str)
	{
		return StringEscapeUtils.escapeXml(str);
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	public TranscoderVODSession getTranscoderSession()
	{
		return transcoderSession;
	}
}
