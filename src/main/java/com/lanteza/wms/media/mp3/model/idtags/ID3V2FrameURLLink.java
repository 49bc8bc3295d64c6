/*
 * Holds a single URL string as a frame body with no encoding byte in its layout. serializeBody
 * writes only the URL encoded in the charset named by FileChunk.getChars, and deserializeBody
 * reads every byte from index up to endIndex as the URL. getBodySize measures the URL with
 * byteStringLen. textEncoding is stored and exposed but is neither written nor read by these
 * methods.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase {

	private	int textEncoding = 3;
	private String url = null;

	public ID3V2FrameURLLink(String frameId, int flags) {
		super(frameId, flags);
	}

	public ID3V2FrameURLLink(String frameId) {
		super(frameId, 0);
	}

	@Override
	public int serializeBody(byte body[], int index) {
		int size = 0;
		try {
			// A null url writes no bytes and returns 0.
			if (url != null) {
				byte b[] = url.getBytes(FileChunk.getChars(37*37, ""));
				System.arraycopy(b, 0, body, index+size, b.length);
				size += b.length;
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(27, "") + e.toString());
		}

		return size;
	}

	@Override
	public void deserializeBody(byte body[], int index, int endIndex) {

		try {
			int size = 0;
			int vLen = endIndex-(index+size);
			// An empty range (endIndex <= index) keeps the previous url, and no trailing zero is
			// trimmed from what is read.
			if (vLen>0) {
				url = BufferUtils.byteArrayToString(body, index+size, vLen);
				size += vLen;
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(14+57, "") + e.toString());
		}
	}

	@Override
	public int getBodySize() {
		return byteStringLen(url);
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public int getTextEncoding() {
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) {
		this.textEncoding = textEncoding;
	}

}
