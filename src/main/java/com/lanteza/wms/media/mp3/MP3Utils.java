/*
 * Static helpers for MPEG audio. They map a layer number to an object type, find where a run of
 * consecutive frames starts inside a byte chunk, build an 18-byte wave-format block from one frame
 * header, and read the layer from a header's second byte. Header parsing goes through
 * MP3BufferedDecoder with a fresh MP3HeaderData per call, so the methods share no state. The chunk
 * scanner groups every plausible header by its masked bits and picks the group whose frames most
 * often chain end to start.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
    public static final int LARGEST_FRAMESIZE = 2889;

    public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;
    public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;
    public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;

    public static final String CODECSTR_MPEG1_LAYER1 = "";
    public static final String CODECSTR_MPEG1_LAYER2 = "";
    public static final String CODECSTR_MPEG1_LAYER3 = "";

    public MP3Utils()
    {
    }
    
    /**
     * Layers 1, 2 and 3 map to their own types; any other value, including the -1 getLayer returns
     * for short input, falls back to the layer 3 type.
     */
    public static int layerToObjectType(int layer)
    {
        int objectType = OBJECTTYPE_MPEG1_LAYER3; //default
        
        switch(layer)
        {
        case 1:
            objectType = OBJECTTYPE_MPEG1_LAYER1;
            break;
        case 2:
            objectType = OBJECTTYPE_MPEG1_LAYER2;
            break;
        case 3:
            objectType = OBJECTTYPE_MPEG1_LAYER3;
            break;
        }
        
        return objectType;
    }
    
    /**
     * Returns the index, relative to offset, of the first chained header in the winning group, or
     * -1 when no group has a chained pair. chunk[offset] through chunk[offset+len-1] must exist;
     * count only appears in the debug log.
     */
    public static int decodeFirstChunkMP3(byte[] chunk, int offset, long len, int count)
    {
        int startOffset = -1;
        
        byte[] frameHeaderBytes = new byte[4];
        MP3HeaderData headerData = new MP3HeaderData();
     
        // offset is the group's first header, offsetGood the earliest header whose successor was
        // found, and count the number of such chained frames; offsets and framesizes are parallel
        // lists, and offsetMap is used for lookups.
        class FrameInfo
        {
            public String info;
            public int count = 0;
            public int offset = 0;
            public int offsetGood = -1;
            public List offsets = new ArrayList();
            public Map offsetMap = new HashMap();
            public List framesizes = new ArrayList();
            
            public FrameInfo(int offset){
                this.offset = offset;
            }
            
            public void addFrame(int off, int size)
            {
                Integer off1 = new Integer(off);
                offsets.add(off1);
                offsetMap.put(off1,off1);
                framesizes.add(new Integer(size));
            }
        }
        
        Map offsetsMap = new HashMap();
        
        // Every position is tried as a header start, so bytes inside a real frame body can also
        // produce false headers here.
        for(int i=0;i<len-4;i++)
        {
            System.arraycopy(chunk, i+offset, frameHeaderBytes, 0, 4);
            
            int frameHeader = MP3BufferedDecoder.syncHeader((byte)0,frameHeaderBytes,headerData);
            
            if (frameHeader != 0)
            {
                MP3BufferedDecoder.decodeHeader(frameHeader,0,headerData);
                
                int frameSize = MP3BufferedDecoder.calculateFrameSize(headerData);
                // Despite its name, this holds samples per frame; it is only checked for being
                // positive and added to the info text.
                int sampleRate = MP3BufferedDecoder.samples_per_frame(headerData);
                int bitRate = headerData.bitrate_instant();
                
                if (frameSize > 0 && frameSize <= LARGEST_FRAMESIZE)
                {
                    if (bitRate > 0 && sampleRate > 0)
                    {
                        // Clearing the low 10 bits and bits 12 to 18 lets headers that differ only
                        // in those bits share one group key.
                        String offsetGroupKey = Integer.toHexString(frameHeader & ~0x7f3ff);
                      
                        FrameInfo offsetInfo = null;
                        if (offsetsMap.containsKey(offsetGroupKey))
                            offsetInfo = (FrameInfo)offsetsMap.get(offsetGroupKey);
                        else
                        {
                            offsetInfo = new FrameInfo(i);
                            offsetInfo.info = Base64.valueOf("", 125 + 116)+frameSize+Base64.valueOf("", 25 * 57)+sampleRate+Base64.valueOf("", -39 - -32)+bitRate;
                            offsetsMap.put(offsetGroupKey,offsetInfo);
                        }

                        if (offsetInfo != null)
                            offsetInfo.addFrame(i, frameSize);
                    }
                }
            }
        }
          
        FrameInfo offsetInfo = null;
        FrameInfo preferredInfo = null;
        
        // find a series of frames based on the frame size 
        Iterator i = offsetsMap.keySet().iterator();
        while(i.hasNext()) 
        {
            String offsetInfoKey = (String)i.next();
            offsetInfo = (FrameInfo)offsetsMap.get(offsetInfoKey);
            
            // count frames whose end is followed by another frame header of the same group
            for (int s=0;s<offsetInfo.offsets.size()-1;s++)
            {
                int headerStart = ((Integer)offsetInfo.offsets.get(s)).intValue();
                int frameSize = ((Integer)offsetInfo.framesizes.get(s)).intValue();
                // frameSize is treated as excluding the 4-byte header. Example: headers at 0, 417
                // and 834 with frameSize 413 chain twice, giving count 2 and offsetGood 0.
                Integer nextHeaderStart = new Integer(headerStart+frameSize+4);
                
                if (offsetInfo.offsetMap.containsValue(nextHeaderStart))
                {
                    offsetInfo.count++;
                    if (offsetInfo.offsetGood==-1)
                        offsetInfo.offsetGood = headerStart;
                }
            }
        }
        
        offsetInfo = preferredInfo;
        
        int cnt = 0;
        
        // find the most common series
        if (offsetInfo==null)
        {
            i = offsetsMap.keySet().iterator();
            while(i.hasNext()) 
            {
                String offsetInfoKey = (String)i.next();
                FrameInfo offsetInfoVal = (FrameInfo)offsetsMap.get(offsetInfoKey);
                
                // The strict comparison means a group needs at least one chained frame to be
                // chosen. Among equal counts, HashMap iteration order decides.
                if (offsetInfoVal.count>cnt)
                {
                    offsetInfo = offsetInfoVal;
                    cnt = offsetInfo.count;
                }
            }    
        }
        
        // get first offset in this frame sequence
        if (offsetInfo!=null)
        {
            // The earliest chained header is preferred over the group's first header, which may be
            // a false sync that nothing follows.
            if (offsetInfo.offsetGood==-1)
                startOffset = offsetInfo.offset;
            else
                startOffset = offsetInfo.offsetGood;
            
            WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.valueOf("", 39 - -64)+offsetInfo.info+Base64.valueOf("", 1094 / 221)+count+Base64.valueOf("", 504 / 76)+startOffset+FileChunk.getChars(122 + 93, "")+offsetInfo.count+Base64.valueOf("", 118 + 101)+preferredInfo);
        }
        
        return startOffset;
    }

    /**
     * Returns null when syncHeader yields 0. Otherwise the fields are the format tag, channels,
     * frequency, average bytes per second (0), block align (1), bits per sample (0) and extra size
     * (0).
     */
    public static byte[] mp3FrameToWaveFormatEX(byte[] sampleData) {
        byte[] wfx = null;
        MP3HeaderData headerData = new MP3HeaderData();
     
        int frameHeader = MP3BufferedDecoder.syncHeader((byte)0,sampleData,headerData);
        
        if (frameHeader != 0)
        {
            wfx = new byte[18];
            MP3BufferedDecoder.decodeHeader(frameHeader,0,headerData);
            int pos=0;
            // WAVEFORMATEX tag 0x55 for layer 3 and 0x50 for layers 1 and 2, low byte first.
            wfx[pos+0] = headerData.h_layer<3?(byte)0x50:(byte)0x55;
            wfx[pos+1] = (byte)0;
            pos+=2; 
               
            int frquency = MP3BufferedDecoder.frequency(headerData);
            int sampleRate = MP3BufferedDecoder.samples_per_frame(headerData);
            int channels = 2;
            // Only mode 3 gives one channel.
            switch (headerData.h_mode) {
            case 0:      channels = 2; break;
            case 1:   channels = 2; break;
            case 2:      channels = 2; break;
            case 3:      channels = 1; break;
            };

            BufferUtils.intToByteArray(channels, wfx, pos, 2, true);
            pos += 2;				
            BufferUtils.intToByteArray(frquency, wfx, pos, 4, true);
            pos += 4;				
            BufferUtils.intToByteArray(0, wfx, pos, 4, true);
            pos += 4;				

            wfx[pos+0] = 1;				
            wfx[pos+1] = (byte)0;
            pos+=2; 				
            wfx[pos+0] = 0;				
            wfx[pos+1] = (byte)0;
            pos+=2; 				

            BufferUtils.intToByteArray(0, wfx, pos, 2, true);
            pos += 2;				
        }
        
        return wfx;
    }
    
    /**
     * Returns 4 minus bits 1 and 2 of the second byte, or -1 when fewer than 2 bytes are given.
     * Example: 0xFB gives 01 and layer 3, while 0xFF gives 11 and layer 1. The mask discards the
     * sign extension from shifting a byte.
     */
    public static int getLayer(byte[] buf,int offset,int len)
    {
        int layer = -1;
        if (len>=2)
            layer = 4-((buf[offset+1]>>1)&0x03);
        return layer;
    }
    
}
