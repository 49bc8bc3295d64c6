package com.lanteza.wms.media.h264;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

// the SEI messages of an H.264 video packet (5 byte video tag header, then NAL units with length fields)
public class H264SEIMessages
{
	/**
	 * Video tag header: codec byte, AVC packet type, 3 byte composition time.
	 */
	private static final int HEADERSIZE = 5;

	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	private boolean modified = false;

	public H264SEIMessages()
	{
	}

	// null when the packet holds no coded H.264 frame
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		if (data == null || size <= HEADERSIZE || nalUnitLen < 1 || nalUnitLen > 4)
			return null;
		// Packet type 1 carries coded frames; sequence headers and end of sequence are skipped.
		if ((data[0] & 0x0f) != IVHost.CODEC_VIDEO_H264 || data[1] != 1)
			return null;

		H264SEIMessages seiMessages = new H264SEIMessages();
		// Each entry is the offset of a NAL unit's header byte and the unit's length without its
		// length field.
		for (int[] nalUnit : H264Utils.findNALUnits(data, HEADERSIZE, size - HEADERSIZE, nalUnitLen))
		{
			// SEI is type 6. The header byte is skipped and emulation prevention bytes are removed
			// before parsing.
			if ((data[nalUnit[0]] & 0x1f) == 6 && nalUnit[1] > 1)
				seiMessages.parseSEI(H264Utils.nalUnescape(data, nalUnit[0] + 1, nalUnit[1] - 1));
		}
		return seiMessages;
	}

	// sei_rbsp: payload type and size coded in 0xFF steps, then the payload, until the trailing bits
	private void parseSEI(byte[] rbsp)
	{
		int pos = 0;
		// Stops at a final 0x80, the rbsp trailing bits.
		while (pos < rbsp.length && !(pos == rbsp.length - 1 && (rbsp[pos] & 0xff) == 0x80))
		{
			int payloadType = 0;
			// Type and size are 255 for each FF byte, plus one last byte. Example: FF 05 gives
			// 260.
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				payloadType += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadType += rbsp[pos++] & 0xff;

			int payloadSize = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				payloadSize += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadSize += rbsp[pos++] & 0xff;

			// A truncated payload ends parsing; messages already read are kept.
			if (pos + payloadSize > rbsp.length)
				break;
			messages.add(new H264SEIMessage(payloadType, rbsp, pos, payloadSize));
			pos += payloadSize;
		}
	}

	// replaces the SEI NAL units of the packet with one that carries the current messages
	public void injectSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		if (data == null || size <= HEADERSIZE || nalUnitLen < 1 || nalUnitLen > 4)
			return;

		byte[] seiNAL = buildSEINAL();

		ByteArrayOutputStream out = new ByteArrayOutputStream(size + (seiNAL == null ? 0 : seiNAL.length + nalUnitLen));
		out.write(data, 0, HEADERSIZE);

		boolean seiWritten = seiNAL == null;
		for (int[] nalUnit : H264Utils.findNALUnits(data, HEADERSIZE, size - HEADERSIZE, nalUnitLen))
		{
			int nalType = data[nalUnit[0]] & 0x1f;
			if (nalType == 6)
				continue;

			// SEI goes after access unit delimiter and parameter sets, in front of the first slice
			if (!seiWritten && nalType != 9 && nalType != 7 && nalType != 8)
			{
				writeNAL(out, seiNAL, 0, seiNAL.length, nalUnitLen);
				seiWritten = true;
			}
			writeNAL(out, data, nalUnit[0], nalUnit[1], nalUnitLen);
		}
		// A packet holding only a delimiter and parameter sets gets the SEI at its end.
		if (!seiWritten)
			writeNAL(out, seiNAL, 0, seiNAL.length, nalUnitLen);

		packet.setDataBuffer(out.toByteArray());
	}

	private static void writeNAL(ByteArrayOutputStream out, byte[] buf, int offset, int len, int nalUnitLen)
	{
		// A length field of nalUnitLen bytes, then the unit itself.
		byte[] lenBytes = new byte[nalUnitLen];
		BufferUtils.intToByteArray(len, lenBytes, 0, nalUnitLen);
		out.write(lenBytes, 0, nalUnitLen);
		out.write(buf, offset, len);
	}

	private byte[] buildSEINAL()
	{
		// null here makes injectSEIMessages write no SEI unit.
		if (messages.size() <= 0)
			return null;

		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for (H264SEIMessage message : messages)
		{
			int payloadType = message.getPayloadType();
			// Example: type 300 is written as FF 2D.
			while (payloadType >= 255)
			{
				rbsp.write(0xff);
				payloadType -= 255;
			}
			rbsp.write(payloadType);

			byte[] payload = message.getPayload();
			int payloadSize = payload.length;
			while (payloadSize >= 255)
			{
				rbsp.write(0xff);
				payloadSize -= 255;
			}
			rbsp.write(payloadSize);
			rbsp.write(payload, 0, payload.length);
		}
		// rbsp stop bit followed by zero alignment bits.
		rbsp.write(0x80);

		byte[] rbspBytes = rbsp.toByteArray();
		// Escaping the whole rbsp at once also covers 00 00 runs that span message boundaries.
		byte[] escaped = H264Utils.nalEscape(rbspBytes, 0, rbspBytes.length);
		byte[] nal = new byte[escaped.length + 1];
		// NAL header: nal_ref_idc 0, type 6.
		nal[0] = 0x06;
		System.arraycopy(escaped, 0, nal, 1, escaped.length);
		return nal;
	}

	public void addMessage(H264SEIMessage message)
	{
		messages.add(message);
	}

	public boolean isModified()
	{
		// Nothing in this class sets or reads the flag; it is only kept for callers.
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}
}
