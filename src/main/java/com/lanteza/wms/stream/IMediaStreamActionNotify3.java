/*
 * Further extends the listener chain with callbacks receiving video and audio codec information,
 * so an implementer must provide the methods of all three levels.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IMediaStreamActionNotify3 extends IMediaStreamActionNotify2
{
	public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfoVideo);

	public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio);
}
