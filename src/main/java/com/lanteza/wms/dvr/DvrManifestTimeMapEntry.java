/*
 * Manifest entry of type 998 that ties an entry index to a chunk index and a TimeMapRecord. Its
 * start and stop are both the DVR epoch time. The text form adds the chunk index, the record's DVR
 * time, and the record name when one is set. The binary form writes version 2, then type, index,
 * start, chunk index, packet time and UTC time, then the record bytes with a length prefix, or a
 * zero length when there is no record.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
    private static final Class<DvrManifestTimeMapEntry> logClass = DvrManifestTimeMapEntry.class;


    private TimeMapRecord timeMapRecord = null;
    private int chunkIndex = 0;

    public DvrManifestTimeMapEntry(int index, int chunkIndex, long dvrEpochTime, long packetTime, long utcTime, TimeMapRecord timeMapRecord) {
        // dvrEpochTime fills both start and stop.
        super(998, index, dvrEpochTime, dvrEpochTime, packetTime, utcTime);
        this.chunkIndex = chunkIndex;
        this.timeMapRecord = timeMapRecord;
    }

    public TimeMapRecord getTimeMapping() {
        return timeMapRecord;
    }

    public int getChunkIndex()
    {
        return chunkIndex;
    }

    @Override
    public String getManifestRepresentation()
    {
        // The text form reads timeMapRecord without a null check, so a record is required here,
        // while serialize accepts a null one.
        String tsEntry = String.format(FileChunk.getChars(-32 - -42, ""), FileChunk.getChars(32-7, ""), chunkIndex, FileChunk.getChars(-52 - -12, ""), timeMapRecord.dvrTime);

        String timeMapName = "";
        // An empty or missing name leaves out the name part entirely.
        if(!StringUtils.isEmpty(timeMapRecord.name))
            timeMapName = String.format(FileChunk.getChars(29*47, ""), FileChunk.getChars(27*29, ""), timeMapRecord.name);

        return getCommonInitialTextRepString() + tsEntry + timeMapName  + Base64.valueOf("", 91-67);
    }

    @Override
    public void serialize(DataOutputStream dos)
    {
        try {
            dos.writeByte(2);
            dos.writeInt(type);
            dos.writeInt(index);
            dos.writeLong(dvrStart);
            // chunkIndex sits between the start time and the packet time, so the field order
            // differs from the onMetadata entry, and readers must follow the layout for each type.
            dos.writeInt(chunkIndex);
            dos.writeLong(packetTime);
            dos.writeLong(utcTime);

            if(timeMapRecord == null)
                dos.writeInt(0);
            else
            {
                // The buffer is sized from the record's reported size, filled from offset 0, and
                // written after its length.
                int timeMapSize = timeMapRecord.getSerializeSize();
                byte [] serialize = new byte[timeMapSize];
                timeMapRecord.serialize(serialize, 0);

                dos.writeInt(timeMapSize);
                dos.write(serialize);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(17*23, "") +e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // The record is shown through its own toString.
        return String.format(Base64.valueOf("", 111+41), FileChunk.getChars(156/39, ""), type, index, dvrStart, chunkIndex, timeMapRecord);
    }
}
