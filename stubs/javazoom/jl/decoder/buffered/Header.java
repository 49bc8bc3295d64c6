// Stands in for the maker's jlayer Header as the MP3 file readers use it: the last frame header a buffered Bitstream read.
package javazoom.jl.decoder.buffered;

public final class Header
{
	public static final int STEREO = javazoom.jl.decoder.Header.STEREO;
	public static final int JOINT_STEREO = javazoom.jl.decoder.Header.JOINT_STEREO;
	public static final int DUAL_CHANNEL = javazoom.jl.decoder.Header.DUAL_CHANNEL;
	public static final int SINGLE_CHANNEL = javazoom.jl.decoder.Header.SINGLE_CHANNEL;

	MP3HeaderData data = new MP3HeaderData();
	int headerstring = 0;

	private boolean vbr = false;
	private int vbrFrames = -1;
	private int vbrBytes = -1;

	Header()
	{
	}

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(data);
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(data);
	}

	public int layer()
	{
		return data.h_layer;
	}

	public int mode()
	{
		return data.h_mode;
	}

	public boolean vbr()
	{
		return vbr;
	}

	// bits a second: the average of a VBR stream when its Xing/VBRI header gives bytes and frames, else this frame's
	public int bitrate()
	{
		if (vbr && vbrFrames > 0 && vbrBytes > 0)
			return (int)(((long)vbrBytes * 8 * frequency()) / ((long)vbrFrames * samples_per_frame()));
		return data.bitrate_instant();
	}

	public int max_number_of_frames(int streamsize)
	{
		if (vbr && vbrFrames > 0)
			return vbrFrames;

		int size = MP3BufferedDecoder.calculateFrameSize(data) + 4 - (data.h_layer == 1 ? 4 : 1) * data.h_padding_bit;
		if (size <= 0)
			return 0;
		return streamsize / size;
	}

	public void getSyncHeader(byte[] syncHeader)
	{
		syncHeader[0] = (byte)(headerstring >>> 24);
		syncHeader[1] = (byte)(headerstring >>> 16);
		syncHeader[2] = (byte)(headerstring >>> 8);
		syncHeader[3] = (byte)headerstring;
	}

	// reads the Xing or VBRI header that the first frame of a VBR stream may hold (frame holds the bytes after the 4 header bytes)
	void parseVBR(byte[] frame, int framesize)
	{
		int offset = 0;
		if (data.h_version == javazoom.jl.decoder.Header.MPEG1)
			offset = (data.h_mode == SINGLE_CHANNEL) ? 17 : 32;
		else
			offset = (data.h_mode == SINGLE_CHANNEL) ? 9 : 17;

		if (offset + 8 <= framesize && frame[offset] == 'X' && frame[offset + 1] == 'i' && frame[offset + 2] == 'n' && frame[offset + 3] == 'g')
		{
			vbr = true;
			int flags = frame[offset + 7];
			int pos = offset + 8;
			if ((flags & 0x01) != 0 && pos + 4 <= framesize)
			{
				vbrFrames = readInt(frame, pos);
				pos += 4;
			}
			if ((flags & 0x02) != 0 && pos + 4 <= framesize)
				vbrBytes = readInt(frame, pos);
			return;
		}

		offset = 32;
		if (offset + 18 <= framesize && frame[offset] == 'V' && frame[offset + 1] == 'B' && frame[offset + 2] == 'R' && frame[offset + 3] == 'I')
		{
			vbr = true;
			vbrBytes = readInt(frame, offset + 10);
			vbrFrames = readInt(frame, offset + 14);
		}
	}

	private static int readInt(byte[] buf, int pos)
	{
		return ((buf[pos] & 0xFF) << 24) | ((buf[pos + 1] & 0xFF) << 16) | ((buf[pos + 2] & 0xFF) << 8) | (buf[pos + 3] & 0xFF);
	}
}
