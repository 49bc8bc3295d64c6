/*
 * Keeps a movie atom's tracks in two independent views: an ordered list filled by addTrak and a
 * map by track id filled by putTrack. It also holds an optional udta atom and PlayReady media
 * info. Tracks are classified by matching each track's minf type against the audio, video and data
 * type lists, and per-kind counts and lookups walk the list in insertion order. The per-kind
 * getters also ask the track's sample table whether its format is valid for that kind, and reject
 * the track only when that check returns false.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
    /**
     * Each array lists the minf type strings accepted for one kind of track; the data kind accepts
     * two.
     */
    public static final String[] MINFTYPES_AUDIO = new String[] { FileChunk.getChars(429,"") };
    public static final String[] MINFTYPES_VIDEO = new String[] { FileChunk.getChars(-85,"") };
    public static final String[] MINFTYPES_DATA = new String[] { Base64.valueOf("$&$)",106), Base64.valueOf("",185) };
          
    /**
     * removeTrak changes only this list, so a track stays reachable through the id map after
     * removal.
     */
    List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
    Map<Integer,QTAtomtrak> tracksById = new HashMap<Integer,QTAtomtrak>();
    QTAtomudta udtaAtom = null;
    
    PlayReadyMediaInfo playReadyInfo = null;

     public QTAtommoov(String type, long offset, long size, long headerSize)
     {
          super(type, offset, size, headerSize);
     }

     public QTAtommoov(QTAtom copyAtom)
     {
          super(copyAtom.type, copyAtom.offset, copyAtom.size, copyAtom.headerSize);
     }

     /**
      * Putting a second track under an existing id replaces the first.
      */
     public void putTrack(int trackId, QTAtomtrak trackAtom)
     {
    	 tracksById.put(new Integer(trackId), trackAtom);
     }
     
     public QTAtomtrak getTrackById(int trackId)
     {
    	 return tracksById.get(new Integer(trackId));
     }
     
     public void addTrak(QTAtomtrak trakAtom)
     {
          tracks.add(trakAtom);
     }

     public QTAtomtrak removeTrak(int index)
     {
          return tracks.remove(index);
     }

     /**
      * An index at or past the end returns null, while a negative index lets ArrayList throw.
      */
     public QTAtomtrak getTrak(int index)
     {
    	 if (index < tracks.size())
    		 return tracks.get(index);
    	 return null;
     }

     public int getTrakCount()
     {
           return tracks.size();
     }

     public QTAtomudta getUdtaAtom()
     {
          return udtaAtom;
     }

     public void setUdtaAtom(QTAtomudta udtaAtom)
     {
          this.udtaAtom=udtaAtom;
     }
     
     /**
      * Null entries are skipped. Example: with tracks [video, audioA, audioB] and trackNumber 1
      * for audio, audioA is counted as 0 and audioB matches at 1. If trackNumber exceeds the
      * matches, the last matching track is returned, and null is returned only when nothing
      * matches.
      */
     public QTAtomtrak getTrackByMinf(String[] minfTypes, int trackNumber)
     {
    	Set<String> minfTypeSet = new HashSet<String>();
    	for(int s=0;s<minfTypes.length;s++)
    		minfTypeSet.add(minfTypes[s]);
    		
    	QTAtomtrak track=null;
    	
    	int count=0;
    	for(QTAtomtrak ctrack:this.tracks)
    	{
    		if (ctrack != null && minfTypeSet.contains(ctrack.getMinfType()))
    		{
    			track=ctrack;
    			if (trackNumber == count)
    				break;
    			count++;
    		}
    	}
    	return track;
     }
   
     public int getTrackCountByMinf(String[] minfTypes)
     {
    	Set<String> minfTypeSet = new HashSet<String>();
    	for(int s=0;s<minfTypes.length;s++)
    		minfTypeSet.add(minfTypes[s]);
    		
    	int count=0;
    	for(QTAtomtrak track:this.tracks)
    	{
    		if (track != null && minfTypeSet.contains(track.getMinfType()))
    			count++;
    	}
    	return count;
     }
  
     public int getVideoTrackCount()
     {
    	 return getTrackCountByMinf(MINFTYPES_VIDEO);
     }
     
     public int getAudioTrackCount()
     {
    	 return getTrackCountByMinf(MINFTYPES_AUDIO);
     }

     public int getDataTrackCount()
     {
    	 return getTrackCountByMinf(MINFTYPES_DATA);
     }

     public String getAudioTrackLanguage(int trackNumber)
     {
    	 QTAtomtrak track=null;
    	 
    	 track=getTrackByMinf(MINFTYPES_AUDIO,trackNumber);

		 // If the track or any atom on the path to the sample table is null, the
		 // NullPointerException is caught. In that case the track found by minf type is kept
		 // unchecked, or stays null if none was found.
		 try 
		 {
			 QTAtomstbl stblAtom=track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			 if (!stblAtom.isValidAudioFormat())
				 track=null;
		 }
		 catch (Exception e) 
		 {
			 // do nothing
		 }

    	 // An empty string stands for both no matching track and a failed format check.
    	 return track==null?"":track.getLanguageStr();
     }

     public String getDataTrackLanguage(int trackNumber)
     {
    	 QTAtomtrak track=null;
    	 
    	 track=getTrackByMinf(MINFTYPES_DATA,trackNumber);
    	 
		 try 
		 {
			 QTAtomstbl stblAtom=track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			 if (!stblAtom.isValidDataFormat())
				 track=null;
		 }
		 catch (Exception e) 
		 {
			 // do nothing
		 }

    	 return track==null?"":track.getLanguageStr();
     }

     public QTAtomtrak getVideoTrack(int trackNumber)
     {
    	 QTAtomtrak track=null;
    	 
    	 track=getTrackByMinf(MINFTYPES_VIDEO,trackNumber);
    	 
		 try 
		 {
			 QTAtomstbl stblAtom=track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			 if (!stblAtom.isValidVideoFormat())
				 track=null;
		 }
		 catch (Exception e) 
		 {
			 // do nothing
		 }
	     // The same swallowed-exception rule applies here and in the audio and data getters: only
	     // an explicit false from the format check turns a found track into null.
	     return track;
     }

     public QTAtomtrak getAudioTrack(int trackNumber)
     {
    	 QTAtomtrak track=null;
    	 
    	 track=getTrackByMinf(MINFTYPES_AUDIO,trackNumber);
    	 
		 try 
		 {
			 QTAtomstbl stblAtom=track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			 if (!stblAtom.isValidAudioFormat())
				 track=null;
		 }
		 catch (Exception e) 
		 {
			 // do nothing
		 }
	     return track;
     }

 	public QTAtomtrak getDataTrack(int trackNumber)
     {
    	 QTAtomtrak track=null;
    	 
    	 track=getTrackByMinf(MINFTYPES_DATA,trackNumber);
    	 
		 try 
		 {
			 QTAtomstbl stblAtom=track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			 if (!stblAtom.isValidDataFormat())
				 track=null;
		 }
		 catch (Exception e) 
		 {
			 // do nothing
		 }
	     return track;
     }

 	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo)
	{
		this.playReadyInfo=playReadyInfo;
	}
 	
}
