/*
 * Callback that receives one block of data in a MINA byte buffer.
 */
package com.lanteza.wms.mediacaster;

import org.apache.mina.common.ByteBuffer;

public interface IMediaCasterDataReceiver
{
	public void onData(ByteBuffer data);
}
