/*
 * Keeps a list of typed index ranges and answers whether a type and index fall inside any of them.
 * The list is stored as a one-byte version, a range count, and then each range as a
 * length-prefixed byte block from that range's own serialize. Reading walks the same layout in the
 * same order. Write and read failures are logged and swallowed, so a bad buffer leaves whatever
 * ranges were read before the failure.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
    private static final Class<DvrManifestEntryRangeGroup> logClass = DvrManifestEntryRangeGroup.class;

    /**
     * Ranges stay in insertion order, which is the order isInRange checks and the order serialize
     * writes.
     */
    public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();

    public DvrManifestEntryRangeGroup() {
    }

    public synchronized void addRange(DvrManifestEntryRange range) {
        ranges.add(range);
    }

    /**
     * A range matches only when its type equals the given type and it contains the index; the scan
     * stops at the first match, e.g. type 1 at index 5 matches a type-1 range covering 3 to 9.
     */
    public synchronized boolean isInRange(int type, int index) {
        for(DvrManifestEntryRange range : ranges) {
            if (range.getType() == type && range.isInRange(index))
                return true;
        }
        return false;
    }

    /**
     * A group whose ranges all report empty counts as empty, just like a group with no ranges.
     */
    public synchronized boolean isEmpty() {
        if (ranges.isEmpty()) return true;
        for(DvrManifestEntryRange range : ranges) {
            if (!range.isEmpty())
                return false;
        }
        return true;
    }

    private final synchronized void writeRanges(DataOutputStream dos) {
        try
        {
            dos.writeByte(1);    // version

            // The count goes before the ranges so readRanges knows how many length-prefixed blocks
            // follow.
            dos.writeInt(ranges.size());

            for(DvrManifestEntryRange range : ranges) {
                byte[] serialized = range.serialize();
                dos.writeInt(serialized.length);
                dos.write(serialized);
            }

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 52+37)+e.toString());
            e.printStackTrace();
        }
    }

    public byte[] serialize() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        writeRanges(dos);
        return baos.toByteArray();
    }

    /**
     * Decoded ranges are appended to the ones already held rather than replacing them.
     */
    public void deserialize(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data);
        readRanges(buf);
    }

    private final synchronized void readRanges(ByteBuffer bb) {
        try
        {
            // The version byte is read only to move past it; its value is not checked.
            bb.get();  // version

            int count = bb.getInt();
            if(count > 0) {
                for(int i = 0; i < count; i++) {
                    int len = bb.getInt();
                    // An entry with a length of zero or less is skipped without reading any bytes,
                    // so no range is added for it.
                    if(len > 0) {
                        byte[] serialized = new byte[len];
                        bb.get(serialized, 0 , len);
                        DvrManifestEntryRange range = new DvrManifestEntryRange();
                        range.deserialize(serialized);
                        ranges.add(range);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A truncated buffer ends up here mid-loop; the log records the buffer capacity and
            // position at the point of failure.
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(-37-52, "") +bb.capacity()+""+bb.position()+Base64.valueOf("", (12+125))+e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Each range contributes its type, start index and end index, and the combined text is
        // then wrapped by the outer format.
        String str = "";
        for(DvrManifestEntryRange range : ranges) {
            str += String.format(FileChunk.getChars(611/(99+14), ""), range.getType(), range.getStartIndex(), range.getEndIndex());
        }
        str += "";
        return String.format(FileChunk.getChars(613/159, ""), str);
    }

}
