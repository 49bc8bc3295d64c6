package com.lanteza.wms.response;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		// A stream is listed once, however often it is added.
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return streams.size() > 0;
	}

	// lets each stream with data write its packets on the client's chunk streams
	public int output(OutputStream out, IClient client)
	{
		List<IMediaStream> pending = null;
		synchronized (this)
		{
			// The list is swapped under the lock, so streams added during playback wait for the
			// next round.
			pending = streams;
			streams = new ArrayList<IMediaStream>();
		}

		int written = 0;
		// One report array is shared by every stream in this round.
		long[] reportValues = new long[8];
		for (IMediaStream stream : pending)
		{
			IMediaStreamPlay player = stream.getPlayer();
			// A stream without a player is dropped from this round.
			if (player == null)
				continue;
			written += player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), reportValues);
		}
		return written;
	}
}
