/*
 * Rebuilds a manifest entry from the binary record written by an entry's serialize, choosing the
 * subclass by the int type that follows the version byte. Each branch reads its fields in the
 * order its writer produced them. Packet and UTC times are present only when the version is above
 * 1, and in length-prefixed blobs a zero length means the item is absent. Unknown types, a
 * metadata record with no metadata, and any exception during reading all yield null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> loggerClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] serializedData)
	{
		return deserialize(ByteBuffer.wrap(serializedData));
	}

	public static DvrManifestEntry deserialize(ByteBuffer buffer)
	{
		try
		{
			// These defaults stay 0 for version 1 records, which carry no times.
			long packetTime = 0;
			long utcTime = 0;
			int chunkIndex = 0;

			byte version = buffer.get();
			int type = buffer.getInt();
			switch(type)
			{
			// Metadata record: index and start only, with no stop field.
			case 0:
			{
				int index = buffer.getInt();
				long start = buffer.getLong();
				if (version > 1)
				{
					packetTime = buffer.getLong();
					utcTime = buffer.getLong();
				}
				// container name
				int containerLen = buffer.getInt();
				String container = null;
				if (containerLen > 0)
				{
					byte[] containerBytes = new byte[containerLen];
					buffer.get(containerBytes, 0, containerLen);
					container = new String(containerBytes);
				}
				// artifact name
				int artifactNameLen = buffer.getInt();
				String artifactName = null;
				if (artifactNameLen > 0)
				{
					byte[] artifactNameBytes = new byte[artifactNameLen];
					buffer.get(artifactNameBytes, 0, artifactNameLen);
					artifactName = new String(artifactNameBytes);
				}
				int artifactSize = buffer.getInt();
				DvrChunkArtifact artifact = null;
				// An artifact is built only when both names are non-empty; a size alone does not
				// produce one.
				if (container != null && artifactName != null)
				{
					artifact = new DvrChunkArtifact(container, artifactName, artifactSize);
				}
				int onMetaDataLen = buffer.getInt();
				if (onMetaDataLen > 0)
				{
					byte[] onMetaData = new byte[onMetaDataLen];
					buffer.get(onMetaData, 0, onMetaDataLen);
					return new DvrManifestOnMetadataEntry(index, start, packetTime, utcTime, artifact, onMetaData);
				}
				// A metadata record without metadata bytes is dropped.
				return null;
			}
			// Chunk record in the layout DvrManifestChunkEntry.serialize writes: start, stop,
			// times, artifact and then the encryption blob.
			case IVHost.CONTENTTYPE_AUDIO:
			case IVHost.CONTENTTYPE_VIDEO:
			case IVHost.CONTENTTYPE_DATA:
			{
				int index = buffer.getInt();
				long start = buffer.getLong();
				long stop = buffer.getLong();
				if (version > 1)
				{
					packetTime = buffer.getLong();
					utcTime = buffer.getLong();
				}
				// container name
				int containerLen = buffer.getInt();
				String container = null;
				if (containerLen > 0)
				{
					byte[] containerBytes = new byte[containerLen];
					buffer.get(containerBytes, 0, containerLen);
					container = new String(containerBytes);
				}
				// artifact name
				int artifactLen = buffer.getInt();
				String artifactName = null;
				if (artifactLen > 0)
				{
					byte[] artName = new byte[artifactLen];
					buffer.get(artName, 0, artifactLen);
					artifactName = new String(artName);
				}
				// artifact size
				int artifactSize = buffer.getInt();
				DvrChunkArtifact artifact = null;
				if (container != null && artifactName != null)
				{
					artifact = new DvrChunkArtifact(container, artifactName, artifactSize);
				}

				// serialized encryptions data length
				DvrEncryptionInfoHolder encryptions = null;
				int encryptionLength = buffer.getInt();
				if (encryptionLength > 0)
				{
					// serialized encryptions data
					byte[] encryptionData = new byte[encryptionLength];
					buffer.get(encryptionData, 0, encryptionLength);
					encryptions = new DvrEncryptionInfoHolder();
					// The nested holder parses its own version byte and count from this slice. Its
					// errors are logged inside it and do not abort this entry.
					encryptions.deserialize(encryptionData);
				}
				return new DvrManifestChunkEntry(type, index, start, stop, packetTime, utcTime, artifact, encryptions);
			}
			// Codec record: a single timecode, then the video blob before the audio blob.
			case 999:
			{
				int index = buffer.getInt();
				long start = buffer.getLong();
				if (version > 1)
				{
					packetTime = buffer.getLong();
					utcTime = buffer.getLong();
				}

				MediaCodecInfoVideo videoCodec = null;
				int videoCodecLen = buffer.getInt();
				if (videoCodecLen > 0)
				{
					byte[] videoCodecBytes = new byte[videoCodecLen];
					buffer.get(videoCodecBytes, 0, videoCodecLen);
					videoCodec = new MediaCodecInfoVideo();
					videoCodec.deserialize(videoCodecBytes, 0, videoCodecLen);
				}
				
				MediaCodecInfoAudio audioCodec = null;
				int audioCodecLen = buffer.getInt();
				if (audioCodecLen > 0)
				{
					byte[] audioCodecBytes = new byte[audioCodecLen];
					buffer.get(audioCodecBytes, 0, audioCodecLen);
					audioCodec = new MediaCodecInfoAudio();
					audioCodec.deserialize(audioCodecBytes, 0, audioCodecLen);
				}
				return new DvrManifestCodecEntry(index, start, packetTime, utcTime, audioCodec, videoCodec);
			}
			// Time-map record: chunkIndex is present only in version 2 and later, and it comes
			// before the times. Version 1 leaves it 0.
			case 998:
			{
				int index = buffer.getInt();
				long start = buffer.getLong();
				if (version > 1)
				{
					chunkIndex = buffer.getInt();
					packetTime = buffer.getLong();
					utcTime = buffer.getLong();
				}
				TimeMapRecord record = null;
				int dataLength = buffer.getInt();
				if (dataLength > 0)
				{
					byte[] recordData = new byte[dataLength];
					buffer.get(recordData, 0, dataLength);
					record = new TimeMapRecord();
					record.deserialize(recordData, 0, dataLength);
				}
				return new DvrManifestTimeMapEntry(index, chunkIndex, start, packetTime, utcTime, record);
			}
			default:
				return null;
			}
		}
		catch (Exception e)
		{
			// A truncated buffer makes ByteBuffer throw BufferUnderflowException, and a negative
			// length makes the array allocation throw; both end here and return null.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(45 * 21, "") + e.toString());
			e.printStackTrace();
		}

		return null;
	}
}
