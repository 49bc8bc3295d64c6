// Stands in for the maker's jlayer Bitstream as the MP3 file readers use it: reads whole MPEG audio frames from a random access reader.
package javazoom.jl.decoder.buffered;

import com.lanteza.io.IRandomAccessReader;

public final class Bitstream
{
	private static final byte INITIAL_SYNC = 0;
	private static final byte STRICT_SYNC = 1;

	public int framesize = -1;
	public byte[] frame_bytes = new byte[4096];

	private IRandomAccessReader reader = null;
	private Header header = new Header();
	private byte[] syncBuf = new byte[4];
	private byte syncmode = INITIAL_SYNC;
	private boolean firstFrame = true;
	private int headerPos = 0;
	private int tailSize = 0;
	private long endPos = 0;

	// skips an ID3v2 tag at the start and leaves out an ID3v1 tag at the end
	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;

		long length = reader.length();
		byte[] id3 = new byte[10];
		reader.seek(0);
		if (readFully(id3, 0, 10) == 10 && id3[0] == 'I' && id3[1] == 'D' && id3[2] == '3')
		{
			headerPos = 10 + (((id3[6] & 0x7F) << 21) | ((id3[7] & 0x7F) << 14) | ((id3[8] & 0x7F) << 7) | (id3[9] & 0x7F));
			if ((id3[5] & 0x10) != 0)
				headerPos += 10;
		}

		if (length - 128 >= headerPos)
		{
			byte[] tag = new byte[3];
			reader.seek(length - 128);
			if (readFully(tag, 0, 3) == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
				tailSize = 128;
		}

		endPos = length - tailSize;
		reader.seek(headerPos);
	}

	public int header_pos()
	{
		return headerPos;
	}

	public int tail_size()
	{
		return tailSize;
	}

	// the next frame from the reader's position on, or null at the end; a header counts when its whole frame is there and the next frame (or the end) follows it
	public Header readFrame()
	{
		if (reader == null)
			return null;

		MP3HeaderData data = header.data;
		long pos = reader.getFilePointer();
		while (pos + 4 <= endPos)
		{
			reader.seek(pos);
			if (readFully(syncBuf, 0, 4) < 4)
				return null;

			int headerstring = MP3BufferedDecoder.syncHeader(syncmode, syncBuf, data);
			if (headerstring != 0)
			{
				MP3BufferedDecoder.decodeHeader(headerstring, syncmode, data);
				int size = MP3BufferedDecoder.calculateFrameSize(data);
				long nextPos = pos + 4 + size;
				if (size > 0 && nextPos <= endPos)
				{
					if (size > frame_bytes.length)
						frame_bytes = new byte[size];

					if (readFully(frame_bytes, 0, size) == size && isSyncAt(nextPos, data))
					{
						framesize = size;
						header.headerstring = headerstring;
						syncmode = STRICT_SYNC;
						if (firstFrame)
						{
							header.parseVBR(frame_bytes, size);
							firstFrame = false;
						}
						reader.seek(nextPos);
						return header;
					}
				}
			}
			pos++;
		}
		return null;
	}

	private boolean isSyncAt(long pos, MP3HeaderData data)
	{
		if (pos + 4 > endPos)
			return true;

		reader.seek(pos);
		if (readFully(syncBuf, 0, 4) < 4)
			return true;

		return MP3BufferedDecoder.syncHeader(STRICT_SYNC, syncBuf, data) != 0;
	}

	public void closeFrame()
	{
		framesize = -1;
	}

	public void rewind()
	{
		if (reader != null)
			reader.seek(headerPos);
	}

	public void close()
	{
		reader = null;
	}

	private int readFully(byte[] buf, int off, int len)
	{
		int total = 0;
		while (total < len)
		{
			int count = reader.read(buf, off + total, len - total);
			if (count <= 0)
				break;
			total += count;
		}
		return total;
	}
}
