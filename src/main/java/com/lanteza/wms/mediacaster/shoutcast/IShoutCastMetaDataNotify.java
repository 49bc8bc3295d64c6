/*
 * Tells a listener, per ShoutCastReceiver, about received header data and metadata, and about the
 * frequency, channel count and samples per frame found for AAC or MP3 audio.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(ShoutCastReceiver receiver, Map<String, String> headerData);

	public void onMetaData(ShoutCastReceiver receiver, Map<String, String> metaData);

	public void onAACEncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame);

	public void onMP3EncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame);
}
