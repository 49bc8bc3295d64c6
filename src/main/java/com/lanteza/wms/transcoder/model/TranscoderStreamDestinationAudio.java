/*
 * Audio settings for one destination, adding free-form encoding parameters and a logging flag to
 * the inherited codec, implementation and bitrate. The constructor only records the owner; init
 * must run afterwards to load the flag from that destination's properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;

	@Override
	public void init(TranscoderStreamDestination dest)
	{
		super.init(dest);
		// The current value, false unless set earlier, is the default when the property is absent.
		logEncodingParameters = dest.getProperties().getPropertyBoolean(Base64.valueOf("", 403), logEncodingParameters);
	}

	public void addEncodingParameter(String param, String paramValue)
	{
		// A repeated name overwrites the earlier value; getEncodingParameters returns this same
		// map, not a copy.
		encodingParameters.put(param, paramValue);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination dest)
	{
		destination = dest;
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(Base64.valueOf("", 169));
		// Codec -1, the pass-through sentinel, prints fixed text instead of an FLVUtils codec
		// name.
		buf.append(Base64.valueOf("", 671) + (codec == -1 ? Base64.valueOf("", -10) : FLVUtils.audioCodecToString(codec)) + Base64.valueOf("", 1323));
		buf.append(Base64.valueOf("", 93) + implementation + FileChunk.getChars(391, ""));
		buf.append(Base64.valueOf("", 4) + bitrate + "");
		buf.append("");
		return buf.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
}
