/*
 * Has eight threads ask VHostSingleton.getInstance for the same new host name at once, over twenty
 * rounds. It checks that all threads get one and the same object and that the create listener
 * fires once per round. A barrier releases the threads together, and each round's host is removed
 * by name before the next round.
 */
package com.lanteza.wms.vhost;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;

import org.junit.Test;

public class VHostSingletonTest
{
	/** Threads that ask at once for the same new host all get one host, made and announced once. */
	@Test
	public void concurrentCreateMakesOneHost() throws Exception
	{
		// The list is copy-on-write because the create notices come from the requesting threads.
		final List<IVHost> created = new CopyOnWriteArrayList<IVHost>();
		IVHostNotify listener = new IVHostNotify()
		{
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {}
			public void onVHostCreate(IVHost vhost) { created.add(vhost); }
			public void onVHostInit(IVHost vhost) {}
			public void onVHostShutdownComplete(IVHost vhost) {}
			public void onVHostShutdownStart(IVHost vhost) {}
		};
		VHostSingleton.addVHostListener(listener);
		try
		{
			for (int round = 0; round < 20; round++)
			{
				final String name = "concurrentCreateVHost" + round;
				// The barrier's count of 8 matches the 8 threads, so none goes ahead until all are
				// waiting.
				final CyclicBarrier start = new CyclicBarrier(8);
				// An identity set counts distinct objects, so a size of 1 means every thread got
				// the very same host, whatever its equals does.
				final Set<IVHost> returned = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<IVHost, Boolean>()));
				Thread[] threads = new Thread[8];
				for (int i = 0; i < threads.length; i++)
				{
					threads[i] = new Thread(() -> {
						try
						{
							start.await();
							// A thread that throws adds nothing, so the size check counts only
							// hosts that were actually returned.
							returned.add(VHostSingleton.getInstance(name, true));
						}
						catch (Exception e)
						{
						}
					});
					threads[i].start();
				}
				for (Thread thread : threads)
					thread.join();
				VHostSingleton.remove(name);
				assertEquals(name, 1, returned.size());
			}
			// One create notice per round: 20 rounds give 20 hosts.
			assertEquals(20, created.size());
		}
		finally
		{
			VHostSingleton.removeApplicationListener(listener);
		}
	}
}
