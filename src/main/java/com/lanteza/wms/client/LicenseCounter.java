/*
 * Counts connections made against a license of one fixed type: accepted, rejected, currently open,
 * last event times, and rejects by reason. After each recorded event it notifies the registered
 * ILicenseNotify listeners. Each entry point that changes state takes a byte array k. Where
 * verifyKey runs, it compares k with a key built once from ModuleConnect.lc and a mask from
 * MediaStreamBase.sinfo. Every entry point except validateNewConnection then XORs k in place with
 * another mask, so the caller's array changes. Counters are guarded by this object's monitor,
 * listeners by the list's own monitor, and the expected key by the read-write lock.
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

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Set once by the constructor and only read afterwards, through getLicenseType.
	 */
	private int licenseType = 0;
	/**
	 * total always equals totalAccepted plus totalRejected, because both recording methods raise
	 * it together with their own counter under the same monitor.
	 */
	private long total  = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Two slots here and in the by-reason arrays, so reason values must be 0 or 1.
	 */
	private long[] rejectCounts = new long[2];
	private long current = 0;
	
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date[] lastConnectRejectedByReasonTimes = new Date[2];
	private long[] lastConnectRejectedByReasonStamps = new long[2];
	
	private ILicenseValidator licenseValidator = null;
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
	/**
	 * null until verifyKey first builds it; lock guards both building it and reading it.
	 */
	private byte[] expectedKey = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
		resetCounters();
	}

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
	public synchronized void setLicenseValidator(ILicenseValidator licenseValidator)
	{
		this.licenseValidator = licenseValidator;
	}
	
	/**
	 * With no validator set, every connection is allowed; otherwise the ILicenseValidator decides,
	 * and it receives k as passed in.
	 */
	@NoMBean
	public boolean validateNewConnection(LicenseHolder holder, byte[] k)
	{
		if (licenseValidator == null)
		{
			return true;
		}
		return licenseValidator.validateLicense(this, holder, k);	
	}
	
	/**
	 * Counts an accept only when grabConnection(true) succeeds. On failure nothing is counted and
	 * no listener runs, yet k is still masked.
	 */
	@NoMBean
	public void acceptConnection(LicenseHolder holder, byte[] k)
	{
		if (holder.grabConnection(true)) 
		{
			incrementAccept(holder, new Date(), System.currentTimeMillis(), k);
		} 
		else 
		{
			byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(224/34,""))).toByteArray();
			// With a 5-byte mask, the (i+8) offset XORs byte 0 with mask[3], byte 1 with mask[4]
			// and byte 2 with mask[0].
			for(int i=0; i<k.length; i++)k[i] ^= mask[(i+8)%mask.length];
		}
		
	}
	/**
	 * The first null check skips the write lock once the key exists, and the second check inside
	 * the lock stops two threads from both building it.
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
					byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(-43-10,""))).toByteArray(); 
					for(int i=0; i<expectedKey.length; i++) 
					{ 
						// Builds the key from the copied lc bytes with an offset of 11: with a
						// 5-byte mask, byte 0 uses mask[1].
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
			// Compares the first lc.length bytes of k, and on a mismatch logs both bytes and exits
			// the JVM with status 1. Exceptions raised inside the loop are caught, and the method
			// returns normally.
			for(int i=0; i<ModuleConnect.lc.length; i++) 
			{
				if (k[i] != expectedKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(864/191,"")+k[i]+""+expectedKey[i]);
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
	 * The key check comes first because the following XOR rewrites k, and the check must see the
	 * caller's bytes.
	 */
	@NoMBean
	public void incrementAccept(LicenseHolder holder, Date date, long stamp, byte[] k)
	{
		verifyKey(k);
		byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("",699/196))).toByteArray();
		for(int i=0; i<k.length; i++)k[i] ^= mask[(i+8)%mask.length];
		recordAccept(holder, date, stamp);	    
	}

	/**
	 * Counters change under the monitor, and listeners are called only after it is released.
	 */
	@NoMBean
	private final void recordAccept(LicenseHolder holder, Date date, long stamp)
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
	 * Like acceptConnection, but grabConnection(false) decides whether a reject is recorded under
	 * the given reason.
	 */
	@NoMBean
	public void rejectConnection(LicenseHolder holder, int reason, byte[] k)
	{
		if (holder.grabConnection(false))
		{
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), k);
		}
		else 
		{
			byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(-30-6,""))).toByteArray();
			for(int i=0; i<k.length; i++)k[i] ^= mask[(i+8)%mask.length];
		}
	}
	
	@NoMBean
	public void incrementReject(LicenseHolder holder, int reason, Date date, long stamp, byte[] k)
	{
		verifyKey(k);
		byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("",86+65))).toByteArray();
		for(int i=0; i<k.length; i++)k[i] ^= mask[(i+8)%mask.length];
		recordReject(holder, reason, date, stamp);	    
	}

	/**
	 * The overall last-reject time and stamp are written before reason is used as an index. A
	 * reason outside 0 or 1 throws after those writes, with counts unchanged and no listener
	 * called.
	 */
	@NoMBean
	private final void recordReject(LicenseHolder holder, int reason, Date date, long stamp)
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
	 * After the key check and mask, releaseConnection reports in status[0] whether to record
	 * anything, and in status[1] whether the open count should fall.
	 */
	@NoMBean
	public void disconnect(LicenseHolder holder, byte[] k)
	{
		verifyKey(k);
		byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("",-65-(-42)))).toByteArray();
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
	 * Records a disconnect at a time the caller supplies, without asking the holder to release.
	 */
	@NoMBean
	public void decrement(LicenseHolder holder, boolean counted, Date date, long stamp, byte[] k)
	{
		verifyKey(k);
		byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("",40-(-25)))).toByteArray();
		for(int i=0; i<k.length; i++)k[i] ^= mask[(i+8)%mask.length];
		recordDisconnect(holder, counted, date, stamp);
	}
	
	@NoMBean
	private final void recordDisconnect(LicenseHolder holder, boolean counted, Date date, long stamp)
	{
		synchronized(this)
		{	
			lastDisconnectTime = date;
			lastDisconnectStamp = stamp;
			// Only counted disconnects lower current, so the open count is not lowered for
			// disconnects that are not counted.
			if (counted)
				current--;
		}
		notifyDisconnect(holder, counted, date, stamp);
	}	
	
	/**
	 * Getters synchronize on this, the same monitor the recording methods use, so they read
	 * consistent values.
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
	 * Returns the stored Date object, not a copy; changing it changes what later calls return.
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
	 * reason must be 0 or 1, or the array index throws.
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
	 * A null date returns a fixed string; any other date is formatted with the system default time
	 * zone and locale.
	 */
	private final String formatDate(Date date)
	{
		if (date == null)
			return Base64.valueOf("",46+25);
		return FastDateFormat.getInstance(FileChunk.getChars(7-(-40),""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	/**
	 * Reports time elapsed since the stamp, not the stamp itself: a stamp from 60,000 ms ago is
	 * passed as 60000 to stampToString. A zero stamp, meaning the event never happened, returns a
	 * fixed string.
	 */
	private final String formatStamp(long stamp)
	{
		if (stamp == 0)
			return Base64.valueOf("",259/65);
		
		stamp = System.currentTimeMillis() - stamp;
		return StringUtils.stampToString(stamp);
		
	}

	public int getLicenseType()
	{
		return licenseType;
	}	
	
	/**
	 * Adds and removes lock the list itself, the same lock the notify methods take while copying
	 * it.
	 */
	@NoMBean
	public void addLicenseListener(ILicenseNotify listener)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.add(listener);
		}
	}
	
	@NoMBean
	public void removeLicenseListener(ILicenseNotify listener)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.remove(listener);
		}
	}
	
	/**
	 * Works on a copy taken under the list lock, so listeners run without that lock held and may
	 * change the registration list safely during the callback.
	 */
	private final void notifyAccept(LicenseHolder holder, Date date, long stamp)
	{
		ArrayList<ILicenseNotify> listeners = null;
		synchronized(licenseListeners)
		{
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		Iterator<ILicenseNotify> iterator = listeners.iterator();
		ILicenseNotify listener = null;
		while(iterator.hasNext())
		{
			listener = iterator.next();
			listener.onAcceptLicense(this, holder, date, stamp);
		}
	}

	/**
	 * Passes on the same reason index that recordReject has already validated by using it as an
	 * array index.
	 */
	private final void notifyReject(LicenseHolder holder, int reason, Date date, long stamp)
	{
		ArrayList<ILicenseNotify> listeners = null;
		synchronized(licenseListeners)
		{
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		Iterator<ILicenseNotify> iterator = listeners.iterator();
		ILicenseNotify listener = null;
		while(iterator.hasNext())
		{
			listener = iterator.next();
			listener.onRejectLicense(this, holder, reason, date, stamp);
		}
	}

	/**
	 * Listeners receive the counted flag, so they can tell disconnects that lowered the open count
	 * from those that did not.
	 */
	private final void notifyDisconnect(LicenseHolder holder, boolean counted, Date date, long stamp)
	{
		ArrayList<ILicenseNotify> listeners = null;
		synchronized(licenseListeners)
		{
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		Iterator<ILicenseNotify> iterator = listeners.iterator();
		ILicenseNotify listener = null;
		while(iterator.hasNext())
		{
			listener = iterator.next();
			listener.onDisconnect(this, holder, counted, date, stamp);
		}
	}

}
