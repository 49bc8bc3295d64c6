/*
 * Tests the VOD caption providers that the provider factory builds, and the SCC reader that the
 * reader factory builds, against a fake application instance made from a dynamic proxy. The proxy
 * answers each call by its return type alone. Vhost and application getters return further proxies
 * with the same handler, so a provider finds the same media reader list wherever it looks. The
 * tests check that the providers give null caption data and that a file whose reader rejects its
 * contents is not taken as the companion. They also check that a language with no conversion gives
 * an empty AMF map.
 */
package com.lanteza.wms.timedtext.vod.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextReaderSCC;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

// the caption providers as the factory creates them for a VOD stream: where hidden names stop them, and what they give when captions are missing
public class VODCaptionProviderTest
{
	/**
	 * Each test gets a fresh temporary directory, which serves as the content path where providers
	 * and readers look for caption files; JUnit deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// an application instance with empty properties, a stream map and a context name
	static IApplicationInstance appInstance()
	{
		return appInstance(new MediaReaderList());
	}

	// the same, with a vhost and application (of the same answers) that list the given media readers
	static IApplicationInstance appInstance(MediaReaderList mediaReaders)
	{
		// One-element arrays let the lambda reach the handler itself and the outer proxy, which
		// are assigned only after the lambda exists; ret[0] is set before any call can reach the
		// handler.
		final IApplicationInstance[] ret = new IApplicationInstance[1];
		final InvocationHandler[] handler = new InvocationHandler[1];
		handler[0] = (proxy, method, args) ->
				{
					Class<?> type = method.getReturnType();
					// Host and application getters get proxies that reuse this handler, so their
					// answers follow the same return-type rules, including the same media reader
					// list.
					if (type == IVHost.class || type == IApplication.class)
						return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler[0]);
					if (type == MediaReaderList.class)
						return mediaReaders;
					if (type == WMSProperties.class)
						return new WMSProperties();
					if (type == MediaStreamMap.class)
						return new MediaStreamMap(ret[0]);
					// Every String getter gets this value, not only the context name.
					if (type == String.class)
						return "vod/_definst_";
					// Primitive return types need a non-null boxed value, because a proxy handler
					// that returns null for a primitive makes the call throw NullPointerException.
					if (type == boolean.class)
						return Boolean.FALSE;
					if (type == int.class)
						return Integer.valueOf(0);
					if (type == long.class)
						return Long.valueOf(0);
					// Every other return type, void included, gets null.
					return null;
				};
		ret[0] = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[]{IApplicationInstance.class}, handler[0]);
		return ret[0];
	}

	@Test
	public void cea608AndAmfCaptionsStopAtTheHiddenConverterNames()
	{
		IApplicationInstance appInstance = appInstance();
		// Only the application instance, the content path, the stream name and the extension are
		// set; the other arguments are null.
		TimedTextMediaReaderContext ctx = new TimedTextMediaReaderContext(null, null, appInstance, folder.getRoot().getPath(), "sample.mp4", "mp4", null);
		for (Class<?> providerClass : new Class<?>[]{VODCaptionProviderSRT.class, VODCaptionProviderTTML.class, VODCaptionProviderSCC.class})
		{
			// Each provider is named by its class name and built by the factory, so all three go
			// through the same creation path.
			VODTimedTextProviderItem item = new VODTimedTextProviderItem("captions", "file", providerClass.getName());
			IVODTimedTextProvider provider = VODTimedTextProviderFactory.createInstance(null, ctx, item);
			assertNotNull(providerClass.getName(), provider);

			// the converter classes come from hidden default names: no converter, no caption data
			assertNull(providerClass.getName(), ((ITimedTextProviderCEA608)provider).getCEA608Data("eng", 0, 60000));
			// Only providers that implement the AMF interface are checked for AMF data; the
			// CEA-608 cast above is applied to all three, so any that lacked that interface would
			// throw ClassCastException.
			if (provider instanceof ITimedTextProviderAMF)
				assertNull(providerClass.getName(), ((ITimedTextProviderAMF)provider).getTimedTextAMF("eng", 0, 60000));
		}
	}

	@Test
	public void convertedAmfCaptionsForAnAbsentLanguageAreEmpty()
	{
		// the captions were converted for English only; French is asked for
		VODCaptionProviderMP4_3GPP mp4 = new VODCaptionProviderMP4_3GPP();
		// convertedAMF is filled directly, standing for a conversion that has already run for
		// English only.
		mp4.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		// The rendition asked for is non-null but holds no timed text entries.
		assertTrue(mp4.getTimedTextAMF("fra", 0, 60000).getTimedTextMap().isEmpty());

		VODCaptionProviderSRT srt = new VODCaptionProviderSRT();
		srt.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		assertTrue(srt.getTimedTextAMF("fra", 0, 60000).getTimedTextMap().isEmpty());

		VODCaptionProviderTTML ttml = new VODCaptionProviderTTML();
		ttml.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		assertTrue(ttml.getTimedTextAMF("fra", 0, 60000).getTimedTextMap().isEmpty());
	}

	// a caption file that is there but whose contents are not captions
	public static class InvalidCaptionFile extends TimedTextReaderBase
	{
		public boolean exists() { return true; }
		public void open() {}
		public void close() {}
		public boolean isOpen() { return true; }
		/**
		 * exists and isOpen both report true, so the only ground for rejecting this file is that
		 * its contents are not valid.
		 */
		public boolean hasValidContents() { return false; }
		public TimedTextRepresentation getTimedText() { return null; }
		public void setProperties(WMSProperties properties) {}
	}

	@Test
	public void rejectedCaptionFileIsNotTheCompanion()
	{
		// The reader registered for "srt" is the rejecting stub above, so when the provider looks
		// for a companion file, it reaches the stub through the media reader list.
		MediaReaderItem readerItem = new MediaReaderItem("srt", InvalidCaptionFile.class.getName());
		readerItem.setFileExtension("srt");
		MediaReaderList mediaReaders = new MediaReaderList();
		// The key is the same "srt" extension that the provider item is told to search for below.
		mediaReaders.getMediaReaderDefs().put("srt", readerItem);
		TimedTextMediaReaderContext ctx = new TimedTextMediaReaderContext(null, "reader", appInstance(mediaReaders), folder.getRoot().getPath(), "sample.mp4", "mp4", null);
		VODTimedTextProviderItem item = new VODTimedTextProviderItem("captions", "file", VODCaptionProviderSRT.class.getName());
		item.setFileExtensions(new String[]{"srt"});

		VODCaptionProviderSRT provider = (VODCaptionProviderSRT)VODTimedTextProviderFactory.createInstance(null, ctx, item);
		// With the file rejected, no companion is kept, and the provider reports that it cannot
		// provide timed text.
		assertNull(provider.getCompanionCaptionFile());
		assertFalse(provider.canProvideTimedText());
	}

	@Test
	public void sccFileStopsAtTheHiddenRandomAccessReaderName() throws Exception
	{
		File scc = folder.newFile("sample.scc");
		FileOutputStream out = new FileOutputStream(scc);
		// A short SCC header and one timecoded line of hex words, written as ASCII, so that a real
		// file with content is on disk.
		out.write("Scenarist_SCC V1.0\n\n00:00:01:00\t9420 9420 94ae 94ae 9452 9452 c8e9 942f 942f\n".getBytes("US-ASCII"));
		out.close();

		MediaReaderItem readerItem = new MediaReaderItem("scc", TimedTextReaderSCC.class.getName());
		readerItem.setFileExtension("scc");
		// The folder, the base name and the extension are passed separately; the factory builds
		// the class named in the item, which the next line confirms.
		ITimedTextReader reader = TimedTextReaderFactory.getInstance(appInstance(), readerItem, folder.getRoot().getPath(), "sample", "scc");
		assertTrue(reader instanceof TimedTextReaderSCC);

		// the reader opens its file through a random access reader named by a hidden default: there is none
		assertFalse(reader.exists());
		// The file exists on disk, yet the reader never opens it and returns no timed text.
		assertFalse(reader.isOpen());
		assertNull(reader.getTimedText());
	}
}
