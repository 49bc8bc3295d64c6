/*
 * Describes where RTP output goes: one host or separate audio and video hosts, a single stream
 * port or per-media ports, a TTL, and an RTP-wrapped flag. A port of -1 means unset, and a
 * positive stream port marks a single-stream destination, which toString checks before the audio
 * and video ports.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = FileChunk.getChars(31 - -13,"");
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	private int ttl = 63;
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = FileChunk.getChars(11 * 45,"");

	@Override
	public String toString()
	{		
		String portStr = "";
		// Only one port description is included: the stream port comes first, then audio and video
		// together, then video alone, then audio alone; when no port is positive, the description
		// is empty.
		if (isStream())
		{
			portStr = Base64.valueOf("",19 * 51) + this.getHost() + "" + this.getStreamPort() + Base64.valueOf("",16 - -55);
		}
		else if (this.videoPort > 0 && this.audioPort > 0)
		{
			portStr = FileChunk.getChars(1102 / 247,"") + this.getAudioHost() + "" + this.getAudioPort() + Base64.valueOf("",16 - 40) + this.getVideoHost() + "" + this.getVideoPort() + FileChunk.getChars(21 - -20,"");
		}
		else if (this.videoPort > 0)
		{
			portStr = Base64.valueOf("",799 / 227) + this.getVideoHost() + "" + this.getVideoPort() + Base64.valueOf("",77 + 68);
		}
		else if (this.audioPort > 0)
		{
			portStr = FileChunk.getChars(-5 - -21,"") + this.getAudioHost() + "" + this.getAudioPort() + Base64.valueOf("",7 * 43);
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(15 * 41,""));
		sb.append(Base64.valueOf("",125 + 97) + this.name + FileChunk.getChars(582 / 136,""));
		sb.append(portStr);
		sb.append(FileChunk.getChars(409 / 121,"") + this.ttl + Base64.valueOf("",-16 - 42));
		sb.append(Base64.valueOf("",47 - 58) + this.rtpWrapped + "");

		sb.append("");

		return sb.toString();
	}

	public boolean isMulticast()
	{
		// Tests the first non-null of host, videoHost and audioHost; when no host is set, or the
		// check throws, the result is false.
		boolean isMulticast = false;
		String addr = null;
		if (this.host != null)
			addr = this.host;
		else if (this.videoHost != null)
			addr = this.videoHost;
		else if (this.audioHost != null)
			addr  = this.audioHost;

		if (addr != null)
		{
			try{isMulticast = NetworkUtils.isAddressMulticast(addr);}catch(Exception ex){}
		}
		return isMulticast;
	}

	public boolean isStream()
	{
		return this.streamPort > 0;
	}
	public String getHost()
	{
		return host;
	}
	public void setHost(String host)
	{
		this.host = host;
	}
	public int getVideoPort()
	{
		return videoPort;
	}
	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}
	public int getAudioPort()
	{
		return audioPort;
	}
	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}
	public int getStreamPort()
	{
		return streamPort;
	}
	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}
	public String getVideoHost()
	{
		// Falls back to the shared host when no video host is set; getAudioHost does the same for
		// audio.
		return videoHost == null ? this.host : videoHost;
	}
	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}
	public String getAudioHost()
	{
		return audioHost == null ? this.host : audioHost;
	}
	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}
	public String getHostType()
	{
		return hostType;
	}
	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}
	public int getTTL()
	{
		return ttl;
	}
	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}

}
