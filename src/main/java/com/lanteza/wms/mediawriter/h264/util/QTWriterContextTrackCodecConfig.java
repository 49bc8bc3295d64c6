/*
 * Holds one track's codec setup: raw H.264 and AAC configuration bytes, the info decoded from
 * them, video dimensions, audio channel count and sample rate, and optional preformatted bytes.
 * Passing non-null H.264 or AAC configuration bytes decodes them at once. When decoding succeeds,
 * the decoded width and height, or channels and sample rate, overwrite the values the getters
 * return. Direct setters called after that win. For MP3, channels and sample rate come from a
 * frame header instead. itemCount follows whichever of addDataType, setBytes or setItemCount ran
 * last.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
    private byte[]              h264CodecConfig         = null;
    private byte[]              aacCodecConfig          = null;
    private H264CodecConfigInfo h264CodecConfigInfo     = null;
    private AACFrame            aacFrame                = null;
    private byte[]              preFormattedBytes       = null;

    /**
     * Each addDataType call appends here and sets itemCount to the new list size, so duplicates
     * count twice.
     */
    private List<String>        dataTypes               = new ArrayList<String>();

    /**
     * -1 marks an unknown dimension until H.264 config decodes or a setter supplies one. Audio
     * starts at sample rate 0 and 2 channels. itemCount is 1 before anything is added.
     */
    private int                 videoHeight             = -1;
    private int                 videoWidth              = -1;
    private int                 audioSampleRate         = 0;
    private int                 audioChannelCount       = 2;
    private int                 itemCount               = 1;

    public void addDataType(String dataType)
    {
        dataTypes.add(dataType);
        itemCount = dataTypes.size();
    }
    
    public List<String> getDataTypes()
    {
        // Returns a copy, so callers can change the result without touching this track's list.
        List<String> dataTypesList = new ArrayList<String>();
        dataTypesList.addAll(dataTypes);
        return dataTypesList;
    }

    public boolean isPreFormatted()
    {
        return preFormattedBytes != null;
    }

    public byte[] getBytes()
    {
        return preFormattedBytes;
    }

    /**
     * Walks data as back-to-back items, each starting with a 4-byte size read by BufferUtils, and
     * counts the headers it reads. Example: 20 bytes holding sizes 12 and 8 gives offset 12 (count
     * 1), then offset 20 (count 2), and stops at the end. A zero size stops the walk, because the
     * offset would never advance. Fewer than 4 trailing bytes are not counted.
     */
    private final int countItems(byte[] data)
    {
        int count = 0;
        int offset = 0;
        while (offset + 4 <= data.length)
        {
            long size = BufferUtils.byteArrayToLong(data, offset, 4);
            offset += size;
            count++;
            if (size == 0 || offset >= data.length)
                break;
        }
        return count;
    }

    public void setBytes(byte[] preFormattedBytes)
    {
        this.preFormattedBytes = preFormattedBytes;
        if (this.preFormattedBytes != null)
        {
            // A null argument clears the bytes but leaves itemCount at its previous value.
            this.itemCount = countItems(preFormattedBytes);
        }
    }

    public H264CodecConfigInfo getH264CodecConfigInfo()
    {
        return h264CodecConfigInfo;
    }

    public void setH264CodecConfig(byte[] h264CodecConfig)
    {
        this.h264CodecConfig = h264CodecConfig;
        if (this.h264CodecConfig != null)
        {
            // If decodeAVCC yields null, the null check below keeps the previous width and height.
            h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
        }
        else
            h264CodecConfigInfo = null;

        if (h264CodecConfigInfo != null)
        {
            videoWidth = h264CodecConfigInfo.width;
            videoHeight = h264CodecConfigInfo.height;
            WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.getChars(424/114,"") + h264CodecConfigInfo.toString());
        }
    }

    public void setAACCodecConfig(byte[] aacCodecConfig)
    {
        this.aacCodecConfig = aacCodecConfig;
        if (this.aacCodecConfig != null)
        {
            // Decodes from offset 0. A null result leaves the previous channel count and sample
            // rate in place.
            aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
        }
        else
            aacFrame = null;

        if (aacFrame != null)
        {
            audioChannelCount = aacFrame.getChannels();
            audioSampleRate = aacFrame.getSampleRate();
            WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.getChars(1666/251,"") + aacFrame.toString());
        }
    }

    public void extractAudioDataFromMP3Frame(byte frameData[])
    {
        try
        {
            MP3HeaderData headerData = new MP3HeaderData();
            // A result of 0 means no frame header was found, and both audio fields stay unchanged.
            int header = MP3BufferedDecoder.syncHeader((byte) 0, frameData, headerData);
            if (header != 0)
            {
                MP3BufferedDecoder.decodeHeader(header, 0, headerData);
                // h_mode 3 is taken as one channel. Every other mode is taken as two.
                this.audioChannelCount = headerData.h_mode == 3 ? 1 : 2;
                this.audioSampleRate = MP3BufferedDecoder.frequency(headerData);
                WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.valueOf("",334/53) + this.audioChannelCount + Base64.valueOf("",1+77) + this.audioSampleRate);
            }
        }
        catch (Exception e)
        {
            // Any exception is logged and swallowed, so callers get no signal that the header
            // could not be read.
            WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(FileChunk.getChars(358/56,"") + e.toString());
            e.printStackTrace();
        }
    }

    public byte[] getH264CodecConfig()
    {
        return h264CodecConfig;
    }

    public byte[] getAACCodecConfig()
    {
        return aacCodecConfig;
    }

    public int getVideoHeight()
    {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight)
    {
        this.videoHeight = videoHeight;
    }

    public int getVideoWidth()
    {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth)
    {
        this.videoWidth = videoWidth;
    }

    public int getAudioSampleRate()
    {
        return audioSampleRate;
    }

    public void setAudioSampleRate(int audioSampleRate)
    {
        this.audioSampleRate = audioSampleRate;
    }

    public int getAudioChannelCount()
    {
        return audioChannelCount;
    }

    public void setAudioChannelCount(int audioChannelCount)
    {
        this.audioChannelCount = audioChannelCount;
    }

    public int getItemCount()
    {
        return itemCount;
    }
    
    /**
     * Overrides the derived count until the next addDataType or non-null setBytes.
     */
    public void setItemCount(int itemCount)
    {
        this.itemCount = itemCount;
    }
}
