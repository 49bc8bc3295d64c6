package com.lanteza.wms.transcoder.model;

/**
 * Settings of one VOD transcode run handed to the native engine.
 */
public class TranscoderNativeVODTranscoderSettings
{
	/**
	 * videoCodec and videoGPUID start at -1, the others at 0, until filled in.
	 */
	public int videoCodec = -1;
	public int videoImplementation = 0;
	public int videoGPUID = -1;
	public int videoProfile = 0;
	public int videoFitMode = 0;
	public int videoWidth = 0;
	public int videoHeight = 0;
	public int videoBitrate = 0;
	public byte[] videoHeader = null;
}
