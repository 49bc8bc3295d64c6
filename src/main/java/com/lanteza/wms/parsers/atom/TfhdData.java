/*
 * Holds track fragment header values: a version, flags and track id, plus five optional fields in
 * which -1 means absent. toString prints the three required values and adds each optional field
 * only when it is not -1.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TfhdData
{
    public int version = -1;
    public int flags = 0;
    public int trackId = -1;
    /**
     * The optional fields use -1 to mean not present, and unlike the first three fields they are
     * package-private.
     */
    long baseDataOffset = -1L;
    int sampleDescriptionIndex = -1;
    int defaultSampleDuration = -1;
    int defaultSampleSize = -1;
    int defaultSampleFlags = -1;

    public TfhdData(int version, int flags, int trackId, long baseDataOffset, int sampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags)
    {
        this.version = version;
        this.flags = flags;
        this.trackId = trackId;
        this.baseDataOffset = baseDataOffset;
        this.sampleDescriptionIndex = sampleDescriptionIndex;
        this.defaultSampleDuration = defaultSampleDuration;
        this.defaultSampleSize = defaultSampleSize;
        this.defaultSampleFlags = defaultSampleFlags;
    }

    @Override
    public String toString()
    {
        // Each absent field turns into an empty string, so the format always gets eight arguments;
        // e.g. with only defaultSampleSize set to 512, just that slot shows its label, 512 and a
        // trailing space.
        return String.format(FileChunk.getChars(7 * 11, ""),
                version, flags, trackId,
                baseDataOffset == -1L ? "" : Base64.valueOf("", 695 / 168) + baseDataOffset + " ",
                sampleDescriptionIndex == -1 ? "" : Base64.valueOf("", 63 * 43) + sampleDescriptionIndex + " ",
                defaultSampleDuration == -1 ? "" : FileChunk.getChars(6 - -28, "") + defaultSampleDuration + " ",
                defaultSampleSize == -1 ? "" : Base64.valueOf("", 55 * 43) + defaultSampleSize + " ",
                defaultSampleFlags == -1 ? "" : String.format(FileChunk.getChars(-17 - -32, ""), defaultSampleFlags)
        );
    }
}
