/*
 * Prints to standard output around selected counter operations. The combining methods print one
 * line after the base method runs. The message and byte increments for in and out print the amount
 * before the base call and the new byte total after it. File, loss and count-only increments are
 * not overridden and print nothing here, though the base class may still print when its debugLog
 * is set.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounterDebug extends IOPerformanceCounter
{
	@Override
	public void addDifference(IOPerformanceCounter a, IOPerformanceCounter b) 
	{
		// The base method runs first, so the line is printed after the totals have changed.
		super.addDifference(a, b);
		System.out.println(Base64.valueOf("", 49 + 124));
	}

	@Override
	public void add(IOPerformanceCounter c) 
	{
		super.add(c);
		System.out.println(Base64.valueOf("", 33 * 63));
	}

	@Override
	public void doSet(IOPerformanceCounter c) 
	{
		super.doSet(c);
		System.out.println(FileChunk.getChars(7 * 53, ""));
	}

	@Override
	public long incrementMessagesOut(long byteCount) 
	{
		// The total printed afterwards is read again through the getter, so another thread's
		// update in between shows in it. The value returned is still the one the base call gave.
		System.out.println(FileChunk.getChars(7 * 7, "")+byteCount);
		long ret = super.incrementMessagesOut(byteCount);
		System.out.println(FileChunk.getChars(33 - -57, "")+getMessagesOutBytes());
		return ret;
	}

	@Override
	public long incrementMessagesOut(long byteCount, long messageCount) 
	{
		System.out.println(Base64.valueOf("", 45 * 3) + byteCount + "" + messageCount);
		long ret = super.incrementMessagesOut(byteCount, messageCount);
		System.out.println(FileChunk.getChars(45 - -1, "") + getMessagesOutBytes());
		return ret;
	}	
	
	@Override
	public long incrementBytesOut(long byteCount) 
	{
		System.out.println(FileChunk.getChars(55 * 41, "")+byteCount);
		long ret = super.incrementBytesOut(byteCount);
		System.out.println(Base64.valueOf("", 18 + 39)+getMessagesOutBytes());
		return ret;
	}	
	@Override
	public long incrementMessagesIn(long byteCount) 
	{
		System.out.println(Base64.valueOf("", 41 * 63)+byteCount);
		long ret = super.incrementMessagesIn(byteCount);
		System.out.println(Base64.valueOf("", 1324 / 199)+getMessagesInBytes());
		return ret;
	}

	@Override
	public long incrementMessagesIn(long byteCount, long messageCount) 
	{
		System.out.println(Base64.valueOf("", 65 + 101) + byteCount + "" + messageCount);
		long ret = super.incrementMessagesIn(byteCount, messageCount);
		System.out.println(FileChunk.getChars(25 * 39, "") + getMessagesInBytes());
		return ret;
	}	
	
	@Override
	public long incrementBytesIn(long byteCount) 
	{
		System.out.println(Base64.valueOf("", 94 + 30)+byteCount);
		long ret = super.incrementBytesIn(byteCount);
		System.out.println(FileChunk.getChars(108 - 40, "")+getMessagesInBytes());
		return ret;
	}
}
