/*
 * Collects CEA-608 caption entries in start-time order, with construction and additions
 * synchronized on the instance.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextCEA608Set {

	private static final Object	label	= FileChunk.getChars(105 - 38, "");
	
	/**
	 * Keyed by start time, so a later entry with the same start time replaces the earlier one.
	 */
	private SortedMap<Long, TimedTextCEA608> entries = new TreeMap<Long, TimedTextCEA608>();
	
	
	public TimedTextCEA608Set() {
	}

	public TimedTextCEA608Set(List<TimedTextCEA608> entries) {
		synchronized(this) {
			if(entries != null) {
				for(TimedTextCEA608 entry : entries) {
					this.entries.put(entry.getStartTime(), entry);
				}
			}
		}
	}

	public void add(TimedTextCEA608 entry) {
		synchronized(this) {
			entries.put(entry.getStartTime(), entry);
		}
	}

	/**
	 * Returns the live map itself, so callers that change or iterate it are not covered by this
	 * lock.
	 */
	public synchronized SortedMap<Long, TimedTextCEA608> getCEA608TimedText() {
		return entries;
	}
	
	@Override
	public String toString() {
		return String.format(Base64.valueOf("", 9 - -9), label, entries);
	}
	
}
