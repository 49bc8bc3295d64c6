/*
 * Holds encryption parameters (algorithm id, IV size, key index and flags) in private fields and
 * the payload bytes in a public field, all for display.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

public class UUIDPlayReadyData
{
    private int version;
    private int algorithmId;
    private int ivSize;
    private int keyIndex;
    private int flags;
    public byte[] data;

    public UUIDPlayReadyData(int version, int algorithmId, int ivSize, int keyIndex, int flags, byte[] data)
    {
        this.version = version;
        this.algorithmId = algorithmId;
        this.ivSize = ivSize;
        this.keyIndex = keyIndex;
        this.flags = flags;
        this.data = data;
    }

    public String toString()
    {
        // The formatted text covers the algorithm id, IV size, key index, flags and a short
        // preview of the bytes.
        return String.format(FileChunk.getChars(31 * 55, ""), algorithmId, ivSize, keyIndex, flags, DebugUtils.formatBytesShort(data));
    }

}
