/*
 * Keeps running counts of connection attempts: how many were accepted, how many were rejected, how
 * many are open now, the last accept, reject and disconnect times, and rejects broken down by
 * reason. After each recorded event it notifies the registered IConnectionNotify listeners. Each
 * entry point that changes state takes a byte array k. Where verifyKey runs, it compares k with a
 * key built once from ModuleConnect.lc and a mask looked up in MediaStreamBase.sinfo. Every entry
 * point except validateNewConnection then XORs k in place with another looked-up mask, so the
 * caller's array is changed. Counter fields are guarded by this object's monitor, the listener
 * list by its own monitor, and the expected key by the read-write lock.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	/**
	 * total is always totalAccepted plus totalRejected, because each recording method raises total
	 * together with its own counter under the same monitor.
	 */
	private long total  = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * This array and the two by-reason arrays below have two slots each, so every reason passed in
	 * must be 0 or 1.
	 */
	private long[] rejectCounts = new long[2];
	private long current = 0;
	
	private Date lastConnectAcceptedTime = null;
	/**
	 * Stamps are System.currentTimeMillis values, and 0 means the event has not happened yet;
	 * formatStamp relies on that.
	 */
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date[] lastConnectRejectedByReasonTimes = new Date[2];
	private long[] lastConnectRejectedByReasonStamps = new long[2];
	/**
	 * Guarded by its own monitor rather than by this, so adding or removing a listener never waits
	 * on counter updates.
	 */
	private List connectionListeners = new ArrayList();
	private IConnectionValidator connectionValidator = null;
	/**
	 * Stays null until the first verifyKey call builds it; lock guards both building it and
	 * reading it.
	 */
	private byte[] expectedKey = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public ConnectionCounter()
	{
		resetCounters();
	}

	/**
	 * Sets every reason slot to its empty state: count 0, time null and stamp 0.
	 */
	private final void resetCounters()
	{
		for(int i=0; i<rejectCounts.length; i++)
		{
			rejectCounts[i] = 0;
			lastConnectRejectedByReasonTimes[i] = null;
			lastConnectRejectedByReasonStamps[i] = 0;
		}
	}
	
	@NoMBean
	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.add(listener);
		}
	}

	@NoMBean	
	public void removeConnectionListener(IConnectionNotify listener)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.remove(listener);
		}
	}
	
	/**
	 * Copies the list under its lock and then calls the listeners on the copy outside the lock, so
	 * a listener may add or remove listeners while being notified without disturbing the loop.
	 */
	private final void notifyAccept(ConnectionHolder holder, Date date, long stamp)
	{
		ArrayList listeners = null;
		synchronized(connectionListeners)
		{
			listeners = new ArrayList(connectionListeners);
		}
		
		Iterator<IConnectionNotify> iterator = listeners.iterator();
		IConnectionNotify listener = null;
		while(iterator.hasNext())
		{
			listener = iterator.next();
			listener.onAcceptConnection(this, holder, date, stamp);
		}
	}

	private final void notifyReject(ConnectionHolder holder, int reason, Date date, long stamp)
	{
		ArrayList listeners = null;
		synchronized(connectionListeners)
		{
			listeners = new ArrayList(connectionListeners);
		}
		
		Iterator<IConnectionNotify> iterator = listeners.iterator();
		IConnectionNotify listener = null;
		while(iterator.hasNext())
		{
			listener = iterator.next();
			listener.onRejectConnection(this, holder, reason, date, stamp);
		}
	}

	private final void notifyDisconnect(ConnectionHolder holder, boolean counted, Date date, long stamp)
	{
		ArrayList listeners = null;
		synchronized(connectionListeners)
		{
			listeners = new ArrayList(connectionListeners);
		}
		
		Iterator<IConnectionNotify> iterator = listeners.iterator();
		IConnectionNotify listener = null;
		while(iterator.hasNext())
		{
			listener = iterator.next();
			listener.onDisconnect(this, holder, counted, date, stamp);
		}
	}

	@NoMBean	
	public synchronized void setConnectionValidator(IConnectionValidator connectionValidator)
	{
		this.connectionValidator = connectionValidator;
	}
	
	/**
	 * With no validator set, every connection passes; otherwise the validator's answer is returned
	 * and k is passed to it unchanged.
	 */
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder holder, byte[] k)
	{
		if (connectionValidator == null)
		{
			return true;
		}
		return connectionValidator.validateConnection(this, holder, k);	
	}
	
	/**
	 * Records an accept only if the holder grants the connection. grabConnection(true) returning
	 * false means nothing is counted and no listener is told.
	 */
	@NoMBean
	public void acceptConnection(ConnectionHolder holder, byte[] k)
	{
		if (holder.grabConnection(true)) 
		{
			incrementAccept(holder, new Date(), System.currentTimeMillis(), k);
		} 
		else 
		{
			// k is masked on this path too, so the caller's array is transformed whether or not
			// the accept is recorded. For example, with a 5-byte mask, byte 0 is XORed with
			// mask[3] and byte 2 with mask[0].
			byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("",49*37))).toByteArray();
			for(int i=0; i<k.length; i++)k[i] ^= mask[(i+8)%mask.length];
		}
	}
	/**
	 * The first null check skips the write lock once the key exists. The second check, inside the
	 * lock, makes sure only the first thread to get there builds the key.
	 */
	private final void verifyKey(byte[] k)
	{
		if(expectedKey == null)
		{
			lock.writeLock().lock();
			try
			{
				if (expectedKey == null) 
				{
					expectedKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, expectedKey, 0, ModuleConnect.lc.length);
					byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("",-36-(-10)))).toByteArray();
					for(int i=0; i<expectedKey.length; i++)
					{ 
						// The key mask is indexed with an offset of 11: with a 5-byte mask, byte 0
						// uses mask[1] and byte 4 uses mask[0].
						expectedKey[i] ^= mask[(i+11)%mask.length];
					}
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		lock.readLock().lock();
		try
		{
			// Only the first lc.length bytes of k are compared, so any extra bytes are ignored. On
			// the first mismatch it logs both bytes and ends the JVM with status 1. An exception
			// thrown in the loop is caught, and the method returns normally.
			for(int i=0; i<ModuleConnect.lc.length; i++) 
			{
				if (k[i] != expectedKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.valueOf("",108+104)+k[i]+""+expectedKey[i]);
					System.exit(1);
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			lock.readLock().unlock();
		}
	}
	/**
	 * verifyKey must run before the mask is applied, because masking rewrites k and the check
	 * needs the bytes the caller passed in.
	 */
	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date date, long stamp, byte[] k)
	{
		verifyKey(k);
		byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(36-49,""))).toByteArray();
		for(int i=0; i<k.length; i++)k[i] ^= mask[(i+8)%mask.length];
		recordAccept(holder, date, stamp);	    
	}

	/**
	 * Counters change under the monitor, and listeners are called after the monitor is released,
	 * so other threads reading counters are not held up while listeners run.
	 */
	@NoMBean
	private final void recordAccept(ConnectionHolder holder, Date date, long stamp)
	{
		synchronized(this)
		{			
			lastConnectAcceptedTime = date;
			lastConnectAcceptedStamp = stamp;
			total++;
			totalAccepted++;
			current++;
		}
		notifyAccept(holder, date, stamp);
	}

	/**
	 * Mirrors acceptConnection: grabConnection(false) decides whether the reject is counted, and k
	 * is masked on both paths.
	 */
	@NoMBean
	public void rejectConnection(ConnectionHolder holder, int reason, byte[] k)
	{
		if (holder.grabConnection(false))
		{
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), k);
		}
		else 
		{
			byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("",33*35))).toByteArray();
			for(int i=0; i<k.length; i++)k[i] ^= mask[(i+8)%mask.length];
		}
	}
	
	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date date, long stamp, byte[] k)
	{
		verifyKey(k);
		byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("",47*29))).toByteArray();
		for(int i=0; i<k.length; i++)k[i] ^= mask[(i+8)%mask.length];
		recordReject(holder, reason, date, stamp);	    
	}

	/**
	 * lastConnectRejectedTime and its stamp are written before the reason index is used. A reason
	 * outside 0 or 1 throws after those two writes but before any count changes or any listener is
	 * called.
	 */
	@NoMBean
	private final void recordReject(ConnectionHolder holder, int reason, Date date, long stamp)
	{
		synchronized(this)
		{	
			lastConnectRejectedTime = date;
			lastConnectRejectedStamp = stamp;
			lastConnectRejectedByReasonTimes[reason] = date;
			lastConnectRejectedByReasonStamps[reason] = stamp;
			rejectCounts[reason]++;
			total++;
			totalRejected++;
		}
		notifyReject(holder, reason, date, stamp);
	}

	/**
	 * The key is checked and masked before the holder is released. status[0] says whether a
	 * disconnect should be recorded at all, and status[1] becomes the counted flag.
	 */
	@NoMBean
	public void disconnect(ConnectionHolder holder, byte[] k)
	{
		verifyKey(k);
		byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("",125-119))).toByteArray();
		for(int i=0; i<k.length; i++)k[i] ^= mask[(i+8)%mask.length];
		
		boolean[] status = holder.releaseConnection();
		if (status[0])
		{
			Date date = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(holder, status[1], date, stamp);
		}
	}

	/**
	 * Unlike disconnect, the caller supplies the time and the counted flag, and the holder is not
	 * asked to release anything.
	 */
	@NoMBean
	public void decrement(ConnectionHolder holder, boolean counted, Date date, long stamp, byte[] k)
	{
		verifyKey(k);
		byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(75-3,""))).toByteArray();
		for(int i=0; i<k.length; i++)k[i] ^= mask[(i+8)%mask.length];
		recordDisconnect(holder, counted, date, stamp);
	}
	
	@NoMBean
	private final void recordDisconnect(ConnectionHolder holder, boolean counted, Date date, long stamp)
	{
		synchronized(this)
		{	
			lastDisconnectTime = date;
			lastDisconnectStamp = stamp;
			// current falls only for counted disconnects, so disconnects that are not counted
			// change the last-disconnect time but not the open count.
			if (counted)
				current--;
		}
		notifyDisconnect(holder, counted, date, stamp);
	}	
	
	/**
	 * All getters synchronize on this, the monitor the recording methods write under, so each
	 * getter sees the latest recorded values.
	 */
	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	/**
	 * Returns the stored Date object itself; Date is mutable, so a caller changing it changes what
	 * later getters return.
	 */
	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}


	
	/**
	 * reason indexes the two-slot arrays, so values other than 0 or 1 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastConnectRejectedByReasonStamps[reason]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamps[reason];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTimes[reason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastConnectRejectedByReasonTimes[reason]);
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
	
	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}
	
	public synchronized long getTotal()
	{
		return total;
	}
	
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}
		
	/**
	 * A null date, meaning the event never happened, gives a fixed string. Otherwise the date is
	 * formatted in the system default time zone and locale.
	 */
	private final String formatDate(Date date)
	{
		if (date == null)
			return Base64.valueOf("",567/97);
		return FastDateFormat.getInstance(FileChunk.getChars(63+116,""),SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	/**
	 * Turns an absolute stamp into the time elapsed since then. For example, a stamp taken 90,000
	 * ms ago passes 90000 to StringUtils.stampToString. A stamp of 0 gives a fixed string instead.
	 */
	private final String formatStamp(long stamp)
	{
		if (stamp == 0)
			return Base64.valueOf("",109/34);
		
		stamp = System.currentTimeMillis() - stamp;
		return StringUtils.stampToString(stamp);
		
	}
}
