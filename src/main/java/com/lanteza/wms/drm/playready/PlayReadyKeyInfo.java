/*
 * Holds the key material and header settings for one protected stream, and turns them into the
 * byte forms a player or a DVR store needs. getWRMHeaderStr builds an XML-like header string from
 * the key id, algorithm, license URL, optional DSID, custom attributes and checksum.
 * getProtectionHeaderBytes wraps that string in a sized binary record, and
 * getProtectionEnvelopeBytes wraps a caller-supplied header string together with a 40-size
 * protection header. serialize writes the key fields into a flat length-prefixed record. The
 * custom attribute map is the only member its methods lock on.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION = "";
	
	/**
	 * Algorithm ids stored in algorithmId. isComplete rejects ALGORITHMID_NONE, and the field
	 * starts at 1, the CTR value.
	 */
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;
	
	private int algorithmId = 1;
	private byte[] keyId = null;
	private byte[] seed = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;
	
	private String licenseURL = null;
	/**
	 * Stored and serialized, but it has no part in the header string or the protection bytes.
	 */
	private int ivLen = 16;
	
	/**
	 * Every method that reads or writes this map through its add/get methods locks on the map
	 * itself. The header builder walks it in HashMap order, so attribute order in the header is
	 * unspecified.
	 */
	private Map<String,String> wrmCustomAttributes = new HashMap<String,String>();
	private String wrmCustomAttributeXMLNS = "";
	
	private String wrmHeaderXMLNS = Base64.valueOf("",555/118);
	private String wrmHeaderVersion = FileChunk.getChars(864/234,"");
	private String wrmDsid = null;

	/**
	 * Null-safe equality: both null gives true, exactly one null gives false, otherwise it defers
	 * to obj1.equals(obj2).
	 */
	public static boolean equals(Object obj1, Object obj2) 
	{
	    if (obj1 == null && obj2 == null) return true;
	    else if (obj1 != null && obj2 != null) return obj1.equals(obj2);
	    else return false;
	}
	
	/**
	 * Byte arrays compare by content. wrmCustomAttributes is left out here and in hashCode, so two
	 * objects that differ only in custom attributes are equal and hash alike.
	 */
	@Override
	public boolean equals(Object obj)
	{ 
		if(obj != null && obj instanceof PlayReadyKeyInfo) 
		{
			PlayReadyKeyInfo o = (PlayReadyKeyInfo)obj;
			return this.algorithmId == o.algorithmId 
				&& this.ivLen == o.ivLen
				&& StringUtils.equals(this.licenseURL,o.licenseURL)
				&& StringUtils.equals(this.wrmCustomAttributeXMLNS,o.wrmCustomAttributeXMLNS)
				&& StringUtils.equals(this.wrmHeaderXMLNS,o.wrmHeaderXMLNS)
				&& StringUtils.equals(this.wrmHeaderVersion,o.wrmHeaderVersion)
				&& StringUtils.equals(this.wrmDsid,o.wrmDsid)
				&& Arrays.equals(this.keyId, o.keyId)
				&& Arrays.equals(this.seed, o.seed)
				&& Arrays.equals(this.contentKey, o.contentKey)
				&& Arrays.equals(this.checksum, o.checksum)
			;
		}
		return false;
	}
	
	@Override
	public int hashCode() 
	{
	    // Standard 31-multiplier chain over the same fields equals compares. Null strings
	    // contribute 0, and Arrays.hashCode gives 0 for a null array.
	    int result = algorithmId;
	    result = 31*result + ivLen;
	    result = 31*result + (licenseURL==null ? 0 : licenseURL.hashCode());
	    result = 31*result + (wrmCustomAttributeXMLNS==null ? 0 : wrmCustomAttributeXMLNS.hashCode());
	    result = 31*result + (wrmHeaderXMLNS==null ? 0 : wrmHeaderXMLNS.hashCode());
	    result = 31*result + (wrmHeaderVersion==null ? 0 : wrmHeaderVersion.hashCode());
	    result = 31*result + (wrmDsid==null ? 0 : wrmDsid.hashCode());
	    result = 31*result + Arrays.hashCode(keyId);
	    result = 31*result + Arrays.hashCode(seed);
	    result = 31*result + Arrays.hashCode(contentKey);
	    result = 31*result + Arrays.hashCode(checksum);
	    return result;
	}

	@Override
	public String toString()
	{
		// Each key array appears both as hex and as Base64, and a placeholder literal stands in
		// when the array is null. The seed is shown only as hex.
		StringBuffer strBuf = new StringBuffer();
		
		strBuf.append(FileChunk.getChars(1079/198,""));
		
		strBuf.append(FileChunk.getChars(13*23,"")+getKeyIdAsString()+Base64.valueOf("",520/103));
		strBuf.append(FileChunk.getChars(11*37,"")+(contentKey == null ? Base64.valueOf("",57*21) : BufferUtils.encodeHexString(contentKey))+FileChunk.getChars(17*23,""));
		strBuf.append(FileChunk.getChars(1405/226,"")+(contentKey == null ? Base64.valueOf("",272/64) : Base64.encodeBytes(contentKey))+FileChunk.getChars(48+90,""));
		strBuf.append(FileChunk.getChars(-27 - -3,"")+(checksum == null ? Base64.valueOf("",40-42) : BufferUtils.encodeHexString(checksum))+FileChunk.getChars(-6-25,""));
		strBuf.append(FileChunk.getChars(591/173,"")+(checksum == null ? Base64.valueOf("",23*11) : Base64.encodeBytes(checksum))+Base64.valueOf("",29*7));
		strBuf.append(Base64.valueOf("",1 - -61)+licenseURL+Base64.valueOf("",-24-35));
		strBuf.append(FileChunk.getChars(10 - -10,"")+algorithmId+Base64.valueOf("",911/162));
		strBuf.append(FileChunk.getChars(41*23,"")+(seed == null ? FileChunk.getChars(102-63,"") : BufferUtils.encodeHexString(seed))+"");
		
		strBuf.append("");

		return strBuf.toString();
	}
	
	/**
	 * keyId and seed are not checked, so an object with no key id can still count as complete.
	 */
	public boolean isComplete()
	{
		if(contentKey == null || algorithmId == ALGORITHMID_NONE || checksum == null || licenseURL == null)
			return false;
		return true;
	}

	/**
	 * Renders the id as uppercase hex, and a null id gives an empty string. Only a 16-byte id (32
	 * hex chars) is split into 8-4-4-4-12 groups with the literal between them. For example, bytes
	 * 00..0F give 00010203, 0405, 0607, 0809 and 0A0B0C0D0E0F. Other lengths come back unsplit.
	 */
	public static String getKeyIdAsString(byte[] keyId)
	{
		String keyIdStr = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if(keyIdStr.length() == 32)
			keyIdStr = keyIdStr.substring(0,8)+""+keyIdStr.substring(8,12)+""+keyIdStr.substring(12,16)+""+keyIdStr.substring(16,20)+""+keyIdStr.substring(20);
		return keyIdStr;
	}
	
	/**
	 * Same rendering as the static overload, applied to this object's keyId.
	 */
	public String getKeyIdAsString()
	{
		String keyIdStr = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if(keyIdStr.length() == 32)
			keyIdStr = keyIdStr.substring(0,8)+""+keyIdStr.substring(8,12)+""+keyIdStr.substring(12,16)+""+keyIdStr.substring(16,20)+""+keyIdStr.substring(20);
		return keyIdStr;
	}

	/**
	 * Returns the stored array itself, and the setters keep the caller's array, so outside changes
	 * to it show up here.
	 */
	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] val)
	{
		keyId = val;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] val)
	{
		seed = val;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] val)
	{
		contentKey = val;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] val)
	{
		checksum = val;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String val)
	{
		licenseURL = val;
	}

	public String getWRMHeaderStr()
	{
		String checksumStr = checksum == null ? "" : Base64.encodeBytes(checksum);
		String licenseURLStr = licenseURL == null ? "" : licenseURL;
		
		// When there is no key id, the length field in the header still claims 16 and the id
		// element is left empty.
		int keyIdLen = keyId == null ? 16 : keyId.length;
		String keyIdStr = "";
		if(keyId != null)
		{
			// Works on a copy so the stored keyId keeps its original byte order.
			byte[] keyIdSwappedBytes = new byte[keyId.length];
			System.arraycopy(keyId,0,keyIdSwappedBytes,0,keyId.length);
			
			// reorder the first three GUID fields to little-endian
			if(keyId.length == 16)
			{
				// For example, bytes 00 01 02 03 04 05 06 07 become 03 02 01 00 05 04 07 06. Bytes
				// 8 to 15 keep their order, and ids that are not 16 bytes are encoded unchanged.
				keyIdSwappedBytes[0] = keyId[3];
				keyIdSwappedBytes[1] = keyId[2];
				keyIdSwappedBytes[2] = keyId[1];
				keyIdSwappedBytes[3] = keyId[0];

				keyIdSwappedBytes[4] = keyId[5];
				keyIdSwappedBytes[5] = keyId[4];
				keyIdSwappedBytes[6] = keyId[7];
				keyIdSwappedBytes[7] = keyId[6];
			}
			keyIdStr = Base64.encodeBytes(keyIdSwappedBytes);
		}
		
		String wrmCustomAttributesXML = "";
		// The custom attribute block is written only when at least one attribute exists. Each
		// entry appears as key, value, then key again.
		if(wrmCustomAttributes.size() > 0)
		{
			wrmCustomAttributesXML = FileChunk.getChars(34 - -18,"")+wrmCustomAttributeXMLNS+FileChunk.getChars(-46-18,"");
			for(String key : wrmCustomAttributes.keySet())
			{
				String value =  wrmCustomAttributes.get(key);
				wrmCustomAttributesXML += ""+key+""+value+FileChunk.getChars(47*33,"")+key+"";				
			}
			wrmCustomAttributesXML +=FileChunk.getChars(29*43,"");
		}
		
		String drmDSIDStr = "";
		// The DSID element is omitted entirely when no DSID is set.
		if(wrmDsid!= null)
		{
			drmDSIDStr = FileChunk.getChars(23*39,"")+wrmDsid+Base64.valueOf("",97+99);
		}

		// Pieces are joined in a fixed order: namespace, version, key length, algorithm name from
		// PlayReadyUtils, swapped key id, license URL, DSID, custom attributes, checksum.
		String wrmHeaderStr = Base64.valueOf("",-8-16)+wrmHeaderXMLNS+FileChunk.getChars(92-87,"")+wrmHeaderVersion+Base64.valueOf("",17*29)+keyIdLen+FileChunk.getChars(106-58,"")+PlayReadyUtils.algorithmIdToString(algorithmId)+Base64.valueOf("",4 - -14)+keyIdStr+Base64.valueOf("",34+27)+licenseURLStr+Base64.valueOf("",28+126)+drmDSIDStr+wrmCustomAttributesXML+Base64.valueOf("",497/88)+checksumStr+FileChunk.getChars(28+120,"");
		
		return wrmHeaderStr;
	}
	
	/**
	 * With no object GUID, the 24-byte GUID region stays zero from array allocation.
	 */
	public byte[] getProtectionEnvelopeBytes(String wrmHeader)
	{
		return getProtectionEnvelopeBytes(wrmHeader, null);
	}
	
	public byte[] getProtectionEnvelopeBytes(String wrmHeader, byte[] PlayReadyObjectGUID)
	{
		byte[] bytes = null;
		try
		{
			// The protection header gets typeSize 40, so it carries a 44-byte trailer (4 bytes of
			// marker and size, then 40 zero bytes).
			byte[] protectionHeaderBytes = getProtectionHeaderBytes(40);
			byte[] strBytes = wrmHeader.getBytes(FileChunk.getChars(22,""));		
			// The first 2 encoded bytes are the byte order mark, so they are excluded from the
			// payload length.
			int uLen = strBytes.length - 2;
			// The fixed part is 50 bytes: magic 4, total size twice (4 + 4), 2, 2, 4, GUID region
			// 24, string length 2, header length 4.
			int totalSize = 4 + 4 + 4 + 2 + 2 + 4 + 24 + 2 + 4 + uLen + protectionHeaderBytes.length;

			bytes = new byte[totalSize];
			
			int i = 0;
			bytes[i++] = (byte)0x50;
			bytes[i++] = (byte)0x52;
			bytes[i++] = (byte)0x45;
			bytes[i++] = (byte)0x07;		
			BufferUtils.intToByteArray(totalSize,bytes,i,4,true);
			i+=4;
			BufferUtils.intToByteArray(totalSize,bytes,i,4,true);
			i+=4;
			BufferUtils.intToByteArray(2,bytes,i,2,true);
			i+=2;
			BufferUtils.intToByteArray(1,bytes,i,2,true);
			i+=2;			
			BufferUtils.intToByteArray(2,bytes,i,4,true);
			i+=4;
			// The GUID is written in reverse byte order. A 16-byte GUID fills the first 16 of the
			// 24 reserved bytes and leaves the rest zero.
			if(PlayReadyObjectGUID != null)
			{
				for(int idx=0; idx<PlayReadyObjectGUID.length; idx++)
					bytes[i+idx] = PlayReadyObjectGUID[PlayReadyObjectGUID.length - idx - 1];
			}
			i+=24;
			BufferUtils.intToByteArray(uLen,bytes,i,2,true);
			i+=2;		
			BufferUtils.intToByteArray(protectionHeaderBytes.length,bytes,i,4,true);
			i+=4;
			// skip the 2-byte byte order mark and swap each UTF-16 code unit
			for(int idx = 0;idx < uLen/2;idx++)
			{
				bytes[i+(idx << 1)+0] = strBytes[2+(idx << 1)+1];
				bytes[i+(idx << 1)+1] = strBytes[2+(idx << 1)+0];
			}
			i+=uLen;		
			System.arraycopy(protectionHeaderBytes, 0, bytes, i, protectionHeaderBytes.length);
			i+=protectionHeaderBytes.length;
		}
		catch (Exception e){WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(FileChunk.getChars(49*61,"")+e.toString());}
		return bytes;		
	}
	
	public byte[] getProtectionHeaderBytes()
	{
		// Defaults to type id 2, format version 1 and a 10240-byte trailer.
		return getProtectionHeaderBytes(2,1,10240);
	}
	
	public byte[] getProtectionHeaderBytes(int typeSize)
	{
		return getProtectionHeaderBytes(2,1,typeSize);
	}
	
	/**
	 * Record layout: 4-byte total size, typeId, 0, formatVersion, 0, 2-byte string length, the
	 * swapped UTF-16 header, then an optional trailer. For example, a header encoding to 202 bytes
	 * with its mark gives uLen 200 and a base total of 210. A typeSize of 40 adds 44 more bytes,
	 * for a total of 254.
	 */
	public byte[] getProtectionHeaderBytes(int typeId, int formatVersion, int typeSize)
	{

		byte[] bytes = null;
		try
		{
			String wrmHeaderStr = getWRMHeaderStr();
			byte[] strBytes = wrmHeaderStr.getBytes(Base64.valueOf("",70+54));		
			int uLen = strBytes.length - 2;
			int totalSize = 4 + 1 + 1 + 1 + 1 + 2 + uLen;		
			if(typeSize > 0)
			{
				// Trailer: 1 byte of 0x03, 1 byte of 0x00, a 2-byte size, then typeSize bytes left
				// zero by allocation.
				totalSize += 1 + 1 + 2 + typeSize;
			}
			bytes = new byte[totalSize];
			int i = 0;
			BufferUtils.intToByteArray(totalSize,bytes,i,4,true);
			i+=4;
			bytes[i++] = (byte)typeId;
			bytes[i++] = (byte)0x00;		
			bytes[i++] = (byte)formatVersion;
			bytes[i++] = (byte)0x00;
			BufferUtils.intToByteArray(uLen,bytes,i,2,true);
			i+=2;
			// skip the 2-byte byte order mark and swap each UTF-16 code unit
			for(int idx = 0;idx < uLen/2;idx++)
			{
				bytes[i+(idx << 1)+0] = strBytes[2+(idx << 1)+1];
				bytes[i+(idx << 1)+1] = strBytes[2+(idx << 1)+0];
			}
			i+=uLen;		
			if(typeSize > 0)
			{
				bytes[i++] = (byte)0x03;
				bytes[i++] = (byte)0x00;
				// The size is written low byte first and keeps only 16 bits. For example, 10240
				// (0x2800) is written as 0x00 then 0x28.
				bytes[i++] = (byte)((typeSize)&0xFF);
				bytes[i++] = (byte)(((typeSize) >> 8)&0xFF);
			}
		}
		catch (Exception e)
		{
			// Logs the failure and returns whatever was allocated, which is null if it failed
			// before allocation.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.valueOf("",1599/254)+e.toString());
		}
		return bytes;		
	}
	
	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}
	
	public int getAlgorithmId()
	{
		return algorithmId;
	}
	
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	// IDvrEncryptionInfo

	@Override 
	public int getEncryptionType()
	{
		// Fixed type code that the DVR layer sees for this kind of encryption info.
		return 2;
	}
	
	@Override 
	public int getSerializeSize()
	{
		// The 20 fixed bytes are 2 marker bytes, 4 for algorithmId, 4 for ivLen and five 2-byte
		// length prefixes. The field lengths are added on top of that.
		int numBytes = 20;
		numBytes += ArrayUtils.length(keyId);
		numBytes += ArrayUtils.length(seed);
		numBytes += ArrayUtils.length(contentKey);
		numBytes += ArrayUtils.length(checksum);
		numBytes += StringUtils.length(licenseURL);
		
		return numBytes;
	}

	@Override 
	public byte[] serialize()
	{
		// The buffer is sized exactly by getSerializeSize, so both methods must change together.
		byte[] buff = new byte[getSerializeSize()];
		serialize(buff,0);
		return buff;
	}
	
	@Override 
	public int serialize(byte[] buff,int start)
	{
		// Writes two marker bytes, algorithmId, ivLen, then keyId, seed, contentKey, checksum and
		// licenseURL, each after a 2-byte length. A null field writes length 0 and no data. The
		// caller's buffer must have getSerializeSize() bytes free from start, and the method
		// returns the index just past the last byte written.
		int pos = start;
		
		buff[pos++] = 0x01;
		buff[pos++] = 0x02;
		
		BufferUtils.intToByteArray(algorithmId, buff, pos, 4);
		pos += 4;

		BufferUtils.intToByteArray(ivLen, buff, pos, 4);
		pos += 4;

		int numBytes = ArrayUtils.length(keyId);

		BufferUtils.intToByteArray(numBytes, buff, pos, 2);
		pos += 2;

		if(keyId != null)
		{
			System.arraycopy(keyId, 0, buff, pos, numBytes);
			pos += numBytes;
		}

		numBytes = ArrayUtils.length(seed);

		BufferUtils.intToByteArray(numBytes, buff, pos, 2);
		pos += 2;

		if(seed != null)
		{
			System.arraycopy(seed, 0, buff, pos, numBytes);
			pos += numBytes;
		}

		numBytes = ArrayUtils.length(contentKey);

		BufferUtils.intToByteArray(numBytes, buff, pos, 2);
		pos += 2;

		if(contentKey != null)
		{
			System.arraycopy(contentKey, 0, buff, pos, numBytes);
			pos += numBytes;
		}

		numBytes = ArrayUtils.length(checksum);

		BufferUtils.intToByteArray(numBytes, buff, pos, 2);
		pos += 2;

		if(checksum != null)
		{
			System.arraycopy(checksum, 0, buff, pos, numBytes);
			pos += numBytes;
		}

		numBytes = StringUtils.length(licenseURL);

		BufferUtils.intToByteArray(numBytes, buff, pos, 2);
		pos += 2;

		if(licenseURL != null)
		{
			// The URL bytes come from the platform default charset.
			System.arraycopy(licenseURL.getBytes(), 0, buff, pos, numBytes);
			pos += numBytes;
		}
		
		return pos;
	}
	
	@Override 
	public Object clone() throws CloneNotSupportedException
	{
		// Builds a fresh instance rather than calling super.clone, and never throws. Strings are
		// shared because they are immutable. The four byte arrays and the attribute map are
		// copied, so the clone shares no mutable state with the original.
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();

		keyInfo.algorithmId = this.algorithmId;
		keyInfo.ivLen = this.ivLen;
		keyInfo.licenseURL = this.licenseURL;
		keyInfo.wrmCustomAttributes.putAll(getWRMCustomAttributes());
		keyInfo.wrmCustomAttributeXMLNS = this.wrmCustomAttributeXMLNS;
		keyInfo.wrmHeaderXMLNS = this.wrmHeaderXMLNS;
		keyInfo.wrmHeaderVersion = this.wrmHeaderVersion;
		keyInfo.wrmDsid = this.wrmDsid;

		if(this.keyId != null)
		{
			keyInfo.keyId = new byte[this.keyId.length];
			System.arraycopy(this.keyId, 0, keyInfo.keyId, 0, keyInfo.keyId.length);
		}

		if(this.seed != null)
		{
			keyInfo.seed = new byte[this.seed.length];
			System.arraycopy(this.seed, 0, keyInfo.seed, 0, keyInfo.seed.length);
		}
		
		if(this.contentKey != null)
		{
			keyInfo.contentKey = new byte[this.contentKey.length];
			System.arraycopy(this.contentKey, 0, keyInfo.contentKey, 0, keyInfo.contentKey.length);
		}

		if(this.checksum != null)
		{
			keyInfo.checksum = new byte[this.checksum.length];
			System.arraycopy(this.checksum, 0, keyInfo.checksum, 0, keyInfo.checksum.length);
		}

		return keyInfo;
	}
	
	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}
	
	public void setWRMCustomAttributeXMLNS(String xmlns)
	{
		wrmCustomAttributeXMLNS = xmlns;
	}
	
	public void addWRMCustomAttribute(String name, String value)
	{
		// Writes lock the map, so they do not interleave with the snapshot taken in
		// getWRMCustomAttributes.
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.put(name,value);
		}
	}
	
	public void addWRMCustomAttributes(Map<String,String> values)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.putAll(values);
		}
	}
	
	/**
	 * Returns a snapshot copy, so changing the returned map does not affect this object.
	 */
	public Map<String,String> getWRMCustomAttributes()
	{
		Map<String,String> values = new HashMap<String,String>();
		synchronized(wrmCustomAttributes)
		{
			values.putAll(wrmCustomAttributes);
		}
		return values;
	}
	
	/**
	 * Returns null when the name is absent.
	 */
	public String getWRMCustomAttributes(String name)
	{
		synchronized(wrmCustomAttributes)
		{
			return wrmCustomAttributes.get(name);
		}

	}
	
	public String getWRMDSID()
	{
		return wrmDsid;
	}
	
	public void setWRMDSID(String dsid)
	{
		wrmDsid = dsid;
	}

	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}
	

	public void setWRMHeaderXMLNS(String xmlns)
	{
		wrmHeaderXMLNS = xmlns;
	}
	
	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}
	
	public void setWRMHeaderVersion(String version)
	{
		wrmHeaderVersion = version;
	}
	
}
