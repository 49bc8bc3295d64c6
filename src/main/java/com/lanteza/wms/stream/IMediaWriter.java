/*
 * Contract for writers that persist a stream's media: given a parent stream and definition item,
 * it receives parallel raw lists of audio, video and data buffers with their timecodes, plus
 * packets and start and init flags.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;
import java.util.List;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem writerItem);

	public void setParent(IMediaStream stream);

	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List packets, boolean start, boolean init);

	public void setVersionFile(boolean versionFile);

	public void putMetaData(String key, AMFData value);

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);

	public long getDuration();
}
