/*
 * Passes every RTP and RTCP packet to a wrapped de-packetizer and, while a record file is open,
 * also appends each packet to it. startup opens one file per stream and RTP input port, and
 * shutdown closes it. Each record is a marker string, the payload length, the ms elapsed since the
 * first recorded packet, then the payload; RTP and RTCP records use different markers. lock
 * serializes writes with opening and closing the file.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private File recordFile = null;
	private RandomAccessFile recordFileStream = null;
	private Object lock = new Object();
	/**
	 * Shared by RTP and RTCP writes, so both kinds of record use one timeline starting at
	 * whichever packet is written first.
	 */
	private long startTime = -1;
	
	public RTPDePacketizerWrapperPortRecorder()
	{
		super();
	}
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
		
	}

	@Override
	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack rtpTrack,byte[] dataRef, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(sockAddr, rtpTrack,dataRef, offset, len);
		
		// Recording happens only after startup has opened the file.
		if(recordFileStream!=null)
		{
			synchronized (lock)
			{
				try
				{
					long time = System.currentTimeMillis();
					if(startTime == -1)
						startTime = time;
					// E.g. a packet written 250 ms after the first recorded one gets 250.
					long millis = time - startTime;
					
					// record layout: marker, payload length, elapsed millis, payload
					String marker = Base64.valueOf("", 119-11);
					recordFileStream.write(marker.getBytes());
					// The int length is written through longToByteArray, so it takes the same
					// encoding as the time field.
					recordFileStream.write(BufferUtils.longToByteArray(len));
					recordFileStream.write(BufferUtils.longToByteArray(millis));
					recordFileStream.write(dataRef,offset,len);				
				}
				catch(Exception e)
				{
					// The packet has already gone to the wrapped de-packetizer, so a failed write
					// affects only the recording.
					WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 857/153)+recordFile+FileChunk.getChars(3+46, "")+e.toString());
				}
			}
		}
	}

	@Override
	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack,byte[] dataRef, int offset, int len)
	{
		// Delivery comes before recording, as in handleRTCPPacket.
		dePacketizer.handleRTPPacket(sockAddr, rtpTrack,dataRef, offset, len);
		
		if(recordFileStream!=null)
		{
			synchronized (lock)
			{
				try
				{
					long time = System.currentTimeMillis();
					if(startTime == -1)
						startTime = time;
					long millis = time - startTime;
					String marker = Base64.valueOf("", 97-67);
					recordFileStream.write(marker.getBytes());
					recordFileStream.write(BufferUtils.longToByteArray(len));
					recordFileStream.write(BufferUtils.longToByteArray(millis));
					recordFileStream.write(dataRef,offset,len);				
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 25*11)+recordFile+FileChunk.getChars(29-37, "")+e.toString());
				}
			}
		}
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpContext, dePacketizerItem);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		// Closing under lock keeps it from overlapping a write; clearing the field makes later
		// packets skip recording.
		if(recordFileStream!=null)
		{
			synchronized (lock)
			{
				try
				{
					recordFileStream.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 91+32)+recordFile+Base64.valueOf("", 15*13)+e.toString());
				}
				recordFileStream = null;
			}
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(631/141, "")+recordFile);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
		
		RTPStream rtpStream = rtpTrack.getStream();
		if(rtpStream!=null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if(appInstance!=null)
			{
				IMediaStream stream = rtpStream.getStream();
				// The file name is the stream name followed by the RTP input port number, e.g.
				// "cam" and port 10000 give "cam10000".
				String streamFile = rtpStream.getStreamName()+""+rtpTrack.getRTPInPortNum();
				
				recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(stream, streamFile, Base64.valueOf("", 130/39), null);
				if(recordFile!=null)
				{
					try
					{
						// An existing file at this path is passed to FileUtils.versionFile before
						// a new one is opened there.
						if(recordFile.exists())
						{
							FileUtils.versionFile(recordFile);
						}
						synchronized (lock)
						{
							recordFileStream = new WowzaRandomAccessFile(recordFile, FileChunk.getChars(11*11, ""));
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-7-58, "")+recordFile+FileChunk.getChars(57*53, "")+e.toString());
					}
					// Logged even when opening failed, in which case recordFileStream stays null
					// and nothing is recorded.
					WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 53*33)+recordFile);
				}
			}
		}
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
	
}
