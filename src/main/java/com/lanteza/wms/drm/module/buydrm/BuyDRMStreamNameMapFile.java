/*
 * Loads a text file of delimiter-separated pattern and alias lines into an ordered list and
 * answers lookups of a stream name against it. findMap first calls reloadIfNeeded, which rereads
 * the file when its modification time or length has changed, checking at most every two seconds.
 * While allExact holds, lookup uses a name-keyed map plus an optional trailing catch-all.
 * Otherwise every entry is tried in file order and the first hit wins. Hits come back as
 * BuyDRMStreamNameMapMatch objects, carrying captured groups when the pattern went through a
 * regex.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile {
	class StreamAlias {
		String	pattern = null;
		String	alias	= null;

		public StreamAlias(String pattern, String alias) {
			this.pattern = pattern;
			this.alias = alias;
		}

		@Override
		public String toString() {
			return FileChunk.getChars(148 / 32, "") + pattern + Base64.valueOf("", 512 / 101) + alias + FileChunk.getChars(21 + 46, "");
		}

	}

	private long				fileLastModified	= -1;
	private long				fileLength			= -1;
	private File				file				= null;
	/**
	 * Entries are kept in file order, and that order decides which entry wins during the scan in
	 * findMap.
	 */
	private List<StreamAlias>	aliases				= new ArrayList<StreamAlias>();
	/**
	 * Used only while allExact is true; load empties it as soon as the counted branch is taken for
	 * any non-trailing entry.
	 */
	private Map<String, StreamAlias> aliasByName = new HashMap<String, StreamAlias>();
	private boolean allExact = true;
	private boolean hasCatchAllLast = false;
	/**
	 * Holds -1 until the first check, so the first needReload call always looks at the file.
	 */
	private long lastReloadCheckTime = -1;

	public BuyDRMStreamNameMapFile(File file) {
		this.file = file;
		// Loading happens at once, and read errors are logged rather than thrown, so a bad file
		// leaves an empty mapping.
		load();
	}

	private final void load() {
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(FileChunk.getChars(962 / 233, "") + file.getAbsolutePath());

		// Resetting every collection and flag makes a reload replace the old mapping instead of
		// adding to it.
		aliases.clear();
		aliasByName.clear();
		allExact = true;
		hasCatchAllLast = false;
		BufferedReader br = null;
		String nameDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();
		try {
			br = new BufferedReader(new FileReader(file));
			String line;
			String pattern;
			String alias;
			int indexOfEquals;
			int exactCount = 0;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("") || line.length() == 0)
					continue;
				pattern = null;
				alias = null;
				// Splitting happens at the first delimiter only. A line without one leaves pattern
				// null and is skipped just below.
				indexOfEquals = line.indexOf(nameDelimeter);
				if (indexOfEquals >= 0) {
					pattern = line.substring(0, indexOfEquals).trim();
					alias = line.substring(indexOfEquals + 1).trim();
				}

				if (pattern == null || alias == null)
					continue;

				StreamAlias streamAlias = new StreamAlias(pattern, alias);
				this.aliases.add(streamAlias);

				boolean isPattern = pattern.indexOf("") >= 0;
				if (!isPattern)
					this.aliasByName.put(pattern, streamAlias);
				else
					exactCount++;
					
			}

			// a trailing catch-all is handled separately, so it does not count as a pattern
			if (this.aliases.size() > 0 && this.aliases.get(this.aliases.size() - 1).pattern.equals("")) {
				// Removing the trailing catch-all from the count lets a file of exact names
				// followed by one catch-all keep the fast map path.
				hasCatchAllLast = true;
				exactCount--;
			}
			
			// if even 1 pattern, fall back to checking all patterns in case one matches before a more exact pattern
			if (exactCount > 0) {
				// Emptying the map sends every lookup through the ordered scan in findMap.
				this.aliasByName.clear();
				allExact = false;
			}
			
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(Base64.valueOf("", 775 / 177) + file.getAbsolutePath() + Base64.valueOf("", -14 - -34) + this.aliasByName.size() + "" + this.aliases.size() + FileChunk.getChars(671 / 205, "") + allExact + FileChunk.getChars(8 - -21, "") + hasCatchAllLast);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.valueOf("", 415 / 67) + e.toString());
		}

		// Closing runs even after a read failure, because br is assigned before any line is read.
		try {
			if (br != null)
				br.close();
			br = null;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.valueOf("", 33 + 29) + e.toString());
		}

		// The time and length are recorded even when loading failed, so a broken file is not
		// reread until it changes again.
		fileLastModified = file.lastModified();
		fileLength = file.length();
	}

	private final void reloadIfNeeded() {
		if (needReload())
			load();
	}


	public boolean needReload() {
		// check file modified only every 2 seconds
		long curTime = System.currentTimeMillis();
		// A call within 2000 ms of the last check reports no change without touching the file. For
		// example, checks at 0 and 1500 ms skip the second, but a check at 2500 ms reads the file.
		if (lastReloadCheckTime >= 0 && (curTime - lastReloadCheckTime) <= 2000)
			return false;

		lastReloadCheckTime = curTime;
		
		// A change that leaves both the modification time and the length the same is not detected.
		return (fileLastModified != file.lastModified() || fileLength != file.length());
	}

	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias streamAlias) {

		BuyDRMStreamNameMapMatch nameMatch = null;
		
		String pattern = streamAlias.pattern;
		// For the catch-all, the whole stream name becomes the single wildcard match.
		if (pattern.equals("")) {
			nameMatch = new BuyDRMStreamNameMapMatch();
			nameMatch.pattern = streamAlias.pattern;
			nameMatch.alias = streamAlias.alias;
			nameMatch.wildcardMatches = new ArrayList<String>();
			nameMatch.wildcardMatches.add(streamName);
		} else {
			String regexPattern = pattern.replace("", FileChunk.getChars(51 * 43, "")).replace("", FileChunk.getChars(34 + 51, ""));
			Pattern p;
			Matcher m;

			p = Pattern.compile("" + regexPattern + "");
			m = p.matcher(streamName);
			// The first match found must span the whole name: a regex matching "live" rejects
			// "live2" because the match ends at 4, not 5.
			if (m.find() && m.start() == 0 && m.end() == streamName.length()) {
				nameMatch = new BuyDRMStreamNameMapMatch();
				nameMatch.pattern = streamAlias.pattern;
				nameMatch.alias = streamAlias.alias;

				// get matched groups
				if (m.groupCount() > 0) {
					nameMatch.wildcardMatches = new ArrayList<String>();
					for (int index = 0; index < m.groupCount(); index++) {
						nameMatch.wildcardMatches.add(m.group(index + 1));
					}
				}
			}
		}

		return nameMatch;
	}

	/**
	 * Synchronization keeps one caller's reload from interleaving with another caller's lookup on
	 * the same instance.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName) {
		reloadIfNeeded();
		BuyDRMStreamNameMapMatch nameMatch = null;
		
		if (!allExact) {
			for (StreamAlias streamAlias : aliases) {
				String pattern = streamAlias.pattern;
				if (pattern.indexOf("") >= 0) {
					nameMatch = matchAlias(streamName, streamAlias);
					// return the first match
					if (nameMatch != null)
						break;
				} else if (pattern.equals(streamName)) {
					// This exact comparison does not trim the name, unlike the map lookup below.
					nameMatch = new BuyDRMStreamNameMapMatch();
					nameMatch.pattern = streamAlias.pattern;
					nameMatch.alias = streamAlias.alias;
					break;
				}
			}
		} else {
			// The name is trimmed before the map lookup. If the map misses, the trailing
			// catch-all, when present, is tried.
			StreamAlias streamAlias = this.aliasByName.get(streamName.trim());
			if (streamAlias != null) {
				nameMatch = new BuyDRMStreamNameMapMatch();
				nameMatch.pattern = streamAlias.pattern;
				nameMatch.alias = streamAlias.alias;
			}
			else if (hasCatchAllLast)
				nameMatch = matchAlias(streamName, aliases.get(aliases.size() - 1));
		}

		// The result is null when no entry matched.
		return nameMatch;
	}
	
}
