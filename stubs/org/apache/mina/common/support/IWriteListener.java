// Stands in for the maker's addition to Mina: a listener told when a session queues, writes and completes a write request.
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);

	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long numBytes);

	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
