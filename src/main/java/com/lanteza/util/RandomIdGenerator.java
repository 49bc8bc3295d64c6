/*
 * Issues random positive int ids below maxId and tracks which are in use. When timeout is
 * positive, a released id goes into a recycle pool with its release time, and getNextId will not
 * reissue it until doIdle purges it after timeout milliseconds. init must run before getNextId
 * because it creates the Random and reads the timeout from properties. Every change to the shared
 * sets, map and list happens under synchronized(this).
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{
	/**
	 * Default recycle delay in milliseconds, which is ten minutes.
	 */
	public static final long TIMEOUT = 600000;
	
	private long timeout = TIMEOUT;
	/**
	 * Exclusive bound for nextInt, and zero is rejected, so ids range from 1 to maxId - 1.
	 */
	private int maxId = 0x7fffffff;
	private Set<Integer> usedIds = new HashSet<Integer>();
	/**
	 * The map gives fast lookup by id. The list below keeps release order, so doIdle can stop at
	 * the first holder that has not expired.
	 */
	private Map<Integer, IdHolder> recycledIds = new HashMap<Integer, IdHolder>();
	private List<IdHolder> recycleList = new ArrayList<IdHolder>();
	private Random random = null;
	
	public RandomIdGenerator()
	{
		
	}
	
	public RandomIdGenerator(int maxId)
	{
		this.maxId = maxId;
	}
	
	public void init(WMSProperties props)
	{
		random = new Random(System.currentTimeMillis());
		
		timeout = props.getPropertyLong(FileChunk.getChars(107, ""),timeout);
		
		if (timeout <= 0)
			WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(FileChunk.getChars(44, ""));
	}

	/**
	 * Claims a specific id and returns it, or returns -1 if the id is already in use. Unlike
	 * getNextId, it accepts an id in the recycle pool and takes it out of that pool.
	 */
	public int tryToGetId(int id)
	{
		int retVal = id;
		Integer idInt = new Integer(retVal);
		synchronized (this)
		{
			do
			{
				if (!usedIds.contains(idInt))
				{
					usedIds.add(idInt);
					
					if (timeout > 0)
					{
						IdHolder idHolder = recycledIds.remove(idInt);
						if (idHolder != null)
							recycleList.remove(idHolder);
						break;
					}
				}
				else
				{
					retVal = -1;
					break;
				}
			}
			while(false);
		}
		
		return retVal;
	}
	
	/**
	 * Keeps drawing random values until one is positive and free. When timeout is positive, ids
	 * still waiting in the recycle pool also count as taken.
	 */
	public int getNextId()
	{
		int nextId = 0;
		int retVal = -1;
		do
		{
			nextId = random.nextInt(maxId);
			if (nextId > 0)
			{
				Integer id = new Integer(nextId);
				if (timeout > 0)
				{
					synchronized (this)
					{
						do
						{
							if (usedIds.contains(id) || recycledIds.containsKey(id))
								break;
						
							usedIds.add(id);
							retVal = nextId;
						}
						while(false);
					}
				}
				else
				{
					synchronized (this)
					{
						if (!usedIds.contains(id))
						{
							usedIds.add(id);
							retVal = nextId;
						}
					}
				}
			}
		}
		while(retVal <= 0);
		
		return retVal;
	}
	
	/**
	 * When timeout is positive, records the release time before freeing the id, so getNextId skips
	 * it until doIdle expires it.
	 */
	public void releaseId(int id)
	{
		Integer idInt = new Integer(id);
		if (timeout > 0)
		{
			IdHolder idHolder = new IdHolder();
			idHolder.id = idInt;
			idHolder.releaseTime = System.currentTimeMillis();
			
			synchronized (this)
			{
				recycledIds.put(idInt, idHolder);
				recycleList.add(idHolder);
			}
		}
		
		synchronized (this)
		{
			usedIds.remove(idInt);
		}
	}
	
	public int getRecycleSize()
	{
		synchronized (this)
		{
			return recycledIds.size();
		}
	}

	public int getRecycleDelaySize()
	{
		synchronized (this)
		{
			return recycleList.size();
		}
	}
	
	/**
	 * Copies the recycle list under the lock, then checks expiry outside it, taking the lock again
	 * only to remove entries. It stops at the first unexpired holder because the list is in
	 * release order. Example: with timeout 600000, an id released at t=1000 is purged once the
	 * current time passes 601000.
	 */
	public void doIdle()
	{
		if (timeout <= 0)
			return;
		
		List<IdHolder> idleList = new ArrayList<IdHolder>();
		synchronized (this)
		{
			idleList.addAll(recycleList);
		}
		
		long currentTime = System.currentTimeMillis();
		for(IdHolder idHolder : idleList)
		{
			long expTime = idHolder.releaseTime + timeout;
			if (expTime < currentTime)
			{
				synchronized (this)
				{
					recycledIds.remove(idHolder.id);
					recycleList.remove(idHolder);
				}
			}
			else
			{
				break;
			}
		}
	}
	
	public long getRandomIdGeneratorTimeout()
	{
		return this.timeout;
	}
	
	/**
	 * Also changes the expiry that doIdle applies to ids already released.
	 */
	public void setRandomIdGeneratorTimeout(long timeout)
	{
		this.timeout = timeout;
	}
	
	class IdHolder
	{
		long releaseTime = -1;
		Integer id = null;
	}
}
