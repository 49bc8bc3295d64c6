// Stands in for the maker's addition to Mina: the buffers of one message sent in one write, with their total size.
package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class FastMinaMessage
{
	private List<ByteBuffer> bufferList = null;
	private int size = 0;

	public FastMinaMessage(List<ByteBuffer> bufferList, int size)
	{
		this.bufferList = bufferList;
		this.size = size;
	}

	public int getSize()
	{
		return size;
	}
}
