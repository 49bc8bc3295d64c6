/*
 * Stores an encoding byte and an optional text value for a frame body. serializeBody writes the
 * encoding byte, then the value encoded in the charset named by FileChunk.getChars, then a zero
 * byte when addTrailingZero is set. getBodySize adds up the same three parts, measuring the value
 * with byteStringLen. deserializeBody takes every byte after the encoding byte up to endIndex as
 * the value and then strips it with trimTrailingZero.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase {

	private	int textEncoding = 3;
	private String value = null;
	/**
	 * Visible to the package and to subclasses; when true, both serializeBody and getBodySize add
	 * one zero byte after the value.
	 */
	protected boolean addTrailingZero = false;

	public ID3V2FrameTextInformation(String frameId, int flags) {
		super(frameId, flags);
	}
	
	public ID3V2FrameTextInformation(String frameId) {
		super(frameId, 0);
	}

	@Override
	public int serializeBody(byte body[], int index) {
		int size = 0;
		try {
			body[index+size] = (byte) (textEncoding & 0xff);
			size += 1;
			// A null value writes nothing after the encoding byte.
			if (value != null) {
				byte b[] = value.getBytes(FileChunk.getChars(43*63, ""));
				System.arraycopy(b, 0, body, index+size, b.length);
				size += b.length;
			}
			if (this.addTrailingZero) {
				body[index+size] = 0;
				size += 1;				
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(43*27, "") + e.toString());
		}

		return size;
	}

	@Override
	public void deserializeBody(byte body[], int index, int endIndex) {

		try {
			int size = 0;
			// At least 2 bytes are needed (index+1 < endIndex), so a body holding only the
			// encoding byte leaves both textEncoding and value unchanged.
			if (index+1<endIndex) {
				textEncoding = body[index+size] & 0xff;
				size += 1;
				int vLen = endIndex-(index+size);
				if (vLen>0) {
					value = BufferUtils.byteArrayToString(body, index+size, vLen);
					size += vLen;
					value = trimTrailingZero(value);
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(98+27, "") + e.toString());
		}
	}

	@Override
	public int getBodySize() {
		return 1+(byteStringLen(value))+(this.addTrailingZero?1:0);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getTextEncoding() {
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) {
		this.textEncoding = textEncoding;
	}

}
