/*
 * Builds an application instance from dynamic proxies that answer by method name, registers a
 * "smil" reader definition on its virtual host, and writes a one-entry SMIL file into a temporary
 * folder. It then calls MediaListUtils.parseMediaList for the "smil" and "m3u8" types while a
 * root-logger appender collects WARN events. The checks are that both calls give null, that the
 * file mapper was asked exactly once, for playlist.smil, and that some warning names
 * IllegalArgumentException. The answers map is shared by reference with the application-instance
 * proxy, so entries added after the proxy exists still reach it.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.smil.MediaListReaderSMIL;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaListUtilsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The virtual host's media reader for "smil" (the SMIL list reader, its file reader named in its properties)
	 * reads the list file: it finds the file, and opening stops at the file reader's hidden mode string.
	 */
	@Test
	public void smilListIsReadUpToTheHiddenFileMode() throws Exception
	{
		// The file must exist under the temporary root, because the mapper below resolves names to
		// files in that same folder.
		final File smil = folder.newFile("playlist.smil");
		FileOutputStream out = new FileOutputStream(smil);
		out.write("<smil><body><switch><video src=\"a.mp4\" system-bitrate=\"500000\"/></switch></body></smil>".getBytes());
		out.close();

		MediaReaderList readers = new MediaReaderList();
		MediaReaderItem smilDef = new MediaReaderItem("smil", MediaListReaderSMIL.class.getName());
		smilDef.getProperties().put("", DirectRandomAccessReader.class.getName());
		readers.getMediaReaderDefs().put("smil", smilDef);

		final List<String> mapped = new ArrayList<String>();
		Map<String, Object> answers = new HashMap<String, Object>();
		// The host proxy answers getMediaReaders with the list above, so a lookup of "smil" finds
		// smilDef; every other host method gives null, false or 0.
		answers.put("getVHost", stub(IVHost.class, "getMediaReaders", readers));
		answers.put("getStreamStoragePath", folder.getRoot().getPath());
		answers.put("getStreamProperties", new WMSProperties());
		answers.put("getContextStr", "");
		// Each call records args[1] + "." + args[2] and maps it to a file in the temporary root;
		// the assertion below expects "playlist.smil", so these arguments carry the name and the
		// extension.
		answers.put("getStreamFileMapper", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStreamFileMapper.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				mapped.add(args[1] + "." + args[2]);
				return new File(folder.getRoot(), args[1] + "." + args[2]);
			}
		}));
		IApplicationInstance appInstance = stub(IApplicationInstance.class, answers);
		// MediaStreamMap needs the instance, so getStreams is answered only after the proxy
		// exists; the handler reads the live map on each call and sees this late entry.
		answers.put("getStreams", new MediaStreamMap(appInstance));

		final List<LoggingEvent> warnings = new ArrayList<LoggingEvent>();
		// Only WARN events are kept; requiresLayout returning false lets log4j accept the appender
		// without a layout.
		AppenderSkeleton appender = new AppenderSkeleton()
		{
			protected void append(LoggingEvent event)
			{
				if (event.getLevel() == Level.WARN)
					warnings.add(event);
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		};
		// On the root logger the appender receives events that any logger passes upward; the
		// finally block removes it so a failing call leaves no appender attached for later tests.
		Logger.getRootLogger().addAppender(appender);
		try
		{
			// The smil call reaches the reader and the file mapper but still yields null; the
			// warning checked after the try block is how that failure shows.
			assertNull(MediaListUtils.parseMediaList(appInstance, "playlist", "smil", null));
			// The reader list has no "m3u8" entry; because the mapping count must stay at 1, this
			// call has to return null without asking the mapper.
			assertNull(MediaListUtils.parseMediaList(appInstance, "playlist", "m3u8", null));
		}
		finally
		{
			Logger.getRootLogger().removeAppender(appender);
		}
		assertEquals(1, mapped.size());
		assertEquals("playlist.smil", mapped.get(0));
		// The flag is ORed over every kept warning, so one message that contains the exception
		// class name anywhere is enough; String.valueOf turns a null message into "null" instead
		// of throwing.
		boolean modeRefused = false;
		for (LoggingEvent event : warnings)
			modeRefused |= String.valueOf(event.getMessage()).contains(IllegalArgumentException.class.getName());
		assertTrue(modeRefused);
	}

	/**
	 * Shorthand for a proxy that answers one method name with a fixed value.
	 */
	private static <T> T stub(Class<T> type, String method, Object answer)
	{
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put(method, answer);
		return stub(type, answers);
	}

	/** A stand-in answering by method name, else null (false, 0). */
	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, final Map<String, Object> answers)
	{
		// Answers are looked up by method name alone, so overloads share one answer and arguments
		// are ignored. Only boolean, int and long get a non-null default; a method with any other
		// primitive return type needs an entry, because a null result cannot be unboxed.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (answers.containsKey(method.getName()))
					return answers.get(method.getName());
				Class<?> rt = method.getReturnType();
				if (rt == boolean.class)
					return false;
				if (rt == int.class)
					return 0;
				if (rt == long.class)
					return 0L;
				return null;
			}
		});
	}
}
