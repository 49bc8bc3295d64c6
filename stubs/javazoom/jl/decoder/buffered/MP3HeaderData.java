// Stands in for the maker's addition to jlayer: the fields of one MPEG audio frame header, decoded from a buffer.
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	public int h_layer = 0;
	public int h_mode = 0;

	int h_version = 0;
	int h_sample_frequency = 0;
	int h_bitrate_index = 0;
	int h_padding_bit = 0;
	int syncword = 0;
	boolean single_ch_mode = false;

	public MP3HeaderData()
	{
	}

	public int bitrate_instant()
	{
		if (h_layer < 1 || h_layer > 3)
			return 0;
		return javazoom.jl.decoder.Header.bitrates[h_version][h_layer - 1][h_bitrate_index];
	}
}
