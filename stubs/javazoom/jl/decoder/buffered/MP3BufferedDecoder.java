// Stands in for the maker's addition to jlayer: reads MPEG audio frame headers from a byte buffer instead of a Bitstream.
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	private static final byte INITIAL_SYNC = 0;

	// the header of the first four bytes of buf, or 0 when they hold no valid frame header
	public static int syncHeader(byte syncmode, byte[] buf, MP3HeaderData data)
	{
		if (buf == null || buf.length < 4)
			return 0;

		int headerstring = ((buf[0] & 0xFF) << 24) | ((buf[1] & 0xFF) << 16) | ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
		if (!isSyncMark(headerstring, syncmode, data))
			return 0;

		return headerstring;
	}

	static boolean isSyncMark(int headerstring, int syncmode, MP3HeaderData data)
	{
		boolean sync = false;
		if (syncmode == INITIAL_SYNC)
			sync = ((headerstring & 0xFFE00000) == 0xFFE00000);
		else
			sync = ((headerstring & 0xFFF80C00) == data.syncword) && (((headerstring & 0x000000C0) == 0x000000C0) == data.single_ch_mode);

		// sample rate, layer and version must be valid
		if (sync)
			sync = (((headerstring >>> 10) & 3) != 3);
		if (sync)
			sync = (((headerstring >>> 17) & 3) != 0);
		if (sync)
			sync = (((headerstring >>> 19) & 3) != 1);

		return sync;
	}

	// fills data from a header found by syncHeader; the first (initial sync) header also fixes the stream's version, sample rate and channel mode
	public static void decodeHeader(int headerstring, int syncmode, MP3HeaderData data)
	{
		if (syncmode == INITIAL_SYNC)
		{
			data.h_version = ((headerstring >>> 19) & 1);
			if (((headerstring >>> 20) & 1) == 0)
				data.h_version = javazoom.jl.decoder.Header.MPEG25_LSF;
			data.h_sample_frequency = ((headerstring >>> 10) & 3);
			data.syncword = headerstring & 0xFFF80C00;
			data.single_ch_mode = ((headerstring >>> 6) & 3) == javazoom.jl.decoder.Header.SINGLE_CHANNEL;
		}
		data.h_layer = 4 - ((headerstring >>> 17) & 3);
		data.h_bitrate_index = (headerstring >>> 12) & 0xF;
		data.h_padding_bit = (headerstring >>> 9) & 1;
		data.h_mode = ((headerstring >>> 6) & 3);
	}

	public static int frequency(MP3HeaderData data)
	{
		return javazoom.jl.decoder.Header.frequencies[data.h_version][data.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData data)
	{
		if (data.h_layer == 1)
			return 384;
		if (data.h_layer == 3 && data.h_version != javazoom.jl.decoder.Header.MPEG1)
			return 576;
		return 1152;
	}

	// the frame's size in bytes without its 4 header bytes; not positive for a free or bad bitrate
	public static int calculateFrameSize(MP3HeaderData data)
	{
		int bitrate = data.bitrate_instant();
		int frequency = frequency(data);
		int framesize = 0;

		if (data.h_layer == 1)
			framesize = ((12 * bitrate) / frequency + data.h_padding_bit) * 4;
		else
			framesize = (samples_per_frame(data) / 8 * bitrate) / frequency + data.h_padding_bit;

		return framesize - 4;
	}
}
