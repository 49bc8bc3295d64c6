/*
 * Static helpers for a live HTTP streaming packetizer. It holds playlist tag strings and URL or
 * file-name templates with {…} placeholders for callers to fill in. It converts between chunk file
 * names and their index or stream mode, rounds durations to whole seconds, and builds codec and
 * resolution strings for playlist attributes. getEncInfo reads a per-stream key file into a
 * CupertinoEncInfo, and encryptChunk2 then uses that info's key bytes and the chunk index to
 * encrypt a chunk's blocks in place. The one piece of shared state is the static initProvider
 * flag, which encryptChunk2 clears on its first call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Checked and cleared by encryptChunk2, so the security provider is registered once per JVM,
	 * not once per chunk.
	 */
	public static boolean initProvider = true;
	
	public static final String CRLF_STR = "\n";
	
	public static final String EMPTYPLAYLISTSTR = "";
	
	public static final String PLAYLISTSTARTSTR = "";
	
	public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	/**
	 * The version placeholder stays inside the tag, so callers must replace EXTXVERSIONPLACEHOLDER
	 * with the real version before writing it.
	 */
	public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:"+EXTXVERSIONPLACEHOLDER;

	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";

	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";
	
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";
	
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	public static final String AUDIOONLYPLACHOLDER = "{audioOnly}";

	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYSTARTVALUE = "{playStartValue}";
	public static final String PLAYSTARTPLACHOLDER = "{playStartName}={playStartValue}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYDURATIONVALUE = "{playDurationValue}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDurationName}={playDurationValue}";
	
	/**
	 * Both placeholders sit side by side, so a single template slot can take the query string
	 * followed by an audio-only marker.
	 */
	public static final String QUERYSTRAUDIOONLYPLACHOLDER = QUERYSTRPLACHOLDER + AUDIOONLYPLACHOLDER;
	
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	public static final String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";
	/**
	 * ENCKEYSTRWITHIV is this tag with an added IV attribute, whose placeholder is the literal
	 * {encIV} written inline.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";
	public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\",IV=\"{encIV}\"";
	public static final String ENCKEYONLYSTR = "";	
	public static final String ENCPLAYREADYHEADER = "#EXT-X-INI-PRHDR:"+ENCPLAYREADYHEADERPLACEHOLDER;	// PlayReady DRM header
	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	
	/**
	 * Yields e.g. ",RESOLUTION=1280x720" once the width and height placeholders are replaced; the
	 * leading comma lets it be appended to an existing attribute list.
	 */
	public static final String RESOLUTIONSTR = ",RESOLUTION="+RESOLUTIONWIDTHPLACEHOLDER+"x"+RESOLUTIONHEIGHTPLACEHOLDER;
	
	public static final String MEDIANAMEPLACEHOLDER="{mediaName}";
	public static final String BITRATEPLACEHOLDER="{bitrate}";
	
	/**
	 * The "_" before the index is what chunkFilenameToIndex keys on: with index 7, the name ends
	 * in "_7" followed by the extension, and the index is read back from the text after the last
	 * "_".
	 */
	public static final String FILENAMEPATTERN = MEDIANAMEPLACEHOLDER+BITRATEPLACEHOLDER+"_"+INDEXPLACHOLDER+"{ext}";
	/**
	 * Absolute form: domain/application/appInstance/stream/filename?query; URLPATTERN_RELATIVE
	 * keeps only filename?query for playlists resolved against their own URL.
	 */
	public static final String URLPATTERN = DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	
	public static final String ENCMETHOD_DEFAULT = "AES-128";
	
	public static final String DEFAULT_MEDIANAME = "media";
	public static final String DEFAULT_CHUNKLISTNAME = "chunklist";
	
	public static String streamModeToFileExtension(int streamMode)
	{
		// Default extension, used for stream mode 1 and for any mode other than 2, 3 or 4.
		String ext = FileChunk.getChars(59, "");

		switch(streamMode)
		{
			case 2:	ext = Base64.valueOf("", 40); break;
			case 3:	ext = FileChunk.getChars(187, "5}|}"); break;
			case 4: ext = FileChunk.getChars(48, ""); break;
		}
		
		return ext;
	}
	
	public static int chunkFilenameToIndex(String filename)
	{
		int chunkIndex = -1;
		
		// Uses the last "_" so that underscores in the media name are ignored, e.g.
		// "my_media_12.x" yields 12.
		int p1 = filename.lastIndexOf("_");
		
		if (p1 >= 0)
		{
			int p2 = filename.lastIndexOf(".");
			// The "_" must come before the last "."; otherwise, or with no "_" or no ".", the
			// result stays -1.
			if (p2 >= 0 && p1 < p2)
			{
				String chunkIndexStr = filename.substring(p1+1,p2);
				
				// A non-numeric part between them, e.g. "a_b.x", throws NumberFormatException,
				// which is swallowed so the method returns -1.
				try
				{
					chunkIndex = Integer.parseInt(chunkIndexStr);
				}
				catch(Exception e)
				{}
			}
		}
		
		return chunkIndex;
	}
	
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunkMPD, ICupertinoEncryptor encryptor)
	{
		// Returns with the blocks untouched when there is no encryptor or it does not encrypt
		// whole chunks.
		if (encryptor == null || !encryptor.isChunkEncryptor())
			return;

		List<LiveStreamingCupertinoBlock> blockList = chunkMPD.getBlockList();
		List<LiveStreamingCupertinoBlock> outBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
		
		int blockListSize = blockList.size();
		for(int i=0;i<blockListSize;i++)
		{
			LiveStreamingCupertinoBlock block = blockList.get(i);
			// The last flag is true only for the final block, so the encryptor knows when to
			// finish its output.
			byte[] crytpBytes = encryptor.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(), (i==(blockListSize-1)));
			// A null result adds nothing, so the output list can have fewer blocks than the input.
			if (crytpBytes != null)
				outBlockList.add(new LiveStreamingCupertinoBlock(crytpBytes, 0, crytpBytes.length));
			
		}
		// Replaces the chunk's block list, so callers must not keep using the old plaintext block
		// references.
		chunkMPD.setBlockList(outBlockList);
	}
	
	public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunkMPD, CupertinoEncInfo encInfo)
	{
		if (encInfo == null)
			return;
		
        // Not synchronized; concurrent first calls may each try to add the provider.
        if (initProvider)
        {
        	try
        	{
      			SystemUtils.addBouncyCastleSecurityProvider();
        	}
        	catch(Exception ex)
        	{
        		// The flag is cleared below even when this fails, so registration is not retried.
        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 276 / 81)+ex.toString());
        	}
        	
        	initProvider = false;
        }        	
		
		try
		{
			// The key comes straight from the decoded key-file bytes, so its length is whatever
			// getEncInfo decoded.
			Key aesKey = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.valueOf("", 708 / 151));

			long chunkIndex = chunkMPD.getChunkIndex();
			
			// 16 byte IV with the chunk index in the last 8 bytes
		    byte[] iv = new byte[16];
		    int ll=8;
		    int startBytes=iv.length-8;
			// The first 8 IV bytes stay zero and the chunk index fills bytes 8 to 15, so every
			// chunk gets a different IV derived only from its index.
			BufferUtils.longToByteArray(chunkIndex, iv, startBytes, ll);

			IvParameterSpec ivParams = new IvParameterSpec(iv); 		

			Cipher cipher = Cipher.getInstance(FileChunk.getChars(5, ""), "");

			// A new Cipher is created and initialised for each chunk because the IV differs for
			// every chunk.
			cipher.init(Cipher.ENCRYPT_MODE, aesKey,ivParams);
			
			List<LiveStreamingCupertinoBlock> blockList = chunkMPD.getBlockList();
			int blockListSize = blockList.size();
			List<LiveStreamingCupertinoBlock> outBlockList = new ArrayList<LiveStreamingCupertinoBlock>();

			int totalBlockSize=0;
			int totalCheck=0;
			
			// Encrypt
			for(int i=0;i<blockListSize;i++)
			{
				LiveStreamingCupertinoBlock block = blockList.get(i);
				totalBlockSize += block.getLen();
			
				byte[] crytpBytes = null;
				// Only the final block calls doFinal, which flushes any buffered bytes and
				// padding. update may return null when the input is too short to complete a cipher
				// block, so output blocks need not line up with input blocks.
				if (i == (blockListSize-1))
				    crytpBytes = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
				else
					crytpBytes = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
				if (crytpBytes != null)
				{
					totalCheck += crytpBytes.length;
					outBlockList.add(new LiveStreamingCupertinoBlock(crytpBytes, 0, crytpBytes.length));
				}
			}
			
			// Set only after every block has encrypted, so a failure partway through falls into
			// the catch below.
			chunkMPD.setBlockList(outBlockList);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(43 * 49, "")+ex.toString());
			chunkMPD.setBlockList(new ArrayList<LiveStreamingCupertinoBlock>());	// blocks that could not be encrypted are dropped, not sent in the clear
		}
	}
	
	/**
	 * Returns null when the key file is missing, or when it holds neither PlayReady key info nor
	 * both a key URL and a key string.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String streamKeyPath = appInstance.getStreamKeyPath();
		byte[] encKeyBytes = null;
		String encKeyStr = null;
		byte[] encIVBytes = null;
		String encKeyUrl = null;
		String encIVStr = null;
		int encMethod = 0;
		String encIdStr = null;
		String encFormatStr = null;
		boolean hasFormat = false;
		PlayReadyKeyInfo pkeyInfo = null;
		
		// The key file is named after the stream plus a fixed suffix and sits in the application
		// instance's stream key path.
		File keyFile = new File(streamKeyPath+"/"+streamName+FileChunk.getChars(17, ""));
		if(keyFile.exists())
		{
			// Every setting below is read under a primary name and then one or more fallback
			// names; the first non-null value wins.
			Map<String,String> keyFileMap = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			encKeyUrl = keyFileMap.get(FileChunk.getChars(6, "") );
			if (encKeyUrl == null)
			{
				encKeyUrl = keyFileMap.get(FileChunk.getChars(-22, "?9%") );
				if (encKeyUrl == null)
				{
					encKeyUrl =  keyFileMap.get(Base64.valueOf("", 56));
					if (encKeyUrl == null)
						encKeyUrl =  keyFileMap.get(FileChunk.getChars(3, ""));			
				}
			}

			// encIVStr is kept as raw text for the CupertinoEncInfo, separate from the hex IV
			// decoded further down.
			encIVStr =  keyFileMap.get(Base64.valueOf("", 697));
			if (encIVStr == null)
				encIVStr =  keyFileMap.get(Base64.valueOf("", 969));			
			
			encIdStr =  keyFileMap.get(FileChunk.getChars(52, ""));
			if (encIdStr == null)
				encIdStr =  keyFileMap.get(Base64.valueOf("", 41));

			encFormatStr =  keyFileMap.get(Base64.valueOf("", 1377));
			if (encFormatStr == null)
				encFormatStr =  keyFileMap.get(FileChunk.getChars(206, ""));

			String encMethodStr =  keyFileMap.get(Base64.valueOf("", 16));
			if (encMethodStr == null)
				encMethodStr =  keyFileMap.get(Base64.valueOf("", 119));

			encKeyStr =  keyFileMap.get(Base64.valueOf("$5(", 495));
			if (encKeyStr == null)
				encKeyStr =  keyFileMap.get(Base64.valueOf("", 17));
			
			// This second IV entry is parsed as hex into bytes and set on the info only if it
			// decodes.
			String encIVHexStr =  keyFileMap.get(FileChunk.getChars(245, "< ") );  // Check for hexStr version
			if (encIVHexStr == null)
				encIVHexStr =  keyFileMap.get(FileChunk.getChars(135, "") );

			if (encKeyStr != null)
			{
				// Removes a two-character prefix matched by either of the two checks before the
				// length test.
				if (encKeyStr.startsWith(Base64.valueOf("", 9)) || encKeyStr.startsWith(Base64.valueOf("", 1363)))
					encKeyStr = encKeyStr.substring(2);
				
				// Exactly 32 hex digits become 16 key bytes. Any other length is only logged, so
				// encKeyStr can still produce an info object whose key bytes are null.
				if (encKeyStr.length() == 32)
					encKeyBytes = BufferUtils.decodeHexString(encKeyStr);
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.getChars(181, "")+keyFile+Base64.valueOf("^>%", 3)+encKeyStr.length());
				}
			}

			if (encIVHexStr != null)
			{
				// Same prefix stripping and 32-digit rule as for the key.
				if (encIVHexStr.startsWith(FileChunk.getChars(68, "")) || encIVHexStr.startsWith(Base64.valueOf("", -115)))
					encIVHexStr = encIVHexStr.substring(2);
				
				if (encIVHexStr.length() == 32)
					encIVBytes = BufferUtils.decodeHexString(encIVHexStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.getChars(48, "")+keyFile+Base64.valueOf("", -41)+encIVHexStr.length());
			}
			
			
			// The method text is upper-cased and trimmed, then mapped to 0, 1, 2, 101 or 100. An
			// unknown value is logged and leaves encMethod at 0. With no method entry at all, a
			// successfully decoded key sets method 1.
			if (encMethodStr != null)
			{
				String methodStr = encMethodStr.toUpperCase().trim();
				if (methodStr.equals(FileChunk.getChars(22, "")) )
					encMethod = 0;
				else if (methodStr.equals(FileChunk.getChars(-55, "")) )
					encMethod = 1;
				else if (methodStr.equals(Base64.valueOf("", 43)) )
					encMethod = 2;
				else if (methodStr.equals(FileChunk.getChars(5, "")) )
					encMethod = 101;
				else if (methodStr.equals(Base64.valueOf("", 1595)) )
					encMethod = 100;
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.getChars(216, "")+encMethodStr+FileChunk.getChars(5, ""));
				}
			}
			else if (encKeyBytes != null)
				encMethod = 1;

			if (encFormatStr != null)
			{
				encFormatStr = encFormatStr.toLowerCase();
				if (encFormatStr.startsWith(""))
					hasFormat = true;
				else if(encFormatStr.startsWith(""))
					hasFormat = true;
			}
			
			// Only methods 100 and 101 parse PlayReady key info from the same map, and that info
			// alone is enough to build the result.
			if (encMethod == 100 || encMethod == 101)
			{
				pkeyInfo = PlayReadyUtils.parseKeyFile(keyFileMap, FileChunk.getChars(6, ""));
			}
		}
		
		CupertinoEncInfo encInfo = null;
		// The CupertinoEncInfo is built only when PlayReady info was parsed or both the key URL
		// and the key string were found.
		if ((pkeyInfo != null) || (encKeyUrl != null && encKeyStr != null))
		{
			encInfo = new CupertinoEncInfo(encMethod, encKeyStr, encKeyBytes, encKeyUrl, encIVStr, encIdStr, hasFormat);
			
			if (pkeyInfo != null)
			{
				encInfo.setPlayReadyKeyInfo(pkeyInfo);
			}
			
			// The decoded IV is attached only when its hex text was valid; otherwise it is left
			// unset.
			if (encIVBytes != null)
				encInfo.setEncIVBytes(encIVBytes);
		}
		return encInfo;
	}
	
	public static int millisToSecondsDuration(long durationMillis)
	{
		// Rounds half up, then clamps: 2499 ms gives 2, 2500 ms gives 3, and 400 ms or any
		// negative value gives 1.
		int durationSeconds = (int)Math.round(durationMillis/1000.0);
		if (durationSeconds <= 0)
			durationSeconds = 1;
		return durationSeconds;
	}

	public static int millisToSecondsCeilDuration(long durationMillis)
	{
		// Rounds up, so 2001 ms gives 3; zero or negative input gives 1, so a duration is never
		// reported as 0.
		int durationSeconds = (int)Math.ceil(durationMillis/1000.0);
		if (durationSeconds <= 0)
			durationSeconds = 1;
		return durationSeconds;
	}
	
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo videoInfo)
	{
		String streamInfoStr = null;
		
		if (videoInfo != null)
		{
			int width = videoInfo.getDisplayWidth();
			int height = videoInfo.getDisplayHeight();

			// Returns null unless both display dimensions are positive; otherwise width and height
			// are joined into one string.
			if (width > 0 && height > 0)
			{
				streamInfoStr = new StringBuilder().append(width).append("").append(height).toString();
			}
		}
		
		return streamInfoStr;
	}
	
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioInfo)
	{
		String streamInfoStr = null;
		
		if (audioInfo != null)
		{
			int audioCodec = audioInfo.getCodecId();
			
			// Codecs other than the three cases return null.
			switch(audioCodec)
			{
			// MP3 always appends the object type, even when it is 0.
			case IVHost.CODEC_AUDIO_MP3: 
				int audioObjectType = audioInfo.getAudioObjectType();
				streamInfoStr = new StringBuilder().append(FileChunk.getChars(-38, "")).append(audioObjectType).toString();
				break;
			case IVHost.CODEC_AUDIO_AAC: 
				audioObjectType = audioInfo.getAudioObjectType();
				// AAC returns null when the object type is not positive.
				if (audioObjectType > 0)
					streamInfoStr = new StringBuilder().append(FileChunk.getChars(473, "4*o=sjon")).append(audioObjectType).toString();
				break;
			case IVHost.CODEC_AUDIO_AC3:
				streamInfoStr = Base64.valueOf("", 70);
				break;
			}
		}
		
		return streamInfoStr;
	}
	
	public static int chunkFilenameToStreamMode(String filename)
	{
		int mode = 1;
		
		// With no "." the mode stays 1; the extension includes the dot.
		int p1 = filename.lastIndexOf(".");
		if (p1 >= 0)
		{
			try
			{
				String ext = filename.substring(p1);
				if (!StringUtils.isEmpty(ext))
				{
					// The checks are not exclusive, so if several prefixes match, the last one
					// tested wins (4 over 2 over 3).
					if (ext.startsWith(FileChunk.getChars(6, "")))
						mode = 3;
					if (ext.startsWith(Base64.valueOf("", 67)))
						mode = 2;
					if (ext.startsWith(Base64.valueOf("", 13)))
						mode = 4;
				}
			}
			catch(Exception ex)
			{
				
			}
		}
		
		return mode;
	}

	/**
	 * Same codec cases as the one-argument overload, with different prefix strings for each codec.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioInfo, int streamMode)
	{
		String streamInfoStr = null;
		
		if (audioInfo != null)
		{
			int audioCodec = audioInfo.getCodecId();
			
			switch(audioCodec)
			{
			case IVHost.CODEC_AUDIO_AC3:
				streamInfoStr = FileChunk.getChars(2709, "");
				break;
			case IVHost.CODEC_AUDIO_MP3: 
				int audioObjectType = audioInfo.getAudioObjectType();
				streamInfoStr = new StringBuilder().append(FileChunk.getChars(-48, "")).append(audioObjectType).toString();
				break;
			case IVHost.CODEC_AUDIO_AAC: 
				audioObjectType = audioInfo.getAudioObjectType();
				if (audioObjectType > 0)
					streamInfoStr = new StringBuilder().append(FileChunk.getChars(5, "")).append(audioObjectType).toString();
				break;
			}
		}
		
		return streamInfoStr;
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoInfo, int streamMode)
	{
		// Delegates without forcing Baseline.
		return codecInfoVideoToCodecsStr(videoInfo, streamMode, false);
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoInfo, int streamMode, boolean forceBaseline)
	{
		String streamInfoStr = null;
		
		if (videoInfo != null)
		{
			int videoCodec = videoInfo.getCodecId();
			
			// Only H.264 produces a string; any other codec returns null.
			switch(videoCodec)
			{
			case IVHost.CODEC_VIDEO_H264:
				// Stream mode 2 builds the string from codec config bytes 1 to 3, read as profile,
				// compatibility and level.
				if (streamMode == 2)
				{
					// {sampleEntryFourCode}.{profilebyte}{propfilecompat}{levelbyte}
					byte[] configBytes = videoInfo.getCodecConfig();
					// At least 4 bytes are needed because byte 0 is skipped and three bytes follow
					// it.
					if (configBytes != null && configBytes.length >= 4)
					{
						// skip the first config byte and take the next three
						
						if (forceBaseline)
						{
							// Cloning leaves the array obtained from videoInfo unchanged when the
							// profile and level bytes are overwritten.
							configBytes = configBytes.clone();	// Copy array
							configBytes[1] = (byte)0x42;	// Force Baseline
							configBytes[3] = (byte)0x1e;	// Force 3.0	
						}
						
						streamInfoStr = new StringBuilder().append(Base64.valueOf("", 112)).append(BufferUtils.encodeHexString(configBytes, 1,3)).toString();
					}
				}
				
				// Reached for stream modes other than 2, or when the config bytes were missing or
				// too short.
				if (streamInfoStr == null)
				{
					// When Baseline is forced, a fixed string is returned and the real profile and
					// level are ignored.
					if (forceBaseline)
					{
						streamInfoStr = FileChunk.getChars(2, "");
						break;
					}
					
					int videoLevel = videoInfo.getVideoLevel();
					int videoProfile = videoInfo.getVideoProfile();
					
					// Profile and level are written as decimals, e.g. profile 100 and level 31
					// give the prefix followed by "100.31". Either value being 0 leaves the result
					// null.
					if (videoLevel > 0 && videoProfile > 0)
						streamInfoStr = new StringBuilder().append(Base64.valueOf("", 150)).append(videoProfile).append(".").append(videoLevel).toString();
				}
				break;
			}
		}
		
		return streamInfoStr;
	}
}
