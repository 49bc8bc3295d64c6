/*
 * Checks that RandomAccessReaderFactory builds a DirectRandomAccessReader from its class name and
 * finds its file through the media stream. Before opening, the reader reports existence, length,
 * path and media name, and a read returns 0. The test expects open to throw
 * IllegalArgumentException and leave the reader closed, and a reader for a file that was never
 * created to report false and length 0.
 */
package com.lanteza.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectRandomAccessReaderTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The factory makes the reader by class name over the stream's file; opening stops at the hidden file mode. */
	@Test
	public void factoryReaderOverATempFileStopsAtTheHiddenMode() throws Exception
	{
		final File file = folder.newFile("clip.flv");
		FileOutputStream out = new FileOutputStream(file);
		// 1234 zero bytes, the length asserted below.
		out.write(new byte[1234]);
		out.close();
		final IOPerformanceCounter counter = new IOPerformanceCounter();
		// The proxy maps a name and extension to name.ext in the temp folder and returns a single
		// shared counter; any other call gets null.
		IMediaStream stream = (IMediaStream) Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] {IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getStreamFileForRead"))
					return new File(file.getParentFile(), args[0] + "." + args[1]);
				if (method.getName().equals("getMediaIOPerformance"))
					return counter;
				return null;
			}
		});

		IRandomAccessReader reader = RandomAccessReaderFactory.createInstance((IApplicationInstance) null, DirectRandomAccessReader.class.getName(), folder.getRoot().getPath(), "clip", "flv", stream);
		assertTrue(reader instanceof DirectRandomAccessReader);
		assertTrue(reader.exists());
		assertEquals(1234, reader.length());
		assertEquals(file.getAbsolutePath(), reader.getPath());
		assertEquals("clip", reader.getMediaName());
		// A read before open returns 0 bytes rather than throwing.
		assertEquals(0, reader.read(new byte[10], 0, 10));

		try
		{
			reader.open();
			fail("the file mode is a hidden string");
		}
		catch (IllegalArgumentException e)
		{
		}
		assertFalse(reader.isOpen());

		// The same proxy resolves "none.flv", which does not exist.
		IRandomAccessReader missing = RandomAccessReaderFactory.createInstance((IApplicationInstance) null, DirectRandomAccessReader.class.getName(), folder.getRoot().getPath(), "none", "flv", stream);
		assertFalse(missing.exists());
		assertEquals(0, missing.length());
	}
}
