/*
 * Wraps a live stream's transcoding work in two parts: a TranscoderSession that takes incoming
 * packets and metadata, and a TranscoderStream that holds the loaded template. Construction runs a
 * license check. init then notifies listeners, runs the base init, and loads the first template it
 * can find, either on disk or through the server config URL. It then applies property overrides to
 * the buffer, sort, timeout and frame-rate settings, and initialises the session and then the
 * stream. Packets and metadata reach the session only while the license holder is valid, and
 * registered ILiveStreamTranscoderActionNotify listeners hear about each lifecycle and encode
 * step.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase {
	/**
	 * Receives every packet, metadata, reset, close and shutdown call forwarded by this class. It
	 * is initialised in init only after the template is loaded and the property overrides are
	 * applied.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	/**
	 * Filled by TranscoderStreamUtils.loadTemplate during init and passed to both its own init and
	 * the session's init. isTemplateLoaded reports whether it is still empty.
	 */
	private TranscoderStream transcodingStream = new TranscoderStream();
	/**
	 * Init replaces each of these buffer counts with its property value when one is set, and
	 * otherwise keeps the current value. A setter called before init therefore survives unless a
	 * property overrides it.
	 */
	private int videoDecodingBuffers = 1;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	/**
	 * Default 5000. Only the property lookup in init can change it, because no setter exists.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;
	/**
	 * Sorting switch, sort buffer size and flush interval. All three can be overridden by
	 * properties in init.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	/**
	 * Both are copied from the application's transcoder context in init, replacing any earlier
	 * setter value. templateDir then has its variables expanded.
	 */
	private String templateName = null;
	private String templateDir = null;
	/**
	 * Guarded by synchronizing on the set itself. Because it is a set, registering an equal
	 * listener twice keeps a single entry.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();

	/**
	 * Defaults of 29.97 and a ceiling of 80. Each can be overridden by a property in init or
	 * through its setter.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80;

	/**
	 * Its isValid result gates handlePacket and handleOnMetadata. Reset, close and shutdown are
	 * not gated.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	/**
	 * The source stream given to init or setStream. The packet methods don't read it; they use
	 * their own stream argument.
	 */
	private IMediaStream stream = null;
	
	/**
	 * Overridable by a property in init. This class only stores and exposes it.
	 */
	private boolean addTranscoderInfoToOnMetadata = true;

	
	// Any failure while checking the license ends in a LicensingException
	public LiveStreamTranscoder() throws LicensingException
	{
		// Reads a key and a numeric value from the shared MediaStreamBase.sinfo map and derives a
		// brand string from them. Two further strings built from sinfo entries must each appear
		// within that brand string, or the check throws.
		try
		{
			String licenseKey = (String)MediaStreamBase.sinfo.get("");
			String brand = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
			if (!(brand.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.valueOf("", 998 / 223)) + "" + RTMPRequestAdapter.fN(
					ModuleConnect.getN(137))) >= 0))
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (!(brand.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.valueOf("", 31 * 41)) + "" + RTMPRequestAdapter.fN(
					ModuleConnect.getN(143))) >= 0))
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Same check as isTranscoderAvailable(true), so a warning is logged whenever the transcoder is
	 * unavailable.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}

	/**
	 * Returns true only when three things hold: the enable property is set, it equals an expected
	 * value, and the OS name equals one of two accepted values. The result is computed on every
	 * call and never cached.
	 */
	public static boolean isTranscoderAvailable(boolean warn)
	{
		boolean available = false;

		String enableTranscoder = System.getProperty(FileChunk.getChars(35 * 3, ""));
		String osName = System.getProperty(FileChunk.getChars(595 / 112, ""));
		// Without the OS system property, the name falls back to one value each for Windows, Linux
		// or macOS. On any other OS it stays null and the check fails.
		if (osName == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				osName = Base64.valueOf("", 40 + 47);
			else if (SystemUtils.IS_OS_LINUX)
				osName = FileChunk.getChars(32 + 64, "");
			else if (SystemUtils.IS_OS_MAC_OSX)
				osName = Base64.valueOf("", 91 - 68);
		}
		if (enableTranscoder != null && osName != null && (osName.equals(FileChunk.getChars(61 * 53, "")) || osName.equals(Base64.valueOf("", -36 - 13))) && enableTranscoder.equals(Base64.valueOf("", 192 / 31)))
			available = true;

		// The warning includes both the OS name and the enable value, and either one may be null.
		if (warn && !available)
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(15 + 20, "") + osName + Base64.valueOf("", 38 - 25) + enableTranscoder);

		return available;
	}
	
	@Override
	public void init(String streamName, IMediaStream stream, String streamNameAlias, IApplicationInstance appInstance, LiveStreamTranscoderItem item)
	{
		// Listeners hear of init before super.init runs, and before any template or property work
		// in this method.
		notifyInitStart(streamName, streamNameAlias, appInstance, item);			

		super.init(streamName, stream, streamNameAlias, appInstance, item);
		
		this.stream = stream;

		// Template name and directory always come from the application-level context, so values
		// set earlier through the setters are overwritten here.
		LiveStreamTranscoderApplicationContext applicationContext = appInstance.getTranscoderApplicationContext();
		
		templateName = applicationContext.getTemplateName();
		templateDir = applicationContext.getTemplateDir();

		IVHost vhost = appInstance.getVHost();
		
		// Four values are offered for expansion in templateDir: the virtual host name and home
		// path, and the application and instance names.
		Map<String, String> environmentMap = new HashMap<String, String>();
		environmentMap.put(FileChunk.getChars(63 * 3, ""), vhost.getName());
		environmentMap.put(FileChunk.getChars(230 / 50, ""), vhost.getHomePath());
		environmentMap.put(Base64.valueOf("", 53 + 54), appInstance.getApplication().getName());
		environmentMap.put(FileChunk.getChars(19 * 33, ""), appInstance.getName());

		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, environmentMap);
		
		notifyInitBeforeLoadTemplate();
		
		// Each non-blank entry is tried in turn, and the loop stops at the first entry whose
		// template can be located. Later entries serve only as fallbacks.
		String deliveryTypes[] = templateName.split("");
		for(int i=0;i<deliveryTypes.length;i++)
		{
			String deliverTypeVal = deliveryTypes[i].trim();
			if (deliverTypeVal.length() > 0)
			{
				// The stream name is substituted into the entry to form the template file name,
				// which is then used both for the local path and for the URL query.
				String streamFilenameStr = deliverTypeVal.replace(Base64.valueOf("", 1445 / 250), streamName);
				String templatePathStr = templateDir + "" + streamFilenameStr;
	
				String streamFileURI = null;
				if (streamFileURI == null)
				{
					// A local file under the expanded template directory takes priority over the
					// config URL lookup.
					if (new File(templatePathStr).exists())
						streamFileURI = URLUtils.pathToFileURL(templatePathStr);
				}
				if (streamFileURI == null)
				{
					// When there is no local file and no config URL, this entry is skipped and the
					// next one is tried.
					String amsURL = Bootstrap.getConfigURL();
					if (amsURL != null)
					{
						String appInstanceName = appInstance.getApplication().getName();
						// The query names the virtual host, a fixed value, the application and the
						// file name, each URL-encoded. The same query serves first as the
						// existence check and then as the template URI.
						if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(amsURL, Base64.valueOf("", 126 + 66) + URLUtils.encodeValue(vhost.getName()) + Base64.valueOf("", 471 / 75) + URLUtils.encodeValue(FileChunk.getChars(-61 - -50, "")) + FileChunk.getChars(14 - -36, "") + URLUtils.encodeValue(appInstanceName) + Base64.valueOf("", -17 - 5) + URLUtils.encodeValue(streamFilenameStr))))
							streamFileURI = URLUtils.appendParamsToUrl(amsURL, FileChunk.getChars(856 / 183, "") + URLUtils.encodeValue(vhost.getName()) + Base64.valueOf("", 1011 / 214) + URLUtils.encodeValue(Base64.valueOf("", 828 / 123)) + FileChunk.getChars(3 * 59, "") + URLUtils.encodeValue(appInstanceName) + FileChunk.getChars(-26 - -25, "") + URLUtils.encodeValue(streamFilenameStr));
					}
				}

				// If no entry resolves, nothing is loaded and transcodingStream keeps its earlier
				// contents, which is what isTemplateLoaded then reports.
				if (streamFileURI != null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.valueOf("", 235 / 43) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(1452 / 226, "") + streamFileURI);
					TranscoderStreamUtils.loadTemplate(this, transcodingStream, streamFileURI);
					break;
				}
			}
		} 
		
		notifyInitAfterLoadTemplate();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		if (logger.isDebugEnabled())
			logger.debug(FileChunk.getChars(808 / 121, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(4 + 59, "") + transcodingStream.toString());
		
		// These overrides run after the template load, so anything the load reads through these
		// getters still sees the earlier values. Each lookup falls back to the field's current
		// value.
		videoDecodingBuffers = super.properties.getPropertyInt(Base64.valueOf("", 550 / 138), videoDecodingBuffers);
		videoEncodingBuffers = super.properties.getPropertyInt(FileChunk.getChars(43 + 21, ""), videoEncodingBuffers);
		audioDecodingBuffers = super.properties.getPropertyInt(FileChunk.getChars(874 / 126, ""), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(Base64.valueOf("", 185 / 37), audioEncodingBuffers);
		sortPackets = super.properties.getPropertyBoolean(Base64.valueOf("", 960 / 165), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(FileChunk.getChars(643 / 123, ""), sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(Base64.valueOf("", 29 * 23), sortFlushInterval);
		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(FileChunk.getChars(80 + 17, ""), streamNameGroupDelayStartTimeout);
		
		sourceStreamFrameRate = super.properties.getPropertyDouble(Base64.valueOf("", 47 - 3), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = super.properties.getPropertyDouble(FileChunk.getChars(51 * 51, ""), sourceStreamMaxFrameRate);
		addTranscoderInfoToOnMetadata = super.properties.getPropertyBoolean(Base64.valueOf("", 57 * 59), addTranscoderInfoToOnMetadata);

		// The session is initialised before the stream, and both only after every override above
		// is in place. onInitStop listeners run last, after both have been initialised.
		transcodingSession.init(this, transcodingStream);

		transcodingStream.init(this, transcodingStream);
		notifyInitStop();
	}

	/**
	 * Reports whether transcodingStream is non-empty; loadTemplate in init is what fills it.
	 */
	public boolean isTemplateLoaded()
	{
		return !transcodingStream.isEmpty();
	}
	
	/**
	 * Joins the virtual host name, the instance context string and the stream name. All three are
	 * read fresh on each call, so init must have set the application instance first.
	 */
	public String getContextStr()
	{
		return this.getAppInstance().getVHost().getName()+""+this.getAppInstance().getContextStr()+""+this.getStreamName();
	}
	
	/**
	 * Builds a property name around the audio codec's string form and returns that property's
	 * integer value, or 0 when it is unset.
	 */
	public int getDecoderAudioImplementation(int codecId)
	{
		int defaultVal = 0;
		String propertyName = Base64.valueOf("", 216 / 53)+FLVUtils.audioCodecToString(codecId)+FileChunk.getChars(49 + 56, "");
		int ret =  super.properties.getPropertyInt(propertyName,defaultVal);
		return ret;
	}

	/**
	 * Same lookup as the audio version, built around the video codec's string form, and also
	 * defaulting to 0.
	 */
	public int getDecoderVideoImplementation(int codecId)
	{
		int defaultVal = 0;
		String propertyName = FileChunk.getChars(-12 - 51, "")+FLVUtils.videoCodecToString(codecId)+Base64.valueOf("", 11 - 20);
		int ret =  super.properties.getPropertyInt(propertyName,defaultVal);
		return ret;
	}
	
	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}

	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}
	
	/**
	 * When the license holder reports invalid, the packet is dropped with no log entry and no
	 * error.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket inPacket)
	{
		if (licenseHolder.isValid())
			transcodingSession.handlePacket(stream, inPacket);
	}

	public void handleOnMetadata(IMediaStream stream, AMFPacket inPacket, long markerClipID, boolean parseMarkerClips)
	{
		if (licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, inPacket, markerClipID, parseMarkerClips);
	}

	/**
	 * Listeners are notified before the session resets, so they run while the session is still in
	 * its pre-reset state.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}
	
	/**
	 * Closes the template stream before the session. Unlike shutdown, it notifies no listeners.
	 */
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}

	/**
	 * Shutdown listeners bracket the work, with the stream shut down before the session in the
	 * same order as close.
	 */
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}

	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	/**
	 * Takes effect for the next reader of the getter. If called before init, the value becomes
	 * init's fallback whenever no property is set.
	 */
	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}	

	public String getTemplateName()
	{
		return templateName;
	}
	
	/**
	 * A name set before init is replaced, because init reads the name from the application
	 * context.
	 */
	public void setTemplateName(String name)
	{
		templateName = name;
	}
	
	public String getTemplateDir()
	{
		return templateDir;
	}
	
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	/**
	 * A listener added during a notify call is not reached by that call, since the loop works on a
	 * snapshot.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify streamActionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(streamActionNotify);
		}
	}
	
	/**
	 * Returns true only if the listener was registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify streamActionNotify)
	{
		synchronized(actionListeners)
		{
			return actionListeners.remove(streamActionNotify);
		}
	}
	
	/**
	 * Copies the set under its lock so that listeners run outside the lock. They can add or remove
	 * listeners without concurrent-modification errors, and a slow listener doesn't block
	 * registration. Returns null rather than an empty list when no listener is registered, so
	 * every caller checks for null. Call order follows the HashSet and is not fixed.
	 */
	private final List<ILiveStreamTranscoderActionNotify> snapshotActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = null;

		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				listenerList = new ArrayList<ILiveStreamTranscoderActionNotify>();
				listenerList.addAll(actionListeners);
			}
		}

		return listenerList;
	}

	/**
	 * Each listener's exception is caught and logged as a warning, so one failing listener neither
	 * stops the rest nor reaches the caller. Every notify method below follows this same
	 * snapshot-and-catch pattern.
	 */
	public void notifyInitStart(String streamName, String streamNameAlias, IApplicationInstance appInstance, LiveStreamTranscoderItem sourceStream)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onInitStart(this, streamName, streamNameAlias, appInstance, sourceStream);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 17 * 41) + e.toString());
				}
			}
		}
	}

	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onInitStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(16 + 125, "") + e.toString());
				}
			}
		}
	}
	
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onShutdownStart(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 93 + 18) + e.toString());
				}
			}
		}
	}

	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onShutdownStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 35 * 3) + e.toString());
				}
			}
		}
	}

	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onResetStream(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(1504 / 250, "") + e.toString());
				}
			}
		}
	}
	
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onInitBeforeLoadTemplate(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 19 * 27) + e.toString());
				}
			}
		}
	}
	
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onInitAfterLoadTemplate(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 7 * 51) + e.toString());
				}
			}
		}
	}
	
	/**
	 * readLength is passed through unchanged, and this class computes no bitrate itself.
	 */
	public void notifyCalculateSourceVideoBitrate(long readLength)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onCalculateSourceVideoBitrate(this, readLength);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(23 * 3, "") + e.toString());
				}
			}
		}
	}
	
	public void notifyCalculateSourceAudioBitrate(long readLength)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onCalculateSourceAudioBitrate(this, readLength);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 20 - -57) + e.toString());
				}
			}
		}
	}

	/**
	 * Like the other encode and decode notifies below, this only forwards its arguments, together
	 * with this transcoder, to each listener.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination destination)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onSessionDestinationCreate(this, destination);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-23 - -26, "") + e.toString());
				}
			}
		}
	}
	
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onSessionVideoEncodeCreate(this, videoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 69 - 40) + e.toString());
				}
			}
		}
	}
	
	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onSessionAudioEncodeCreate(this, audioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 1045 / 218) + e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onSessionDataEncodeCreate(this, dataEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(383 / 60, "")+ e.toString());
				}
			}
		}
	}

	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onSessionVideoEncodeInit(this, videoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(5 + 47, "") + e.toString());
				}
			}
		}
	}
	
	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onSessionAudioEncodeInit(this, audioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-11 - -51, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onSessionDataEncodeInit(this, dataEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 1071 / 237) + e.toString());
				}
			}
		}
	}

	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onSessionVideoEncodeSetup(this, videoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(14 - 1, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onSessionAudioEncodeSetup(this, audioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", -15 - 53) + e.toString());
				}
			}
		}
	}

	/**
	 * Passes both the encoder and the codec info, so a listener can tie the codec details to a
	 * specific video encode.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode videoEncode, MediaCodecInfoVideo videoCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onSessionVideoEncodeCodecInfo(this, videoEncode, videoCodecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 889 / 130) + e.toString());
				}
			}
		}
	}
	
	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode audioEncode, MediaCodecInfoAudio audioCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onSessionAudioEncodeCodecInfo(this, audioEncode, audioCodecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 19 + 11) + e.toString());
				}
			}
		}
	}	

	/**
	 * Decode notifies carry only the codec info, with no decoder object.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo videoCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onSessionVideoDecodeCodecInfo(this, videoCodecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(276 / 61, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio audioCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onSessionAudioDecodeCodecInfo(this, audioCodecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 870 / 138) + e.toString());
				}
			}
		}
	}

	/**
	 * Forwards sng unchanged to each listener; notifyUnregisterStreamNameGroup is its counterpart.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup sng)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onRegisterStreamNameGroup(this, sng);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 6 + 60) + e.toString());
				}
			}
		}
	}

	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup sng)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = snapshotActionListeners();
		if (listenerList != null)
		{
			for (ILiveStreamTranscoderActionNotify notify : listenerList)
			{
				try
				{
					notify.onUnregisterStreamNameGroup(this, sng);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(487 / 103, "") + e.toString());
				}
			}
		}
	}
	
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}

	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	/**
	 * init reads the property with this value as its fallback, so a rate set before init stays
	 * unless a property is present.
	 */
	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}
	
	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}

	/**
	 * Returns the same holder instance that handlePacket and handleOnMetadata check on every call.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
	
	/**
	 * The answer comes entirely from transcodingSession.isSessionActive.
	 */
	public boolean isTranscoderActive(long sessionId)
	{
		return transcodingSession.isSessionActive(sessionId);
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Replaces the stream stored by init. Methods that take their own stream argument don't read
	 * this field.
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
	{
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}
	
}
