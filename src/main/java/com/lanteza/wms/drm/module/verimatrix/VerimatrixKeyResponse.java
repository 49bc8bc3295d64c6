/*
 * The result of a key request: isGoodKey holds only for a status code from 200 to 299 with a key
 * exactly CUPERTINO_KEYLENGTH bytes long.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;

	public boolean isGoodKey()
	{
		if (code < 200 || code >= 300)
			return false;
		return key != null && key.length == ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH;
	}
}
