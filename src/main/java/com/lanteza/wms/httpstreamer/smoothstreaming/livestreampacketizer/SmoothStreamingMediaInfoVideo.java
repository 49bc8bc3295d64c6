/*
 * Holds video track properties and converts them to and from a big-endian byte form built with
 * Data streams. serialize always writes version 2: the version byte, bitrate, width, height and
 * track duration, then FourCC, then a short-prefixed block of codec private data, then display
 * width and height. deserialize also accepts version 1, which ends after the codec data. In that
 * case the display size falls back to the coded width and height. Errors are logged, not thrown.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
    /**
     * A value of -1 marks the size and bitrate fields as unset until they are set or deserialized.
     */
    private int bitrate = -1;
    private int width = -1;
    private int height = -1;
    private int displayWidth = -1;
    private int displayHeight = -1;
    private long trackDuration = 0;
    private String fourCC = "";
    private byte[] codecPrivateData = null;

    /**
     * Reads at most length bytes from offset. On failure it logs and returns whatever fields were
     * filled before the error, never null.
     */
    public static SmoothStreamingMediaInfoVideo deserialize(byte[] src, int offset, int length)
    {
        SmoothStreamingMediaInfoVideo smoothStreamingInfo = new SmoothStreamingMediaInfoVideo();

        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(src, offset, length);
            DataInputStream dis = new DataInputStream(bais);
            
            byte version = dis.readByte();
            smoothStreamingInfo.bitrate = dis.readInt();
            smoothStreamingInfo.width = dis.readInt();
            // The display size first copies the coded size, so version 1 input, which has no
            // display fields, still gets one. For example, 1280x720 yields a 1280x720 display.
            smoothStreamingInfo.displayWidth = smoothStreamingInfo.width;
            smoothStreamingInfo.height = dis.readInt();
            smoothStreamingInfo.displayHeight = smoothStreamingInfo.height;
            smoothStreamingInfo.trackDuration = dis.readLong();
            smoothStreamingInfo.fourCC = dis.readUTF();
            // A length of zero or below leaves codecPrivateData null. A short read leaves the
            // unread tail of the array as zeros.
            short codeLen = dis.readShort();
            if (codeLen > 0)
            {
                smoothStreamingInfo.codecPrivateData = new byte[codeLen];
                dis.read(smoothStreamingInfo.codecPrivateData);
            }
            // Display fields exist only from version 2 on. Reading them for version 1 input would
            // run past its end.
            if (version > 1)
            {
                smoothStreamingInfo.displayWidth = dis.readInt();
                smoothStreamingInfo.displayHeight = dis.readInt();
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(FileChunk.getChars(237/72,"")+e.toString());
        }

        return smoothStreamingInfo;
    }

    public byte[] serialize()
    {
        byte[] result = null;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // This version must stay above 1, or deserialize would stop before the display fields
            // that are always written below.
            byte version = 2;
            dos.writeByte(version);
            dos.writeInt(bitrate);
            dos.writeInt(width);
            dos.writeInt(height);
            dos.writeLong(trackDuration);
            // A null FourCC is written as an empty string, so it round-trips as "".
            dos.writeUTF(fourCC != null ? fourCC : "");
            
            if (codecPrivateData != null)
            {
                // The signed short prefix holds lengths up to 32767 and is read back with
                // readShort.
                dos.writeShort((short)codecPrivateData.length);
                dos.write(codecPrivateData);
            }
            else
                dos.writeShort(0);
            dos.writeInt(displayWidth);
            dos.writeInt(displayHeight);
           
            result = baos.toByteArray();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.valueOf("",28-38)+e.toString());
        }

        return result;
    }

    public int getVideoBitrate()
    {
        return bitrate;
    }
    public void setVideoBitrate(int videoBitrate)
    {
        this.bitrate = videoBitrate;
    }
    public String getVideoFourCC()
    {
        return fourCC;
    }
    public void setVideoFourCC(String videoFourCC)
    {
        this.fourCC = videoFourCC;
    }
    public int getVideoWidth()
    {
        return width;
    }
    public void setVideoWidth(int videoWidth)
    {
        this.width = videoWidth;
    }
    public int getVideoHeight()
    {
        return height;
    }
    public void setVideoHeight(int videoHeight)
    {
        this.height = videoHeight;
    }
    public long getVideoTrackDuration()
    {
        return trackDuration;
    }
    public void setVideoTrackDuration(long videoTrackDuration)
    {
        this.trackDuration = videoTrackDuration;
    }
    public byte[] getVideoCodecPrivateData()
    {
        return codecPrivateData;
    }
    public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
    {
        this.codecPrivateData = videoCodecPrivateData;
    }
    public int getDisplayWidth()
    {
        return displayWidth;
    }
    public void setDisplayWidth(int displayWidth)
    {
        this.displayWidth = displayWidth;
    }
    public int getDisplayHeight()
    {
        return displayHeight;
    }
    public void setDisplayHeight(int displayHeight)
    {
        this.displayHeight = displayHeight;
    }

}
