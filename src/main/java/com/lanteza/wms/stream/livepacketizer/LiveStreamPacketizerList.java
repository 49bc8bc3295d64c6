package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	private Map<String,LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String,LiveStreamPacketizerItem>();

	
	public LiveStreamPacketizerList() {
		
	}
	
	/**
	 * Returns a map of all of the LiveStreamPacketizerItem items defined in LiveStreamPacketizerList
	 *
	 * @return the map of LiveStreamPacketizerItem objects
	 */
	public Map<String,LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return this.liveStreamPacketizerDefs;
	}
	
	/**
	 * Returns a list of the names of all of the LiveStreamPacketizerItem objects defined in LiveStreamPacketizerList
	 *
	 * @return List of the names of all of the LiveStreamPacketizerItem objects defined in LiveStreamPacketizerList
	 */
	public List<String> getLiveStreamPacketizerNames()
	{
		return new ArrayList<String>(liveStreamPacketizerDefs.keySet());
	}
	
	/**
	 * Returns the LiveStreamPacketizerItem named by this specific name
	 *
	 * @return the LiveStreamPacketizerItem with this name
	 */
	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.get(name);
	}
	
	/**
	 * Determines if LiveStreamPacketizerList contains a LiveStreamPacketizerItem by this name
	 *
	 * @return LiveStreamPacketizerList contains a LiveStreamPacketizerItem by this name
	 */
	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.containsKey(name);
	}
		
	public String toString()
	{
		String ret="";
		ret = String.format(FileChunk.getChars(1090/171,""),this.liveStreamPacketizerDefs);
		
		return ret;
	}	

}
