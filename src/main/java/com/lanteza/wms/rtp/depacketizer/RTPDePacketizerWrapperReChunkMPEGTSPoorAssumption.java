/*
 * Wraps another depacketizer and feeds it RTP payloads that have been reordered and cut into whole
 * 188-byte MPEG-TS packets. Every other interface call is passed straight to the wrapped
 * depacketizer, so setDePacketizer must be called before anything else. handleRTPPacket holds
 * arriving payloads in a queue. Once the queue is over its threshold, each call releases one
 * payload: the queued payload whose start continues the last released one, judged by TS sync byte
 * and continuity counter, or else the oldest. Bytes at the end of a released payload that do not
 * fill a whole TS packet are kept and joined to the start of the next released one.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements IRTPDePacketizerWrapper
{
	/**
	 * Holds a queued payload slice using the caller's array, not a copy, so its bytes must stay
	 * unchanged while it waits in the queue; offset and len move forward when leading bytes are
	 * used to finish a partial chunk.
	 */
	class PacketHolder
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public PacketHolder(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
	
	/**
	 * Describes what the next payload should look like: soffset is how many of its leading bytes
	 * finish the TS packet cut off at the end of the last released payload, and continuity is the
	 * 4-bit counter that the TS packet starting at soffset must carry.
	 */
	class NextContinuity
	{
		public int soffset = 0;
		public int continuity = 0;
		public NextContinuity(int soffset, int continuity)
		{
			this.soffset = soffset;
			this.continuity = continuity;
		}
		
		public boolean isSame(NextContinuity next)
		{
			if (this.soffset == next.soffset && this.continuity == next.continuity)
				return true;
			return false;
		}
	}
	
	private IRTPDePacketizer depacketizer = null;
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	private NextContinuity nextContinuity = null;
	/**
	 * The queue grows to 41 entries when a payload arrives and each release cuts it back to 40, so
	 * output trails input by 40 packets.
	 */
	private int queueThreshold = 40;
	/**
	 * 188-byte buffer whose first 188 - partialChunkFill bytes are the tail of the last released
	 * payload; it is null when no tail is pending.
	 */
	private byte[] partialChunk = null;
	private int partialChunkFill = 0;
	
	public WMSProperties getProperties()
	{
		return depacketizer.getProperties();
	}

	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return this.depacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress from, RTPTrack rtpTrack, byte[] rtcpBytes, int offset, int length)
	{
		depacketizer.handleRTCPPacket(from, rtpTrack, rtcpBytes, offset, length);
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		this.depacketizer.init(rtpContext, dePacketizerItem);
	}

	public void setProperties(WMSProperties properties)
	{
		this.depacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		this.depacketizer.shutdown(rtpTrack);
	}

	public void startup(RTPTrack rtpTrack)
	{
		this.depacketizer.startup(rtpTrack);
	}

	/**
	 * Returns true when the payload is at least 188 bytes and is a whole number of TS packets, in
	 * which case sync bytes are not checked, or when it has the 0x47 sync byte at each of its
	 * floor(plen/188) packet starts; e.g. plen 400 checks offsets 0 and 188.
	 */
	public boolean isStart(byte[] bytes, int boffset, int plen)
	{
		if (plen < 188)
			return false;
		
		if (plen%188 == 0)
		{
			return true;
		}
		else
		{
			if (bytes[boffset] != 0x47)
				return false;

			int  chunkCount = plen/188;
			if (chunkCount == 0)
				return false;

			for(int i=0; i<chunkCount; i++)
			{
				if (bytes[boffset+(i*188)] != 0x47)
					return false;
			}

			return true;
		}
	}

	// check whether this packet continues at the expected offset and continuity
	public boolean isNext(byte[] bytes, int boffset, int plen, int soffset, int continuity)
	{
		if (plen == soffset)
			return true;
		
		// Otherwise a whole TS packet must start at soffset: e.g. soffset 100 needs plen >= 288, a
		// sync byte at 100, and the expected counter in the low nibble of byte 103.
		if (plen < (soffset + 188))
			return false;
		
		if (bytes[boffset+soffset] != 0x47)
			return false;
		
		int doffset = 188-soffset;
		if (doffset > 3)
		{
			// if the offset is within the block
			if ((bytes[boffset+soffset+3] & 0x0F) != continuity)
				return false;

		}
		else
		{
			// if the offset is past the block
			if ((bytes[boffset-doffset+3] & 0x0F) != continuity)
				return false;
		}
		
		return true;
	}
	
	// get the next continuity info
	public NextContinuity getNextContinuity(byte[] bytes, int boffset, int plen, int soffset, int continuity)
	{
		NextContinuity nextInfo = null;
		if (plen == soffset)
		{
			nextInfo = new NextContinuity(0, (continuity + 1) % 16);
		}
		else if (plen >= (soffset + 188))
		{
			// E.g. plen 1000, soffset 100 gives 4 whole packets and a 148-byte tail, so the next
			// payload must open with 40 bytes. The counter is read from the tail's header at byte
			// 855, or from the last whole packet when the tail is 3 bytes or fewer, and is then
			// advanced modulo 16. The method returns null when plen is neither soffset nor at
			// least soffset + 188.
			int chunks = (plen-soffset) / 188;
			int doffset = (plen-soffset) % 188;
			int nextSoffset = 188-doffset;
			int nextContinuity = 0;
			if (doffset > 3)
				nextContinuity = (bytes[boffset+soffset+(chunks-0)*188+3] & 0x0F);
			else
				nextContinuity = (bytes[boffset+soffset+(chunks-1)*188+3] & 0x0F);

			nextContinuity = (nextContinuity + 1) % 16;
			nextInfo = new NextContinuity(nextSoffset, nextContinuity);
		}
		return nextInfo;
	}
	
	/**
	 * Returns true when the payload ends the way the last released one did: a 188 - soffset byte
	 * tail whose TS header carries continuity - 1 (15 when continuity is 0), read one packet back
	 * when the tail is 3 bytes or fewer, as getNextContinuity does.
	 */
	public boolean isLookingForSame(byte[] bytes, int boffset, int plen, int soffset, int continuity)
	{
		int doffset = 188 - soffset;
		if (plen < doffset)
			return false;
		
		// see if this packet has the same expected
		int prevcon = continuity - 1;
		int lastcon = prevcon;
		if (lastcon < 0)
			lastcon = 15;
		
		if (doffset > 3)
		{
			if (bytes[boffset+plen-doffset] != 0x47)
				return false;
			
			if ((bytes[boffset+plen-doffset+3] & 0x0F) == lastcon)
			{
				return true;
			}
		}		
		else
		{
			if (plen < doffset+188)
			{
				return false;
			}
			
			if (bytes[boffset+plen-188-doffset] != 0x47)
				return false;
			
			if ((bytes[boffset+plen-188-doffset+3] & 0x0F) == lastcon)
			{
				return true;
			}
		}
		
		return false;
	}
		
	public void handleRTPPacket(SocketAddress from, RTPTrack rtpTrack, byte[] bytes, int boffset, int plen)
	{	
		packetQueue.add(new PacketHolder(bytes, boffset, plen));
		
		if (packetQueue.size() > queueThreshold)
		{
			boolean putInQueue = true;
			PacketHolder ph = null;
			if (nextContinuity != null)
			{
				int pos = -1;
				
				// find packet queue position that contains the packet we want
				int count = 0;
				System.out.println(Base64.valueOf("",15*49));
				// Scans from the oldest entry, including the payload just added, and stops at the
				// first match or at the first payload that repeats the last one's tail; entries
				// after that point are not examined.
				for(Iterator<PacketHolder> it=packetQueue.iterator(); it.hasNext();)
				{
					PacketHolder nextPH = it.next();
					boolean found = isNext(nextPH.bytes, nextPH.offset, nextPH.len, nextContinuity.soffset, nextContinuity.continuity);
					System.out.println(Base64.valueOf("",342/89)+count+""+found);
					if (found)
					{
						pos = count;
						break;
					}
					else if (isLookingForSame(nextPH.bytes, nextPH.offset, nextPH.len, nextContinuity.soffset, nextContinuity.continuity))
						break;
					count++;
				}
	
				// did we find the next one?
				if (pos >= 0)
				{
					// pop the selected packet
					ph = packetQueue.remove(pos);

					// get the next new continuity info
					nextContinuity = getNextContinuity(ph.bytes, ph.offset, ph.len, nextContinuity.soffset, nextContinuity.continuity);
					putInQueue = false;
				}
				else
				{
					// we can't find next one so clear it
					nextContinuity = null;
				}
			}
			
			// otherwise take the packet at the head of the queue
			if (putInQueue)
			{
				// With no expectation, the oldest payload is taken. It is forwarded only if
				// isStart accepts it, which also restarts tracking at offset 0; otherwise it is
				// dropped along with any pending tail, so that tail is never joined to an
				// unaligned payload.
				ph = packetQueue.remove(0);

				//check if this packet could actually be a start packet
				if (isStart(ph.bytes, ph.offset, ph.len))
				{
					// get the next new continuity info
					nextContinuity = getNextContinuity(ph.bytes, ph.offset, ph.len, 0, 0);
				}
				else
				{
					System.out.println(FileChunk.getChars(145,""));
					ph = null;
					partialChunk = null;
					partialChunkFill = 0;
				}
			}
			
			if (ph != null)
			{
				if (partialChunk != null)
				{
					// The payload's first partialChunkFill bytes complete the pending chunk, which
					// is sent on as one 188-byte packet; those bytes are then skipped in the
					// payload.
					System.arraycopy(ph.bytes, ph.offset, partialChunk, partialChunk.length - partialChunkFill, partialChunkFill);
					depacketizer.handleRTPPacket(from, rtpTrack, partialChunk, 0, partialChunk.length);
					ph.offset += partialChunkFill;
					ph.len -= partialChunkFill;

					partialChunk = null;
					partialChunkFill = 0;
				}
				
				if (ph.len > 0)
				{
					// determine if we have to aggregate a partial chunk
					int doffset = ph.len%188;
					// E.g. len 1000: 1000 % 188 = 60, so the last 60 bytes are kept with
					// partialChunkFill 128, and the first 940 bytes (five TS packets) are passed
					// on.
					if (doffset > 0)
					{
						partialChunk = new byte[188];
						partialChunkFill = 188 - doffset;
						System.arraycopy(ph.bytes, ph.offset + ph.len - doffset, partialChunk, 0, doffset);
						ph.len -= doffset;
					}
					
					if (ph.len > 0)
					{
						depacketizer.handleRTPPacket(from, rtpTrack, ph.bytes, ph.offset, ph.len);
					}
				}
			}
		}
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return depacketizer.getReceiverReportHandler();
	}
	
}
