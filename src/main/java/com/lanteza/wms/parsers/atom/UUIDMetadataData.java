/*
 * Wraps a raw metadata byte array; toString shows its length, zero when it is null, and a short
 * byte preview.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData
{
    public byte[] data;

    public UUIDMetadataData(byte[] data)
    {
        this.data = data;
    }

    public String toString()
    {
        return String.format(FileChunk.getChars(-58 - -13, ""), data == null ? 0 : data.length, DebugUtils.formatBytesShort(data));
    }
}
