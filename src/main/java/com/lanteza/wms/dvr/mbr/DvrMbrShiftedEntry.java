/*
 * Holds one manifest entry of a store together with an index and start and stop values, all as
 * public mutable fields, and formats them into a single string for logging.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrShiftedEntry
{
    public IDvrStreamStore store;
    public DvrManifestEntry entry;

    public long start;
    public long stop;
    public long index;

    public DvrMbrShiftedEntry(IDvrStreamStore store, DvrManifestEntry entry, long index, long start, long stop)
    {
        this.store = store;
        this.entry = entry;
        this.index = index;
        this.start = start;
        this.stop = stop;
    }

    /**
     * The store must be non-null here because its stream name is read.
     */
    @Override
    public String toString()
    {
        return String.format(Base64.valueOf("", 26 + 69), 
                this.index,
                this.start,
                this.stop,
                this.store.getStreamName(), 
                this.entry);
    }
}
