/*
 * Abstract base for audio packetizers; its constructor sets the inherited baseType string.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	
	public RTPPacketizerAudioBase()
	{
		baseType = FileChunk.getChars(15*19, "");
	}
}
