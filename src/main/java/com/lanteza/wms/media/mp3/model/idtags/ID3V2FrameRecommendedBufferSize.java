/*
 * Holds three numeric fields of a frame body and converts them to and from a fixed 8-byte layout:
 * a 3-byte buffer size, then a 1-byte flag, then a 4-byte offset. serializeBody writes them in
 * that order from index and returns the bytes written. deserializeBody reads them back in the same
 * order. getBodySize reports the full 8 bytes, so a buffer can be sized before serializing.
 * Exceptions are logged and not rethrown.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase {

	/**
	 * The default of 10000 stays until deserializeBody or setBufferSize replaces it.
	 */
	private int bufferSize = 10000;
	private byte embeddedFlag = 0;
	private long offsetToNextTag = 0L;

	public ID3V2FrameRecommendedBufferSize(String frameId, int flags) {
		super(frameId, flags);
	}

	public ID3V2FrameRecommendedBufferSize() {
		super(Base64.valueOf("", 709/126), 0);
	}

	@Override
	public int serializeBody(byte body[], int index) {
		int size = 0;
		try {
			BufferUtils.intToByteArray(bufferSize, body, index+size, 3);
			size += 3;
			body[index+size] = (byte) (embeddedFlag & 0xff);
			size += 1;
			BufferUtils.longToByteArray(offsetToNextTag, body, index+size, 4);
			size += 4;
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.valueOf("",  6+108) + e.toString());
		}

		// If an exception interrupts the writes, size counts only the fields written before it, so
		// the result can be less than getBodySize.
		return size;
	}

	@Override
	public void deserializeBody(byte body[], int index, int endIndex) {

		try {
			int size = 0;
			// Each nested check guards the next field, so a short body leaves later fields at
			// their previous values; for example, with endIndex = index+4 the size and flag are
			// read (index+3 < index+4, index+4 <= index+4) but the offset check index+8 <= index+4
			// fails.
			if (index+size+3<endIndex) {
				bufferSize = BufferUtils.byteArrayToInt(body, index+size, 3);
				size += 3;
				if (index+size+1<=endIndex) {
					embeddedFlag = (byte) (body[index+size] & 0xff);
					size += 1;
					if (index+size+4<=endIndex) {
						offsetToNextTag = BufferUtils.byteArrayToLong(body, index+size, 4);
						size += 4;
					}
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.valueOf("", -97+105) + e.toString());
		}

	}

	@Override
	public int getBodySize() {
		// Fixed at 3+1+4 bytes whatever the field values are.
		return 8;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag() {
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag) {
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag() {
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag) {
		this.offsetToNextTag = offsetToNextTag;
	}

}
