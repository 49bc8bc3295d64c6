/*
 * Manifest entry of type 0 that carries an optional chunk artifact and a raw byte payload. Its
 * start and stop are both the DVR start timecode. In binary form it writes a version byte of 2,
 * then the common fields, then the artifact as length-prefixed container and name strings plus a
 * size, then the payload with a length prefix. The text form joins the base class prefix, the stop
 * time, the artifact text and the encoded payload.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
    private static final Class<DvrManifestOnMetadataEntry> logClass = DvrManifestOnMetadataEntry.class;

    protected DvrChunkArtifact artifact = null;
    protected byte[] data = null;

    public DvrChunkArtifact getDvrArtifact()
    {
        return artifact;
    }

    public DvrManifestOnMetadataEntry(int index, long dvrStartTimecode, long packetTimecode90, long utcTimecode, DvrChunkArtifact artifact, byte[] data) {
        // dvrStartTimecode is passed for both start and stop, so the stop written in the manifest
        // text equals the start.
        super(0, index, dvrStartTimecode, dvrStartTimecode, packetTimecode90, utcTimecode);
        this.artifact = artifact;
        this.data = data;
    }

    public byte[] getData()
    {
        return data;
    }

    @Override
    public void serialize(DataOutputStream dos)
    {
        try
        {
            dos.writeByte(2);
            dos.writeInt(type);
            dos.writeInt(index);
            dos.writeLong(dvrStart);
            dos.writeLong(packetTime);
            dos.writeLong(utcTime);

            // Without an artifact, three zero ints take the place of the container length, name
            // length and size, so the field count stays the same either way; with null artifact
            // and null data the record is 49 bytes.
            if(artifact != null)
            {
                dos.writeInt(artifact.container.length());
                // writeBytes emits one byte per char, so the length() prefix matches the number of
                // bytes written.
                dos.writeBytes(artifact.container);

                dos.writeInt(artifact.artifact.length());
                dos.writeBytes(artifact.artifact);

                dos.writeInt(artifact.size);
            }
            else
            {
                dos.writeInt(0);
                dos.writeInt(0);
                dos.writeInt(0);
            }

            // Null data and empty data both come out as a single zero length with no payload
            // bytes.
            if (data != null && data.length > 0)
            {
                dos.writeInt(data.length);
                dos.write(data);
            }
            else
            {
                dos.writeInt(0);
            }
        }
        catch (Exception e)
        {
            // A write failure is only logged, so the stream may hold a partly written entry.
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(63-46, "") + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public String getManifestRepresentation()
    {
        String tsEntry = String.format(FileChunk.getChars(33*37, ""), Base64.valueOf("", 17*13), dvrStop);
        String artifacts = getArtifactsTextRepresentation();
        String onMetadata = String.format(Base64.valueOf("", 55*7), FileChunk.getChars(451/125, ""), encodeBytes(data));

        return getCommonInitialTextRepString()  + tsEntry + artifacts + onMetadata  + Base64.valueOf("", 662/212);
    }

    protected String getArtifactsTextRepresentation()
    {
        String artifacts = "";

        // With no artifact this stays empty, and the manifest text leaves out the artifact part.
        if(artifact != null)
        {

            artifacts = String.format(FileChunk.getChars(-50 - -26, ""), Base64.valueOf("", 15*55), artifact.size, Base64.valueOf("", 552/124), artifact.artifact);
        }

        return artifacts;
    }

    @Override
    public String toString() {
        // The payload is reported by its length, or 0 when it is null.
        return String.format(FileChunk.getChars(1262/187, ""),
                FileChunk.getChars(31*53, ""), type, index, dvrStart, artifact, data != null ? data.length : 0);
    }
}
