package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public class DvrMbrUtils
{
	/**
	 * Chooses the time scale on which the stores of a playlist alignment are aligned: packet time when the packet
	 * times of all stores cover a common range, otherwise UTC time when every store has UTC times.
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		// With no list or fewer than two stores there is nothing to align against.
		if (stores == null || stores.size() < 2)
			return IDvrConstants.DvrTimeScale.PACKET_TIME;

		// Running intersection of the stores' packet ranges: the latest start and the earliest
		// end.
		long commonStart = Long.MIN_VALUE;
		long commonEnd = Long.MAX_VALUE;
		boolean allHaveUtc = true;
		boolean allHaveEntries = true;

		for (IDvrStreamStore store : stores)
		{
			IDvrManifest manifest = store == null ? null : store.getManifest();
			if (manifest == null)
			{
				allHaveEntries = false;
				continue;
			}

			int type = store.hasVideo() ? IVHost.CONTENTTYPE_VIDEO : IVHost.CONTENTTYPE_AUDIO;
			DvrManifestEntry firstEntry = manifest.getFirstEntry(type);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(type);
			if (firstEntry == null || lastEntry == null)
			{
				allHaveEntries = false;
				continue;
			}

			long packetStart = firstEntry.getPacketStartTime();
			// Example: ranges 0..10000 and 4000..12000 leave 4000..10000. Ranges 0..5000 and
			// 6000..9000 leave start 6000 above end 5000, so they do not overlap.
			long packetEnd = lastEntry.getPacketStartTime() + lastEntry.getDuration();
			commonStart = Math.max(commonStart, packetStart);
			commonEnd = Math.min(commonEnd, packetEnd);

			// A UTC start of 0 or less counts as missing.
			if (firstEntry.getUtcStartTime() <= 0 || lastEntry.getUtcStartTime() <= 0)
				allHaveUtc = false;
		}

		// A store with no manifest or no recorded entries forces packet time.
		if (!allHaveEntries || commonStart <= commonEnd)
			return IDvrConstants.DvrTimeScale.PACKET_TIME;

		if (allHaveUtc)
			return IDvrConstants.DvrTimeScale.UTC_TIME;

		return IDvrConstants.DvrTimeScale.PACKET_TIME;
	}
}
