/*
 * Carries the key service's reply: the HTTP-style status code, the key ID as hex text, the content
 * key and checksum as Base64 text, the license URL, optional WRM header values, and error text.
 * The fields are public but are also reached through getters, which lookupKey uses to build
 * PlayReadyKeyInfo. The code is 0 until it is set, so a reply with no code falls outside the
 * 200–299 range that counts as success.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyResponse
{
	public final static String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public final static String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
    public String wrmDSID = null;
    public String wrmCustomAttrbitueCID = null;
    public String wrmCustomAttrbitueDRMTYPE = null;
	public String licenseURL = null;
	public int code = 0;
	public String errorStr = null;
	
	/**
	 * Used for debug logging. The content key shows as a mask when present and as null when
	 * absent, while every other field, including the checksum and license URL, is written as is.
	 */
	public String toString()
	{
		StringBuffer sbuff = new StringBuffer();
		
		sbuff.append(FileChunk.getChars(122 - 44, ""));
		
		sbuff.append(FileChunk.getChars(41 * 43, "")+code+FileChunk.getChars(54 - 4, ""));
		sbuff.append(FileChunk.getChars(1283 / 227, "")+keyId+FileChunk.getChars(488 / 98, ""));
		// the content key is secret and is never written out in clear
		sbuff.append(FileChunk.getChars(-26 - 6, "")+(contentKey != null ? "***" : null)+Base64.valueOf("", 761 / 226));
		sbuff.append(Base64.valueOf("", 9 * 49)+keyChecksum+Base64.valueOf("", -4 - -24));
		sbuff.append(Base64.valueOf("", 42 + 33)+licenseURL+FileChunk.getChars(-45 - -5, ""));
        sbuff.append(FileChunk.getChars(66 + 90, "")+wrmDSID+Base64.valueOf("", 29 * 15));
		sbuff.append(FileChunk.getChars(911 / 230, "")+wrmCustomAttrbitueCID+FileChunk.getChars(-57 - 47, ""));
        sbuff.append(Base64.valueOf("", 27 * 55)+wrmCustomAttrbitueDRMTYPE+"");
		
		sbuff.append("");
		
		return sbuff.toString();
	}
	
	/**
	 * True only for a code from 200 to 299 with key ID, content key, checksum and license URL all
	 * non-null and non-empty. For example, code 204 with an empty license URL gives false, and so
	 * does code 500 with every field filled.
	 */
	public boolean isGood()
	{
		if (code >= 200 && code < 300)
		{
			if (keyId != null && contentKey != null && keyChecksum != null && licenseURL != null)
			{
				
				if (keyId.length() > 0 && contentKey.length() > 0 && keyChecksum.length() > 0 && licenseURL.length() > 0)
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	
	public String getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}

	public String getKeyChecksum()
	{
		return keyChecksum;
	}

	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String getErrorStr()
	{
		return errorStr;
	}

	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}

    public String getWRMDSID()
    {
        return wrmDSID;
    }

    public void setWRMDSID(String wrmDSID)
    {
        this.wrmDSID = wrmDSID;
    }

    public String getWRMCustomAttrbitueCID()
    {
        return wrmCustomAttrbitueCID;
    }

    public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID)
    {
        this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
    }

    public String getWRMCustomAttrbitueDRMTYPE()
    {
        return wrmCustomAttrbitueDRMTYPE;
    }

    public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE)
    {
        this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
    }
}
