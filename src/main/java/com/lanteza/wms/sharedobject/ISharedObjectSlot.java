/*
 * Contract for one slot of a shared object: its AMF value, settable from a ready AMFData or from
 * raw bytes with or without a deserialize context, plus last client id, last operation and version
 * counters.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

public interface ISharedObjectSlot
{
	public AMFData getData();
	public int getLastClientId();
	public int getLastOperation();
	public int getSoVersion();
	public void incSlotVersion();
	public void setData(byte[] byteData);
	public void setLastClientId(int id);
	public void setLastOperation(int operation);
	public void setSoVersion(int soVersion);
	public void setData(byte[] byteData, AMFDataContextDeserialize amfCtx);
	public void setData(AMFData inData);
}
