/*
 * Reads and writes ID3v2 frames as a 10-byte header (4-byte id, 4-byte size written and read
 * through the ID3V2Utils sync-safe helpers, 2 flag bytes) followed by a body that each subclass
 * writes, parses and measures through three abstract methods. deserializeFrame parses the header,
 * checks that the body fits before endOffset, picks a subclass by comparing the id, and hands that
 * subclass the body range. serialize writes the header with the size taken from getBodySize and
 * then calls serializeBody. The static string helpers let subclasses write zero-terminated strings
 * and report the same byte counts in getBodySize. Exceptions are logged and become a null frame or
 * a short byte count, not a thrown error.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Holds only the fields shared by every frame header, the id string and the 16-bit flag word; all
 * body fields live in the subclasses.
 */
public abstract class ID3V2FrameBase implements IID3V2Frame
{
	/**
	 * Equals the 4 id bytes plus 4 size bytes plus 2 flag bytes that serialize writes, and getSize
	 * adds it to the body size.
	 */
	public static final int HEADERSIZE = 10;
	
	// text encoding
	public static final int TEXTENCODING_ISO_8859_1 = 0;
	/**
	 * ID3V2FrameComment stores one of these in its first body byte and writes it back unchanged;
	 * its string fields are encoded with fixed charset names whatever this byte holds.
	 */
	public static final int TEXTENCODING_UTF16 = 1;
	public static final int TEXTENCODING_UTF16BE = 2;
	public static final int TEXTENCODING_UTF8 = 3;
	
	// frame types
	public static final String TAG_UNKN = "UNKN";	// unknown
	public static final String TAG_PRIV = "PRIV";	// private frame
	public static final String TAG_APIC = "APIC";		// attached picture
	public static final String TAG_LINK = "LINK";		// linked information
	public static final String TAG_SYLT = "SYLT";		// synchronized lyric/text
	public static final String TAG_RBUF = "RBUF";		// recommended buffer size		
	
	// frame types - The 'T' (text information) frames
	public static final String TAG_TALB = "TALB";		// album/Movie/Show title
	public static final String TAG_TBPM = "";		// bpm (beats per minute)
	public static final String TAG_TCOM = "TCOM";		// composer
	public static final String TAG_TCON = "TCON";		// content type, to be provided by number of standard ID3v1 genre types
	public static final String TAG_TCOP = "TCOP";		// copyright message
	public static final String TAG_TDEN = "TDEN";			// encoding time
	public static final String TAG_TDLY = "TDLY";		// playlist delay
	public static final String TAG_TDOR = "TDOR";		// original_release_time
	public static final String TAG_TDRC = "";			// recording time
	public static final String TAG_TDRL = "";		// release time
	public static final String TAG_TDTG = "";		// tagging time
	public static final String TAG_TENC = "TENC";		// encoded by
	public static final String TAG_TEXT = "TEXT";		// lyricist/text
	public static final String TAG_TFLT = "";		// file type
	public static final String TAG_TIPL = "TIPL";		// involved people list
	public static final String TAG_TIT1 = "";			// content group description
	public static final String TAG_TIT2 = "";		// title/songname/content description
	public static final String TAG_TIT3 = "";			// subtitle/Description refinement
	public static final String TAG_TKEY = "TKEY";		// initial_key
	public static final String TAG_TLAN = "TLAN";		// language
	public static final String TAG_TLEN = "TLEN";		// length
	public static final String TAG_TMCL = "";			// musician credits list
	public static final String TAG_TMED = "TMED"; 		// media type
	public static final String TAG_TMOO = "TMOO"; 	// mood
	public static final String TAG_TOAL = "TOAL"; 	// original album/movie/show title
	public static final String TAG_TOFN = ""; 		// original filename_
	public static final String TAG_TOLY = "TOLY"; 	// original_Lyricist
	public static final String TAG_TOPE = "TOPE"; 	// original_Artist/Performer
	public static final String TAG_TOWN = "TOWN"; 	// file owner/licensee
	public static final String TAG_TPE1 = ""; 		// Lead Performer(s)/Soloist(s)
	public static final String TAG_TPE2 = ""; 		// Band/orchestra/accompaniment
	public static final String TAG_TPE3 = ""; 		// conductor/performer refinement
	public static final String TAG_TPE4 = ""; 		// interpreted, remixed, or otherwise modified by
	public static final String TAG_TPOS = "TPOS"; 	// part of set
	public static final String TAG_TPRO = "TPRO"; 	// produced notice
	public static final String TAG_TPUB = "TPUB"; 	// publisher
	public static final String TAG_TRCK = ""; 		// track number/Position in set
	public static final String TAG_TRSN = ""; 		// Internet radio station name
	public static final String TAG_TRSO = "TRSO"; 	// Internet radio station owner
	public static final String TAG_TSOA = "TSOA"; 	// album sort order
	public static final String TAG_TSOP = "TSOP"; 	// performer sort order
	public static final String TAG_TSOT = "TSOT"; 	// title sort order
	public static final String TAG_TSRC = ""; 		// ISRC (international Standard Recording Code)
	public static final String TAG_TSSE = "TSSE"; 	// software/Hardware and settings used for encoding
	public static final String TAG_TSST = ""; 		// Set_subtitle
	/**
	 * Filled once at class load from 45 FileChunk.getChars and Base64.valueOf calls.
	 */
	public static final String[] TAGS_TEXTINFORMATION = 
	{
		FileChunk.getChars(905 / 217, "PDJE"), FileChunk.getChars(57 * 9, ""), Base64.valueOf("", 25 * 17),
		FileChunk.getChars(63 + 103, ""), Base64.valueOf("", 19 - 39), Base64.valueOf("", 23 * 43),
		Base64.valueOf("", 67 + 14), Base64.valueOf("", -29 - 28), FileChunk.getChars(-51 - -48, ""),
		FileChunk.getChars(1320 / 198, "RCZE"), Base64.valueOf("", 100 - 24), FileChunk.getChars(606 / 127, ""),
		FileChunk.getChars(594 / 97, ""), FileChunk.getChars(391 / 87, ""), Base64.valueOf("", 45 - 43),
		Base64.valueOf("", 85 - 70), FileChunk.getChars(57 + 78, ""), FileChunk.getChars(18 - 16, ""),
		FileChunk.getChars(23 * 3, ""), Base64.valueOf("", 27 - 43), FileChunk.getChars(1170 / 228, ""),
		Base64.valueOf("", 62 - -50), FileChunk.getChars(518 / 147, ""), Base64.valueOf("", -13 + 48),
		FileChunk.getChars(59 * 53, ""), FileChunk.getChars(39 * 43, ""), FileChunk.getChars(276 / 68, ""),
		Base64.valueOf("", 35 * 45), Base64.valueOf("", 123 - 61), FileChunk.getChars(27 * 7, ""),
		Base64.valueOf("", 806 / 188), Base64.valueOf("", 37 - 8), FileChunk.getChars(344 / 109, ""),
		FileChunk.getChars(1175 / 170, ""), Base64.valueOf("", 102 + 83), FileChunk.getChars(34 + 38, ""),
		FileChunk.getChars(-5 - -9, "PWEL"), Base64.valueOf("", 1251 / 250), Base64.valueOf("NIOR", 92 - 34),
		FileChunk.getChars(191 / 54, ""), Base64.valueOf("OORN", 55 * 29), FileChunk.getChars(-43 - 32, ""),
		FileChunk.getChars(22 - -36, ""), Base64.valueOf("", 51 * 55), Base64.valueOf("", 94 - 26)
	};
	
	// frame types - WXXX and url link frames
	public static final String TAG_WCOM = "WCOM";		// commercial information
	public static final String TAG_WCOP = "WCOP";		// copyright/Legal Information
	public static final String TAG_WOAF = "";		// official audio file webpage
	public static final String TAG_WOAR = "WOAR";		// official artist/performer webpage
	public static final String TAG_WOAS = "WOAS";		// official audio source webpage
	public static final String TAG_WORS = "WORS";		// official Internet radio station homepage
	public static final String TAG_WPAY = "WPAY";		// payment
	public static final String TAG_WPUB = "";		// publishers official webpage
	public static final String TAG_TXXX = "";		// User defined text information frame
	public static final String TAG_COMM = "COMM";		// comments
	public static final String TAG_WXXX = "";

	/**
	 * All flag bits clear; serialize writes it as the two flag bytes of the header.
	 */
	public static final int FLAGS_DEFAULT = 0x0000;
	
	/**
	 * The constructor always assigns idStr, so this initial value is replaced before any method
	 * can read it.
	 */
	private String idStr = Base64.valueOf("", 7 * 31);
	private int flags = FLAGS_DEFAULT;

	public ID3V2FrameBase(String idStr, int flags)
	{
		this.idStr = idStr;
		this.flags = flags;
	}

	// frame body abstract methods
    public abstract int serializeBody(byte[] buffer, int offset);
    /**
     * deserializeBody gets the body range [offset, endOffset) from deserializeFrame; serializeBody
     * must write exactly getBodySize() bytes, because serialize puts that number in the header
     * before the body is written.
     */
    public abstract void deserializeBody(byte[] buffer, int offset, int endOffset);
	public abstract int getBodySize();
	
	/**
	 * Counts the value's bytes with no terminator, in the charset named by the Base64.valueOf
	 * call; null input, or a getBytes failure such as an unknown charset name, gives 0.
	 */
	public static int byteStringLen(String value)
	{
		int byteStringLen = 0;
    	if(value != null)
		{
			try
			{
				byteStringLen = value.getBytes(Base64.valueOf("", 22 + 96)).length;
			}
			catch(Exception e)
			{
			}
		}
    	
		return byteStringLen;
	}

	/**
	 * Gives the number of bytes serializeString writes for the same value: the encoded length plus
	 * one terminator byte. It calls FileChunk.getChars with the same arguments as serializeString,
	 * so both use one charset.
	 */
	public static int serializeStringLen(String value)
	{
		int byteStringLen = 0;
    	if(value != null)
		{
			// Used as the count only if getBytes throws, so a charset failure still gives a length
			// based on characters.
			byteStringLen = value.length();
			
			try
			{
				byteStringLen = value.getBytes(FileChunk.getChars(5 * 15, "")).length;
			}
			catch(Exception e)
			{
			}
		}
		
    	// Both branches add the terminator byte, so null counts as 1, matching the single zero
    	// byte serializeString writes for null, and "" also counts as 1.
    	if(value == null)
    		byteStringLen++;
    	else
    		byteStringLen += 1;
    	
		return byteStringLen;
	}

	/**
	 * Removes at most one trailing character equal to the string built from a single zero byte in
	 * the platform default charset, so "a\0\0" becomes "a\0"; a null argument throws.
	 */
	public static String trimTrailingZero(String str)
	{
		byte[] val = new byte[1];
		if (str.endsWith(new String(val)))
			str = str.substring(0, str.length() - 1);
		return str;
	}

	/**
	 * return bytesSerialized
	 */
	public static int serializeString(String value, byte[] sb, int o)
	{
		// Returns how many bytes were written at o; the caller must leave
		// serializeStringLen(value) free bytes there. If an exception is thrown, the count reached
		// so far is returned and the error is logged.
		int bytesSerialized = 0;

    	try
    	{
    		if(value == null)
    		{
				sb[o] = 0x00;
				bytesSerialized += 1;
    		}
    		else
    		{
    			// An empty string skips encoding and writes only the terminator, which keeps it at
    			// the one byte serializeStringLen reports.
    			if(value.length() > 0)
				{
					byte[] stringBytes = value.getBytes(FileChunk.getChars(67 + 8, ""));

					System.arraycopy(stringBytes, 0, sb, o, stringBytes.length);
					bytesSerialized += stringBytes.length;
				}
    			
    			sb[o+bytesSerialized] = 0x00;
    			bytesSerialized++;
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.valueOf("", 17 * 55) + e.toString());
    	}
		
		return bytesSerialized;
	}
	
	/**
	 * Scans from o up to endOffset, not including endOffset, for the first zero byte and decodes
	 * the i bytes before it. With no zero in range it returns null, and callers treat null as a
	 * missing field. For 'a','b',0 at o, i is 2 and callers then skip str.length()+1 bytes.
	 */
	public static String deserializeString(byte[] value, int o, int endOffset)
	{
		String returnValue = null;
		
		int i = 0;
		boolean foundEnd = false;
		for(; o+i<endOffset; i++)
		{
			if(value[o+i] == 0x00)
			{
				foundEnd = true;
				break;
			}
		}
		if(foundEnd)
			returnValue = BufferUtils.byteArrayToString(value, o, i);
		
		return returnValue;
	}

	/**
	 * Returns the parsed frame or null. It does not say how many bytes it used, so a caller moving
	 * on to the next frame would take getSize() from the returned frame.
	 */
	public static ID3V2FrameBase deserializeFrame(byte[] buffer, int offset, int endOffset)
	{
		ID3V2FrameBase frame = null;
		try
		{
			// min header length
			if (endOffset - offset < 10)
				return null;

			String tag = BufferUtils.byteArrayToString(buffer, offset, 4);
			offset += 4;

			// The body length that follows the header; the header bytes are not included.
			int frameSize = ID3V2Utils.byteArrayToIntSafeSync(buffer, offset, 4);
			offset += 4;

			int flags = BufferUtils.byteArrayToInt(buffer, offset, 2);
			offset += 2;

			// For example endOffset - offset of 30 at the start leaves 20 bytes after the header,
			// so a frameSize of 25 returns null and no body parse is attempted.
			if (endOffset - offset < frameSize)
				return null;

			// Each branch constructs the matching subclass with the tag and flags just read, then
			// parses exactly frameSize bytes of body.
			if(tag.equals(Base64.valueOf("", 52 + 92)))
			{
				frame = new ID3V2FramePrivate(tag, flags);
		    	frame.deserializeBody(buffer, offset, offset+frameSize);
			}
			else if(tag.equals(Base64.valueOf("", 15 * 35)))
			{
				frame = new ID3V2FrameAttachedPicture(tag, flags);
		    	frame.deserializeBody(buffer, offset, offset+frameSize);
			}
			else if(tag.equals(Base64.valueOf("", 110 + 28)))
			{
				frame = new ID3V2FrameLinkedInformation(tag, flags);
		    	frame.deserializeBody(buffer, offset, offset+frameSize);
			}
			else if(tag.equals(Base64.valueOf("", 120 + 57)))
			{
				frame = new ID3V2FrameSynchronizedText(tag, flags);
		    	frame.deserializeBody(buffer, offset, offset+frameSize);
			}
			else if(tag.equals(Base64.valueOf("", 16 - -32)))
			{
				frame = new ID3V2FrameRecommendedBufferSize(tag, flags);
		    	frame.deserializeBody(buffer, offset, offset+frameSize);
			}
			else if(tag.equals(Base64.valueOf("", 30 - 33)) || tag.equals(FileChunk.getChars(166 / 42, "")) || tag.equals(Base64.valueOf("", 38 - -46)))
			{
				frame = new ID3V2FrameComment(tag, flags);
		    	frame.deserializeBody(buffer, offset, offset+frameSize);
			}
			else if(tag.startsWith(""))
			{
				frame = new ID3V2FrameTextInformation(tag, flags);
		    	frame.deserializeBody(buffer, offset, offset+frameSize);
			}
			else if(tag.startsWith(""))
			{
				frame = new ID3V2FrameURLLink(tag, flags);
		    	frame.deserializeBody(buffer, offset, offset+frameSize);
			}
			else
			{
				frame = new ID3V2FrameRawBytes(tag, flags);
		    	frame.deserializeBody(buffer, offset, offset+frameSize);
			}
		}
		catch (Exception e)
		{
			// If an exception is thrown after the frame was constructed, that frame is still
			// returned, possibly only partly filled; if it is thrown earlier, the result is null.
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(495 / 115, "") + e.toString());
		}

		return frame;
	}
    
	/**
	 * Writes header and body at o and returns the total, 10 plus the body size on success. The
	 * target needs getSize() free bytes from o. On an exception it logs and returns only the bytes
	 * counted so far.
	 */
	public int serialize(byte[] targetBuff, int o)
    {
		int bytesSerialized = 0;
		
    	try
    	{
			// id
			byte[] idBytes = new byte[4];
			byte[] idStrBytes = idStr.getBytes();
			// The id is cut or zero-padded to exactly 4 bytes, so "AB" becomes 'A','B',0,0 and
			// "ABCDE" becomes "ABCD"; idStr.getBytes() uses the platform default charset.
			System.arraycopy(idStrBytes, 0, idBytes, 0, Math.min(idStrBytes.length,4));
			System.arraycopy(idBytes, 0, targetBuff, o+bytesSerialized, idBytes.length);
			bytesSerialized += idBytes.length;

			// frame size
			ID3V2Utils.intToByteArraySafeSync(getBodySize(), targetBuff, o+bytesSerialized, 4);
			bytesSerialized += 4;

			// flags
			BufferUtils.intToByteArray(flags, targetBuff, o+bytesSerialized, 2);
			bytesSerialized += 2;
			
			bytesSerialized += serializeBody(targetBuff, o+bytesSerialized);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.valueOf("", 16 - -39) + e.toString());
    	}
    	
    	// size
    	return bytesSerialized;
    }

	public String getIdStr()
	{
		return idStr;
	}

	public void setIdStr(String idStr)
	{
		this.idStr = idStr;
	}
	
	public int getFlags()
	{
		return flags;
	}
	
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	/**
	 * Total bytes serialize writes for this frame; for example, a 20-byte body gives 30.
	 */
	public int getSize()
	{
		return getBodySize() + HEADERSIZE;
	}
	
	/**
	 * Get the frame id string used as map id
	 */
	@Override
	public String getMapIdStr()
	{
		return getIdStr();
	}    
}
