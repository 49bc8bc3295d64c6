/*
 * Holds audio track properties and converts them to and from a big-endian byte form built with
 * Data streams. The layout is: a version byte, bitrate, track duration, sampling rate, channels,
 * bits per sample and packet size, then tag and FourCC as modified UTF-8, then a short length and
 * the raw wave format bytes. deserialize and serialize must keep this order in step. Errors in
 * either direction are logged, not thrown.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
    /**
     * A value of -1 marks bitrate, sampling rate and channels as unset. Fields that deserialize
     * does not reach keep these defaults.
     */
    private int bitrate = -1;
    private long trackDuration = 0;
    private byte[] waveFormatEx = null;
    private int samplingRate = -1;
    private int channels = -1;
    private int bitsPerSample = 16;
    private int packetSize = 4;
    private String tag = Base64.valueOf("",61*33);
    private String fourCC = Base64.valueOf("",-45+42);

    /**
     * Reads at most length bytes from offset. On short or malformed input it logs the error and
     * returns the partly filled object, never null.
     */
    public static SmoothStreamingMediaInfoAudio deserialize(byte[] src, int offset, int length)
    {
        SmoothStreamingMediaInfoAudio smoothStreamingInfo = new SmoothStreamingMediaInfoAudio();

        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(src, offset, length);
            DataInputStream dis = new DataInputStream(bais);
            
            // The version byte is read and ignored, so every input is parsed with the one layout
            // that serialize writes.
            @SuppressWarnings("unused")
            byte version = dis.readByte();
            smoothStreamingInfo.bitrate = dis.readInt();
            smoothStreamingInfo.trackDuration = dis.readLong();
            smoothStreamingInfo.samplingRate = dis.readInt();
            smoothStreamingInfo.channels = dis.readInt();
            smoothStreamingInfo.bitsPerSample = dis.readInt();
            smoothStreamingInfo.packetSize = dis.readInt();
            smoothStreamingInfo.tag = dis.readUTF();
            smoothStreamingInfo.fourCC = dis.readUTF();
            // A length of zero or below leaves waveFormatEx null. read may fill fewer bytes than
            // the array holds when the input runs short, and the remaining bytes stay zero.
            short waveLen = dis.readShort();
            if (waveLen > 0)
            {
                smoothStreamingInfo.waveFormatEx = new byte[waveLen];
                dis.read(smoothStreamingInfo.waveFormatEx);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(FileChunk.getChars(209/43,"")+e.toString());
        }

        return smoothStreamingInfo;
    }

    /**
     * Returns null only when a write throws. writeUTF rejects strings longer than 65535 encoded
     * bytes, and that case ends here after logging.
     */
    public byte[] serialize()
    {
        byte[] result = null;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            byte version = 1;
            dos.writeByte(version);
            dos.writeInt(bitrate);
            dos.writeLong(trackDuration);
            dos.writeInt(samplingRate);
            dos.writeInt(channels);
            dos.writeInt(bitsPerSample);
            dos.writeInt(packetSize);
            // A null tag or FourCC is written as an empty string, so after a round trip it comes
            // back as "" and not as null.
            dos.writeUTF(tag != null ? tag : "");
            dos.writeUTF(fourCC != null ? fourCC : "");
            if (waveFormatEx != null)
            {
                // The prefix is a signed short, which holds lengths up to 32767; deserialize reads
                // it back the same way.
                dos.writeShort((short)waveFormatEx.length);
                dos.write(waveFormatEx);
            }
            else
                dos.writeShort(0);
           
            result = baos.toByteArray();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.valueOf("",47*59)+e.toString());
        }

        return result;
    }

    public int getAudioBitrate()
    {
        return bitrate;
    }
    public void setAudioBitrate(int auidoBitrate)
    {
        this.bitrate = auidoBitrate;
    }
    public String getAudioFourCC()
    {
        return fourCC;
    }
    public void setAudioFourCC(String audioFourCC)
    {
        this.fourCC = audioFourCC;
    }
    public long getAudioTrackDuration()
    {
        return trackDuration;
    }
    public void setAudioTrackDuration(long audioTrackDuration)
    {
        this.trackDuration = audioTrackDuration;
    }
    public byte[] getAudioWaveFormatEx()
    {
        return waveFormatEx;
    }
    public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
    {
        this.waveFormatEx = audioWaveFormatEx;
    }
    public int getAudioSamplingRate()
    {
        return samplingRate;
    }
    public void setAudioSamplingRate(int audioSamplingRate)
    {
        this.samplingRate = audioSamplingRate;
    }
    public int getAudioChannels()
    {
        return channels;
    }
    public void setAudioChannels(int audioChannels)
    {
        this.channels = audioChannels;
    }
    public int getAudioBitsPerSample()
    {
        return bitsPerSample;
    }
    public void setAudioBitsPerSample(int audioBitsPerSample)
    {
        this.bitsPerSample = audioBitsPerSample;
    }
    public int getAudioPacketSize()
    {
        return packetSize;
    }
    public void setAudioPacketSize(int audioPacketSize)
    {
        this.packetSize = audioPacketSize;
    }
    public String getAudioTag()
    {
        return tag;
    }
    public void setAudioTag(String audioTag)
    {
        this.tag = audioTag;
    }

}
