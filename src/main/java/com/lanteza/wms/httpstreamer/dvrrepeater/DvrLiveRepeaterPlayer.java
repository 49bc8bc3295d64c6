/*
 * Relays DVR repeater items from a local packetizer to one connected client, writing each item as
 * a framed packet on the client's output stream. init reads the packetizer and repeater names and
 * the DVR properties; on the first play call, repeater streams are locked when the application
 * holds the repeater packetizer, and close releases that lock. Each play call finds the packetizer
 * and checks that its default store can play and that encryption has a shared secret. It then
 * fetches either the initial items after a packetizer change or the items after nextSequence, and
 * adds a heartbeat when the stream has been idle too long. The items go out through
 * sendRepeaterItems and packetOutput, while nextSequence, lastPacketizerId, lastSendTimeMs and the
 * report flags carry progress from one play call to the next.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> loggerClass = DvrLiveRepeaterPlayer.class;
	/**
	 * Read from the DVR properties in init; it gates only the info-level logging, not warnings or
	 * errors.
	 */
	private boolean loggingEnabled = false;
	private IMediaStream mediaStream = null;
	private String liveStreamPacketizerName = null;
	private String liveStreamRepeaterName = null;
	/**
	 * Sequence number of the next item to request, which is one past the last item sent; -1 until
	 * the first send and reset to -1 whenever the packetizer id changes.
	 */
	private long nextSequence = -1;
	/**
	 * Scratch space for chunk headers, grown by checkWorkBuffer to at least the client's send
	 * chunk size and never shrunk.
	 */
	private byte workBuffer[] = null;
	private int sendChunkSize = 0;
	/**
	 * Starts at -1, so the first play call always differs from the current id and takes the
	 * initial-items path.
	 */
	private int lastPacketizerId = -1;
	/**
	 * Locked on the first play call only when containsPacketizer is true, and released in close.
	 */
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Set in init from the repeater name; decides whether the first play call locks repeater
	 * streams.
	 */
	private boolean containsPacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * The two report flags make each problem log at most once until a fully successful pass sets
	 * both back to true.
	 */
	private boolean reportMissingPacketizer = true;
	private boolean reportEncryptionError = true;
	/**
	 * Default of 4000 ms, overridable from the DVR properties; zero or a negative value turns
	 * heartbeats off.
	 */
	private int heartBeatIntervalMs = 4000;
	/**
	 * Stays -1 until something has been sent, so no heartbeat is produced before the first real
	 * item.
	 */
	private long lastSendTimeMs = -1;

	/**
	 * Must run before play or close, because both dereference mediaStream and appInstance, which
	 * start as null.
	 */
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		super.init(stream, mediaStreamMap);
		
		mediaStream = stream;
		
		liveStreamPacketizerName = mediaStream.getLiveStreamPacketizer();
		liveStreamRepeaterName = mediaStream.getLiveStreamRepeater();
		
		appInstance = mediaStreamMap.getAppInstance();
		
		WMSProperties dvrProperties = appInstance.getDvrProperties();
		// Each property lookup passes the field's current value as the default, so a missing
		// property keeps 4000 ms and logging off.
		heartBeatIntervalMs = dvrProperties.getPropertyInt(Base64.valueOf("", 106-97),heartBeatIntervalMs);
		loggingEnabled = dvrProperties.getPropertyBoolean(Base64.valueOf("", 47*3),loggingEnabled);
		
		// Checks by the repeater name, not the packetizer name, and the result decides locking in
		// the first play call.
		containsPacketizer = appInstance.containsLiveStreamPacketizer(liveStreamRepeaterName);

		if (loggingEnabled)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 717/153),Base64.valueOf("", 1497/215),getContextStr(), liveStreamPacketizerName, liveStreamRepeaterName, containsPacketizer));
	}

	public void close()
	{
		// Releases the repeater lock before the parent close runs.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();		
	}
	
	/**
	 * Reallocates only when the buffer is missing or too small, and old contents are not kept;
	 * with a 4096-byte buffer, a request for 128 keeps it and a request for 8192 replaces it.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean newWorkBuffer = false;
		if (workBuffer == null)
			newWorkBuffer = true;
		else if (workBuffer.length < size)
			newWorkBuffer = true;
				
		if (newWorkBuffer)
			workBuffer = new byte[size];
	}

	/**
	 * This overload ignores its arguments, sends nothing and returns 0.
	 */
	public int play(IMediaStream stream, OutputStream outstream, AMFObj headerIn, AMFObj packetIn, AMFObj timecodeMap, long[] timecodeRange)
	{
		return 0;
	}

	/**
	 * Returns the total gathered from sendRepeaterItems; any exception is logged and swallowed,
	 * and the total so far is returned.
	 */
	public int play(OutputStream outstream, AMFObj headerIn, AMFObj packetIn, AMFObj timecodeMap, long[] timecodeRange)
	{
		int sent = 0;
		
		// One-time setup on the first call only; firstPlay is cleared even when no lock is taken.
		if (firstPlay)
		{
			if (loggingEnabled)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(43*53, ""),Base64.valueOf("", 46+60),getContextStr(),containsPacketizer));

			if (containsPacketizer)
			{
				String streamName = mediaStream.getName();
				String mappedName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String packetizerThreadName = FileChunk.getChars(-13+62, "");
				streamLock.lockRepeaterStreams(mappedName, appInstance, liveStreamPacketizerName, liveStreamRepeaterName, packetizerThreadName);
			}
			
			firstPlay = false;
		}
		
		Client client = (Client)mediaStream.getClient();
		// Read on every call, so a change in the client's chunk size is reflected in the buffer
		// and in later chunking.
		sendChunkSize = client.getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = mediaStream.getName();
			MediaStreamMap msMap = mediaStream.getStreams();
			
			ILiveStreamPacketizer liveStreamPacketizer = msMap.getLiveStreamPacketizer(streamName, liveStreamPacketizerName, true);
			if (liveStreamPacketizer == null)
			{
				if (reportMissingPacketizer)
				{
					reportMissingPacketizer = false;
				}
			}
			else if (liveStreamPacketizer instanceof DvrStreamManagerBase)
			{
				IDvrStreamManager dvrStreamManager = (IDvrStreamManager)liveStreamPacketizer;
				IDvrStreamStore defaultStreamingStore = dvrStreamManager.getDefaultStreamingStore();
				// A missing or unplayable default store sends nothing and warns once until a later
				// successful pass.
				if (defaultStreamingStore == null || !defaultStreamingStore.canPlay())
				{
					if (reportMissingPacketizer)
					{
						String contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 45*59), Base64.valueOf("", 323/95),contextStr, defaultStreamingStore));;
						reportMissingPacketizer = false;
					}
				}
				else
				{
					String sharedSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();
					// An encrypted store with no repeater shared secret cannot be served, so
					// nothing is sent and a single error is logged.
					if (StringUtils.isEmpty(sharedSecret) && defaultStreamingStore.hasEncryption())
					{
						if (reportEncryptionError)
						{
							String contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(1678/242, ""), Base64.valueOf("", 51*49), contextStr, FileChunk.getChars(77+52-22, "")));
							reportEncryptionError = false;
						}
					}
					else
					{
						// Both checks passed, so the flags are re-armed and the next failure will
						// be reported again.
						reportMissingPacketizer = true;
						reportEncryptionError = true;
						
						List<DvrRepeaterHolder> DvrRepeaterMessageHolderList = new ArrayList<DvrRepeaterHolder>();
						
						int packetizerId = liveStreamPacketizer.getLiveStreamPacketizerId();

						// A new packetizer id restarts the feed: nextSequence is cleared and a
						// leading repeater message goes out before the initial items. The message
						// kind depends on whether an earlier id above 0 was seen, so the very
						// first call (-1) gets a different kind than a later switch.
						if (lastPacketizerId != packetizerId)
						{
							if (loggingEnabled)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(77+69, ""),FileChunk.getChars(61*5, ""), mediaStream.getContextStr(),lastPacketizerId,packetizerId));

							nextSequence = -1;
							DvrRepeaterHolder repeaterMessage = DvrRepeaterHolder.createRepeaterMessage(lastPacketizerId > 0 ? Base64.valueOf("", 1348/220) : Base64.valueOf("", 53*7));
							DvrRepeaterMessageHolderList.add(repeaterMessage);

							dvrStreamManager.getInitialRepeaterItems(DvrRepeaterMessageHolderList);
						}
						else 
							dvrStreamManager.getRepeaterItemsDvr(DvrRepeaterMessageHolderList, nextSequence);

						lastPacketizerId = packetizerId;
						
						// A heartbeat is only produced when heartbeats are on, nothing was
						// fetched, and something was sent before. For example, with an interval of
						// 4000, a last send at 10000 and now 14500, the gap of 4500 exceeds 4000,
						// so a heartbeat item is added and fetched again, but only if the manager
						// is active.
						if (heartBeatIntervalMs>0 && DvrRepeaterMessageHolderList.size() == 0 && lastSendTimeMs>0)
						{
							if (System.currentTimeMillis()-lastSendTimeMs > heartBeatIntervalMs)
							{
								if (dvrStreamManager.isActive())
								{
									dvrStreamManager.addRepeaterHeartBeatItem();
									dvrStreamManager.getRepeaterItemsDvr(DvrRepeaterMessageHolderList, nextSequence);
								}
							}
						}
						
						int sendCount = DvrRepeaterMessageHolderList.size();

						if (sendCount > 0)
						{
							sent += sendRepeaterItems(DvrRepeaterMessageHolderList,sharedSecret, outstream, headerIn, packetIn, timecodeMap, timecodeRange);
							// Takes the last fetched item's sequence, e.g. 41, and asks for 42
							// next time; lastSendTimeMs restarts the heartbeat clock.
							nextSequence = DvrRepeaterMessageHolderList.get(sendCount -1).getSequence()+1;
							lastSendTimeMs = System.currentTimeMillis();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(-63-12, "")+e.toString());
			e.printStackTrace();
		}

		return sent;
	}

	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}
	
	/**
	 * Serializes each holder with the shared secret passed in as streamSignature, skips any that
	 * serialize to null, and frames the rest through packetOutput with workBuffer and
	 * sendChunkSize. An exception ends the loop for the remaining items and is logged.
	 */
	private final int sendRepeaterItems(List<DvrRepeaterHolder> DvrRepeaterMessageHolderList,String streamSignature, OutputStream outstream, AMFObj headerIn, AMFObj packetIn, AMFObj timecodeMap, long[] timecodeRange)
	{
		int sent = 0;
		try
		{
			for(DvrRepeaterHolder msgHolder : DvrRepeaterMessageHolderList)
			{
				DvrRepeaterHolderSerialized msgSerialized = msgHolder.serialize(streamSignature);
				if (msgSerialized == null)
					continue;
							
				packetOutput(
					outstream,
					msgSerialized.getHeader(),msgSerialized.getHoffset(),msgSerialized.getHlen(),
					msgSerialized.getData(),msgSerialized.getDoffset(),msgSerialized.getDlen(),
					msgSerialized.getTimecode(),msgSerialized.getType(),
					packetIn,workBuffer,sendChunkSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(123+41, "")+e.toString());
		}
		return sent;
	}

	/**
	 * Writes one packet whose payload is headerBuf followed by dataBuf. Under protocol 4 it is
	 * wrapped in the session's start, header and stop framing; otherwise it is written as
	 * RTMP-style chunks of at most maxLength bytes. packetIn is updated with the sent values so
	 * the next call can compute deltas.
	 */
	public int packetOutput(OutputStream outstream,
			byte[] headerBuf, int hoffset, int hlen,
			byte[] dataBuf, int doffset, int dlen,
			long timecode, int pkttype,
			AMFObj packetIn, byte[] outbuff_in, int maxLength)
	{
		int sent = 0;
		try
		{
			int protocol = IFasterByteArrayOutputStream.getProtocol(outstream);
			int cid_i = packetIn.getId();
			int src = 1;
			int size = hlen + dlen;
			// An absolute timecode is used for a fresh packetIn or when time goes backwards;
			// otherwise a delta is sent. With a previous absolute time of 5000, a timecode of 5040
			// sends 40, while 4990 sends 4990 as absolute.
			boolean useAbs = packetIn.isNew();
			
			IFasterByteArrayWriteReference outstreamWriteReference = null;
			if (outstream instanceof IFasterByteArrayWriteReference)
				outstreamWriteReference = (IFasterByteArrayWriteReference)outstream;


			if (!useAbs)
				useAbs = timecode < packetIn.getAbsTimecode();

			long time_l;
			if (useAbs)
				time_l = timecode;
			else
				time_l = timecode - packetIn.getAbsTimecode();

			// Stores the new absolute time as the base for the next packet's delta.
			packetIn.setAbsTimecodeLong(timecode);

			packetIn.setNew(false);

			boolean isTimecodeAbs = useAbs;
			boolean extendedTimestamp = false;
			// Keeps the low 24 bits, e.g. 0x1000005 becomes 0x000005.
			long time_24_l = time_l & 0x00ffffffL;
			if (time_24_l == 0xffffff) // avoid the extended timestamp marker value
				time_24_l = 0;
			
			if (protocol == 4) 
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outstream);
				
				WOWZHeader hdr = new WOWZHeader();
				hdr.cid = cid_i;
				hdr.timecode = time_24_l;
				hdr.isTimecodeAbs = isTimecodeAbs;
				hdr.size = size;
				hdr.type = pkttype;
				hdr.src = src;
				// Called after every header field is set, so the flags reflect the final values.
				hdr.updateFlags();

				// Mirrors the sent values into packetIn, as the chunk path also does, so source
				// and timecode comparisons on the next packet see this one.
				packetIn.setSize(size);
				packetIn.setType(pkttype);
				packetIn.setTimecode(useAbs ? 0 : time_l);
				packetIn.setLastSentAbsTimecode(useAbs);
				packetIn.setSrc(src);
				
				sent += wowzSession.sendStart(outstream);
				sent += wowzSession.writeHeader(outstream, hdr);
				// The session path writes the whole payload in one piece, with no splitting by
				// maxLength.
				if (size>0)
				{
					if (outstreamWriteReference != null)
					{
						if (hlen > 0)
							outstreamWriteReference.write(headerBuf, hoffset, hlen, true);
						if (dlen > 0)
							outstreamWriteReference.write(dataBuf, doffset, dlen, true);
					}
					else
					{
						if (hlen > 0)
							outstream.write(headerBuf, hoffset, hlen);
						if (dlen > 0)
							outstream.write(dataBuf, doffset, dlen);
					}
					
					sent += size;
				}
				sent += wowzSession.sendStop(outstream);
			}
			else 
			{
				// Builds the message header in outbuff_in: a 1-byte channel id, 3 timestamp bytes,
				// 3 length bytes and 1 type byte, plus 4 source bytes when needed, so ptr ends at
				// 8 or 12.
				int ptr = 0;
				byte[] buf = outbuff_in;

				// stream id / chunk id
				buf[ptr++] = (byte) (0xff & cid_i);

				// timestamp
				if (time_24_l >= 0xffffff)
				{
					// 0xffffff marks an extended timestamp
					buf[ptr++] = (byte) 0xff;
					buf[ptr++] = (byte) 0xff;
					buf[ptr++] = (byte) 0xff;

					extendedTimestamp = true;
				}
				else
				{
					buf[ptr++] = (byte) (0xff & (time_24_l >> 16));
					buf[ptr++] = (byte) (0xff & (time_24_l >> 8));
					buf[ptr++] = (byte) (0xff & (time_24_l));
				}

				// payload len
				buf[ptr++] = (byte) (0xff & (size >> 16));
				buf[ptr++] = (byte) (0xff & (size >> 8));
				buf[ptr++] = (byte) (0xff & (size));

				// payload type
				buf[ptr++] = (byte) (pkttype);

				// set created values
				packetIn.setSize(size);;
				packetIn.setType(pkttype);
				packetIn.setTimecode(useAbs ? 0 : time_l);

				// stream id - sent only with absolute timecode or when the source changed
				if (isTimecodeAbs
						|| packetIn.getSrc() != src)
				{
					// Source id is written little-endian, which makes the header 12 bytes long.
					buf[ptr++] = (byte) (0xff & src);
					buf[ptr++] = (byte) (0xff & (src >> 8));
					buf[ptr++] = (byte) (0xff & (src >> 16));
					buf[ptr++] = (byte) (0xff & (src >> 24));
					packetIn.setSrc(src);
				}

				packetIn.setLastSentAbsTimecode(useAbs);

				// send chunk header
				if (cid_i >= 64)
				{
					int extraChannelBytes = cid_i - 64;
					int len = extraChannelBytes > 255 ? 3 : 2;
					byte[] tmp_buf = new byte[len];

					// two or three byte basic header
					if (ptr < 12)
						tmp_buf[0] = (byte) (((len - 2) & 0xFF) + 64);
					tmp_buf[1] = (byte) (0xff & (extraChannelBytes));
					if (len == 3)
						tmp_buf[2] = (byte) (0xff & (extraChannelBytes >> 8));
					
					if (outstreamWriteReference != null)
					{
						outstreamWriteReference.write(tmp_buf, 0, tmp_buf.length, true);
						byte[] tmp2_buf = new byte[ptr-1];
						System.arraycopy(buf, 1, tmp2_buf, 0, ptr-1);
						outstreamWriteReference.write(tmp2_buf, 0, tmp2_buf.length, true);
					}
					else
					{
						outstream.write(tmp_buf, 0, tmp_buf.length);
						outstream.write(buf, 1, ptr - 1);
					}
					// Counts the replacement basic header plus the header bytes after the skipped
					// channel byte.
					sent += ptr + tmp_buf.length - 1;
				}
				else
				{
					// 8 byte header: set the header type bits
					if (ptr < 12)
						buf[0] |= (byte) 0x40;
					
					if (outstreamWriteReference != null)
					{
						byte[] tmp2_buf = new byte[ptr];
						System.arraycopy(buf, 0, tmp2_buf, 0, ptr);
						outstreamWriteReference.write(tmp2_buf, 0, tmp2_buf.length, true);
					}
					else
						outstream.write(buf, 0, ptr);
					
					sent += ptr;
				}

				if (extendedTimestamp)
				{
					buf[0] = (byte) (0xff & (time_l >> 24));
					buf[1] = (byte) (0xff & (time_l >> 16));
					buf[2] = (byte) (0xff & (time_l >> 8));
					buf[3] = (byte) (0xff & (time_l));
					
					if (outstreamWriteReference != null)
					{
						byte[] tmp2_buf = new byte[4];
						System.arraycopy(buf, 0, tmp2_buf, 0, 4);
						outstreamWriteReference.write(tmp2_buf, 0, tmp2_buf.length, true);
					}
					else
						outstream.write(buf, 0, 4); // extended timestamp
					
					sent = 4;
				}
				
				// Splits the payload into pieces of maxLength, header bytes first and then data,
				// with a continuation header before each piece after the first. With hlen 10, dlen
				// 300 and maxLength 128, the pieces are 10+118, 128 and 54 bytes.
				if (size > 0)
				{
					int payloadLeft = size;

					int hofs = 0;
					int dofs = 0;

					do
					{
						// for packets longer than maxLength, we inject a
						// smaller head byte
						if ((dofs + hofs) > 0)
						{
							// The continuation basic header uses type bits 192; for ids below 64
							// it is one byte, 0xC0 ORed with the id, so id 5 becomes 0xC5.
							if (cid_i >= 64)
							{
								int extraChannelBytes = cid_i - 64;
								int len = extraChannelBytes > 255 ? 3 : 2;
								buf[0] = (byte) ((len - 2 & 0xFF) + 192);
								buf[1] = (byte) (0xff & extraChannelBytes);

								if (len == 3)
									buf[2] = (byte) (0xff & (extraChannelBytes >> 8));
								if (outstreamWriteReference != null)
								{
									byte[] tmp2_buf = new byte[len];
									System.arraycopy(buf, 0, tmp2_buf, 0, len);
									outstreamWriteReference.write(tmp2_buf, 0, tmp2_buf.length, true);
								}
								else
									outstream.write(buf, 0, len);
								
								sent += len;
							}
							else
							{
								buf[0] = (byte) (0xff & (cid_i) | 0xC0);
								
								if (outstreamWriteReference != null)
								{
									byte[] tmp2_buf = new byte[1];
									System.arraycopy(buf, 0, tmp2_buf, 0, 1);
									outstreamWriteReference.write(tmp2_buf, 0, tmp2_buf.length, true);
								}
								else
									outstream.write(buf, 0, 1);

								sent += 1;
							}
							if (extendedTimestamp)
							{
								buf[0] = (byte) (0xff & (time_l >> 24));
								buf[1] = (byte) (0xff & (time_l >> 16));
								buf[2] = (byte) (0xff & (time_l >> 8));
								buf[3] = (byte) (0xff & (time_l));
								
								if (outstreamWriteReference != null)
								{
									byte[] tmp2_buf = new byte[4];
									System.arraycopy(buf, 0, tmp2_buf, 0, 4);
									outstreamWriteReference.write(tmp2_buf, 0, tmp2_buf.length, true);
								}
								else
									outstream.write(buf, 0, 4); // extended
								// timestamp

								sent = 4;
							}
						}
						
						int chunksize = maxLength;

						// Clips the last piece to what remains of the payload.
						if (chunksize > (payloadLeft - (hofs + dofs)))
							chunksize = payloadLeft - (hofs + dofs);

						// write header
						if (chunksize > 0 && (hofs < hlen))
						{
							int l = chunksize;
							if (l > (hlen - hofs))
								l = hlen - hofs;
							
							if (outstreamWriteReference != null)
								outstreamWriteReference.write(headerBuf, hoffset + hofs, l, true);
							else
								outstream.write(headerBuf, hoffset + hofs, l);
							
							hofs += l;
							sent += l;
							chunksize -= l;
						}
						// write data
						if (chunksize > 0 && (dofs < dlen))
						{
							int l = chunksize;
							if (l > (dlen - dofs))
								l = dlen - dofs;
							
							if (outstreamWriteReference != null)
								outstreamWriteReference.write(dataBuf, doffset + dofs, l, true);
							else
								outstream.write(dataBuf, doffset + dofs, l);
							
							dofs += l;
							sent += l;
							chunksize -= l;
						}
					}
					while ((hofs + dofs) < payloadLeft);
				}
			}

		}
		catch (Exception e)
		{
			// Errors are logged and swallowed; the method still returns the count gathered so far.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(41+39, "")+e.toString());
			e.printStackTrace();
		}

		return sent;
	}
	
	/**
	 * Joins the application name, instance name and stream name with nothing between them, e.g.
	 * "live", "_definst_" and "cam1" give "live_definst_cam1". A fixed string replaces the first
	 * two names when appInstance is null, and the stream name is added only when mediaStream is
	 * set.
	 */
	public String getContextStr()
	{
		String ret;
		
		if (appInstance != null)
			ret = appInstance.getApplication().getName()+""+appInstance.getName()+"";
		else
			ret = Base64.valueOf("", 51*31);

		if (mediaStream != null)
			ret += mediaStream.getName();
		
		return ret;
	}
}
