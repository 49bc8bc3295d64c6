/*
 * Lets callers set or clear the overlay at an image index, and lets a worker check for pending
 * changes and take them all at once.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Map;

public interface ITranscoderOverlayProvider
{
	public void addOverlay(int imageIndex, TranscoderVideoOverlayFrame overlayFrame);

	public void clearOverlay(int imageIndex);

	public boolean isOverlayAvailable();

	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
