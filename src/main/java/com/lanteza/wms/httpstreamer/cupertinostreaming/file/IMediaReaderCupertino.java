/*
 * Declares a Cupertino file reader: indexFile builds an index of items, fillChunk writes the media
 * of one item into a packetizer chunk, and close releases the reader.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

public interface IMediaReaderCupertino
{
	public void indexFile(IHTTPStreamerCupertinoIndex index);
	/**
	 * audioOnly leaves out video, the two ID3 frame sets go at the start and end of the chunk, and
	 * encryptor is used for the chunk's encryption.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor);
	public void close();
}
