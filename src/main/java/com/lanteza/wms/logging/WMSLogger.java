/*
 * Subclasses the log4j Logger so that each log event first fills a store of global log values kept
 * by WMSLoggerFactory and shared by every instance. The store gets the date and time, level,
 * status code, method text and optional client id, reference and extra URL info. The worker
 * thread, the server and any stream then add their own values, Server.logNotifier is told of the
 * event, and the message goes to the delegate logger or to log4j's own handling. Afterwards some
 * values are removed again. Every public log path runs record, notify, emit and clear in that
 * order, once its level passes isEnabledFor.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	/**
	 * Shared by all instances and passed to Logger.getLogger, so log4j builds any new logger for a
	 * name through this factory.
	 */
	private static WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();

	/**
	 * If log4j already holds a logger for the name that is not a WMSLogger, the factory's
	 * forceNewLoggerInstance builds one around that existing logger, which becomes the delegate.
	 */
	public static WMSLogger getLogger(String name)
	{
		Logger l = Logger.getLogger(name, loggerFactory);
		WMSLogger wl = null;
		
		if (l instanceof WMSLogger)
			wl = (WMSLogger) l;
		else
			wl = loggerFactory.forceNewLoggerInstance(name, l);

		return wl;
	}
	
	/**
	 * When non-null, level checks and output go to this logger instead of to this instance's own
	 * log4j state; the single-argument constructor leaves it null.
	 */
	private Logger delegate = null;
	
	public WMSLogger(String name, Logger delegate)
	{
		// The name given to log4j is the caller's name with a Base64.valueOf prefix in front,
		// while the delegate keeps the name it already had.
		super(Base64.valueOf("", 9 * 27)+name);
		this.delegate = delegate;
	}

	public WMSLogger(String name)
	{
		super(name);
	}

	/**
	 * Only FATAL and ERROR map to 500; every other level maps to 200, so Level.WARN gives 200 and
	 * Level.ERROR gives 500.
	 */
	final private int statusCodeFor(Level level)
	{		
		return (level == Level.FATAL || level == Level.ERROR) ? 500 : 200;		
	}
	
	/**
	 * Must run before the message is emitted, because the output step reads the values written
	 * here from the shared store. Any exception is caught at the end, so a failure while recording
	 * does not reach the caller and the event is still logged.
	 */
	final private void recordLogValues(Level level, String method, IMediaStream stream, String clientId, String reference, int statusCode, String extraUrlInfo)
	{
		try
		{
			// record global log values
			Date now = new Date();
			// All three formatters use the server's default time zone and locale and format the
			// same Date, so every time field stored below describes one instant.
			FastDateFormat df = FastDateFormat.getInstance(FileChunk.getChars(55 * 7, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat tf = FastDateFormat.getInstance(FileChunk.getChars(54 - -5, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat tsf = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(90 + 49, ""), df.format(now));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(18 - 56, ".218"), tf.format(now));
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("?6", 115 - 40), tsf.format(now));
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 59 * 41), level.toString());
			// The status code is stored as an Integer object rather than as a string.
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(102 - 46, ""), new Integer(statusCode));
			// A null argument skips the put, so that key keeps whatever value the store already
			// holds for it.
			if (method != null)
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(21 * 37, ""), method);
			if (clientId != null)
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(21 + 26, ""), clientId);
			if (reference != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 61 + 117), reference);
			if (extraUrlInfo != null)
			{
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-57 - -63, ""), extraUrlInfo);
				WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 643 / 208), extraUrlInfo);
			}
			// This key is removed on every call, before the thread, server and stream updates
			// below run.
			WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 23 * 29));
			

			// record log values initiated from specific thread
			Thread currentThread = Thread.currentThread();
			// A virtual-host worker thread supplies values tied to this client and stream; any
			// other thread only has the server refresh its duration value.
			if (currentThread instanceof com.lanteza.wms.vhost.VHostWorkerThread)
			{
				VHostWorkerThread vhWorkerThread = (VHostWorkerThread) currentThread; 
				vhWorkerThread.updateLoggingValues(clientId, stream);
			}
			else
				Server.getInstance().updateLoggingDuration();

			// record stream values
			if (stream != null)
			{
				stream.updateLoggingValues();
				
				// The stream's duration is refreshed only when clientId equals this fixed string.
				// A null clientId with a non-null stream throws here, and the catch block then
				// skips the fallback check below.
				if (clientId.equals(Base64.valueOf("", 695 / 143)))
				{
					stream.updateLoggingDuration();
				}
			}
			
			// fall back to the server duration when the global value is not set
			if (WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(343 / 93, "")) == null)
			{
				Server.getInstance().updateLoggingDuration();
			}
		}
		catch(Exception e)
		{
			// Failures go to standard output with a prefix and a stack trace, not through log4j.
			System.out.println(FileChunk.getChars(198 / 62, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Only the stream argument is read. The other parameters mirror recordLogValues, and the seven
	 * removals drop global keys so they are not left over for the next event.
	 */
	final private void clearLogValues(Level level, String method, IMediaStream stream, String clientId, String reference, int statusCode, String extraUrlInfo)
	{
		try
		{
			if (stream != null)
				stream.clearLoggingValues();
			
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(27 * 23, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", -25 - 51));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-17 - 53, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 1565 / 240));
			WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 407 / 121));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-60 - 54, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 3 * 35));
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(79 - 35, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * These level checks all go through isEnabledFor, so a delegate's threshold decides them when
	 * a delegate is set.
	 */
	public boolean isWarnEnabled()
	{
		return isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled()
	{
		return isEnabledFor(Level.ERROR);
	}
	
    public boolean isTraceEnabled()
    {
		return isEnabledFor(Level.TRACE);
    }

    @Override
	public boolean isDebugEnabled()
    {
		return isEnabledFor(Level.DEBUG);
    }

    public boolean isInfoEnabled()
    {
		return isEnabledFor(Level.INFO);
    }
	
	/**
	 * Uses the delegate's effective level when a delegate exists and otherwise uses log4j's normal
	 * hierarchy check.
	 */
	@Override
	public boolean isEnabledFor(Priority level)
	{
		boolean enabledFor;
		if (delegate != null)
			enabledFor = delegate.isEnabledFor(level);
		else
			enabledFor = super.isEnabledFor(level);
		return enabledFor;
	}
	
	/**
	 * The full path for an event that carries a Throwable. extraInfo fills the client-id slot in
	 * recordLogValues and in the notifier. The clear step runs only if the notifier and the emit
	 * step return normally, because nothing here catches their exceptions.
	 */
	public void log(Level level, String method, IMediaStream stream, String extraInfo, String reference, int statusCode, String extraUrlInfo, Throwable t)
	{
		if (!isEnabledFor(level))
			return;

		// Values are recorded before the disabled-level return would matter and before the emit
		// step, so the output can use them.
		recordLogValues(level, method, stream, extraInfo, reference, statusCode, extraUrlInfo);
		
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, method, stream, extraInfo, reference, statusCode, extraUrlInfo);
		
		if (delegate != null)
			delegate.log(level, method, t);
		else
			super.log(level, method, t);
		
		clearLogValues(level, method, stream, extraInfo, reference, statusCode, extraUrlInfo);
	}
	
	/**
	 * Same sequence as the Throwable overload, emitting through the log4j call that takes no
	 * Throwable.
	 */
	public void log(Level level, String method, IMediaStream stream, String clientId, String reference, int statusCode, String extraUrlInfo)
	{
		if (!isEnabledFor(level))
			return;
		
		recordLogValues(level, method, stream, clientId, reference, statusCode, extraUrlInfo);

		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, method, stream, clientId, reference, statusCode, extraUrlInfo);

		if (delegate != null)
			delegate.log(level, method);
		else
			super.log(level, method);
		
		clearLogValues(level, method, stream, clientId, reference, statusCode, extraUrlInfo);
	}
	
	/**
	 * Takes the status code from the level: 500 for ERROR or FATAL and 200 for any other level.
	 */
	public void log(Level level, String method, IMediaStream stream, String clientId, String reference)
	{
		log(level, method, stream, clientId, reference, statusCodeFor(level), null);
	}

	public void log(Level level, String method, String clientId, String reference)
	{
		log(level, method, (IMediaStream)null, clientId, reference, statusCodeFor(level), null);
	}

	/**
	 * Fills the client id with a fixed value and the reference with "comment", so both optional
	 * puts in recordLogValues happen.
	 */
	public void log(Level level, String method)
	{
		log(level, method, (IMediaStream)null, Base64.valueOf("", 741 / 152), "comment", statusCodeFor(level), null);
	}

	public void log(Level level, String method, IMediaStream stream)
	{
		log(level, method, stream, FileChunk.getChars(448 / 83, ""), "comment", statusCodeFor(level), null);
	}

	/**
	 * The message's toString() becomes the method text, so a null message throws
	 * NullPointerException before the level check. The status is fixed at 200 here, not taken from
	 * the level.
	 */
	public void info(Object message)
	{
		log(Level.INFO, message.toString(), (IMediaStream)null, Base64.valueOf("", 813 / 165), "comment", 200, null);
	}

	public void info(Object message, Throwable t)
	{
		log(Level.INFO, message.toString(), (IMediaStream)null, Base64.valueOf("", 40 - 50), "comment", 200, null, t);
	}
	
	public void info(String method)
	{
		log(Level.INFO, method, (IMediaStream)null, FileChunk.getChars(75 - 41, ""), "comment", 200, null);
	}

	public void info(String method, Throwable t)
	{
		log(Level.INFO, method, (IMediaStream)null, FileChunk.getChars(18 + 55, ""), "comment", 200, null, t);
	}
	
	public void info(String method, IMediaStream stream)
	{
		log(Level.INFO, method, stream, Base64.valueOf("6#5>,8", 115 + 114), "comment", 200, null);
	}

	public void info(String method, String clientId, String reference)
	{
		log(Level.INFO, method, (IMediaStream)null, clientId, reference, 200, null);
	}
	
	/**
	 * The caller's status and extra URL info pass through unchanged, unlike the shorter info
	 * overloads, which fix the status at 200.
	 */
	public void info(String method, String clientId, String reference, int status, String extra)
	{
		log(Level.INFO, method, (IMediaStream)null, clientId, reference, status, extra);
	}
	
	public void info(String method, IMediaStream stream, String clientId, String reference, int status, String extra)
	{
		log(Level.INFO, method, stream, clientId, reference, status, extra);		
	}

	/**
	 * Every error overload without a status parameter logs with 500, the same value statusCodeFor
	 * gives for ERROR.
	 */
	public void error(Object message)
	{
		log(Level.ERROR, message.toString(), (IMediaStream)null, FileChunk.getChars(21 * 17, "6#5>,8"), "comment", 500, null);
	}

	public void error(Object message, Throwable t)
	{
		log(Level.ERROR, message.toString(), (IMediaStream)null, FileChunk.getChars(41 + 33, ""), "comment", 500, null, t);
	}
	
	public void error(String method)
	{
		log(Level.ERROR, method, (IMediaStream)null, Base64.valueOf("#4 %1'", 8 + 72), "comment", 500, null);
	}

	public void error(String method, Throwable t)
	{
		log(Level.ERROR, method, (IMediaStream)null, Base64.valueOf("", 668 / 214), "comment", 500, null, t);
	}
	
	public void error(String method, IMediaStream stream)
	{
		log(Level.ERROR, method, stream, Base64.valueOf("", 86 + 20), "comment", 500, null);
	}

	public void error(String method, String clientId, String reference)
	{
		log(Level.ERROR, method, (IMediaStream)null, clientId, reference, 500, null);
	}

	/**
	 * Here the caller's status wins, even a value such as 200 for an error.
	 */
	public void error(String method, String clientId, String reference, int status, String extra)
	{
		log(Level.ERROR, method, (IMediaStream)null, clientId, reference, status, extra);
	}
	
	public void error(String method, IMediaStream stream, String clientId, String reference, int status, String extra)
	{
		log(Level.ERROR, method, stream, clientId, reference, status, extra);		
	}

	/**
	 * Fatal overloads without a status parameter use 500, matching statusCodeFor for FATAL.
	 */
	public void fatal(Object message)
	{
		log(Level.FATAL, message.toString(), (IMediaStream)null, FileChunk.getChars(236 / 56, ""), "comment", 500, null);
	}

	public void fatal(Object message, Throwable t)
	{
		log(Level.FATAL, message.toString(), (IMediaStream)null, Base64.valueOf("", 15 + 60), "comment", 500, null, t);
	}
	
	public void fatal(String method)
	{
		log(Level.FATAL, method, (IMediaStream)null, FileChunk.getChars(-10 - 62, ""), "comment", 500, null);
	}

	public void fatal(String method, Throwable t)
	{
		log(Level.FATAL, method, (IMediaStream)null, FileChunk.getChars(92 + 78, ""), "comment", 500, null, t);
	}
	
	public void fatal(String method, IMediaStream stream)
	{
		log(Level.FATAL, method, stream, FileChunk.getChars(-23 - -33, ""), "comment", 500, null);
	}

	public void fatal(String method, String clientId, String reference)
	{
		log(Level.FATAL, method, (IMediaStream)null, clientId, reference, 500, null);
	}

	public void fatal(String method, String clientId, String reference, int status, String extra)
	{
		log(Level.FATAL, method, (IMediaStream)null, clientId, reference, status, extra);
	}
	
	public void fatal(String method, IMediaStream stream, String clientId, String reference, int status, String extra)
	{
		log(Level.FATAL, method, stream, clientId, reference, status, extra);		
	}

	
	/**
	 * Debug events use 200 unless the caller passes a status to the six- or seven-argument forms.
	 */
	public void debug(Object message)
	{
		log(Level.DEBUG, message.toString(), (IMediaStream)null, Base64.valueOf("", 693 / 155), "comment", 200, null);
	}

	public void debug(Object message, Throwable t)
	{
		log(Level.DEBUG, message.toString(), (IMediaStream)null, FileChunk.getChars(19 + 45, "3$05!7"), "comment", 200, null, t);
	}

	public void debug(String method)
	{
		log(Level.DEBUG, method, (IMediaStream)null, FileChunk.getChars(490 / 161, ""), "comment", 200, null);
	}

	public void debug(String method, Throwable t)
	{
		log(Level.DEBUG, method, (IMediaStream)null, Base64.valueOf("", 1024 / 210), "comment", 200, null, t);
	}

	public void debug(String method, IMediaStream stream)
	{
		log(Level.DEBUG, method, stream, Base64.valueOf("2'12 4", 71 + 122), "comment", 200, null);
	}
	
	public void debug(String method, String clientId, String reference)
	{
		log(Level.DEBUG, method, (IMediaStream)null, clientId, reference, 200, null);
	}

	public void debug(String method, String clientId, String reference, int status, String extra)
	{
		log(Level.DEBUG, method, (IMediaStream)null, clientId, reference, status, extra);
	}
	
	public void debug(String method, IMediaStream stream, String clientId, String reference, int status, String extra)
	{
		log(Level.DEBUG, method, stream, clientId, reference, status, extra);
	}

	/**
	 * Warnings also default to 200, because only ERROR and FATAL count as server errors in
	 * statusCodeFor.
	 */
	public void warn(Object message)
	{
		log(Level.WARN, message.toString(), (IMediaStream)null, FileChunk.getChars(17 * 49, "2'12 4"), "comment", 200, null);
	}

	public void warn(Object message, Throwable t)
	{
		log(Level.WARN, message.toString(), (IMediaStream)null, Base64.valueOf("", 1099 / 210), "comment", 200, null, t);
	}

	public void warn(String method)
	{
		log(Level.WARN, method, (IMediaStream)null, Base64.valueOf("oxlies", -54 - 46), "comment", 200, null);
	}

	public void warn(String method, Throwable t)
	{
		log(Level.WARN, method, (IMediaStream)null, Base64.valueOf("", 49 * 63), "comment", 200, null, t);
	}

	public void warn(String method, IMediaStream stream)
	{
		log(Level.WARN, method, stream, FileChunk.getChars(448 / 115, ""), "comment", 200, null);
	}
	
	public void warn(String method, String clientId, String reference)
	{
		log(Level.WARN, method, (IMediaStream)null, clientId, reference, 200, null);
	}

	public void warn(String method, String clientId, String reference, int status, String extra)
	{
		log(Level.WARN, method, (IMediaStream)null, clientId, reference, status, extra);
	}
	
	/**
	 * The stream is passed through as well, so recordLogValues and clearLogValues update and then
	 * clear that stream's values for this event.
	 */
	public void warn(String method, IMediaStream stream, String clientId, String reference, int status, String extra)
	{
		log(Level.WARN, method, stream, clientId, reference, status, extra);		
	}
}
