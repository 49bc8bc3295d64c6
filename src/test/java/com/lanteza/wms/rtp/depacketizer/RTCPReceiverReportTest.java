/*
 * Tests receiver reports that RTCPHandler sends back when a track gets a sender report, going
 * through a real RTCP port bound by RTPUDPTransport on loopback. The test sends RTP packets
 * straight into the track's handler, then sends a sender report from a local client socket and
 * reads the receiver report that arrives on that socket. It then checks the report's loss
 * fraction, cumulative loss, extended highest sequence and jitter against numbers that follow from
 * the sequences and timestamps that were sent. Last, it checks that datagrams sent to the port's
 * address reach the port's handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransport;

// receiver reports as RTCPHandler answers a sender report, sent through the RTCP port's UDP transport on loopback
public class RTCPReceiverReportTest
{
	// hands the transport's events to the port and notes when its session opened
	static class OpenedHandler implements IUDPMessageHandler
	{
		/**
		 * The port that every transport event is passed on to.
		 */
		RTPPort port = null;
		/**
		 * Released once the transport reports an open session, so the test knows the port can
		 * send.
		 */
		CountDownLatch opened = new CountDownLatch(1);

		OpenedHandler(RTPPort port)
		{
			this.port = port;
		}

		public void sessionOpened(IUDPTransportSession session)
		{
			// The port gets the session before the latch opens, so a report sent after the wait
			// has a session to go out on.
			port.sessionOpened(session);
			opened.countDown();
		}

		public void sessionClosed(IUDPTransportSession session)
		{
			port.sessionClosed(session);
		}

		public void handleMessage(SocketAddress remoteAddress, Object message)
		{
			port.handleMessage(remoteAddress, message);
		}
	}

	static byte[] rtp(int seq, long timestamp)
	{
		return RTPDePacketizerRFC3984H264Test.rtp(seq, timestamp, new byte[]{0x61, 1});
	}

	/**
	 * The sender report names the client socket as its source, so the receiver report is sent back
	 * to that socket; receive blocks until the report arrives or the socket timeout runs out.
	 */
	static DatagramPacket exchangeReport(RTPTrack track, DatagramSocket client) throws Exception
	{
		byte[] sr = RTPDePacketizerRFC3984H264Test.senderReport(0);
		RTPDePacketizerRFC3984H264Test.sendRTCP(track, client.getLocalSocketAddress(), sr);
		DatagramPacket received = new DatagramPacket(new byte[1500], 1500);
		client.receive(received);
		return received;
	}

	@Test
	public void receiverReportCarriesLossExtendedSequenceAndJitter() throws Exception
	{
		RTPTrack track = RTPDePacketizerRFC3984H264Test.videoTrack(new RTPDePacketizerRFC3984H264Test.CaptureStream());
		RTPDePacketizerRFC3984H264Test.create(RTPDePacketizerRFC3984H264.class.getName(), track);

		// Port 0 on both sides lets the system pick free ports.
		RTPPort rtcpPort = new RTPPort("127.0.0.1", 0, "127.0.0.1", 0, false);
		rtcpPort.setTrack(track);
		// The track's rtcpPort field is set by reflection so that the track's replies go through
		// this bound port.
		RTPDePacketizerRFC3984H264Test.setField(track, "rtcpPort", rtcpPort);
		final CountDownLatch inbound = new CountDownLatch(1);
		// Counts down when the port passes incoming data to its handler.
		rtcpPort.setHandler((addr, message, offset, length) -> inbound.countDown());

		RTPUDPTransport transport = new RTPUDPTransport()
		{
			protected Executor getExecutor()
			{
				// The executor runs each task on the thread that submits it.
				return Runnable::run;
			}
		};
		OpenedHandler handler = new OpenedHandler(rtcpPort);
		DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try
		{
			client.setSoTimeout(3000);
			transport.bind(new RTPUDPDatagramConfig(), handler, "127.0.0.1", 0, null, 0, 1);
			// Sending starts only after the session is open.
			assertTrue(handler.opened.await(3, TimeUnit.SECONDS));

			// sequence 0 is lost across the rollover
			for (int seq : new int[]{65534, 65535, 1, 2})
			{
				byte[] packet = rtp(seq, 0);
				RTPDePacketizerRFC3984H264Test.send(track, packet);
			}
			DatagramPacket report = exchangeReport(track, client);
			byte[] rr = report.getData();
			// 32 bytes is an 8-byte header plus one 24-byte report block, and the length field is
			// counted in 32-bit words minus one: 8 - 1 = 7.
			assertEquals(32, report.getLength());
			// 0x81 is RTCP version 2 with one report block, and 201 is the receiver report packet
			// type.
			assertEquals(0x81, rr[0] & 0xff);
			assertEquals(201, rr[1] & 0xff);
			assertEquals(7, BufferUtils.byteArrayToInt(rr, 2, 2));
			assertEquals(RTPDePacketizerRFC3984H264Test.SSRC, BufferUtils.byteArrayToLong(rr, 8, 4));
			// Sequences 65534 to 2 mean 5 packets were expected and 4 arrived, so the fraction
			// lost is 1 * 256 / 5 = 51 in units of 1/256.
			assertEquals(256 / 5, rr[12] & 0xff);
			assertEquals(1, BufferUtils.byteArrayToInt(rr, 13, 3));
			// One wrap of the 16-bit sequence adds 65536 to the highest sequence seen, 2.
			assertEquals(65536 + 2, BufferUtils.byteArrayToLong(rr, 16, 4));
			long jitter = BufferUtils.byteArrayToLong(rr, 20, 4);
			// Every packet has timestamp 0 and all arrive together, so the jitter stays small.
			assertTrue("jitter " + jitter, jitter < 500);

			// one second of media time arrives at once: the interarrival jitter takes 1/16 of the 90000 jump, less the
			// wall-clock time the packets took to arrive
			for (int seq : new int[]{3, 4})
			{
				byte[] packet = rtp(seq, 90000);
				RTPDePacketizerRFC3984H264Test.send(track, packet);
			}
			rr = exchangeReport(track, client).getData();
			// Packets 3 and 4 are both expected and both arrive, so nothing is lost in this
			// interval and the cumulative count stays at 1.
			assertEquals(0, rr[12] & 0xff);
			assertEquals(1, BufferUtils.byteArrayToInt(rr, 13, 3));
			assertEquals(65536 + 4, BufferUtils.byteArrayToLong(rr, 16, 4));
			jitter = BufferUtils.byteArrayToLong(rr, 20, 4);
			// 90000 / 16 = 5625 is the most the jitter can rise, and the time the packets took to
			// arrive, in 90 kHz units, lowers that; the range allows for it.
			assertTrue("jitter " + jitter, jitter > 3000 && jitter < 6000);

			// datagrams to the port come in to its handler
			client.send(new DatagramPacket(new byte[]{1, 2, 3}, 3, report.getSocketAddress()));
			assertTrue(inbound.await(3, TimeUnit.SECONDS));
		}
		finally
		{
			transport.unbindAll();
			client.close();
		}
	}
}
