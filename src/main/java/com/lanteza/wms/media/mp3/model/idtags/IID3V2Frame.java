package com.lanteza.wms.media.mp3.model.idtags;

public interface IID3V2Frame
{
	public String getMapIdStr();
	public int getSize();
	/**
	 * Writes this frame into targetBuff starting at offset o.
	 */
	public int serialize(byte[] targetBuff, int o);
}
