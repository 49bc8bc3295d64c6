/*
 * Holds overlay pictures keyed by an integer image index and returns them as one map.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Map;

public interface ITranscoderOverlayImages
{
	public void addOverlayImage(int imageIndex, TranscoderVideoOverlayFrame overlayFrame);

	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages();
}
