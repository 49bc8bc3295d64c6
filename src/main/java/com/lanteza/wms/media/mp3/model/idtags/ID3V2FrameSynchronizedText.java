/*
 * Models a frame body that pairs text entries with timecodes. Its layout is a header of one
 * encoding byte, a 3-byte language code, a timestamp-format byte and a content-type byte, followed
 * by descriptors that are each written as a string through the base class serializeString plus a
 * 4-byte timecode. getBodySize computes the same layout through serializeStringLen and the same
 * descriptor list, and an empty list is written as one zero byte. deserializeBody replaces the
 * header fields it can read and rebuilds the list until an empty or missing string, or a timecode
 * that does not fit, ends it. Exceptions are logged, not thrown.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase {

	public static final int CONTENTTYPE_OTHER = 0;
	public static final int CONTENTTYPE_LYRICS = 1;
	public static final int CONTENTTYPE_TRANSCRPTION = 2;
	public static final int CONTENTTYPE_MOVEMENT = 3;
	public static final int CONTENTTYPE_EVENTS = 4;
	public static final int CONTENTTYPE_CHORD = 5;
	public static final int CONTENTTYPE_TRIVIA = 6;
	public static final int CONTENTTYPE_URLWEBPAGES = 7;
	public static final int CONTENTTYPE_URLIMAGES = 8;

	/**
	 * Timestamp format codes; both constructors default to TIMESTAMPFORMAT_MILLISECONDS.
	 */
	public static final int TIMESTAMPFORMAT_MPEG = 0x01;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 0x02;

	private	int textEncoding = 3;
	private String language = null;
	private byte timeStampFormat = 0;
	private byte contentType = 0;
	/**
	 * Both constructors create this list, and getContentDescriptors returns it directly, so
	 * changes a caller makes to the returned list change what is serialized.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors = null;


	public ID3V2FrameSynchronizedText(String frameId, int flags) {
		super(frameId, flags);
		language = Base64.valueOf("", 57+33);
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	public ID3V2FrameSynchronizedText() {
		super(Base64.valueOf("", 47-35), 0);
		language = FileChunk.getChars(388/75, "");
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	@Override
	public int serializeBody(byte body[], int index) {
		int size = 0;
		try {
			body[index+size] = (byte) (textEncoding & 0xff);
			size += 1;
			// Exactly 3 bytes of the language's default-charset encoding are copied, so a longer
			// encoding is cut off. If the encoding is shorter, arraycopy throws, the catch logs
			// it, and the returned size stays at 1.
			System.arraycopy(language.getBytes(), 0, body, index+size, 3);
			size += 3;
			body[index+size] = (byte) (timeStampFormat & 0xff);
			size += 1;
			body[index+size] = (byte) (contentType & 0xff);
			size += 1;

			// An empty list writes a single zero byte instead of descriptors, matching the 1 that
			// descriptorsBodySize counts for that case.
			if (contentDescriptors.size()>0) {
				for(ID3V2FrameSynchronizedTextDescriptor desc : contentDescriptors) {
					size += serializeString(desc.getValue(), body, index+size);
					BufferUtils.longToByteArray(desc.getTimecode(), body, index+size, 4);
					size += 4;
				}
			}
			else {
				body[index+size] = 0;
				size += 1;
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.valueOf("", 115-30) + e.toString());
		}

		return size;
	}
	
	/**
	 * Mirrors the descriptor loop of serializeBody: each descriptor adds serializeStringLen of its
	 * value plus 4 timecode bytes, and an empty list counts 1. For example, two values measuring 6
	 * and 4 give 6+4+4+4 = 18.
	 */
	private final int descriptorsBodySize() {
		int size = 0;
		if (contentDescriptors.size()>0) {
			for(ID3V2FrameSynchronizedTextDescriptor desc : contentDescriptors) {
				size += serializeStringLen(desc.getValue());
				size += 4;
			}
		}
		else {
			size += 1;
		}

		return size;
	}

	@Override
	public void deserializeBody(byte body[], int index, int endIndex) {

		try {
			int size = 0;
			if (index+size+1<endIndex) {
				textEncoding = body[index+size] & 0xff;
				size += 1;
				if (index+size+3<endIndex) {
					language = BufferUtils.byteArrayToString(body, index+size, 3);
					size += 3;
					if (index+size+1<endIndex) {
						timeStampFormat = (byte) (body[index+size] & 0xff);
						size += 1;
						if (index+size+1<endIndex) {
							contentType = (byte) (body[index+size] & 0xff);
							size += 1;
							// The list is cleared only after the full header has been read, so a
							// body too short for the header leaves earlier descriptors in place.
							this.contentDescriptors.clear();
							while(true) {
								String value = deserializeString(body,index+size,endIndex);
								// A null or empty string ends the list, so an entry with empty
								// text cannot be read back as a descriptor.
								if (value != null && value.length()>0) {
									// Advances by the string's char length plus one byte. The
									// timecode is read only if all 4 of its bytes lie within
									// endIndex, and otherwise the partial entry is dropped and
									// parsing stops.
									size += value.length() + 1;
									if (index+size+4<=endIndex) {
										long timecode = BufferUtils.byteArrayToLong(body, index+size, 4);
										size += 4;
										this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode,value));
									}
									else {
										break;
									}
								}
								else {
									break;
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(762/172, "") + e.toString());
		}

	}

	@Override
	public int getBodySize() {
		// The 6 header bytes are 1 encoding, 3 language, 1 timestamp format and 1 content type.
		return 6+descriptorsBodySize();
	}

	public int getTextEncoding() {
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) {
		this.textEncoding = textEncoding;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public byte getTimeStampFormat() {
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat) {
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType() {
		return contentType;
	}

	public void setContentType(byte contentType) {
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors() {
		return contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor desc) {
		this.contentDescriptors.add(desc);
	}

	public void addContentDescriptor(long timecode, String value) {
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}

}
