package com.lanteza.wms.server;

import org.apache.mina.common.ByteBuffer;

/**
 * Follows an HTTP body sent with chunked transfer encoding across the buffers of one session.
 * processBytes returns 0 when the last chunk has arrived, 1 when all bytes were taken and more chunks follow,
 * 2 when the buffer ends inside a chunk size line (more data needed) and 3 when the chunk framing is broken.
 */
public class RtmpChunkedInfo
{
	public static final int RESULT_DONE = 0;
	public static final int RESULT_MORE = 1;
	public static final int RESULT_NEEDDATA = 2;
	public static final int RESULT_ERROR = 3;

	private static final int STATE_SIZE = 0;
	private static final int STATE_DATA = 1;
	private static final int STATE_DATACRLF = 2;
	private static final int STATE_TRAILER = 3;

	private int state = STATE_SIZE;
	private long remaining = 0;
	private StringBuffer line = new StringBuffer();

	public int processBytes(ByteBuffer in, int offset)
	{
		// Works on copies of the state. A NEEDDATA return therefore leaves the stored state
		// untouched, and the caller must call again from the same offset once more bytes have
		// arrived.
		int curState = state;
		long curRemaining = remaining;
		StringBuffer curLine = new StringBuffer(line);

		int limit = in.limit();
		int pos = offset;
		while (pos < limit)
		{
			byte b = in.get(pos);
			switch (curState)
			{
				case STATE_SIZE:
				case STATE_TRAILER:
				case STATE_DATACRLF:
					pos++;
					// A CR is dropped wherever it appears in a line. Only an LF ends a line.
					if (b == '\r')
						break;
					if (b != '\n')
					{
						curLine.append((char)b);
						break;
					}
					String text = curLine.toString().trim();
					curLine.setLength(0);
					// The line that ends chunk data is skipped, whatever its text.
					if (curState == STATE_DATACRLF)
					{
						curState = STATE_SIZE;
						break;
					}
					if (curState == STATE_TRAILER)
					{
						// An empty line ends the trailer. Trailer header lines before it are read
						// and dropped.
						if (text.length() == 0)
						{
							commit(STATE_SIZE, 0, curLine);
							return RESULT_DONE;
						}
						break;
					}
					// Extensions after ';' are ignored, so "1a;name=x" gives 26 data bytes.
					int ext = text.indexOf(';');
					if (ext >= 0)
						text = text.substring(0, ext).trim();
					try
					{
						curRemaining = Long.parseLong(text, 16);
					}
					catch (Exception e)
					{
						commit(STATE_SIZE, 0, new StringBuffer());
						return RESULT_ERROR;
					}
					// A zero size starts the trailer instead of data.
					curState = curRemaining == 0 ? STATE_TRAILER : STATE_DATA;
					break;
				case STATE_DATA:
					// take never exceeds limit - pos, so the cast to int is exact. When a chunk is
					// larger than the buffer, the remainder carries over to the next call.
					long take = Math.min(curRemaining, limit - pos);
					pos += (int)take;
					curRemaining -= take;
					if (curRemaining == 0)
						curState = STATE_DATACRLF;
					break;
			}
		}

		// The buffer ended inside a size line, so nothing is committed.
		if (curState == STATE_SIZE && curLine.length() > 0)
			return RESULT_NEEDDATA;

		commit(curState, curRemaining, curLine);
		return RESULT_MORE;
	}

	private final void commit(int newState, long newRemaining, StringBuffer newLine)
	{
		state = newState;
		remaining = newRemaining;
		line = newLine;
	}
}
