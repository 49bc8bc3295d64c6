/*
 * Extends the H.264 media cursor so its data track comes from a timed-text provider rather than
 * from the file. With a provider, the data cursor is a QTDataCursorCaptionProvider over one
 * language's captions; without one, the inherited data cursor is set up. To convert a data sample,
 * the sample number is mapped to a timecode through that cursor and the provider is asked for
 * captions at exactly that time. The matching caption is serialized as an AMF list: the text type,
 * then an object holding text, track index and language id.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.IQTDataDataToAMF;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

import java.util.TreeMap;

public class H264CursorCaptionProvider extends H264Cursor implements IQTDataDataToAMF
{
	private ITimedTextProviderAMF captionProvider;
	private String languageName = "";
	/**
	 * -1 means not yet resolved; getTrackIndex fills it in on first use and keeps that value for
	 * later calls.
	 */
	private int trackIndex = -1;
	
	public H264CursorCaptionProvider(ITimedTextProviderAMF captionProvider, String languageName, QTAtomtrak videoTrackAtom, QTAtomtrak audioTrackAtom)
	{
		super(videoTrackAtom, audioTrackAtom, null);
		this.languageName = languageName;
		this.captionProvider = captionProvider;
		initCaptionCursors();
	}
	
	public H264CursorCaptionProvider(ITimedTextProviderAMF captionProvider, String languageName, QTAtomtrak videoTrackAtom, QTAtomtrak audioTrackAtom,  int cursorType)
	{
		super(videoTrackAtom, audioTrackAtom, null, cursorType);
		this.languageName = languageName;
		this.captionProvider = captionProvider;
		initCaptionCursors();
	}
	
	/**
	 * The data cursor is chosen before the video and audio cursors are set up, and takes the
	 * cursorType inherited from the base class.
	 */
	private final void initCaptionCursors()
	{
		if (captionProvider == null)
		{
			initDataCursor();
		}
		else
		{
			dCursor = new QTDataCursorCaptionProvider(languageName, captionProvider);
			
			if (dCursor != null)
				dCursor.setCursorType(cursorType);
			
			if (dCursor == null)
				dAtEnd = true;
		} 
		
		initVideoCursor();
		initAudioCursor();
	}
	

	protected int getTrackIndex()
	{
		if (trackIndex == -1)
		{
			// 99 remains the index when the provider has no rendition for this language.
			trackIndex = 99;
			TimedTextLanguageRenditionAMF  langRendition = captionProvider.getLanguageRenditionAMF(languageName);
			if (langRendition != null)
				trackIndex = langRendition.getTrackIndex();
		}
		return trackIndex;
	}
	
	public byte[] dataDataToAMF(long lCurSample, QTAtomtrak dataTrackAtom,	byte[] dataBufferPayload, int dataSize, int startOfs)
	{
		byte[] dataBufferAMF = null;
		AMFDataList amfList = null;
		
		// Start and end of the query are the same timecode, so sample 3 mapping to 12000 asks for
		// captions at 12000 only.
		long currentTimecode = dCursor.sampleToTimecode(lCurSample);
		TreeMap<Long, TimedTextAMF> timedTextMap = new TreeMap<Long, TimedTextAMF>();
		
		TimedTextAMFDataSet timedTextAMFList = captionProvider.getTimedTextAMF(languageName, currentTimecode, currentTimecode);
		
		if (timedTextAMFList != null)
		{
			timedTextMap.putAll(timedTextAMFList.getTimedTextMap());
			// An empty result yields null, so no data payload is produced for this sample.
			if (timedTextMap.isEmpty())
				return null;
			
			// The caption is looked up by its exact timecode key within the returned set.
			TimedTextAMF timedTextAMF = timedTextMap.get(currentTimecode);
			amfList = buildAMFList(timedTextAMF, getTrackIndex());
			
			if (amfList != null)
				dataBufferAMF = amfList.serialize(0);
			
		}

		return dataBufferAMF;
	}
	
	private final AMFDataList buildAMFList(TimedTextAMF timedTextAMF, int trackIndex)
	{
		AMFDataList amfList = new AMFDataList();
		AMFDataObj amfObj = new AMFDataObj(); 
		
		amfList.add(new AMFDataItem(timedTextAMF.getTextType()));
		amfList.add(amfObj);
		
		amfObj.put(FileChunk.getChars(712 / 147, ""), new AMFDataItem(timedTextAMF.getText()));
		amfObj.put(FileChunk.getChars(33 - 1, ""), new AMFDataItem(trackIndex));
		amfObj.put(Base64.valueOf("", 85 + 97), new AMFDataItem(timedTextAMF.getLanguageId()));
		
		return amfList;
	}

}
