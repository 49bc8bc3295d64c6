/*
 * Decode-side video settings plus two work queues. All state sits behind one private lock.
 * overlayImages is a registry of loaded images keyed by index. pendingOverlays is a queue of
 * per-index changes, and clearOverlay queues null to mean removal. Overlays and frame grabs are
 * each drained in one step by getAndClear…, and the is…Available checks let a consumer skip
 * draining when nothing is queued.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How the source's video is decoded: the picture format the decoder writes, its GPU, decoder parameters,
 * overlays drawn on the decoded frame and pending frame grabs.
 */
public class TranscoderStreamSourceVideo implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	private Object lock = new Object();
	/**
	 * Starts as YV12 until setFourcc changes it.
	 */
	private int fourcc = TranscoderStream.FOURCC_YV12;
	/**
	 * -1 means no GPU was given; loadTemplate keeps it when Decode/Video has no usable GPUID.
	 */
	private int gpuid = -1;
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters = false;
	private boolean logStop = false;
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private List<TranscoderFrameGrabHolder> pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	public int getFourcc()
	{
		synchronized(lock)
		{
			return fourcc;
		}
	}

	public void setFourcc(int fourcc)
	{
		synchronized(lock)
		{
			this.fourcc = fourcc;
		}
	}

	public int getGPUID()
	{
		synchronized(lock)
		{
			return gpuid;
		}
	}

	public void setGPUID(int gpuid)
	{
		synchronized(lock)
		{
			this.gpuid = gpuid;
		}
	}

	public void addEncodingParameter(String key, String value)
	{
		synchronized(lock)
		{
			encodingParameters.put(key, value);
		}
	}

	public Map<String, String> getEncodingParameters()
	{
		synchronized(lock)
		{
			// Returns the field itself rather than a copy, so a caller sees later additions.
			return encodingParameters;
		}
	}

	public boolean isLogDecodingParameters()
	{
		synchronized(lock)
		{
			return logDecodingParameters;
		}
	}

	public boolean isLogStop()
	{
		synchronized(lock)
		{
			return logStop;
		}
	}

	public void setLogStop(boolean logStop)
	{
		synchronized(lock)
		{
			this.logStop = logStop;
		}
	}

	public void addOverlayImage(int imageIndex, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(lock)
		{
			overlayImages.put(imageIndex, overlayFrame);
		}
	}

	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		synchronized(lock)
		{
			// An empty registry yields null rather than an empty map; the copy lets callers
			// iterate without the lock.
			Map<Integer, TranscoderVideoOverlayFrame> ret = null;
			if (overlayImages.size() > 0)
			{
				ret = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				ret.putAll(overlayImages);
			}
			return ret;
		}
	}

	public void addOverlay(int imageIndex, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(lock)
		{
			pendingOverlays.put(imageIndex, overlayFrame);
		}
	}

	public void clearOverlay(int imageIndex)
	{
		synchronized(lock)
		{
			// A null entry still counts as pending, so the drainer receives the index mapped to
			// null; a later add on the same index replaces it.
			pendingOverlays.put(imageIndex, null);
		}
	}

	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			// Counts null (clear) entries too.
			return pendingOverlays.size() > 0;
		}
	}

	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		// Copying and clearing under one lock means an overlay added concurrently lands either in
		// this batch or in the next, never in neither.
		Map<Integer, TranscoderVideoOverlayFrame> ret = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			ret.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return ret;
	}

	public void grabFrame(ITranscoderFrameGrabResult frameResult)
	{
		synchronized(lock)
		{
			// Each call queues its own holder, so two requests before a drain produce two grabs.
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(frameResult));
		}
	}

	public void grabFrame(ITranscoderFrameGrabResult frameResult, int frameWidth, int frameHeight)
	{
		synchronized(lock)
		{
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(frameResult, frameWidth, frameHeight));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return pendingFrameGrabs.size() > 0;
		}
	}

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		// Same copy-and-clear under one lock as the overlays.
		List<TranscoderFrameGrabHolder> ret = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			ret.addAll(pendingFrameGrabs);
			pendingFrameGrabs.clear();
		}
		return ret;
	}

	@Override
	public String toString()
	{
		// Goes through the synchronized getters so the two values are read under the lock.
		return "{fourcc:" + TranscoderStreamUtils.fourccToString(getFourcc()) + ", gpuid:" + getGPUID() + "}";
	}
}
