/*
 * Manifest entry for one chunk of a DVR recording. It carries the chunk's time span, an optional
 * artifact (container, name and size) and an optional holder of encryption infos. serialize writes
 * the binary record that DvrManifestEntryFactory reads back into this class.
 * getManifestRepresentation builds the text form from the shared base fields plus the stop time,
 * the artifact and the Base64 encryption data.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry {
	private static final Class<DvrManifestChunkEntry> loggerClass = DvrManifestChunkEntry.class;
	/**
	 * May be null; the serialized and text forms then omit artifact details.
	 */
	protected DvrChunkArtifact artifact;
	/**
	 * Null or empty means the entry has no encryption data in either form.
	 */
	protected DvrEncryptionInfoHolder encryptions = null;

	public DvrManifestChunkEntry(int type, int index, long start, long stop, long packetTime, long utcTime, DvrChunkArtifact artifact) {
		this(type, index, start, stop, packetTime, utcTime, artifact, null);
	}

	public DvrManifestChunkEntry(int type, int index, long start, long stop, long packetTime, long utcTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions) {
		super(type, index, start, stop, packetTime, utcTime);
		this.artifact = artifact;
		this.encryptions = encryptions;
	}

	public DvrChunkArtifact getDvrArtifact() {
		return artifact;
	}

	public void setEncryptions(DvrEncryptionInfoHolder encryptions) {
		this.encryptions = encryptions;
	}

	public DvrEncryptionInfoHolder getEncryptions() {
		return this.encryptions;
	}

	@Override
	public void serialize(DataOutputStream sos) {
		try {
			// Always writes version 2, so the factory's version check reads packetTime and utcTime
			// back. The field order below must match the factory's audio/video/data branch.
			sos.writeByte(SERIALIZE_CURRENT_VERSION);
			sos.writeInt(type);
			sos.writeInt(index);
			sos.writeLong(dvrStart);
			sos.writeLong(dvrStop);
			sos.writeLong(packetTime);
			sos.writeLong(utcTime);
			if (artifact != null) {
				// writeBytes emits one byte per char (its low eight bits), so the char count
				// written as the prefix equals the number of bytes that follow.
				sos.writeInt(artifact.container.length());
				sos.writeBytes(artifact.container);
				sos.writeInt(artifact.artifact.length());
				sos.writeBytes(artifact.artifact);
				sos.writeInt(artifact.size);
			}
			else {
				// With no artifact, the container and name lengths are both zero, so the factory
				// rebuilds a null artifact.
				sos.writeInt(0);
				sos.writeInt(0);
				sos.writeInt(0);
			}
			if (encryptions != null) {
				// The holder is serialized to its own array first so its length can precede it.
				// The factory uses that length to cut out exactly this slice.
				byte[] encrypts = encryptions.serialize();
				sos.writeInt(encrypts.length);
				sos.write(encrypts);
			}
			else {
				// A zero length makes the factory leave the encryptions null.
				sos.writeInt(0);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(9 + 23, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation() {
		// Only the stop time is added here; the shared part already carries the start.
		String chunksTextRep = String.format(Base64.valueOf("", 49 * 53), Base64.valueOf("", 59 * 3), dvrStop);

		String artifactTextRep = getArtifactsTextRepresentation();
		String encryptionTextRep = getEncryptionsTextRepresentation();

		return getCommonInitialTextRepString() + chunksTextRep + artifactTextRep + encryptionTextRep + Base64.valueOf("", 5 - -5);
	}

	protected String getEncryptionsTextRepresentation() {
		String encryptionTextRep = "";
		if (encryptions != null && !encryptions.isEmpty()) {
			// The value is the Base64 of the holder's binary form, so
			// DvrEncryptionInfoHolder.deserializeBase64 can rebuild it from the text.
			encryptionTextRep = String.format(FileChunk.getChars(105 + 49, ""), Base64.valueOf("", -27 - 7), Base64.encodeBytes(encryptions.serialize()));
		}
		return encryptionTextRep;
	}

	protected String getArtifactsTextRepresentation() {
		String artifactTextRep = "";
		if (artifact != null) {
			artifactTextRep = String.format(Base64.valueOf("", 850 / 142), FileChunk.getChars(56 - 24, ""), artifact.size, FileChunk.getChars(1231 / 197, ""), artifact.artifact);
		}
		return artifactTextRep;
	}

	@Override
	public String toString() {
		// Includes the duration as dvrStop - dvrStart, and the UTC time both raw and formatted.
		return String.format(FileChunk.getChars(53 * 47, ""), FileChunk.getChars(641 / 212, ""), type, index, dvrStart, dvrStop, dvrStop - dvrStart, packetTime, utcTime,
				DebugUtils.formatUtcTime(utcTime));
	}
}
