/*
 * Receives what is parsed from a ShoutCast stream: header fields and in-stream metadata as string
 * maps, AAC codec config and frames with their sample position, MP3 frames with frequency, samples
 * per frame and channels, and a trim signal.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onMetaData(Map<String, String> metaData);

	public void onHeaderData(Map<String, String> headerData);

	public void onCodecConfigAAC(AACFrame frame, byte[] aacFrame, long samplePosition);

	public void onFrameAAC(AACFrame frame, byte[] aacFrame, long samplePosition);

	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] mp3Frame, byte[] mp3Code, byte[] mp3Tail);

	public void onTrim();
}
