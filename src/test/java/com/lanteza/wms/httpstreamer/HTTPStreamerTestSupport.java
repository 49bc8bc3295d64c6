package com.lanteza.wms.httpstreamer;

import static com.lanteza.util.BytesTestSupport.bytes;
import static com.lanteza.util.BytesTestSupport.concat;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.mina.common.IoSession;

// the host definitions, published streams and test doubles the HTTP streamer and packetizer tests share
public class HTTPStreamerTestSupport
{
	// baseline profile, level 3.0, 320x240
	public static final byte[] SPS = bytes(0x67, 0x42, 0xc0, 0x1e, 0xda, 0x05, 0x07, 0xe4);
	public static final byte[] PPS = bytes(0x68, 0xce, 0x38, 0x80);
	/**
	 * SPS.length and PPS.length go in just ahead of their sets, so AVCC follows any change to SPS
	 * or PPS.
	 */
	public static final byte[] AVCC = concat(bytes(0x01, 0x42, 0xc0, 0x1e, 0xff, 0xe1, 0x00, SPS.length), SPS, bytes(0x01, 0x00, PPS.length), PPS);

	// the host's streamer definition with its application context class and its packetizer's definition
	public static void addStreamer(VHost vhost, String name, Class<?> adapterClass, Class<?> contextClass, String packetizerName, Class<?> packetizerClass)
	{
		HTTPStreamerItem item = new HTTPStreamerItem(name, adapterClass.getName());
		item.setApplicationContextClass(contextClass.getName());
		item.setLiveStreamPacketizer(packetizerName);
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(item.getName(), item);
		// The packetizer is defined too, so the streamer's packetizer name resolves on this host.
		addPacketizer(vhost, packetizerName, packetizerClass);
	}

	public static void addPacketizer(VHost vhost, String name, Class<?> packetizerClass)
	{
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(name, new LiveStreamPacketizerItem(name, packetizerClass.getName()));
	}

	// the steps of VHostUtils.loadHTTPStreamerAdapter for a host port's streamer of this type (its element names are hidden)
	public static IHTTPStreamerAdapter initAdapter(VHost vhost, String name, IHTTPStreamerAdapter adapter)
	{
		// The name has to be defined on this host first, through addStreamer.
		HTTPStreamerItem def = vhost.getHTTPStreamerList().getHTTPStreamerDef(name);
		adapter.setID(name);
		adapter.setHTTPStreamerItem(def);
		adapter.setVHost(vhost);
		adapter.setProperties(def.getProperties());
		// The adapter is registered under its ID, so setID has to come first. init runs last, once
		// the definition, host and properties are set.
		vhost.putHTTPStreamerAdapter(adapter.getID(), adapter);
		adapter.init();
		return adapter;
	}

	// a stream of the application instance published as "myStream" with the video codec and AAC
	public static MediaStreamLiveAbstract publishedStream(IApplicationInstance appInstance, int videoCodecId)
	{
		MediaStreamLiveAbstract stream = new MediaStreamLiveAbstract();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("myStream");
		stream.setPublishVideoCodecId(videoCodecId);
		stream.setPublishAudioCodecId(10);
		return stream;
	}

	// the packetizer as the application's stream map creates it from the packetizer list, fed by the published stream
	public static LiveStreamPacketizerBase startPacketizer(IApplicationInstance appInstance, String name, MediaStreamLiveAbstract stream)
	{
		// "myStream" must match the name publishedStream gives the stream.
		LiveStreamPacketizerBase packetizer = (LiveStreamPacketizerBase)appInstance.getStreams().getLiveStreamPacketizer("myStream", name, true);
		packetizer.internalStartStream(stream);
		return packetizer;
	}

	public static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.setAbsTimecode(timecode);
		packet.addData(data, 0, data.length);
		return packet;
	}

	// test doubles: a connection holding its session info, a request that gives its path for any header, a response
	// that keeps its code
	public static IoSession session()
	{
		final RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		return (IoSession)proxy(IoSession.class, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// Every getAttribute call gets the session info, whatever the key.
				return method.getName().equals("getAttribute") ? sessionInfo : defaultValue(method);
			}
		});
	}

	public static IHTTPRequest request(final String path)
	{
		return (IHTTPRequest)proxy(IHTTPRequest.class, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// Every getHeader call answers with the path, whatever header is asked for.
				return method.getName().equals("getHeader") ? path : defaultValue(method);
			}
		});
	}

	/**
	 * The caller reads the last code set from responseCode[0]. The body goes to an in-memory
	 * stream that getOutputStream hands out.
	 */
	public static IHTTPResponse response(final int[] responseCode)
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		return (IHTTPResponse)proxy(IHTTPResponse.class, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("setResponseCode"))
					responseCode[0] = ((Integer)args[0]).intValue();
				return method.getName().equals("getOutputStream") ? out : defaultValue(method);
			}
		});
	}

	private static Object proxy(Class<?> type, InvocationHandler handler)
	{
		// The proxy implements only the one interface and uses that interface's class loader.
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
	}

	/**
	 * Only boolean, int and long returns get a value. A proxy that hands back null for a primitive
	 * return type throws NullPointerException, while null suits void and object returns.
	 */
	private static Object defaultValue(Method method)
	{
		Class<?> type = method.getReturnType();
		if (type == boolean.class)
			return Boolean.FALSE;
		if (type == int.class)
			return Integer.valueOf(0);
		if (type == long.class)
			return Long.valueOf(0);
		return null;
	}
}
