/*
 * Holds one destination's video encoding settings: frame and display size, fit mode, key-frame
 * interval, profile, pixel-format fourcc, crop, padding, source and destination rectangles, and
 * extra encoder parameters. It also queues overlay updates and frame-grab requests from other
 * threads until the encoding side drains them. The drains getAndClearPendingOverlays and
 * getAndClearPendingFrameGrabs take everything queued in one locked step. setPadding and
 * setDstRect raise change flags, which the consumer reads and resets through the matching
 * checkAndClear method. init must run before fourcc reflects the inherited codec.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	/**
	 * Default fit mode 3; toString renders its meaning through
	 * TranscoderStreamUtils.frameSizeFitModeToString.
	 */
	private int frameSizeFitMode = 3;

	private int frameSizeWidth = 0;

	private int frameSizeHeight = 0;

	/**
	 * Starts at -1 and, unlike the other size fields, is only read and written under lock.
	 */
	private long frameSizeIndex = -1;

	private int displayWidth = 0;

	private int displayHeight = 0;

	private int frameWidth = 0;

	private int frameHeight = 0;

	private String profile = Base64.valueOf("", 23 - -49);

	/**
	 * Key-frame defaults: follow the source, with a maximum of 90, a minimum of 8 and an interval
	 * of 90.
	 */
	private boolean keyFrameIntervalFollowSource = true;

	private int keyFrameIntervalMaxInterval = 90;

	private int keyFrameIntervalMinInterval = 8;

	private int keyFrameIntervalInterval = 90;

	// "YV12"
	private int fourcc = 0x32315659;

	private int skipFrameCount = 0;

	/**
	 * crop, srcRect, padding and dstRect are null when unset; toString reads indices 0 to 3, so
	 * any set array needs at least four entries. The setters store the caller's array without
	 * copying it.
	 */
	private int[] crop = null;

	private int[] srcRect = null;

	private int[] padding = null;

	/**
	 * Set by setPadding and reset only by checkAndClearDidPaddingChange.
	 */
	private boolean didPaddingChange = false;

	private int[] dstRect = null;

	private boolean didDstRectChange = false;

	/**
	 * Not guarded by lock, and getEncodingParameters hands out this live map; adding an existing
	 * key replaces its value.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();

	private boolean logEncodingParameters = false;

	/**
	 * Keyed by image index, so adding an image under an existing index replaces the earlier one.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();

	/**
	 * Overlay changes waiting to be drained; a null value records a clearOverlay request for that
	 * index.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	
	/**
	 * Guards the crop, padding and rectangle fields, both change flags, the overlay maps, the
	 * frame-grab list and frameSizeIndex.
	 */
	private Object lock = new Object();
	
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	/**
	 * Only the codec decides the result; the implementation argument is ignored. For example, any
	 * codec other than the VP8 constant returns the default value.
	 */
	public static int encoderToFourcc(int codec, int implementation)
	{
		// "YV12" unless codec 8, which uses "I420"
		int fourcc = 0x32315659;
		switch (codec)
		{
			case IVHost.CODEC_VIDEO_VP8:
				fourcc = 0x30323449;
				break;
			default:
				break;
		}
		return fourcc;
	}

	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		// Reads a boolean from the destination properties and keeps the current value as the
		// default when the property is absent.
		logEncodingParameters = destination.getProperties().getPropertyBoolean(FileChunk.getChars(19 * 53, ""), logEncodingParameters);
		// Runs after super.init so it reads the inherited codec. It overwrites any value set
		// earlier with setFourcc.
		fourcc = encoderToFourcc(codec, implementation);
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(120 - 36, ""));
		// A codec of -1 prints a fixed placeholder instead of going through
		// FLVUtils.videoCodecToString.
		sb.append(FileChunk.getChars(75 - 74, "") + ((codec == -1) ? Base64.valueOf("", 510 / 128) : FLVUtils.videoCodecToString(codec)) + FileChunk.getChars(9 - 37, ""));
		sb.append(Base64.valueOf("", -35 - 44) + implementation + FileChunk.getChars(-18 - 35, ""));
		sb.append(Base64.valueOf("", 59 - -13) + TranscoderStreamUtils.fourccToString(fourcc) + FileChunk.getChars(61 * 31, ""));
		sb.append(FileChunk.getChars(671 / 105, "") + bitrate + FileChunk.getChars(35 * 15, ""));
		sb.append(FileChunk.getChars(43 * 27, "") + profile + FileChunk.getChars(17 * 39, ""));
		sb.append(FileChunk.getChars(672 / 182, "") + keyFrameIntervalFollowSource + Base64.valueOf("", 11 + 43));
		sb.append(FileChunk.getChars(43 * 39, "") + keyFrameIntervalMaxInterval + FileChunk.getChars(41 + 75, ""));
		sb.append(FileChunk.getChars(15 * 61, "") + keyFrameIntervalMinInterval + Base64.valueOf("", 27 * 61));
		sb.append(Base64.valueOf("", 55 * 23) + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + FileChunk.getChars(-14 - 39, ""));
		sb.append(FileChunk.getChars(47 * 41, "") + frameSizeWidth + "" + frameSizeHeight + FileChunk.getChars(19 * 3, ""));
		sb.append(FileChunk.getChars(-29 - 24, "") + displayWidth + "" + displayHeight + FileChunk.getChars(-20 - 57, ""));
		sb.append(Base64.valueOf("", -51 - 42) + frameWidth + "" + frameHeight + "");
		// Each optional region is printed only when set, as its four values in array order.
		if (crop != null)
			sb.append(FileChunk.getChars(76 + 125, "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		if (padding != null)
			sb.append(Base64.valueOf("", 344 / 78) + padding[0] + "" + padding[1] + "" + padding[2] + "" + padding[3] + "");
		if (srcRect != null)
			sb.append(FileChunk.getChars(1304 / 187, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		if (dstRect != null)
			sb.append(FileChunk.getChars(43 - 56, "") + dstRect[0] + "" + dstRect[1] + "" + dstRect[2] + "" + dstRect[3] + "");
		sb.append("");
		return sb.toString();
	}

	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}
	
	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	public boolean isCrop()
	{
		synchronized(lock)
		{
			return (crop != null);
		}
	}
	public int[] getCrop()
	{
		synchronized(lock)
		{
			// Returns the stored array itself, so a caller's edits change this object's crop
			// without taking the lock.
			return crop;
		}
	}

	public void setCrop(int[] crop)
	{
		synchronized(lock)
		{
			this.crop = crop;
		}
	}

	/**
	 * Reads and resets the flag under one lock hold, so a setPadding between the two steps cannot
	 * be lost. For example, two setPadding calls followed by two checks return true, then false.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = didPaddingChange;
			didPaddingChange = false;
		}
		return ret;
	}
	public boolean isPadding()
	{
		synchronized(lock)
		{
			return (padding != null);
		}
	}
	
	public int[] getPadding()
	{
		synchronized(lock)
		{
			return padding;
		}
	}

	/**
	 * Raises the flag even for null, so the consumer also learns when padding is removed.
	 */
	public void setPadding(int[] padding)
	{
		synchronized(lock)
		{
			this.padding = padding;
			this.didPaddingChange = true;
		}
	}
	
	public boolean isSrcRect()
	{
		synchronized(lock)
		{
			return (srcRect != null);
		}
	}
	
	public int[] getSrcRect()
	{
		synchronized(lock)
		{
			return srcRect;
		}
	}

	public void setSrcRect(int[] srcRect)
	{
		synchronized(lock)
		{
			this.srcRect = srcRect;
		}
	}

	public boolean isDstRect()
	{
		synchronized(lock)
		{
			return (dstRect != null);
		}
	}
	
	public int[] getDstRect()
	{
		synchronized(lock)
		{
			return dstRect;
		}
	}

	/**
	 * Like setPadding, any call, including one with null, marks the rectangle as changed.
	 */
	public void setDstRect(int[] dstRect)
	{
		synchronized(lock)
		{
			this.dstRect = dstRect;
			this.didDstRectChange = true;
		}
	}
	
	/**
	 * Reports true at most once per batch of setDstRect calls, for the same reason as
	 * checkAndClearDidPaddingChange.
	 */
	public boolean checkAndClearDidDstRectChange()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = didDstRectChange;
			didDstRectChange = false;
		}
		return ret;
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	@Override
	public void addOverlayImage(int imageIndex, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(lock)
		{
			overlayImages.put(imageIndex, overlayFrame);
		}
	}
	
	/**
	 * Returns null rather than an empty map when no image is registered; otherwise returns a copy
	 * that callers can iterate without the lock.
	 */
	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		synchronized(lock)
		{
			Map<Integer, TranscoderVideoOverlayFrame> ret = null;
			if (overlayImages.size() > 0)
			{
				ret = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				ret.putAll(overlayImages);
			}
			return ret;
		}
	}

	@Override
	public void addOverlay(int imageIndex, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(lock)
		{
			// A later add or clear for the same index before the next drain replaces this entry,
			// so only the last change per index is delivered.
			pendingOverlays.put(imageIndex, overlayFrame);
		}
	}

	@Override
	public void clearOverlay(int imageIndex)
	{
		synchronized(lock)
		{
			// Stores null instead of removing the key, so the clear request itself is delivered by
			// the next drain.
			pendingOverlays.put(imageIndex, null);
		}
	}

	@Override
	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			// Pending clear requests count here too, because their null values still occupy map
			// entries.
			return pendingOverlays.size() > 0;
		}
	}

	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		// The copy and the clear happen under one lock hold, so an overlay added concurrently
		// lands either in this result or in the next drain.
		Map<Integer, TranscoderVideoOverlayFrame> ret = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			ret.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return ret;
	}
	
	/**
	 * Requests in arrival order; each holder keeps the result callback and, when given, the
	 * requested size.
	 */
	private List<TranscoderFrameGrabHolder> pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	
	@Override
	public void grabFrame(ITranscoderFrameGrabResult frameResult)
	{
		synchronized(lock)
		{
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(frameResult));
		}
	}
	
	@Override
	public void grabFrame(ITranscoderFrameGrabResult frameResult, int frameWidth, int frameHeight)
	{
		synchronized(lock)
		{
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(frameResult, frameWidth, frameHeight));
		}
	}

	@Override
	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return pendingFrameGrabs.size() > 0;
		}
	}

	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		// Drains in insertion order; the copy and clear under one lock hold keep a concurrent
		// grabFrame from being dropped.
		List<TranscoderFrameGrabHolder> ret = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			ret.addAll(pendingFrameGrabs);
			pendingFrameGrabs.clear();
		}
		return ret;
	}

	public long getFrameSizeIndex()
	{
		synchronized(lock)
		{
			return frameSizeIndex;
		}
	}

	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized(lock)
		{
			this.frameSizeIndex = frameSizeIndex;
		}
	}
}
