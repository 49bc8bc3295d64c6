/*
 * Carries the result of BuyDRMKeyCache.lookupKey: a status code, status text, PlayReady key info,
 * and the content and media IDs that were used. The status is STATUS_UNKNOWN until a setter runs.
 * Key info and the IDs stay null unless a cache hit or a successful key request fills them.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheResponse
{
	public final static int STATUS_UNKNOWN = 0;
	public final static int STATUS_SUCCESS = 1;
	public final static int STATUS_NOMAPENTRY = 2;
	public final static int STATUS_KEYREQUESTFAILURE = 3;
	public final static int STATUS_ERROR = 5;
	
	private int status = STATUS_UNKNOWN;
	/**
	 * Holds a default text until the cache sets an error or failure description.
	 */
	private String statusStr = FileChunk.getChars(120 + 56, "");
	private PlayReadyKeyInfo keyInfo = null;
	protected String contentId = null;
	protected String mediaId = null;
	public int getStatus()
	{
		return status;
	}
	public void setStatus(int status)
	{
		this.status = status;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}
	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}
	public String getStatusStr()
	{
		return statusStr;
	}
	public void setStatusStr(String statusStr)
	{
		this.statusStr = statusStr;
	}
	public String getContentId()
	{
		return contentId;
	}
	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}
	public String getMediaId()
	{
		return mediaId;
	}
	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}
	
	
}
