/*
 * start builds workerCount IdleWorkerUtil workers from the current settings and tells each
 * listener about each one. It then hands out the clients queued while stopped; settings changed
 * later apply only at the next start. Clients go to workers round robin, and clientWorkers
 * remembers each assignment so unregistering reaches the right worker. Every method synchronizes
 * on the instance.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The idle worker threads of a virtual host; each idle client is given to one worker, in turn. */
public class IdleWorkersUtil
{
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private boolean running = false;
	private int nextWorker = 0;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> clientWorkers = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleNotify> pendingClients = new ArrayList<IIdleNotify>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();

	/**
	 * Clamped to at least one, so a running instance always has a worker for the modulo in
	 * registerIdleClient.
	 */
	public synchronized void setWorkerCount(int workerCount)
	{
		this.workerCount = Math.max(1, workerCount);
	}

	public synchronized void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public synchronized void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public synchronized void start()
	{
		if (running)
			return;
		running = true;
		for (int i = 0; i < workerCount; i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, 0);
			worker.setMinimumWaitTime(minimumWaitTime);
			worker.setDaemon(true);
			workers.add(worker);
			worker.start();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerCreate(worker);
		}
		// running is already true, so these calls assign rather than re-queue, and the list is not
		// changed while iterated.
		for (IIdleNotify client : pendingClients)
			registerIdleClient(client);
		pendingClients.clear();
	}

	/**
	 * Assignments are dropped, not re-queued: clients registered before halt must register again
	 * after the next start.
	 */
	public synchronized void halt()
	{
		if (!running)
			return;
		running = false;
		for (IdleWorkerUtil worker : workers)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerDestroy(worker);
		}
		workers.clear();
		clientWorkers.clear();
	}

	/**
	 * A late listener still gets a create call for each live worker.
	 */
	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.add(listener);
		for (IdleWorkerUtil worker : workers)
			listener.onIdleWorkerCreate(worker);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.remove(listener);
	}

	public synchronized void registerIdleClient(IIdleNotify idleClient)
	{
		if (!running)
		{
			pendingClients.add(idleClient);
			return;
		}
		// With three workers, successive clients go to 0, 1, 2, 0.
		IdleWorkerUtil worker = workers.get(nextWorker % workers.size());
		nextWorker = (nextWorker + 1) % workers.size();
		worker.registerIdleClient(idleClient);
		clientWorkers.put(idleClient, worker);
	}

	public synchronized void unregisterIdleClient(IIdleNotify idleClient)
	{
		pendingClients.remove(idleClient);
		IdleWorkerUtil worker = clientWorkers.remove(idleClient);
		if (worker != null)
			worker.unregisterIdleClient(idleClient);
	}
}
