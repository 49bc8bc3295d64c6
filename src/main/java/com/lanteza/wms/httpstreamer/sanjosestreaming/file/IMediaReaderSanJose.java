/*
 * indexFile records a file into an index item, fillChunk fills a packetizer chunk for one chunk
 * entry of that item, and close closes the reader.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

public interface IMediaReaderSanJose
{
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem);
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem indexItemChunk, LiveStreamPacketizerSanJoseChunk chunk);
	public void close();
}
