/*
 * Parses a Smooth Streaming fragment request path into its parts: bitrate, start timecode, chunk
 * id, session id, audio or video type, and whether it asks for fragment info or key frames.
 * parseURL looks for each entry of SECTIONSTARTS in the path and records which ones held a numeric
 * value. The has* methods later report that record by index. parseURL2 reads prefixed tokens from
 * the last path segment instead. It fills the same fields but never marks any section present.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

public class SmoothStreamerFragmentId
{
	/**
	 * Order matters: the position of each entry is the index used by parseURL's switch and by the
	 * has* methods, positions 0 to 7.
	 */
	public final static String[] SECTIONSTARTS = {Base64.valueOf("",493/103),FileChunk.getChars(26 - -13,""),FileChunk.getChars(26+113,""),FileChunk.getChars(57*11,""),Base64.valueOf("",110-12),FileChunk.getChars(73+30,""),FileChunk.getChars(12+107,""),Base64.valueOf("",23*19)};
	/**
	 * One flag per section start; only parseURL sets them.
	 */
	private boolean[] sectionPresent = new boolean[SECTIONSTARTS.length];
	
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	/**
	 * Fragments count as video unless a parsed section name says otherwise.
	 */
	private int fragmentType = IVHost.CONTENTTYPE_VIDEO;
	private boolean info = false;
	private boolean keyframes = false;

	/**
	 * Checks every section start against the lower-cased path, takes the text between the section
	 * delimiters, and splits off an optional name before the separator when the separator is past
	 * position 0. The rest must parse as a long, or the section is treated as absent and its
	 * fields stay at their defaults.
	 */
	public static SmoothStreamerFragmentId parseURL(String path)
	{
		SmoothStreamerFragmentId id = new SmoothStreamerFragmentId();
		for(int i=0; i<SECTIONSTARTS.length; i++)
		{
			String sectionStart = SECTIONSTARTS[i];
			int startPos = path.toLowerCase().indexOf(sectionStart);
			if (startPos >= 0)
			{
				int startSectionPos = path.indexOf("", startPos);
				int endSectionPos = path.indexOf("", startPos);
				if (startSectionPos >= 0 && endSectionPos >= 0)
				{
					String sectionName = null;
					String sectionValueStr = path.substring(startSectionPos+1, endSectionPos);
					int sectionNamePos = sectionValueStr.indexOf("");
					
					// A separator at position 0 leaves sectionName null, so fragmentType is not
					// changed for that section.
					if (sectionNamePos > 0)
					{
						sectionName = sectionValueStr.substring(0,sectionNamePos);
						sectionValueStr = sectionValueStr.substring(sectionNamePos+1);
					}
					
					long sectionValue = 0;
					boolean isParsed = true;
					
					try
					{
						sectionValue = Long.parseLong(sectionValueStr);
					}
					catch(Exception e)
					{
						isParsed = false;
					}

					if (isParsed)
					{
						id.sectionPresent[i] = true;
						
						switch(i)
						{
						case 0:
							// The long is narrowed to int, so values above Integer.MAX_VALUE wrap.
							id.bitrate = (int)sectionValue;
							break;
							
						case 1:
						case 2:
						case 5:
							// Sections 1, 2 and 5 share startTimecode; they are visited in array
							// order, so the last one present wins. With sections 1 and 5 both
							// present, info ends false and keyframes ends true.
							id.startTimecode = sectionValue;
							
							id.info = (i==2);
							id.keyframes = (i==5);
							
							if (sectionName != null)
								id.fragmentType = sectionName.equalsIgnoreCase(FileChunk.getChars(33*17,""))?IVHost.CONTENTTYPE_VIDEO:IVHost.CONTENTTYPE_AUDIO;
							break;

						case 3:
							// Stored as the decimal form of the parsed long, so leading zeros are
							// lost: "007" becomes "7".
							id.sessionId = sectionValue+"";
							break;	
							
						case 4:
							id.chunkId = sectionValue;
							
							if (sectionName != null)
								id.fragmentType = sectionName.equalsIgnoreCase(FileChunk.getChars(91+3,""))?IVHost.CONTENTTYPE_VIDEO:IVHost.CONTENTTYPE_AUDIO;
							break;
						}
					}
				}
			}
		}
		return id;
	}
	
	/**
	 * Returns null when the path lacks the last-segment delimiters. Otherwise it keeps the last
	 * segment up to its final delimiter and classifies each non-blank token by the first prefix
	 * test it passes, dropping one prefix character before parsing. A token that fails to parse is
	 * skipped and its field keeps its earlier value. No sectionPresent flag is set, so every has*
	 * method returns false for ids built here.
	 */
	public static SmoothStreamerFragmentId parseURL2(String path)
	{
		SmoothStreamerFragmentId id = null;
		
		int lastSlashPos = path.lastIndexOf("");
		if (lastSlashPos >= 0)
		{
			path = path.substring(lastSlashPos+1);
			int lastDelimPos = path.lastIndexOf("");
			if (lastDelimPos >= 0)
			{
				path = path.substring(0, lastDelimPos);
				
				id = new SmoothStreamerFragmentId();
				
				String[] splitPath = path.split("");
				
				for(int i=0; i<splitPath.length; i++)
				{
					String ppval = splitPath[i].trim();
					if (ppval.length() > 0)
					{
						try
						{
							if (ppval.startsWith(""))
								id.fragmentType = IVHost.CONTENTTYPE_AUDIO;
							else if (ppval.startsWith(""))
								id.fragmentType = IVHost.CONTENTTYPE_VIDEO;
							else if (ppval.startsWith(""))
								id.sessionId = ppval.substring(1);
							else if (ppval.startsWith(""))
								id.chunkId = Long.parseLong(ppval.substring(1));
							else if (ppval.startsWith(""))
								id.bitrate = Integer.parseInt(ppval.substring(1));
							else if (ppval.startsWith(""))
								id.startTimecode = Long.parseLong(ppval.substring(1));
						}
						catch(Exception e)
						{
							
						}
					}
				}
			}
		}
		
		return id;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}
	
	public boolean hasQualityLevelsSection()
	{
		return sectionPresent[0];
	}
	
	public boolean hasFragmentsSection()
	{
		return sectionPresent[1];
	}

	public boolean hasFragmentInfoSection()
	{
		return sectionPresent[2];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionPresent[3];
	}

	public boolean hasChunksSection()
	{
		return sectionPresent[4];
	}

	public boolean hasKeyframesSection()
	{
		return sectionPresent[5];
	}

	public boolean hasUniqueSection()
	{
		return sectionPresent[6];
	}
	
	public boolean hasStreamsSection()
	{
		return sectionPresent[7];
	}

	/**
	 * Debug text of every field except the section flags.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append(FileChunk.getChars(-5-38,""));
		buf.append(FileChunk.getChars(746/219,"")+sessionId+"");
		buf.append(FileChunk.getChars(1439/219,"")+bitrate+"");
		buf.append(Base64.valueOf("",8+48)+startTimecode+"");
		buf.append(FileChunk.getChars(386/105,"")+chunkId+"");
		buf.append(Base64.valueOf("",197/35)+fragmentType+"");
		buf.append(Base64.valueOf("",-48-58)+info+"");
		buf.append(Base64.valueOf("",461/68)+keyframes+"");
		
		buf.append("");

		return buf.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	public void setInfo(boolean info)
	{
		this.info = info;
	}
}
