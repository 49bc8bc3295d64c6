package com.lanteza.wms.media;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamActionNotify3;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import org.junit.rules.TemporaryFolder;

public class MediaTestSupport
{
	// writes fixed length fields and Exp-Golomb codes
	public static class BitWriter
	{
		private ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int cur = 0;
		private int bits = 0;

		/**
		 * Writes the low count bits of value, most significant first. The partial byte stays in
		 * cur until eight bits have gathered.
		 */
		public BitWriter u(long value, int count)
		{
			for (int i = count - 1; i >= 0; i--)
			{
				cur = (cur << 1) | (int)((value >> i) & 1);
				if (++bits == 8)
				{
					out.write(cur);
					cur = 0;
					bits = 0;
				}
			}
			return this;
		}

		/**
		 * Writes value + 1 in len bits, after len - 1 zero bits. For example, 3 gives v = 4
		 * (binary 100), len = 3, so the bits are 00100.
		 */
		public BitWriter ue(int value)
		{
			long v = value + 1L;
			int len = 64 - Long.numberOfLeadingZeros(v);
			u(0, len - 1);
			return u(v, len);
		}

		public BitWriter se(int value)
		{
			// Positive k maps to 2k - 1 and non-positive k to -2k: 1 becomes 1, -1 becomes 2, 2
			// becomes 3, 0 becomes 0.
			return ue(value > 0 ? 2 * value - 1 : -2 * value);
		}

		// rbsp_trailing_bits
		public byte[] rbsp()
		{
			// The stop bit is always written, so an already aligned stream gains a whole byte. The
			// buffer is not reset, so later writes append.
			u(1, 1);
			while (bits != 0)
				u(0, 1);
			return out.toByteArray();
		}

		// next_start_code stuffing: 0 then ones up to the byte boundary
		public byte[] bytes()
		{
			// An already aligned stream still gains a whole byte: a 0 followed by seven 1s.
			u(0, 1);
			while (bits != 0)
				u(1, 1);
			return out.toByteArray();
		}
	}

	// an application instance of the host whose streams are stored in a new folder of the temporary folder
	public static IApplicationInstance appInstance(VHost vhost, TemporaryFolder tmp) throws Exception
	{
		IApplicationInstance appInstance = new Application("mediatest", vhost).getAppInstance("_definst_");
		// Each call stores streams in a fresh folder, so tests don't see each other's files.
		appInstance.setStreamStorageDir(tmp.newFolder().getAbsolutePath());
		return appInstance;
	}

	// the live receiver of a stream of an application instance (named, unless the name is null), whose listener keeps the
	// codec info of the notifications whose names start with the prefix
	public static LiveReceiver liveReceiver(TemporaryFolder tmp, String streamName, final String notification, final Object[] got) throws Exception
	{
		IApplicationInstance appInstance = appInstance(new VHost("_test"), tmp);
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		if (streamName != null)
			stream.setName(streamName);
		// The hashCode and equals answers let the listener be kept in listener collections. A
		// notification whose name starts with the prefix stores its second argument in got[0].
		stream.addClientListener((IMediaStreamActionNotify3)Proxy.newProxyInstance(MediaTestSupport.class.getClassLoader(), new Class[] { IMediaStreamActionNotify3.class }, (p, m, a) ->
		{
			if (m.getName().equals("hashCode"))
				return 1;
			if (m.getName().equals("equals"))
				return p == a[0];
			if (m.getName().startsWith(notification))
				got[0] = a[1];
			return null;
		}));
		LiveReceiver receiver = new LiveReceiver();
		receiver.init(stream);
		return receiver;
	}
}
