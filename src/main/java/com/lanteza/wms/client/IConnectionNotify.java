/*
 * A listener for a counted connection being accepted, rejected with a reason code, or
 * disconnected, each given a start date and a nanosecond time.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connection, Date timeStarted, long timeNano);
	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connection, int rejectReason, Date timeStarted, long timeNano);
	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connection, boolean rejected, Date timeStarted, long timeNano);
}
