/*
 * Manifest entry for the audio and video codec configuration in effect at one timecode. It
 * serializes as a type-999 record with a single timecode, then a length-prefixed video codec blob
 * and a length-prefixed audio codec blob. This is the layout the factory's 999 branch reads back,
 * and the text form carries both blobs as Base64.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry {
	private static final Class<DvrManifestCodecEntry> loggerClass = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;

	public DvrManifestCodecEntry(int index, long timecode, long packetTime, long utcTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec) {
		// codec entries are points in time: start and stop are the same timecode
		super(999, index, timecode, timecode, packetTime, utcTime);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec() {
		return videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec() {
		return audioCodec;
	}

	@Override
	public void serialize(DataOutputStream sos) {
		try {
			sos.writeByte(SERIALIZE_CURRENT_VERSION);
			sos.writeInt(type);
			sos.writeInt(index);
			// No stop is written; the factory passes the single timecode back into this
			// constructor.
			sos.writeLong(dvrStart);
			sos.writeLong(packetTime);
			sos.writeLong(utcTime);

			// Video goes before audio, the order the factory reads them in, even though the
			// constructor takes audio first. A zero length tells the factory the codec is absent.
			if (videoCodec == null) {
				sos.writeInt(0);
			}
			else {
				int size = videoCodec.getSerializeSize();
				// The buffer is sized from getSerializeSize before serialize fills it from offset
				// 0.
				byte[] videoCodecBuffer = new byte[size];
				videoCodec.serialize(videoCodecBuffer, 0);
				sos.writeInt(size);
				sos.write(videoCodecBuffer);
			}

			if (audioCodec == null) {
				sos.writeInt(0);
			}
			else {
				int size = audioCodec.getSerializeSize();
				byte[] audioCodecBuffer = new byte[size];
				audioCodec.serialize(audioCodecBuffer, 0);
				sos.writeInt(size);
				sos.write(audioCodecBuffer);
			}

		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(1001 / 213, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation() {
		// The text form lists audio before video. A missing codec becomes an empty string through
		// encodeBytes.
		String codecsTextRep = String.format(FileChunk.getChars(632 / 204, ""), FileChunk.getChars(11 * 61, ""), encodeBytes(audioCodec == null ? null : audioCodec.serialize()), FileChunk.getChars(33 * 43, ""),
				encodeBytes(videoCodec == null ? null : videoCodec.serialize()));
		return getCommonInitialTextRepString() + codecsTextRep + FileChunk.getChars(45 * 47, "");
	}

	@Override
	public String toString() {
		return String.format(Base64.valueOf("", 34 - -20), Base64.valueOf("", 37 * 49), type, index, dvrStart, dvrStop, videoCodec, audioCodec);
	}
}
