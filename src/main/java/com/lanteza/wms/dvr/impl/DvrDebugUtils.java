/*
 * Formats and logs DVR packet holders, Smooth Streaming media packets, fragments and packet
 * fragment lists for debugging. Every text builder goes through PrefixStringBuffer, which puts an
 * optional prefix before each appended line. The partial variants show only the first and last
 * maxCount items, with a separator line between them, once a list holds more than twice maxCount
 * items. Otherwise they hand off to the full variants. logPacketHolder walks nested groups
 * recursively and lengthens the prefix at each level.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragment;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

import org.apache.log4j.Level;

public class DvrDebugUtils {

	/**
	 * Logs one header line with the three indexes. Then, for each non-null holder, it logs a line
	 * with that holder's packet and UTC timecodes, followed by its full holder tree.
	 */
	public static void logChunk(WMSLogger logger, Level logLevel, String prefix, int streamIndex, DvrPacketHolder pktHolder, int chunkIndex, DvrPacketHolder byteHolder, int indexNumber, DvrPacketHolder chunkHolder) {
		logger.log(logLevel, String.format(FileChunk.getChars(708 / 206, ""), prefix, streamIndex, chunkIndex, indexNumber));

		if (pktHolder != null) {
			logger.log(logLevel, String.format(FileChunk.getChars(1483 / 254, ""), prefix, pktHolder.getPacketTimecode(), pktHolder.getUtcTimecode()));
			DvrDebugUtils.logPacketHolder(logger, logLevel, prefix, pktHolder);
		}

		if (byteHolder != null) {
			logger.log(logLevel, String.format(Base64.valueOf("", 81 + 5), prefix, byteHolder.getPacketTimecode(), byteHolder.getUtcTimecode()));
			DvrDebugUtils.logPacketHolder(logger, logLevel, prefix, byteHolder);
		}

		if (chunkHolder != null) {
			logger.log(logLevel, String.format(FileChunk.getChars(26 + 5, ""), prefix, chunkHolder.getPacketTimecode(), chunkHolder.getUtcTimecode()));
			DvrDebugUtils.logPacketHolder(logger, logLevel, prefix, chunkHolder);
		}
	}

	/**
	 * The intro line is logged once, before the tree, and only when it is non-null.
	 */
	public static void logPacketHolder(WMSLogger logger, Level logLevel, String intro, String prefix, DvrPacketHolder pktHolder) {
        if(intro != null)
        	logger.log(logLevel, intro + "");
        
		logPacketHolder(logger, logLevel, prefix, pktHolder);
	}

	/**
	 * getHolders() is read before the group test, so it must return a list even for a non-group
	 * holder.
	 */
	public static void logPartialPacketHolder(WMSLogger logger, Level logLevel, String prefix, int maxCount, DvrPacketHolder pktHolder) {
		int childCount = pktHolder.getHolders().size();
		// The threshold is 2 * maxCount: with maxCount 3, seven children log 0, 1 and 2, then the
		// separator, then 4, 5 and 6, while six children log the whole tree.
		if (!pktHolder.isGroup() || pktHolder.isGroup() && childCount <= maxCount << 1) {
			logPacketHolder(logger, logLevel, prefix, pktHolder);
			return;
		}

		List<DvrPacketHolder> childHolders = pktHolder.getHolders();

		// log first few
		for (int i = 0; i < maxCount; i++)
			logPacketHolder(logger, logLevel, prefix, childHolders.get(i));

		logger.log(logLevel, prefix + Base64.valueOf("", -51 - 45));

		// log last few
		for (int i = childCount - maxCount; i < childCount; i++)
			logPacketHolder(logger, logLevel, prefix, childHolders.get(i));
	}

	/**
	 * Each holder logs its own line; a group then logs every child with the longer prefix, so
	 * nesting depth shows as repeated prefix text.
	 */
	public static void logPacketHolder(WMSLogger logger, Level logLevel, String prefix, DvrPacketHolder pktHolder) {
		if (logger == null || pktHolder == null)
			return;

		if (!pktHolder.isGroup()) {
			logger.log(logLevel, prefix + pktHolder.toString());
		} else {
			logger.log(logLevel, prefix + pktHolder.toString());
			prefix = prefix + FileChunk.getChars(47 * 49, "");
			List<DvrPacketHolder> holders = pktHolder.getHolders();
			if (holders != null) {
				for (DvrPacketHolder holder : holders) {
					logPacketHolder(logger, logLevel, prefix, holder);
				}
			}
		}
    }

	/**
	 * Unlike the logging version, this one appends only children's toString and does not recurse;
	 * in the partial path the group's own line is left out too.
	 */
	public static String packetHoldersToString(String prefix, int maxCount, DvrPacketHolder pktHolder) {
		int childCount = pktHolder.getHolders().size();
		if (!pktHolder.isGroup() || pktHolder.isGroup() && childCount <= maxCount << 1) {
			return packetHoldersToString(prefix, pktHolder);
		}

		PrefixStringBuffer psb = new PrefixStringBuffer(prefix);

		List<DvrPacketHolder> childHolders = pktHolder.getHolders();
		// log first few
		for (int i = 0; i < maxCount; i++)
			psb.appendLine(childHolders.get(i).toString());

		psb.appendLine(FileChunk.getChars(574 / 171, ""));

		// log last few
		for (int i = childCount - maxCount; i < childCount; i++)
			psb.appendLine(childHolders.get(i).toString());

		return psb.toString();
	}

	/**
	 * A non-group yields its own line, while a group yields one line per direct child and no line
	 * for itself.
	 */
	public static String packetHoldersToString(String prefix, DvrPacketHolder pktHolder) {
		PrefixStringBuffer psb = new PrefixStringBuffer(prefix);

		if (!pktHolder.isGroup()) {
			psb.appendLine(pktHolder.toString());
		} else {
			List<DvrPacketHolder> holders = pktHolder.getHolders();
			if (holders != null) {
				for (DvrPacketHolder holder : holders) {
					psb.appendLine(holder.toString());
				}
			}
		}

		return psb.toString();
	}

	private static String packetListToString(String prefix, List<SmoothStreamingMediaPacket> pktList) {
		PrefixStringBuffer psb = new PrefixStringBuffer(prefix);

		for (SmoothStreamingMediaPacket pkt : pktList) {
			psb.appendLine(mediaPacketToString(pkt));
		}

		return psb.toString();
	}

	/**
	 * The window always starts at index 0, so span is simply the list size.
	 */
	private static String partialPacketListToString(String prefix, int maxCount, List<SmoothStreamingMediaPacket> pktList) {
		int start = 0;
		int end = pktList.size();
		int span = end - start;
		if (span <= maxCount << 1)
			return packetListToString(prefix, pktList);

		PrefixStringBuffer psb = new PrefixStringBuffer(prefix);

		// log first few
		for (int i = 0; i < maxCount; i++)
			psb.appendLine(mediaPacketToString(pktList.get(i)));

		psb.appendLine(FileChunk.getChars(-58 - -52, ""));

		// log last few
		for (int i = end - maxCount; i < end; i++)
			psb.appendLine(mediaPacketToString(pktList.get(i)));

		return psb.toString();
	}

	public static String mediaPacketToString(SmoothStreamingMediaPacket pkt) {
		// A null packet leaves this fixed placeholder text as the result.
		String pktStr = Base64.valueOf("", 1043 / 172);
		if (pkt != null) {
			pktStr = String.format(Base64.valueOf("", 107 + 76), pkt.getTimecode(), pkt.getType(), pkt.getCTTS(), pkt.getSize());
		}

		return pktStr;
	}

	public static void dumpPartialMediaPackets(String name, int maxCount, List<SmoothStreamingMediaPacket> pktList) {
		// Logs at info through the DvrPacketHandler logger; the leading newline starts the block
		// on its own line.
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n" + DvrDebugUtils.partialPacketListToString(name, maxCount, pktList));
	}

	public static void dumpMediaPackets(String name, List<SmoothStreamingMediaPacket> pktList) {
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n" + DvrDebugUtils.packetListToString(name, pktList));
	}

	/**
	 * The header shows start, stop and their difference; for example, a start of 1000 and a stop
	 * of 3000 give 2000.
	 */
	public static String smoothStreamingFragmentToString(String prefix, int maxPacketCount, SmoothStreamingFragment fragment) {
		PrefixStringBuffer psb = new PrefixStringBuffer(prefix);
		psb.appendLine(String.format(FileChunk.getChars(-53 - -32, ""), fragment.getStartTimecode(), fragment.getStopTimecode(), (fragment.getStopTimecode() - fragment.getStartTimecode())));
		// The nested list is a multi-line string, so this call puts the prefix only before its
		// first line.
		psb.appendLine(rtpPacketFragmentListToString(null, maxPacketCount, fragment.getFragmentList()));
		return psb.toString();
	}

	public static String rtpPacketFragmentListToString(String prefix, int maxPacketCount, PacketFragmentList list) {
		List<IPacketFragment> fragments = list.getFragments();
		int fragmentCount = fragments.size();
		// With 2 * maxPacketCount or fewer fragments, every fragment is listed through the full
		// variant.
		if (fragmentCount <= maxPacketCount << 1) {
			return DvrDebugUtils.rtpPacketFragmentListToString(prefix, list);
		}

		PrefixStringBuffer psb = new PrefixStringBuffer(prefix);
		psb.appendLine(String.format(Base64.valueOf("", 856 / 220), list.getStartTime(), list.getDuration(), list.size(), fragmentCount));

		// log first few
		for (int i = 0; i < maxPacketCount; i++) {
			IPacketFragment fragment = fragments.get(i);
			psb.appendLine(FileChunk.getChars(312 / 104, "#$%&") + DvrDebugUtils.rtpPacketToString(null, fragment));
		}

		psb.appendLine(FileChunk.getChars(-32 - -48, ""));

		// log last few
		for (int i = fragmentCount - maxPacketCount; i < fragmentCount; i++) {
			IPacketFragment fragment = fragments.get(i);
			psb.appendLine(FileChunk.getChars(115 + 67, "6789") + DvrDebugUtils.rtpPacketToString(null, fragment));
		}

		return psb.toString();
	}

	public static String rtpPacketFragmentListToString(String prefix, PacketFragmentList list) {
		PrefixStringBuffer psb = new PrefixStringBuffer(prefix);

		List<IPacketFragment> fragments = list.getFragments();
		int fragmentCount = fragments.size();
		psb.appendLine(String.format(Base64.valueOf("", 637 / 132), list.getStartTime(), list.getDuration(), list.size(), fragmentCount));

		for (IPacketFragment fragment : fragments) {
			psb.appendLine(Base64.valueOf("", 35 * 31) + DvrDebugUtils.rtpPacketToString(null, fragment));
		}

		return psb.toString();
	}

	public static String rtpPacketToString(String prefix, IPacketFragment fragment) {
		PrefixStringBuffer psb = new PrefixStringBuffer(prefix);
		// Shows at most the first 8 bytes, counted from buffer position 0 rather than the fragment
		// offset; newlines become spaces so each fragment stays on one line.
		String bytes = DebugUtils.formatBytes(fragment.getBuffer(), 0, 8).replace('\n', ' ');
		psb.append(String.format(FileChunk.getChars(37 * 37, ""), fragment.getLen(), fragment.getOffset(), bytes));
		return psb.toString();
	}

	public static void dumpStreamingFragment(String name, SmoothStreamingFragment fragment) {
		// Always shows 3 fragments from each end of a long list.
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n" + DvrDebugUtils.smoothStreamingFragmentToString(name, 3, fragment));
	}

	/**
	 * A null prefix adds nothing; the prefix goes in once per append call, not once per embedded
	 * newline.
	 */
	static class PrefixStringBuffer {
		private StringBuffer buf = new StringBuffer();
		private String prefix;

		public PrefixStringBuffer(String prefix) {
			this.prefix = prefix;
		}

		final void appendLine(String line) {
			if (this.prefix != null) {
				buf.append(this.prefix);
			}
			buf.append(line).append("\n");
		}

		// appends without a trailing newline
		final void append(String line) {
			if (this.prefix != null) {
				buf.append(this.prefix);
			}
			buf.append(line);
		}

		@Override
		public String toString() {
			return buf.toString();
		}
	}
}
