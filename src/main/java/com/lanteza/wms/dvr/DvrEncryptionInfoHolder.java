/*
 * Holds an ordered list of IDvrEncryptionInfo entries for one DVR chunk and converts it to and
 * from a versioned binary form. The layout is one version byte and an int entry count. Each entry
 * then follows as an int length and that entry's own serialized bytes. deserialize walks the same
 * layout and rebuilds each entry through DvrEncryptionInfoFactory, and the Base64 and byte-array
 * entry points both lead into it. Read and write errors are logged and swallowed rather than
 * thrown.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder {

	private static final Class<DvrEncryptionInfoHolder> loggerClass = DvrEncryptionInfoHolder.class;
	/**
	 * getEncrypts hands this list out directly, so a caller's changes to the returned list change
	 * this holder.
	 */
	private List<IDvrEncryptionInfo> encryptionInfos = new ArrayList<IDvrEncryptionInfo>();

	public int size() {
		return CollectionUtils.size(encryptionInfos);
	}

	public boolean isEmpty() {
		return CollectionUtils.isEmpty(encryptionInfos);
	}

	/**
	 * Linear scan that returns the first entry whose type matches. Later entries of the same type
	 * are never returned, and no match gives null.
	 */
	public IDvrEncryptionInfo getEncryption(int encryptionType) {
		if (encryptionInfos != null && size() > 0) {
			for (IDvrEncryptionInfo encryption : encryptionInfos) {
				if (encryption.getEncryptionType() == encryptionType)
					return encryption;
			}
		}

		return null;
	}

	/**
	 * Replaces the list with a fresh copy, so later changes to the caller's list do not reach this
	 * holder.
	 */
	public void setEncrypts(List<IDvrEncryptionInfo> encrypts) {
		this.encryptionInfos = new ArrayList<IDvrEncryptionInfo>();
		this.encryptionInfos.addAll(encrypts);
	}

	public void addEncryption(IDvrEncryptionInfo encrypt) {
		this.encryptionInfos.add(encrypt);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encrypts) {
		this.encryptionInfos.addAll(encrypts);
	}

	public List<IDvrEncryptionInfo> getEncrypts() {
		return this.encryptionInfos;
	}

	/**
	 * Example: two entries whose payloads are 10 and 20 bytes give 5 + (4 + 10) + (4 + 20) = 43. A
	 * null or empty list gives 0.
	 */
	public int getSerializeSize() {
		int size = 0;
		if (CollectionUtils.size(encryptionInfos) > 0) {
			// version byte + entry count
			size = 5;
			for (IDvrEncryptionInfo encryption : encryptionInfos) {
				// Each entry costs its 4-byte length prefix plus its payload.
				size += 4 + encryption.getSerializeSize();
			}
		}
		return size;
	}

	public void serialize(DataOutputStream sos) {
		try {
			sos.writeByte(1);
			// size of the encryptions
			int arraySize = CollectionUtils.size(encryptionInfos);
			sos.writeInt(arraySize);
			if (arraySize > 0) {
				for (IDvrEncryptionInfo encryption : encryptionInfos) {
					// A null payload is written as length 0, and deserialize skips zero lengths,
					// so such an entry is not rebuilt on a read.
					byte[] chunkData = encryption.serialize(); // data
					if (chunkData != null) {
						sos.writeInt(chunkData.length);
						sos.write(chunkData);
					}
					else {
						sos.writeInt(0);
					}
				}
			}
		}
		catch (Exception e) {
			// On failure the stream keeps whatever was already written, and the exception only
			// reaches the log.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(257 / 81, "") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos));
		return baos.toByteArray();
	}

	/**
	 * A null or empty string, or empty decoded bytes, leave the holder unchanged.
	 */
	public void deserializeBase64(String serializedEncryptionsB64) {
		try {
			if (StringUtils.isEmpty(serializedEncryptionsB64))
				return;

			byte[] serializedEncryptions = Base64.decode(serializedEncryptionsB64);
			if (ArrayUtils.isEmpty(serializedEncryptions))
				return;

			deserialize(serializedEncryptions);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(19 * 61, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void deserialize(byte[] serializedEncryptions) {
		deserialize(ByteBuffer.wrap(serializedEncryptions));
	}

	/**
	 * Appends to the current list instead of replacing it, so reading into a non-empty holder
	 * accumulates entries. Reading starts at the buffer's position and advances it.
	 */
	public void deserialize(ByteBuffer buffer) {
		try {
			// The version byte is consumed but not checked.
			buffer.get(); // version
			int arraySize = buffer.getInt();
			if (arraySize > 0) {
				for (int i = 0; i < arraySize; i++) {
					int encryptionDataSize = buffer.getInt();
					if (encryptionDataSize > 0) {
						byte[] serializedEncryption = new byte[encryptionDataSize];
						buffer.get(serializedEncryption, 0, encryptionDataSize);
						addEncryption(DvrEncryptionInfoFactory.deserialize(serializedEncryption));
					}
				}
			}
		}
		catch (Exception e) {
			// The log records the buffer's capacity and the position reached when reading failed.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", -49 - -6) + buffer.capacity() + ""
					+ buffer.position() + Base64.valueOf("", 51 * 25) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return String.format(Base64.valueOf("", -25 - 46), FileChunk.getChars(39 * 9, ""), CollectionUtils.size(encryptionInfos), encryptionInfos);
	}
}
