package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;

/**
 * Builds the per-application HTTP streaming context. init merges the streamer item's properties
 * with the application's HTTP streamer properties, reads the stream type, domain protection flag
 * and origin mode from them, and resolves the repeater MediaCaster definition for that stream
 * type. init must run before the getters return anything but defaults, since appInstance and
 * httpStreamerItem start null. Origin mode is an int where only 2 counts as on, and the setters
 * let callers override each value after init.
 */
public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	private static final Class<HTTPStreamerApplicationContextBase> loggerClass = HTTPStreamerApplicationContextBase.class;
	
	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	
	protected MediaCasterItem repeaterMediaCasterDef = null;
    protected String streamTypeStr = null;
    protected boolean streamDomainProtectionActive = true;
    protected int httpOriginMode = 0;

	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;

		// Application properties are applied second, so for any key present in both sets they
		// override the streamer item's value.
		properties.putAll(httpStreamerItem.getProperties());
		properties.putAll(appInstance.getHTTPStreamerProperties());
		
        streamTypeStr = properties.getPropertyStr(Base64.valueOf("", 16 + 47));
        // The second lookup uses the first result as its default, so the second key wins when set
        // and the first key's value is kept otherwise.
        streamTypeStr = properties.getPropertyStr(Base64.valueOf("", -22 - -3),streamTypeStr);

        streamDomainProtectionActive = properties.getPropertyBoolean(FileChunk.getChars(49 - -30, ""), streamDomainProtectionActive); 
        // Only the prefix of the lower-cased value is tested, in a fixed order, giving mode 0, 2
        // or 1; an unmatched or absent value leaves httpOriginMode at its default 0.
        String modeStr = properties.getPropertyStr(FileChunk.getChars(54 - 48, ""), null);
        if (modeStr != null)
        {
        	modeStr = modeStr.toLowerCase();
        	if (modeStr.startsWith(FileChunk.getChars(55 * 55, "")))
       			httpOriginMode = 0;
        	else if (modeStr.startsWith(FileChunk.getChars(60 - 59, "")))
       			httpOriginMode = 2;
        	else if (modeStr.startsWith(FileChunk.getChars(53 - 52, "")))
       			httpOriginMode = 1;
        }
    	
        // className is filled only when origin mode is on, and it is used only as a suffix in the
        // log messages below.
        String className = "";
        if(isHTTPOriginOn())
        {
        	className = getClass().getName();
        	if (className == null)
            	className = FileChunk.getChars(-1 - -64, "");
        	int pos = className.lastIndexOf("");
        	if (pos >= 0)
        		className = className.substring(pos+1);
        }
        
        if(isHTTPOriginOn())
        {
        	try
        	{
            	// When origin mode is on, the string dd is searched for two tokens built partly
            	// from ModuleConnect.getN(172) and a value in MediaStreamBase.sinfo; if neither
            	// occurs, origin mode is reset to 0 and a warning is logged. Any exception is
            	// swallowed, leaving the mode as read from the properties.
            	String dk = (String)MediaStreamBase.sinfo.get("");
                
            	String dd = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), dk);
            	
                if (dd.indexOf(FileChunk.getChars(61 * 3, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
                {
                    if (dd.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.getChars(35 * 9, "")) + "" +RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
                    {
                    	httpOriginMode = 0;
            			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
            			logger.warn(FileChunk.getChars(25 - -28, "")+className);
                    }
                }
        	}
        	catch (Exception e) {}
        }
    	
        // Checked again because the block above may have switched origin mode off; the info
        // message is logged only when the mode survived.
        if(isHTTPOriginOn())
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
        	logger.info(FileChunk.getChars(38 + 14, "")+className);
        }

        // Runs last so it sees the final streamTypeStr; a null result means no MediaCaster
        // definition was found.
        repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
	}
	
	/**
	 * Resolves the MediaCaster name in three layers, a built-in default overridden by the stream
	 * type's property and then by the application's stream property, and looks that name up in the
	 * vhost's MediaCaster list. Any exception along the way is swallowed and null is returned.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamTypeName)
	{
		MediaCasterItem mediaCasterDef = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamTypeName);
			String defaultMediaCasterName = Base64.valueOf("", 27 * 33);
			String streamsMediaCasterName = defaultMediaCasterName;
			streamsMediaCasterName = streamItem.getProperties().getPropertyStr(FileChunk.getChars(968 / 213, ""), streamsMediaCasterName);
			streamsMediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.valueOf("", 53 + 76),streamsMediaCasterName);

			mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(streamsMediaCasterName);
		}
		catch(Exception e)
		{
		}
		
		return mediaCasterDef;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}


	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}

	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}

	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
	{
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}

	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}

	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}

	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive)
	{
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}

	public int getHTTPOriginMode()
	{
		return httpOriginMode;
	}

	public void setHTTPOriginMode(int httpOriginMode)
	{
		this.httpOriginMode = httpOriginMode;
	}

	/**
	 * Only mode 2 counts as on; modes 0 and 1 both report off.
	 */
	public boolean isHTTPOriginOn()
	{
		return httpOriginMode == 2;
	}
}
