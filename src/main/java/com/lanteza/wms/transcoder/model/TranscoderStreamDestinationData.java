/*
 * Data track of a destination: it records only its owning destination and prints fixed text,
 * adding no settings of its own.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination dest)
	{
		destination = dest;
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(FileChunk.getChars(5, ""));
		return buf.toString();
	}
}
