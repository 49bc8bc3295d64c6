/*
 * Links Java to a native transcoding library. A static initializer reads library paths from a list
 * file under the bootstrap native library directory, loads each one with System.load, and then
 * calls nativeInitialize once. The other members are native declarations for instances, video and
 * audio decoders and encoders, and log retrieval, plus long constants for sample buffer sizes,
 * decode result bits and H264_ numbers. Native objects travel as long values. Results beyond the
 * long return come back through TranscoderLongByReference holders, parameter arrays, frame objects
 * or caller-supplied lists.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

/**
 * @internal
 * @hide
 */
public class TranscoderSessionNative {

    /**
     * It only links once a library from the list file has been loaded, so calling it before the
     * static block has loaded one fails with UnsatisfiedLinkError.
     */
    public native long nativeInitialize();
	
	/**
	 * Sample buffer sizes per audio codec, typed long to match the native signatures. Only AAC
	 * differs, at 1024 against 2048 for the rest.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE 			 = 1024;
	public static final long MP3_SAMPLEBUFFER_SIZE 			 = 2048;
	public static final long G711_SAMPLEBUFFER_SIZE 		 = 2048;
	public static final long SPEEX_SAMPLEBUFFER_SIZE 		 = 2048;
	public static final long AC3_SAMPLEBUFFER_SIZE			 = 2048;

    public static final long CODEC_IMPL_DEFAULT        = 0;
    /**
     * Each decode result value is a distinct single bit, so one result can carry several flags.
     * For example, FRAMEDONE combined with FRAMEREADY is 0x3, and a flag can be tested with result
     * & flag != 0.
     */
    public static final long DECODERESULT_FRAMEDONE    = 0x00000001;
    public static final long DECODERESULT_FRAMEREADY   = 0x00000002;
    public static final long DECODERESULT_FRAMEVALID   = 0x00000004;
    public static final long DECODERESULT_FRAMESKIP    = 0x00000008;
    public static final long DECODERESULT_FRAMEERROR   = 0x00000010;
    public static final long DECODERESULT_SEQHEADER    = 0x00000020;
    public static final long DECODERESULT_ERROR        = 0x00000040;

	/**
	 * Numbered consecutively from 0 through 27, while H264_HD_DVD_BD_MV at 64 stands outside that
	 * run, so a lookup sized by H264_LAST_H264_TYPE would not reach it.
	 */
	public static final long 	H264_BASELINE 			 = 0;
	public static final long	H264_CIF 				 = 1;
	public static final long	H264_MAIN 				 = 2;
	public static final long	H264_SVCD 				 = 3;
	public static final long	H264_D1 				 = 4;
	public static final long	H264_HIGH 				 = 5;
	public static final long	H264_DVD 				 = 6;
	public static final long	H264_HD_DVD 			 = 7;
	public static final long	H264_BD 				 = 8;
	public static final long	H264_BD_HDMV 			 = 9;
	public static final long	H264_PSP 				 = 10;
	public static final long	H264_HDTV_720p 			 = 11;
	public static final long	H264_HDTV_1080i 		 = 12;
	public static final long	H264_iPOD 				 = 13;
	public static final long	H264_AVCHD 				 = 14;
	public static final long	H264_iPOD_640x480 		 = 15;
	public static final long	H264_1SEG 				 = 16;
	public static final long	H264_INTRA_HIGH_10 		 = 17;
	public static final long	H264_INTRA_CLASS_50      = 18;
	public static final long	H264_INTRA_CLASS_100 	 = 19;
	public static final long	H264_PSP_480x270 	 	 = 20;
	public static final long	H264_PSP_640x480 	 	 = 21;
	public static final long	H264_DIVX           	 = 22;
	public static final long	H264_FLASH_LOWRES        = 23;
	public static final long	H264_FLASH_HIGHRES 	     = 24;
	public static final long	H264_3GP                 = 25;
	public static final long	H264_SILVERLIGHT 	     = 26;
	public static final long	H264_LAST_H264_TYPE      = 27;
	public static final long	H264_HD_DVD_BD_MV        = 64;

    /**
     * Guarded by nativeLoadLock so that only one thread can test and clear it.
     */
    private static boolean nativeLoadPending = true;
    private static Object nativeLoadLock = new Object();

    // load native libraries
    static
    {
        synchronized(nativeLoadLock)
        {
            if(nativeLoadPending)
            {
                // The flag is cleared before any loading starts, so a failure partway through
                // still leaves it false and this block makes no second attempt.
                nativeLoadPending = false;

                String nativeLibPath = Bootstrap.getNativeLibPath();

                BufferedReader fileIn = null;
                try
                {
                    // The list file sits directly under nativeLibPath, and its name is built by
                    // FileChunk.getChars.
                    File file = new File(nativeLibPath + FileChunk.getChars(-33 - 36, ""));
                    // A missing list file is only logged at warn level: nothing is loaded, yet
                    // nativeInitialize below is still called.
                    if (!file.exists())
                    {
                        WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.valueOf("", -12 - 33)+nativeLibPath);
                    }
                    else
                    {
                        WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(Base64.valueOf("", 46 + 74)+nativeLibPath + FileChunk.getChars(46 + 116, ""));

                        // The reader is kept in fileIn so the separate close step below can
                        // release it whether or not reading throws.
                        fileIn = new BufferedReader(new FileReader(file));

                        String line;
                        while ((line = fileIn.readLine()) != null)
                        {
                            // Trimming first keeps leading spaces from defeating the prefix test
                            // and makes a whitespace-only line count as empty.
                            line = line.trim();
                            if (line.startsWith("") || line.length() == 0)
                                continue;

                            // A line that passes the prefix test is used as the whole path, and
                            // any other line is joined onto nativeLibPath.
                            String libPath = line.startsWith("") ? line : nativeLibPath + "" + line;

                            WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(Base64.valueOf("", 970 / 155) + libPath);

                            try
                            {
                                // System.load takes an absolute file path, and libraries load in
                                // the order their lines appear in the file.
                                System.load(libPath);
                            }
                            catch (Exception e)
                            {
                                // An Exception from one library is logged with nativeLibPath and
                                // the raw line, and the loop goes on to the next line.
                                WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.valueOf("", 11 + 51)+nativeLibPath + "" + line);
                            }
                        }

                    }
                }
                catch (Exception e)
                {
                    // Any Exception while opening or reading the list ends the loop, and libraries
                    // loaded before that point stay loaded.
                    WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(FileChunk.getChars(59 * 59, "")+nativeLibPath);
                }

                try
                {
                    // fileIn stays null when the list file is missing or the reader could not be
                    // opened, hence the check.
                    if (fileIn != null)
                        fileIn.close();
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.valueOf("", 74 + 60) + e.toString());
                }

                // This runs after the loading attempt whatever its outcome. A throwaway instance
                // is needed because nativeInitialize is an instance method, and if no loaded
                // library provides it, the UnsatisfiedLinkError escapes class initialization.
                new TranscoderSessionNative().nativeInitialize();


            }
        }



    }

	public native long createInstance(); 							
	public native long destroyInstance(long transcoderPtr); 		
	/**
	 * The challenge size comes back through the TranscoderLongByReference, since the long return
	 * value is a separate result.
	 */
	public native long getLicenseChallenge(long transcoderPtr, TranscoderLongByReference size); 	
	public native long setLicenseResponse(long transcoderPtr, long size); 		
	
	public native long setNativeLibPath(long transcoderPtr, String path); 		

	public native long initInstance(long transcoderPtr);
	
	/**
	 * Batch path: frames go in as an array, and the output List is the only argument through which
	 * a varying number of packets can come back.
	 */
	public native long vodTranscodeFrames(long 											transcoderPtr, 
											TranscoderNativeVODTranscoderSettings 		vodSettings,
											TranscoderPacket [] 						inputFrameArray, 
											List<TranscoderPacket>  					outputFrameArray);
	
	/**
	 * Two overloads exist: one takes a fourth long, ppVideoDecoder, and the other takes only the
	 * id and flags.
	 */
	public native long videoDecoderCreate(long transcoderPtr, 	long encoderId, long flags, 					long ppVideoDecoder);
	public native long videoDecoderCreate(long transcoderPtr, 	long encoderId, long flags); 					
	
	public native long videoDecoderBuffersCreate(long 	pDecoder,	 long count);
	public native long videoDecoderBufferGetVideoFrame(long 	pEncoder, long bufferIndex, TranscoderNativeVideoFrame pVideoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long  	pEncoder, long bufferIndex, TranscoderNativeVideoFrame pVideoFrame);
	public native long videoDecoderSetGPUID(long pDecoder, long gpuID);

	public native long videoDecoderSetParameterValues(long 	pDecoder, TranscoderNativeParameterValue[] 	pParameterValue);
	public native long videoDecoderGetParameterValues(long 	pDecoder, TranscoderNativeParameterValue[] 	pParameterValue);
	public native long videoDecoderInitialize(long 	pDecoder);
	public native long videoDecoderDecodeCodecConfig(long pDecoder, byte[] codecConfig,long codecConfigLen, long  flags);
	
	public native long  videoDecoderAddFrame(long pDecoder, byte[] pEncodedData,long offset, long encodedSize, long frameIndex, long flags);
	/**
	 * The decoded frame count returns through pNumberFramesDecoded, apart from the long result.
	 */
	public native long   videoDecoderDecode(long pDecoder, long  bufferIndex, TranscoderLongByReference pNumberFramesDecoded);

	public native long videoDecoderTransferFrame(long pDecoder, long bufferIndex, long outputType);  
			
	public native long videoEncoderBufferSetsCreate(long 	pEncoder, long count);
	
	/**
	 * Overloaded with and without frameTypeSpace, and both report the buffered frame count through
	 * the reference holder.
	 */
	public native long videoEncoderBufferAdd(long 	pEncoder, long bufferIndex, long 	pllTimeStamp,  long 	frameType, long  frameTypeSpace,  TranscoderLongByReference pNumberFramesBuffered );
	public native long videoEncoderBufferAdd(long pEncoder, long bufferIndex, long  pllTimeStamp,  long   frameType, TranscoderLongByReference pNumberFramesBuffered); 
	public native long   videoEncoderBufferGetVideoFrame(long pEncoder, long bufferIndex, long frameIndex, TranscoderNativeVideoFrame pVideoFrame);
	public native long   videoEncoderBufferSetOverlayVideoFrame(long  pEncoder,long  bufferSetIndex,long  frameIndex,TranscoderNativeVideoFrame pVideoFrame);
			
	/**
	 * Crop, source rectangle, padding and destination rectangle each take a long array for one
	 * bufferSetIndex.
	 */
	public native long   videoEncoderBufferSetCrop(long  	pEncoder,long 	bufferSetIndex, long[] crop);
	public native long   videoEncoderBufferSetSourceRect(long  	pEncoder,long  	bufferSetIndex, long[] sourceRect);
	public native long   videoEncoderBufferSetPadding(long  	pEncoder,long  	bufferSetIndex, long[] padding);
	public native long    videoEncoderBufferSetDestinationRect(long  	pEncoder,long 	bufferSetIndex, long[] destRect);
	/**
	 * The created encoder comes back through ppEncoder, in the same shape as audioEncoderAdd.
	 */
	public native long    videoEncoderAdd(long pTranscoder, long transcodeID, long pBackgroundBufferIterator, TranscoderLongByReference   ppEncoder);
	public native long    videoEncoderSetDefaults(long pEncoder, long qualityVsSpeed, long codecNumber, long frameRate);
	public native long    videoEncoderSetBitrate(long pEncoderInt, long bitsPerSec, long maxQuality); 
	public native long    videoEncoderSetFrameSize(long pEncoder, long xDiv, long yDiv, long maxBitrate );

	public native long    videoEncoderSetKeyFrameFollow(long pEncoder, long cRawFrames, long gopSize);
	public native long    videoEncoderSetFrameRate(long pEncoder, long frameRate, double bUserOverride );
	
	public native long    videoEncoderSetGPUID(long pEncoder, long gpuID, long bSyncCallResults );
	
	/**
	 * Get and set share one shape: a flags value plus an array of TranscoderNativeParameterValue
	 * entries read or filled per call.
	 */
	public native long    videoEncoderGetParameterValues(long pEncoder, long flags , 
								TranscoderNativeParameterValue[]  pParameters);
	public native long    videoEncoderSetParameterValues(long pEncoder, long flags ,  
								TranscoderNativeParameterValue[]    pParameters);

	public native long    videoEncoderInitialize(long pEncoder, long flags );
									
	public native long    videoEncoderAddFrame(long pEncoder, long bufferSetIndex, long frameIndex, long frameType, long flags);
									
	/**
	 * Encoded output arrives in the caller's List, as with audioEncoderGetHeaders and
	 * audioEncoderAddSampleBuffer.
	 */
	public native long    videoEncoderGetEncodedFrames(long pEncoder, long  flags,  List<TranscoderPacket> pTPArray);

	/**
	 * These are the same two overload shapes as videoDecoderCreate.
	 */
	public native long    audioDecoderCreate(long transcoderPtr, long encoderId, long flags, long ppAudioDecoder);
	public native long    audioDecoderCreate(long transcoderPtr, long encoderId, long flags);
	public native long    audioDecoderSetParameterValues(long pDecoder, TranscoderNativeParameterValue[] pParameterValue);
	public native long    audioDecoderGetParameterValues(long pDecoder, TranscoderNativeParameterValue[] pParameterValue);
	public native long    audioDecoderInitialize(long pDecoder);
	public native long    audioDecoderDecodeCodecConfig(long pDecoder, byte[] codecConfig, long configLen, long flags);
	/**
	 * audioDecoderDecodeFirstFrame takes no numSamplesTimesChannels or flags, unlike
	 * audioDecoderDecodeFrame.
	 */
	public native long    audioDecoderIsFirstFrameDecoded(long pDecoder);
	public native long    audioDecoderDecodeFirstFrame(long pDecoder, byte[] encodedData, long numBytes, long timecode);
	public native long    audioDecoderDecodeFrame(long pDecoder, byte[] encodedData, long numBytes, long timecode, long numSamplesTimesChannels, long flags);
	public native long    audioDecoderResetDecodedFrameState(long pDecoder);
	/**
	 * Sample rate and channel count both return through reference holders rather than the long
	 * result.
	 */
	public native long   audioDecoderGetSampleRate(long pAudioDecoder, TranscoderLongByReference pSampleRate);
	public native long   audioDecoderGetChannels(long pAudioDecoder, TranscoderLongByReference pChannels);
	public native long    audioDecoderBuffersCreate(long pDecoder, long numBuffers);
	public native long    audioDecoderBuffersAllocate(long pDecoder, long bufferIndex, long startTimecode, long bufferSizeBytes);

	public native long    audioEncoderAdd(long pTranscoder, long transcodeID, long pBackgroundBufferIterator, TranscoderLongByReference ppEncoder);
	public native long    audioEncoderSetSampleRate(long pEncoder, long sampleRate,	long numChannels);
	 public native long    audioEncoderSetChannels(long pEncoder, long numChannels, long isBigEndian);
	 public native long    audioEncoderSetQuality(long pEncoder, long bitsPerSample, double  avgBitrate);
	public native long    audioEncoderSetBitrate(long pEncoder, long  maxBitrate, long mystery);
	public native long    audioEncoderSetParameterValues(long pEncoder, long flags , 
												TranscoderNativeParameterValue[] pParameters);	
	public native long    audioEncoderGetParameterValues(long pEncoder, long flags , 
											TranscoderNativeParameterValue[] 	pParameters);
	public native long    audioEncoderInitialize(long pEncoder, long cSamplesPerBlockPerChannel);
										
	public native long    audioEncoderGetHeaders(long pEncoder,	long timeCode, List<TranscoderPacket> pTPArray);
									
	/**
	 * The sample buffer is passed as a long value rather than a Java array, and resulting packets
	 * go to pTPArray.
	 */
	public native long   audioEncoderAddSampleBuffer(long pEncoder,	long timeCode, long sampleBufferPtr, List<TranscoderPacket>  pTPArray);

    /**
     * Log statements come back in the caller's list of TranscoderLogStatement entries.
     */
    public native long getLogStatements(long pTranscoder, List<TranscoderLogStatement> pLogStatementArray);

}
