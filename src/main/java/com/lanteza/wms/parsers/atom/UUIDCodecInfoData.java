/*
 * Pairs a type number and a codec number with codec details, and prints all three together for
 * display.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
    public int type;
    public int codec;
    public IMediaCodecInfo codecInfo;

    public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
    {
        this.type = type;
        this.codec = codec;
        this.codecInfo = codecInfo;
    }

    public String toString()
    {
        return String.format(Base64.valueOf("", 95 - 39), type, codec, codecInfo);
    }
}
