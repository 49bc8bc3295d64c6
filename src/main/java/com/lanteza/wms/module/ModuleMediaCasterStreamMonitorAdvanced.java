/*
 * Watches the streams of media casters during validation passes and force-resets casters whose
 * stream is reported unhealthy. onAppStart reads tuning settings from the application properties
 * and registers this object as the media caster validator. Each onValidateMediaCaster call lazily
 * builds one MediaStreamMonitor per stream, runs it, and records the caster in badStreams when its
 * health state is neither 0 nor 1. onValidateMediaCastersStop drains badStreams and resets either
 * each bad caster directly or, when name-group resetting is on, the casters behind every name
 * reachable through the stream's name groups. The monitors and badStreams collections are shared
 * across callbacks and guarded by synchronizing on each collection.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster {

	/**
	 * Stream-level timeouts passed to every new monitor. They are overwritten by onAppStart from
	 * properties, so these literals only apply when a key is absent.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;

	protected boolean streamMonitorVideoTCToleranceEnable = false;
	/**
	 * Each media kind has an enable flag plus a positive and a negative bound; the defaults put
	 * the negative bound below zero and the positive one above it.
	 */
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;

	/**
	 * Per-kind timeouts default to 0. What 0 means is decided inside MediaStreamMonitor, not here.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	/**
	 * Chooses between resetting only the failing caster and resetting every name linked to it
	 * through stream name groups in onValidateMediaCastersStop.
	 */
	protected boolean streamMonitorResetNameGroups = false;
	
	protected boolean streamMonitorDebug = false;

	protected IApplicationInstance appInstance = null;

	/**
	 * One monitor per stream, created on first validation and dropped when the stream is destroyed
	 * or the app stops.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters found unhealthy since the last onValidateMediaCastersStop. Being a set, a caster
	 * flagged repeatedly before the next stop is reset only once.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();

	public ModuleMediaCasterStreamMonitorAdvanced()
	{
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		getLogger().info(Base64.valueOf("",769/152)+appInstance.getContextStr()+"");

		WMSProperties props = appInstance.getProperties();
		// Every setting is read with the field's current value as the default, so a missing key
		// leaves the field's default in place.
		streamMonitorStreamStartTimeout = props.getPropertyInt(Base64.valueOf("",3+120), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(Base64.valueOf("",33*47), streamMonitorStreamTimeout);
		
		streamMonitorVideoStartTimeout = props.getPropertyInt(FileChunk.getChars(550/169,""), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(FileChunk.getChars(43-38,""), streamMonitorVideoTimeout);
		streamMonitorAudioStartTimeout = props.getPropertyInt(Base64.valueOf("",29-(-15)), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(FileChunk.getChars(49-(-52),""), streamMonitorAudioTimeout);

		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(Base64.valueOf("",2+110), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(FileChunk.getChars(-39-(-22),""), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(Base64.valueOf("",374/71), streamMonitorVideoTCNegTolerance);

		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(Base64.valueOf("",35-57), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(FileChunk.getChars(495/158,""), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(Base64.valueOf("",5*31), streamMonitorAudioTCNegTolerance);

		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(FileChunk.getChars(-30-(-10),""), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(FileChunk.getChars(59*39,""), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(FileChunk.getChars(89+30,""), streamMonitorDataTCNegTolerance);

		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(Base64.valueOf("",61*63), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(Base64.valueOf("",46+19), streamMonitorAVSyncTolerance);

		streamMonitorResetNameGroups = props.getPropertyBoolean(Base64.valueOf("",112+80), streamMonitorResetNameGroups);
		
		streamMonitorDebug = props.getPropertyBoolean(FileChunk.getChars(55*13,""), streamMonitorDebug);

		// With debug on, the resolved value of each setting is logged except the debug flag
		// itself.
		if (streamMonitorDebug)
		{
			getLogger().info(FileChunk.getChars(125+16,"")+streamMonitorStreamStartTimeout);
			getLogger().info(FileChunk.getChars(364/94,"")+streamMonitorStreamTimeout);
						
			getLogger().info(FileChunk.getChars(573/84,"")+streamMonitorVideoStartTimeout);
			getLogger().info(FileChunk.getChars(560/109,"")+streamMonitorVideoTimeout);
			getLogger().info(FileChunk.getChars(102+25,"")+streamMonitorAudioStartTimeout);
			getLogger().info(Base64.valueOf("",45*27)+streamMonitorAudioTimeout);

			getLogger().info(Base64.valueOf("",9-60)+streamMonitorVideoTCToleranceEnable);
			getLogger().info(FileChunk.getChars(61+123,"")+streamMonitorVideoTCPosTolerance);
			getLogger().info(Base64.valueOf("",1408/208)+streamMonitorVideoTCNegTolerance);

			getLogger().info(FileChunk.getChars(1231/187,"")+streamMonitorAudioTCToleranceEnable);
			getLogger().info(Base64.valueOf("",53*55)+streamMonitorAudioTCPosTolerance);
			getLogger().info(Base64.valueOf("",61-33)+streamMonitorAudioTCNegTolerance);

			getLogger().info(FileChunk.getChars(33*41,"")+streamMonitorDataTCToleranceEnable);
			getLogger().info(Base64.valueOf("",-33-39)+streamMonitorDataTCPosTolerance);
			getLogger().info(Base64.valueOf("",85+40)+streamMonitorDataTCNegTolerance);

			getLogger().info(FileChunk.getChars(125-34,"")+streamMonitorAVSyncToleranceEnable);
			getLogger().info(Base64.valueOf("",35*55)+streamMonitorAVSyncTolerance);
			
			getLogger().info(FileChunk.getChars(596/148,"")+streamMonitorResetNameGroups);
		}

		// Registering the validator is what makes the validation callbacks below run; onAppStop
		// unregisters it by passing null.
		appInstance.setMediaCasterValidator(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		int monitorCount = 0;
		// Size is read and the map cleared under one lock, so the logged count matches exactly
		// what was discarded.
		synchronized(monitors)
		{
			monitorCount = monitors.size();
			monitors.clear();
		}

		getLogger().info(FileChunk.getChars(-2-(-7),"")+appInstance.getContextStr()+Base64.valueOf("",53*35)+monitorCount);

		appInstance.setMediaCasterValidator(null);
	}

	public void onStreamCreate(IMediaStream stream)
	{
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized(monitors)
		{
			// Removing the entry means a stream created later gets a fresh monitor built from the
			// current settings.
			monitors.remove(stream);
		}
	}

	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		// Lookup and creation share one lock, so concurrent validations of the same stream cannot
		// build two monitors.
		synchronized(monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				getLogger().info(FileChunk.getChars(38+114,"")+appInstance.getContextStr()+Base64.valueOf("",57*51)+stream.getName());

				monitor = new MediaStreamMonitor();
				
 				// Settings are copied at creation time only; an existing monitor keeps the values
 				// it was built with.
 				monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);

				monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);

				monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);

				monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);

				monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
				
				monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				
				if (streamMonitorDebug)
					monitor.debugLog=true;

				// init runs before put, so other threads never see a monitor that is not yet
				// initialized.
				monitor.init(stream);

				monitors.put(stream, monitor);
			}
		}

		return monitor;
	}

	/**
	 * Builds the name used for group lookups and log lines as the stream's extension followed by
	 * its name, with fixed fallbacks when the caster has no stream.
	 */
	private final String getCasterStreamName(IMediaCaster mediaCaster)
	{
		String streamName = FileChunk.getChars(1159/185,"");
		String streamNamePrefix = Base64.valueOf("",123+66);

		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			streamName = stream.getName();
			streamNamePrefix = stream.getExt();
		}

		return streamNamePrefix+""+streamName;
	}

	@Override
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	@Override
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		// Stays true for type-1 casters and casters without a stream; it becomes false only once
		// the stream is actually monitored.
		boolean bypass = true;

		// media caster type 1 is not monitored
		if (mediaCaster.getMediaCasterType() != 1)
		{
			IMediaStream stream = mediaCaster.getStream();
			if (stream != null)
			{
				bypass = false;

				MediaStreamMonitor monitor = getOrCreateMonitor(stream);

				// The monitor is advanced on every validation call before its health state is
				// read, so the state reflects this pass.
				monitor.monitor();

				// health states 0 and 1 are treated as healthy
				int healthState = monitor.getHealthState();
				if (healthState != 0 && healthState != 1)
				{
					getLogger().info(Base64.valueOf("",1001/192)+appInstance.getContextStr()+Base64.valueOf("",14+83)+MediaStreamMonitor.healthStateToName(healthState)+Base64.valueOf("",67+119)+getCasterStreamName(mediaCaster));

					synchronized(badStreams)
					{
						badStreams.add(mediaCaster);
					}
				}
			}
		}
		return bypass;
	}

	@Override
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<MediaStreamMapGroup> nameGroups = null;
		Set<String> badNames = null;
		Set<IMediaCaster> bads = null;
		
		MediaStreamMap streams = appInstance.getStreams();
		
		synchronized(badStreams)
		{
			// Bad casters are sorted into two outcomes under the lock: direct resets go into bads,
			// group-linked names into badNames. The resets themselves happen after the lock is
			// released.
			if (badStreams.size() > 0)
			{
				if (streamMonitorResetNameGroups)
				{
					for(IMediaCaster mediaCaster : badStreams)
					{
						// With group resetting on, a caster whose stream became null is dropped
						// without a reset; the else branch below keeps such casters.
						if(mediaCaster.getStream() == null)
							continue;
						
						Set<MediaStreamMapGroup> streamGroups = streams.getNameGroups(getCasterStreamName(mediaCaster));
						
						// A caster with no name groups cannot be reached by name, so it falls back
						// to a direct reset.
						if(streamGroups == null)
						{
							if(bads == null)
								bads = new HashSet<IMediaCaster>();								
							
							bads.add(mediaCaster);
							continue;
						}
							
						for(MediaStreamMapGroup streamMapGroup : streamGroups)
						{
							if(nameGroups == null)
							{
								nameGroups = new HashSet<MediaStreamMapGroup>();
								badNames = new HashSet<String>();
							}
							nameGroups.add(streamMapGroup);
							badNames.addAll(streamMapGroup.getNames());								
						}
					}
				}
				else
				{
					bads = new HashSet<IMediaCaster>();
					bads.addAll(badStreams);
				}
				
				// Cleared inside the lock so the next validation pass starts collecting from
				// empty.
				badStreams.clear();
			}
		}
		
		if (badNames != null)
		{
			int badNamesCount;
			// Expands badNames to a fixed point. Example: caster A's groups give {A,B}; the first
			// pass finds B in group {B,C}, so the size goes from 2 to 3; the second pass adds
			// nothing, so the size stays 3 and the loop ends.
			do 
			{
				badNamesCount = badNames.size();
				// iterate a copy since the set grows while walking the name groups
				for(String badName : new HashSet<String>(badNames))
				{
					Set<MediaStreamMapGroup> streamGroups = streams.getNameGroups(badName);
					if(streamGroups == null)
						continue;
						
					for(MediaStreamMapGroup streamMapGroup : streamGroups)
					{
						nameGroups.add(streamMapGroup);
						badNames.addAll(streamMapGroup.getNames());								
					}						
				}
			} while(badNames.size() != badNamesCount);

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			
			for(String badName : badNames)
			{
				String streamName = badName;
				String streamExt = FileChunk.getChars(37+12,"");
				String streamIdDelim = "";
	
				// The bad name is split into base name and extension, and only the base name is
				// used below to find the caster entry.
				String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = nameParts[0];
				streamExt = nameParts[1];
				
				boolean containsToken = streamName.indexOf(FileChunk.getChars(53*21,"")) >= 0;
				int delimPos = streamName.indexOf(streamIdDelim);
	
				if (!containsToken && delimPos >= 0)
				{
					String streamId = streamName.substring(delimPos+1);
					streamName = streamName.substring(0, delimPos);
				}
	
				// Names with no registered caster entry, or an entry without a caster, are skipped
				// without logging.
				MediaCasterStreamItem mediaCasterItem = mediaCasterStreams.getMediaCaster(streamName);
				if (mediaCasterItem == null)
					continue;
	
				IMediaCaster mediaCaster = mediaCasterItem.getMediaCaster();
				if (mediaCaster == null)
					continue;
	
				getLogger().info(FileChunk.getChars(836/123,"")+appInstance.getContextStr()+Base64.valueOf("",4-(-49))+badName);
				// A caster reached through several linked names may be reset once per name in this
				// loop, since badNames holds names, not casters.
				mediaCaster.forceReset();
			}
		}
		
		// Holds either every bad caster (group resetting off) or only those without name groups
		// (group resetting on).
		if(bads != null)
		{
			if (bads.size() > 0)
			{
				for(IMediaCaster mediaCaster : bads)
				{
					getLogger().info(FileChunk.getChars(1136/186,"")+appInstance.getContextStr()+Base64.valueOf("",-11-7)+getCasterStreamName(mediaCaster));
					mediaCaster.forceReset();					
				}
			}
		} 
	}

	@Override
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		// Always allows the reset, including the ones forced above.
		return true;
	}
}
