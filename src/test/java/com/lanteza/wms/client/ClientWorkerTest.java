package com.lanteza.wms.client;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

// received bytes queued on a client (addRequestData) are read by its worker on the host's thread pool
public class ClientWorkerTest
{
	@Test
	public void queuedRequestDataIsProcessedOnTheHostsPool() throws Exception
	{
		final ThreadPool pool = new ThreadPool(null, "clientworkertest.");
		pool.init(1);
		VHost vhost = new VHost("clientworkertest")
		{
			@Override
			public ThreadPool getThreadPool()
			{
				return pool;
			}
		};
		try
		{
			Client client = new Client(vhost, 1);
			// a set chunk size message (type 1) on chunk stream 2: 4096
			byte[] bytes = {0x02, 0, 0, 0, 0, 0, 4, 0x01, 0, 0, 0, 0, 0, 0, 0x10, 0};
			client.addRequestData(ByteBuffer.wrap(bytes), bytes.length, 128, new ArrayList());
			for (int i = 0; i < 250 && client.getReceiveChunkSize() != 4096; i++)
				Thread.sleep(20);

			assertEquals(4096, client.getReceiveChunkSize());
			assertEquals(0, client.getRequestDataSize());
		}
		finally
		{
			pool.terminate();
		}
	}
}
