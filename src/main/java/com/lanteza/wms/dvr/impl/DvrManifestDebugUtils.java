/*
 * Writes DVR manifest contents to the log for debugging. dumpManifest dumps five fixed channels of
 * a manifest, and dumpChannelManifest walks one channel's index map. dumpManifestEntry logs a
 * single entry prefixed by its label. The overloads without a flag default to the consolidated
 * view, which shortens channels with many entries.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;
import java.util.Set;

/**
 * This class is for debugging purposes only
 *
 */
public class DvrManifestDebugUtils
{

    private static final Class<DvrManifestDebugUtils> logClass = DvrManifestDebugUtils.class;

    public static void dumpManifest(String label, IDvrManifest manifest, boolean consolidatedView)
    {
        // Channels are dumped in this fixed order. Each returned channel must be non-null, because
        // dumpChannelManifest reads its index map directly.
        dumpChannelManifest(label, manifest.getManifestChannel(0), consolidatedView);
        dumpChannelManifest(label, manifest.getManifestChannel(999), consolidatedView);
        dumpChannelManifest(label, manifest.getManifestChannel(998), consolidatedView);
        dumpChannelManifest(label, manifest.getManifestChannel(IVHost.CONTENTTYPE_VIDEO), consolidatedView);
        dumpChannelManifest(label, manifest.getManifestChannel(IVHost.CONTENTTYPE_AUDIO), consolidatedView);
    }

    public static void dumpManifest(String label, IDvrManifest manifest)
    {
        dumpManifest(label, manifest, true);
    }

    
    public static void dumpChannelManifest(String label, IDvrChannelManifest channel)
    {
        dumpChannelManifest(label, channel, true);
    }
    
    public static void dumpChannelManifest(String label, IDvrChannelManifest channel, boolean consolidatedView)
    {
        boolean truncate = false;
        Set<? extends Map.Entry<?, ?>> dataSet = channel.getIndexMap().entrySet();
        int dataSize = dataSet.size();
        // The consolidated view truncates only channels with more than two entries; shorter
        // channels are always printed in full.
        if (consolidatedView && dataSize > 2)
        {
            truncate = true;
        }

        // Starting at -1 makes counter the zero-based position once it is incremented. When
        // truncating, position 0 and the last position are printed, position 1 becomes a single
        // marker line, and the rest are skipped. For example, with five entries 0 is printed, 1
        // becomes the marker, 2 and 3 are skipped, and 4 is printed.
        int counter = -1;
        for (Map.Entry<?, ?> entry : dataSet)
        {
            counter++;
            if (truncate)
            {
                if (counter == 1)
                {
                    WMSLoggerFactory.getLogger(logClass).info(label + Base64.valueOf("", 61 * 37));
                    continue;
                }
                else if (counter >= 1 && counter < dataSize - 1)
                {
                    continue;
                }
            }

            dumpManifestEntry(label, (DvrManifestEntry) entry.getValue());
             
        }
    }

    public static void dumpManifestEntry(String label, DvrManifestEntry manifest)
    {
        WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(31 * 9, ""), label, manifest));
    }

}
