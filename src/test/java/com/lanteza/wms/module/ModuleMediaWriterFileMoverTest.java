package com.lanteza.wms.module;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHostTestSupport;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModuleMediaWriterFileMoverTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aFailedCopyKeepsTheRecording() throws Exception
	{
		File recording = tmp.newFile("rec.mp4");
		// a previous output that can be neither deleted nor replaced: a folder that holds a file
		File output = tmp.newFolder("out");
		new File(output, "old.mp4").createNewFile();
		final MediaStreamMap streams = new MediaStreamMap(new Application("live", VHostTestSupport.homeVHost(tmp.getRoot())).getAppInstance("_definst_"));
		// an empty stream name and extension: the output path is the same whether or not they are appended
		IMediaStream stream = (IMediaStream) Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class[]{IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getStreams") ? streams : method.getName().equals("getName") ? "" : null;
			}
		});
		ModuleMediaWriterFileMover mover = new ModuleMediaWriterFileMover();
		mover.outputPath = output.getPath();
		mover.fileExtension = "";
		mover.keepVersions = false;
		mover.deleteSource = true;

		mover.onWriteComplete(stream, recording);
		assertTrue(recording.exists());
	}
}
