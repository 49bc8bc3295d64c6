// Stands in for the maker's addition to Mina: a listener told when a session queues, writes and completes a write request.
package org.apache.mina.common.support;

public interface IWriteListener
{
	public void onQueWriteRequest(WriteListenerFilter.WriteRequest writeRequest);

	public void onWriteWriteRequest(WriteListenerFilter.WriteRequest writeRequest, long numBytes);

	public void onCompleteWriteRequest(WriteListenerFilter.WriteRequest writeRequest);
}
