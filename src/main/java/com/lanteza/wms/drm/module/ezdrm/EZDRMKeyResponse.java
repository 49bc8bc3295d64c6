/*
 * Holds what one key request yields: the four text values read from the reply and the HTTP status
 * code. toString renders all five, each wrapped in text supplied by Base64.valueOf and
 * FileChunk.getChars.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class EZDRMKeyResponse {
	public String keyId = null;	
	public String contentKey = null;           
	public String keyChecksum = null;
	public String licenseURL = null;	
	/**
	 * Stays 0 when no HTTP status was obtained. Otherwise it holds the status even when no XML
	 * values could be read.
	 */
	public int code = 0;
	
	@Override
	public String toString() {
		// Fields that are still null appear as the text null, because string concatenation
		// converts null references.
		StringBuffer buffer = new StringBuffer();
		buffer.append(Base64.valueOf("", 51 * 61));
		buffer.append(Base64.valueOf("", 59 * 31)+code+Base64.valueOf("", -21 - 32));
		buffer.append(Base64.valueOf("", 61 * 27) + keyId + Base64.valueOf("", 115+18));
		buffer.append(FileChunk.getChars(40 - -32, "") + contentKey + Base64.valueOf("", 58 - 29));
		buffer.append(Base64.valueOf("", 5 * 5) + keyChecksum + Base64.valueOf("", 112 - 90));
		buffer.append(FileChunk.getChars(102 - 59, "") + licenseURL + "");
		buffer.append("");
		return buffer.toString();
	}
}
