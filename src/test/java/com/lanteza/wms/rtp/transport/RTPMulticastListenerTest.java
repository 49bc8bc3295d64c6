/*
 * Checks that unbinding a listener stops its thread and clears its running flag.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertFalse;

import java.net.DatagramSocket;

import org.junit.Test;

public class RTPMulticastListenerTest
{
	@Test
	public void aSendOnlyListenerStopsOnUnbind() throws Exception
	{
		// The probe socket is opened and closed only to get a free port number.
		DatagramSocket probe = new DatagramSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		RTPMulticastListener listener = new RTPMulticastListener();
		listener.bind(new RTPUDPDatagramConfig(), Runnable::run, new UDPRunnerTest.RecordingHandler(), "239.255.42.99", port, 2);
		listener.setDaemon(true);
		listener.start();

		listener.unbind();
		// Waits at most 5 s, so a listener that never stops fails the assertions.
		listener.join(5000);
		assertFalse(listener.isAlive());
		assertFalse(listener.isRunning());
	}
}
