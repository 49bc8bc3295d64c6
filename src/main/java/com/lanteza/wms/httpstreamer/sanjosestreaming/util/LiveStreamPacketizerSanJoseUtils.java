/*
 * Static helpers for the live packetizer. They hold playlist tags and URL and file-name templates
 * with brace placeholders, map a stream mode to a chunk file extension, parse a chunk index back
 * out of a file name, load a stream's encryption key from a key file, and encrypt a chunk's
 * blocks. getEncInfo produces the SanJoseEncInfo that encryptChunk takes, and encryptChunk does
 * nothing when it gets null. The first encryptChunk call with key info registers the BouncyCastle
 * provider through the shared initProvider flag.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * Cleared after the first registration attempt even if that attempt threw, so registration is
	 * tried only once per class load.
	 */
	public static boolean initProvider = true;	

	public static final String CRLF_STR = "\n";

	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";

	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
	/**
	 * Callers replace each brace placeholder with a value; this one reads
	 * "playlist_b{bitrate}_w{session-id}.abst{query}".
	 */
	public static final String PLAYLISTPLACHOLDER = "playlist_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+".abst" + QUERYSTRPLACHOLDER;
	
	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	
	public static final String RANDOMPLACHOLDER = "{randomId}";
	public static final String MEDIAPLACHOLDER = "media"+RANDOMPLACHOLDER+"_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+".abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+PLAYSTARTPLACHOLDER+PLAYDURATIONPLACHOLDER+".abst/";

	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";

	public static final String ENCKEYPLACEHOLDERPLACHOLDER								= "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER							= "{encmethod}";
	
	/**
	 * Holds the literal "{encmethod}", the same text as ENCMETHODPLACEHOLDERPLACHOLDER, plus the
	 * key URL placeholder inside quotes.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";

	/**
	 * Expands to "media_{index}{ext}", a shape chunkFilenameToIndex can parse back to the index.
	 */
	public static final String FILENAMEPATTERN = "media_" + INDEXPLACHOLDER + "{ext}";
	public static final String URLPATTERN = "http://" + DOMAINPLACHOLDER + "/" + APPLICATIONPLACHOLDER + "/" + APPINSTANCEPLACHOLDER + "/" + STREAMPLACHOLDER + "/" + FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE =  FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;

	public static final String ENCMETHOD_DEFAULT="AES-128";

	/**
	 * Modes 2 and 3 get their own extensions, and every other mode keeps the default set before
	 * the switch.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String ext=FileChunk.getChars(-51-2,"");
		
		switch(streamMode)
		{
		case 2:
			ext=Base64.valueOf("",24-23);
			break;
		case 3:
			ext=Base64.valueOf("",-19+108);
			break;
		}
				
		return ext;
	}
	
	/**
	 * Parses the text between the last underscore and the last dot, so "media_42.ts" gives 42. It
	 * returns -1 when there is no underscore, when there is no dot after it, or when the text is
	 * not an integer, as in "media_4a.ts".
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int chunkOffset=-1;
		int firstIdx=filename.lastIndexOf("_");
		if (firstIdx >= 0)
		{
			int lastIdx=filename.lastIndexOf(".");
			if (lastIdx >= 0 && firstIdx < lastIdx)
			{
				String indexStr=filename.substring(firstIdx+1, lastIdx);
				try
				{
					chunkOffset=Integer.parseInt(indexStr);					
				}
				catch(Exception e)
				{					
				}
			}
		}
		
		return chunkOffset;
	}
	
	/**
	 * Feeds the blocks through one cipher in list order, so their concatenation is encrypted as a
	 * single stream. The encrypted pieces replace the chunk's block list. If anything throws, the
	 * error is logged and the original list stays.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if (encInfo != null)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.valueOf("",31*17) + ex.toString());
				}
				initProvider = false;
			}

			try
			{
				SecretKeySpec secretKeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.valueOf("",-45-32));

				// IV is the chunk index in the low 8 bytes
				long chunkId=chunk.getChunkIndex();
				// Bytes 0 to 7 of the 16-byte IV stay zero and bytes 8 to 15 hold the chunk index,
				// so every chunk index gets its own IV under the same key.
				byte[] iv = new byte[16];
				BufferUtils.longToByteArray(chunkId, iv, 8, 8);

				IvParameterSpec ips = new IvParameterSpec(iv);
				Cipher cipher = Cipher.getInstance(Base64.valueOf("",2+77), "");	
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ips);

				List<LiveStreamingSanJoseBlock> blockList = chunk.getBlockList();
				List<LiveStreamingSanJoseBlock> newBlockList=new ArrayList<LiveStreamingSanJoseBlock>();
				
				int blockCount=blockList.size();
				int totalInBytes=0;
				byte[] encryptedData = null;
				int totalOutBytes=0;
				for(int i=0;i<blockCount;i++)
				{
					LiveStreamingSanJoseBlock block=blockList.get(i);
					totalInBytes+=block.getLen();
					encryptedData = null;
					// Only the last block goes through doFinal, so the buffered remainder and
					// padding are added to its output. With an empty list no call is made and the
					// chunk ends up with an empty block list.
					if (i==blockCount-1)
						encryptedData = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					else
						encryptedData = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
					
					// update can return null when it produces no output yet, so such blocks add
					// nothing to the new list.
					if (encryptedData != null)
					{
						totalOutBytes+=encryptedData.length;
						newBlockList.add(new LiveStreamingSanJoseBlock(encryptedData, 0, encryptedData.length));
					}
				}
				chunk.setBlockList(newBlockList);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("",59*37)+e.toString());
			}
		}
	}
	

	/**
	 * Looks for a key file named after the stream under the application's key path and returns
	 * null when that file is absent. Several key-id entry names are tried in turn until one is
	 * found, then two key entry names.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encKeyIDHex = null;
		String encKeyHex = null;
		byte[] encKeyBytes = null;
		String streamKeyPath = appInstance.getStreamKeyPath();
		File keyFile = new File(streamKeyPath + "/" + streamName + FileChunk.getChars(14+88,""));
		if (keyFile.exists())
		{
			Map<String, String> parseEncryptionKeyFile = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			encKeyIDHex = parseEncryptionKeyFile.get(Base64.valueOf("40/",45*5));
			if (encKeyIDHex == null)
				encKeyIDHex = parseEncryptionKeyFile.get(Base64.valueOf("",234/70));
			if (encKeyIDHex == null)
				encKeyIDHex = parseEncryptionKeyFile.get(Base64.valueOf("",106+67));
			if (encKeyIDHex == null)
				encKeyIDHex = parseEncryptionKeyFile.get(Base64.valueOf("",468/153));
			encKeyHex = parseEncryptionKeyFile.get(Base64.valueOf("",1364/195));
			if (encKeyHex == null)
				encKeyHex = parseEncryptionKeyFile.get(Base64.valueOf("",461/109));
			if (encKeyHex != null)
			{
				// a 128-bit key is expected as 32 hex characters
				if (encKeyHex.length() == 32)
				{
					encKeyBytes = BufferUtils.decodeHexString(encKeyHex);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.valueOf("",39*61) + keyFile + Base64.valueOf("",-25- -14) + encKeyHex.length());
				}
			}
		}
		
		SanJoseEncInfo sjEncInfo = null;
		// Both the id and the key text must be present, but encKeyBytes may still be null here
		// when the key had the wrong length.
		if (encKeyIDHex != null && encKeyHex != null)
			sjEncInfo = new SanJoseEncInfo(encKeyHex, encKeyBytes, encKeyIDHex);

		return sjEncInfo;
	}
}
