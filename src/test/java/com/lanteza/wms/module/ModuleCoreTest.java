/*
 * Checks that getStreamLength answers an array of stream names with one length per name, in
 * request order. A reader class is registered for the default extension that makes each file last
 * one second per letter of its name, so the expected lengths follow from the names alone. The test
 * starts an application instance on a small vhost, calls the module function directly, then writes
 * the client's pending responses to a buffer and decodes the reply. The vhost is shut down by name
 * after each test.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.file.PlaylistPlayerTest.TestMediaReader;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostTestSupport;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModuleCoreTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// a reader whose files last one second per letter of their name
	public static class NameLengthReader extends TestMediaReader
	{
		/**
		 * Set only by init, so getDuration must not be called before init.
		 */
		private String name = null;

		public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName)
		{
			name = mediaName;
		}

		/**
		 * Example: "intro" has 5 letters and gives 5000 ms.
		 */
		public long getDuration()
		{
			return name.length() * 1000L;
		}
	}

	private static final String VHOSTNAME = "modulecoretest";

	@After
	public void shutdownVHost()
	{
		// Runs after each test so the vhost registered under VHOSTNAME is shut down whether or not
		// the test passed.
		VHostSingleton.shutdown(VHOSTNAME);
	}

	@Test
	public void streamLengthsOfAnArrayOfNamesAreAnsweredPerName() throws Exception
	{
		VHost vhost = VHostTestSupport.smallPoolVHost(VHOSTNAME);
		// the default extension is a hidden string, empty at run time
		vhost.getMediaReaders().getMediaReaderDefs().put("", new MediaReaderItem("", NameLengthReader.class.getName()));
		Client client = new Client(vhost, 1);
		// The application instance lives in the temporary folder, so the reader it creates sees
		// the test's registered reader definition.
		client.setAppInstance(VHostTestSupport.startAppInstance(folder, vhost, "vod"));

		// Keys "0" and "1" give the names in the order their lengths are expected back.
		AMFDataMixedArray names = new AMFDataMixedArray();
		names.put("0", "intro");
		names.put("1", "feature");
		// The call's name, a number, an empty item, then the array of names as the argument.
		AMFDataList params = new AMFDataList();
		params.add(new AMFDataItem("getStreamLength"));
		params.add(new AMFDataItem(2.0));
		params.add(new AMFDataItem());
		params.add(names);
		ModuleCore.getStreamLength(client, new RequestFunction(), params);

		// one short result message: a 12-byte chunk header, then the body
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The reply stays queued on the client until output writes it, using the client's send
		// chunk size.
		client.getRespFunctions().output(out, client.getSendChunkSize());
		byte[] bytes = out.toByteArray();
		// Item 3 of the decoded body is the array of lengths, the same position the names held in
		// the request.
		AMFDataArray lengths = (AMFDataArray) new AMFDataList(Arrays.copyOfRange(bytes, 12, bytes.length)).get(3);
		assertEquals(2, lengths.size());
		// "intro" lasts 5000 ms and comes back as 5.0, so lengths are answered in seconds;
		// "feature" gives 7.0.
		assertEquals(5.0, ((AMFDataItem) lengths.get(0)).doubleValue(), 0);
		assertEquals(7.0, ((AMFDataItem) lengths.get(1)).doubleValue(), 0);
	}
}
