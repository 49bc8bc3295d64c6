/*
 * Contract for readers that pull packets from a stored media item and write them out to a stream.
 * A reader receives its definition item and properties, is initialised with the application
 * instance, stream, media type, base path and name, then opened, and can be queried for duration,
 * length, path, extension and metadata. Positioning goes through rewind, seek, and getting or
 * setting a stream position, and packets are emitted either to an OutputStream with AMF response
 * objects or into a list of AMFPacket.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public void setProperties(WMSProperties properties);

	/**
	 * MediaReaderFactory calls this before setProperties, passing the same definition whose
	 * properties it copied into the reader's own set.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);

	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName);

	public void open(String basePath, String mediaName);

	public boolean isOpen();

	public void close();

	public long getDuration();

	public long getLength();

	public String getPath();

	public String getMediaExtension();

	public List getMetadata();

	public void rewind();

	public PlaylistSeekResult seek(long timecode, int seekType);

	public IMediaReaderStreamPosition getStreamPosition();

	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);

	public void startPlayback();

	/**
	 * Besides its output target, each write method takes a playlist cursor, write control, write
	 * results and a long array of report values, and returns an int.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] reportValues, FastPlaySettings fastPlaySettings, boolean playReset);

	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] reportValues, FastPlaySettings fastPlaySettings);

	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] reportValues, FastPlaySettings fastPlaySettings, boolean playReset);

	public int sendZeroLengthPacket(int type, int timecode, boolean absTimecode, IMediaStream stream, OutputStream out, AMFObj respAMFObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] reportValues, boolean playReset);
}
