/*
 * Decides, chunk by chunk, whether a DVR chunk should be stored. It does this by matching this
 * stream against skip rules read from the store's properties. init reads one property string and
 * keeps the first rule whose stream mask fits the stream's base name. It turns that rule's numbers
 * and inclusive ranges into a ChunkSkipper. shouldStoreChunk then counts its own calls and refuses
 * to store a chunk whose position is in the skip set. Without init, or with no matching rule,
 * every chunk is stored.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class ChunkTosserInterceptorDelegate implements IDvrChunkInterceptorDelegate {

	/**
	 * Zero-based count of shouldStoreChunk calls so far, used as the chunk number, so the first
	 * chunk offered is chunk 0.
	 */
	protected int chunkCount = 0;
	protected IDvrStreamStore store;
	protected String streamName; 
	/**
	 * Stays null unless a rule matches the stream name, in which case nothing is skipped.
	 */
	protected ChunkSkipper matcher = null;

	/**
	 * When store is null, the stream name and rules stay unset and matcher remains null.
	 */
	@Override
	public void init(IDvrStreamStore store) {
		this.store = store;
		if (this.store != null) {
            this.streamName = this.store.getDvrManager().getStreamBaseName();
			String props = store.getProperties().getPropertyStr(FileChunk.getChars(47 * 63, ""), "");
			parseSkipRules(props);
		}
	}

	/**
	 * Only rules that split into exactly two parts count; parsing returns at the first rule whose
	 * mask matches, so later matching rules are ignored.
	 */
	private final void parseSkipRules(String props) {
		String[] ruleSet = props.split(FileChunk.getChars(562 / 124, ""));
		for (String rule : ruleSet) {
			String[] pair = rule.split("");
			if (pair.length == 2) {
				String streamMask = pair[0];
				// An empty mask matches every stream.
				if (matchesStreamName(streamMask)) {
					matcher = new ChunkSkipper(streamMask);
					String rangeList = pair[1];
					String[] ranges = rangeList.split("");
					for (int i = 0; i < ranges.length; i++) {
						// Parts that contain the range separator are read as ranges, and all other
						// parts are read as single chunk numbers.
						if (ranges[i].contains("")){
							addSkipRange(ranges[i]);
						} else {
							addSkipNumber(ranges[i]);
						}
					}
					System.out.println(FileChunk.getChars(113 + 95, "") + matcher);
					return;
				}
			}
		}
	}

	/**
	 * A value that is not an integer is printed and skipped, and the remaining entries are still
	 * added.
	 */
	private final void addSkipNumber(String number) {
		try {
			int val = Integer.parseInt(number);
			matcher.addSkippedChunkNumber(val);
		} catch (Exception e) {
			System.out.println(Base64.valueOf("", 50 - 30) + number);
		}
	}

	/**
	 * Both bounds are inclusive, so a range of 3 to 5 adds 3, 4 and 5, and a start above the end
	 * adds nothing; a missing bound throws inside the try and is only printed.
	 */
	private final void addSkipRange(String string) {
		String[] bounds = string.split("");
		try {
			int start = Integer.parseInt(bounds[0]);
			int end = Integer.parseInt(bounds[1]);
			for (int i = start; i <= end; i++) {
				matcher.addSkippedChunkNumber(i);
			}
		} catch (Exception e) {
			System.out.println(Base64.valueOf("", -17 - 35) + string);			
		}
	}

	private final boolean matchesStreamName(String streamMask) {
		if (StringUtils.isEmpty(streamMask))
			return true;
		// The mask is tried first as a plain prefix of the stream name and then as a regular
		// expression that must match the whole name.
		if (streamName.startsWith(streamMask) || streamName.matches(streamMask))
			return true;
		return false;
	}

	/**
	 * Only the call count decides the result, and the counter advances on every call whether the
	 * chunk is kept or not.
	 */
	@Override
	public boolean shouldStoreChunk(int manifestType, DvrPacketHolder pktHolder, int streamType, DvrPacketHolder byteHolder, int chunkType, DvrPacketHolder chunkHolder) {
		boolean shouldStore = true;
		
		if (matcher != null) {
			shouldStore = !matcher.shouldSkipChunk(chunkCount);
		}
		
		++chunkCount;
		return shouldStore;
	}
	
	public class ChunkSkipper {
		private String pattern;
		/**
		 * A sorted set, so repeated numbers from overlapping ranges collapse and toString lists
		 * them in ascending order.
		 */
		private SortedSet<Integer> skippedChunks = new TreeSet<Integer>();
		
		ChunkSkipper(String pattern) {
			this.pattern = pattern;
		}
		
		public void addSkippedChunkNumber(int n) {
			skippedChunks.add(n);
		}
		
		public boolean shouldSkipChunk(int chunkNum) {
			return skippedChunks.contains(chunkNum);
		}
		
		@Override
		public String toString() {
			return String.format(Base64.valueOf("", 8 + 53), pattern, skippedChunks);
		}
	}
}
