/*
 * Decodes a ShoutCast-style audio stream that arrives as byte slices of any size. It first
 * collects and parses the response header block. It then alternates between runs of metaInterval
 * audio bytes and length-prefixed metadata blocks. Audio goes into a growable buffer; MP3 frames
 * are found by header sync and AAC frames through AACUtils, and each frame is handed to the
 * IShoutCastFrameReceiver before consumed bytes are compacted away. addData and reset share one
 * lock over this state, and repeated decode failures schedule a reset of the owning
 * ShoutCastReceiver on the handler thread pool.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder 
{
    /**
     * Upper bound on a plausible MP3 frame size; processMp3 counts a header whose computed frame
     * size is larger than this as an error.
     */
    public static final int LARGEST_FRAMESIZE = 2889;
    /**
     * Number of bytes buffered before the first sync scan, so that decodeFirstChunkMP3 or
     * decodeFirstChunkAACP has enough data to find a frame start.
     */
    public static final int SYNCBLOCKSIZE = 10240;
    
    public static final int SOUNDFORMAT_MP3 = 1;
    public static final int SOUNDFORMAT_AAC = 2;

    /**
     * Set once the header block or a metadata block is complete; while true, addData treats
     * incoming bytes as audio, and it is cleared again after each metaInterval audio bytes.
     */
    private boolean blockReady = false;
    private byte headerBlock[] = null;
    /**
     * Header bytes seen so far without a terminator; readHeaderBlock puts them in front of the
     * next slice.
     */
    private byte pendingHeader[] = null;
    /**
     * Undecoded audio; bufferedBytes is its valid length and readPos the decode cursor, with
     * readPos <= bufferedBytes <= audioBuffer.length, and both process methods compact it back to
     * readPos 0 before returning.
     */
    private byte audioBuffer[] = null;
    private long bufferedBytes = 0;
    private long readPos = 0;
    private MP3HeaderData mp3Header = new MP3HeaderData(); 
    private IShoutCastFrameReceiver frameReceiver = null;
    private ShoutCastReceiver receiver = null;
    /**
     * Sliding four-byte window tested as a candidate MP3 frame header.
     */
    private byte[] syncBuffer = new byte[4];
    private Object lock = new Object();
    /**
     * True until the initial sync has run; set again after an invalid frame so the next call syncs
     * again from the start of the buffer.
     */
    private boolean firstChunk = true;
    private Map<String, String> headers = new HashMap<String, String>();
    /**
     * Audio bytes between metadata blocks, taken from the headers; 0 means everything after the
     * headers is audio. metaBytesRead counts audio bytes in the current interval.
     */
    private int metaInterval = 0;
    private int metaBytesRead = 0;
    private boolean awaitingHeader = true;
    private int format = SOUNDFORMAT_MP3;
    /**
     * Makes onCodecConfigAAC fire once, before the first AAC frame; reset arms it again.
     */
    private boolean codecConfigPending = true;
    private long lastWarningTime = -1;
    /**
     * Invalid frames counted since construction or the last reset; nothing else lowers it.
     */
    private int errorCount = 0;

    public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
    {
        this.frameReceiver = frameReceiver;
        this.receiver = receiver;
    }
    
    /**
     * Rate limiter for log output: returns true on the first call and afterwards only when more
     * than 5000 ms have passed since the last true, recording nowTime each time it does. Example:
     * true at 1000, false at 6000 (difference exactly 5000), true at 6001.
     */
    public boolean sendWarningReport(long nowTime)
    {
    	boolean retVal = false;
		if (lastWarningTime == -1)
		{
			retVal = true;
			lastWarningTime = nowTime;
		}
		else if (nowTime - lastWarningTime > 5000)
		{
			retVal = true;
			lastWarningTime = nowTime;
		}
		
		return retVal;
    }
    
    /**
     * Returns to the awaiting-header state and drops buffered audio and any partial metadata
     * block. lastWarningTime and the headers map are left as they are.
     */
    public void reset()
    {
        synchronized(lock)
        {
        	blockReady = false;
            headerBlock = null;
            pendingHeader = null;
            
            audioBuffer = null;
            bufferedBytes = 0;
            readPos = 0;
            
            format = SOUNDFORMAT_MP3;
            codecConfigPending = true;
            awaitingHeader = true;
            firstChunk = true;
            metaInterval = 0;
            metaBytesRead = 0;
            resetAacChunk();
            errorCount = 0;

            mp3Header = new MP3HeaderData();
        }
    }
    
    /**
     * Feeds one slice and loops until all cur_len bytes are consumed; each pass reads header or
     * metadata bytes while blockReady is false, otherwise audio up to the interval boundary.
     * Example: metaInterval 8192, metaBytesRead 8000, blockReady true, slice of 500: 192 bytes go
     * to audio, the interval ends, and the next pass reads the metadata length byte from offset
     * 192.
     */
    public void addData(byte []cur_data, int cur_offset, int cur_len)
    {
    	// Checked only after the synchronized block ends, so the warning and the ForceReset
    	// scheduling happen outside the lock.
    	boolean doReset = false;
        synchronized(lock)
        {
            try
            {
                int consumed = 0;
                do 
                {
                    if (!blockReady)
                    {
                        if (awaitingHeader)
                        {
                            // Returns only the bytes of this slice up to and including the
                            // terminator; the rest of the slice stays for the audio branch.
                            consumed += readHeaderBlock(cur_data, cur_offset + consumed, cur_len - consumed);
                            if (blockReady)
                            {
                                // blockReady stays true after the headers, so the bytes that
                                // follow are read as the first audio interval.
                                handleHeaders(headerBlock);
                                awaitingHeader = false;
                                resetHeaderBlock();
                            }
                        }
                        else
                        {
                            // Reads the length-prefixed metadata block that follows each completed
                            // audio interval; it may span several slices.
                            consumed += readAacChunk(cur_data, cur_offset + consumed, cur_len - consumed);
                            if (blockReady)
                            {
                                parseMetaData(headerBlock);
                                // Size goes back to -1 so that the next block starts by reading a
                                // fresh length byte; blockReady stays true so audio follows.
                                resetAacChunk();
                            }
                        }
                    }
                    if (consumed < cur_len)
                    {
                        if (metaInterval > 0)
                        {
                            int curLen = cur_len - consumed;
                            // Clamps the audio run so it never crosses the interval boundary into
                            // the metadata block.
                            if (curLen >= metaInterval - metaBytesRead)
                            	curLen = metaInterval - metaBytesRead;
                            if (curLen > 0)
                            {
	                        	switch(format)
	                        	{
	                        		case SOUNDFORMAT_MP3:
	                        			if(!processMp3(cur_data, cur_offset + consumed, curLen))
	                        				doReset = true;
	                        			break;
	                        		case SOUNDFORMAT_AAC:
	                        			if(!processAac(cur_data, cur_offset + consumed, curLen))
	                        				doReset = true;
	                        			break;
	                        	}	
	                            consumed += curLen;
	                            metaBytesRead += curLen;
                            }
                            // Interval complete: the next byte is a metadata length, so blockReady
                            // is cleared.
                            if (metaBytesRead == metaInterval)
                            {
                            	blockReady = false;
                            	metaBytesRead = 0;
                            }
                        }
                        else
                        {
                        	// Without a metadata interval, the whole rest of the slice is audio.
                        	switch(format)
                        	{
                        		case SOUNDFORMAT_MP3:
                        			if(!processMp3(cur_data, cur_offset + consumed, cur_len - consumed))
                        				doReset = true;
                        			break;
                        		case SOUNDFORMAT_AAC:
                        			if(!processAac(cur_data, cur_offset + consumed, cur_len - consumed))
                        				doReset = true;
                        			break;
                        	}	
                            consumed += cur_len - consumed;
                        }
                    }
                }
                while (consumed != cur_len);
            }
            catch(Exception e)
            {
                // The exception is logged and the state is left as it stood, so later slices
                // continue from there.
                WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.valueOf("", 37 * 29) + e.toString());
                e.printStackTrace();
            }
        }
        
        if (doReset)
        {
        	if (sendWarningReport(System.currentTimeMillis()))
        		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.valueOf("", 455 / 133) + receiver.getStream().getName() + Base64.valueOf("", 1432 / 210));
        	// Runs on a pool thread, after this call and outside the lock.
        	receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
        }
    }
    
    private byte aacChunk[] = null;
    private int aacChunkFill = 0;
    private int aacChunkSize = -1;

    /**
     * Size -1 marks that the next byte read is a length byte rather than block content.
     */
    final private void resetAacChunk()
    {
        aacChunkSize = -1;
        aacChunk = null;
        aacChunkFill = 0;
    }

    /**
     * The first byte of a block gives its length in 16-byte units, and the return value counts
     * that byte. A length byte of 0 gives an empty block that is complete at once. Content can
     * arrive over several calls, and aacChunkFill tracks progress.
     */
    final private int readAacChunk(byte[] cur_data, int cur_offset, int cur_len)
    {
        int offset = 0;
        if (aacChunkSize == -1)
        {
            // Masked to 0–255 before the shift: byte 0x02 gives 32 bytes, 0xFF gives 4080.
            aacChunkSize = 0xFF & ((int) cur_data[cur_offset]);
            aacChunkSize <<= 4;
            aacChunk = new byte[aacChunkSize];
            aacChunkFill = 0;
            cur_offset++;
            offset++;
            cur_len--;
        }

        int len = cur_len;
        if (len > aacChunkSize - aacChunkFill)
            len = aacChunkSize - aacChunkFill;
        if (len > 0)
        {
            System.arraycopy(cur_data, cur_offset, aacChunk, aacChunkFill, len);
            aacChunkFill += len;
            offset += len;
        }

        // Also true at once for a zero-length block, since 0 == 0.
        if (aacChunkFill == aacChunkSize)
            blockReady = true;
        return offset;
    }

    /**
     * Reads the completed block from aacChunk, decodes it with the receiver's character encoding,
     * and splits it into fields. A field becomes a key and value only when the index found is
     * greater than 0. The resulting map goes to onMetaData only when it is non-empty.
     */
    final private void parseMetaData(byte[] cur_data)
    {
        // An empty block, from a zero length byte, carries no metadata.
        if (aacChunk == null || aacChunk.length <= 0)
            return;

        try
        {
            Map<String, String> meta = new HashMap<String, String>();

            String chunkMetaData = new String(aacChunk, receiver.getCharacterEncoding());
            
            String parts[] = chunkMetaData.split(FileChunk.getChars(3 + 74, ""));
            
            for (int i = 0; i < parts.length; i++)
            {
                String part = parts[i].trim();
                if (part.length() > 0)
                {
                    int idx = part.indexOf("");
                    if (idx > 0)
                    {
                        String key = part.substring(0, idx);
                        String value = part.substring(idx + 1);
                        // Strips one pair of surrounding single quotes: 'Title' becomes Title,
                        // while a lone quote character (length 1) is kept.
                        if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'')
                            value = value.substring(1, value.length() - 1);
                        meta.put(key, value);
                    }
                }
            }

            if (meta.size() > 0 && frameReceiver != null)
                frameReceiver.onMetaData(meta);               
        }
        catch (Exception e)
        {
            // Decoding or split failures are logged and the block is dropped; addData still resets
            // the chunk.
            WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.valueOf("", 81 + 118) + e.toString());
        }
    }
    
    final private void resetHeaderBlock()
    {
    	// Also zeroes metaBytesRead, so the first interval counts from the first byte after the
    	// headers.
    	headerBlock = null;
    	metaBytesRead = 0;
    }
    
    /**
     * Joins any pending bytes with this slice and scans for a four-byte terminator: CRLFCRLF, four
     * LFs or four CRs. On a match, headerBlock gets the bytes before it, and the return is
     * i+4-offset, the slice bytes through the terminator. Example: 10 pending bytes, a 50-byte
     * slice, terminator at i=20: returns 14, leaving 36 bytes for audio.
     */
    final private int readHeaderBlock(byte[] cur_data, int cur_offset, int cur_len)
    {
    	int offset = 0;
    	byte buf[] = null;
    	if (pendingHeader != null)
    	{
    		offset = pendingHeader.length;
    		buf = new byte[pendingHeader.length + cur_len];
    		System.arraycopy(pendingHeader, 0, buf, 0, pendingHeader.length);
    		System.arraycopy(cur_data, cur_offset, buf, pendingHeader.length, cur_len);
    		pendingHeader = null;
    	}
    	else
    	{
    		buf = new byte[cur_len];
    		System.arraycopy(cur_data, cur_offset, buf, 0, cur_len);
    	}
    	int i = 0;
    	// The bound buf.length-4 keeps buf[i+3] inside the array.
    	for(; i<=buf.length-4; i++)
    	{
    		if(
				(buf[i] == '\r' && buf[i+1] == '\n' && buf[i+2] == '\r' && buf[i+3] == '\n') ||
    			(buf[i] == '\n' && buf[i+1] == '\n' && buf[i+2] == '\n' && buf[i+3] == '\n') ||
    			(buf[i] == '\r' && buf[i+1] == '\r' && buf[i+2] == '\r' && buf[i+3] == '\r'))	
    		{
    			blockReady = true;
    			break;
    				
    		}
    	}
    	
    	// keep an incomplete header for the next call
		if(!blockReady)
		{
			pendingHeader = buf;
			// After a full scan of at least four bytes, i ends at buf.length-3; the decrement
			// makes the return equal cur_len, so the whole slice counts as consumed.
			i--;
		}
		else
		{
			pendingHeader = null;
			headerBlock = new byte[i];
			System.arraycopy(buf, 0, headerBlock, 0, i);
		}
		
		return i+4-offset;
    }
    
    final private void handleHeaders(byte[] cur_data)
    {
    	// parseHeaders fills and returns the shared headers field, so cur_headers and headers
    	// below are the same map.
    	Map<String, String> cur_headers = parseHeaders(cur_data);	
    	
    	String headerRespType = cur_headers.get(FileChunk.getChars(12 - 13, ""));
    	String resp = cur_headers.get(Base64.valueOf("", 29 - -49));

        /**
         * Checks for SOUNDFORMAT_AAC content
         */
        String contentType = headers.get(FileChunk.getChars(52 - 5, ""));
        // MP3 is the default; only a content-type value with the matching prefix selects AAC.
        format = SOUNDFORMAT_MP3;
        if (contentType != null)
    	{
    		if (contentType.toLowerCase().startsWith(Base64.valueOf("", 81 - 9)))
    			format = SOUNDFORMAT_AAC;
    	}

    	// A missing or non-numeric interval gives 0, so audio is read with no metadata blocks.
    	metaInterval = 0;
        String metaIntervalStr = cur_headers.get(FileChunk.getChars(53 - 26, ""));
        if (metaIntervalStr != null)
        {
        	try
        	{
        		metaInterval = Integer.parseInt(metaIntervalStr);
        	}
        	catch(Exception e)
        	{
        		metaInterval = 0;
        	}
        }
    	
    	
    	// Needs both status-line fields; without them no callback or redirect happens.
    	if(headerRespType != null && resp != null)
    	{
    		if( headerRespType.toLowerCase().startsWith(Base64.valueOf("", -21 - 52)))
    		{
    			// One status code, together with a redirect-target header, calls doRedirect;
    			// another passes the headers to onHeaderData; any other code is only logged as a
    			// warning.
    			if(resp.equals(FileChunk.getChars(32 - 39, "")))
    			{
    				String redirectTo = cur_headers.get(FileChunk.getChars(-45 - 18, ""));
    				if(redirectTo != null)
    				{
    					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.valueOf("", -46 - 21) + receiver.getStream().getName() + FileChunk.getChars(568 / 186, "") + redirectTo);
    					receiver.doRedirect(redirectTo);
    				}
    			}
    			else if(resp.equals(Base64.valueOf("", -15 - -42)))
    			{
    				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.getChars(15 * 13, "") + receiver.getStream().getName() + FileChunk.getChars(114 - 34, ""));
    				if(frameReceiver != null)
    					frameReceiver.onHeaderData(cur_headers);
    			}
    			else
    				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.valueOf("", 343 / 107) + receiver.getStream().getName() + Base64.valueOf("", 15 * 19) + resp);
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.valueOf("", 63 * 3) + receiver.getStream().getName() + FileChunk.getChars(119 + 110, "") + cur_headers.get(Base64.valueOf("", 37 * 47)));
    			if(resp.startsWith(""))
    			{
	    			if(frameReceiver != null)
	    				frameReceiver.onHeaderData(cur_headers);	
    			}
    		}
    	}
    }
    
    /**
     * Clears and refills the shared headers map. The first line is stored whole and split on
     * spaces into three fields. Every later line is split into a lowercased name and a value, and
     * lines that do not give exactly two parts are skipped. A repeated name keeps its last value,
     * and an encoding failure leaves the map empty.
     */
    final private Map<String, String> parseHeaders(byte[] cur_data)
    {
    	headers.clear();
        
    	String headersStr = null;
    	String[] parts = null;
    	try
    	{
    		headersStr = new String(cur_data, receiver.getCharacterEncoding());
        	// After both replacements every CR has become LF, so CR-only and CRLF lines split
        	// alike; the empty pieces this makes are skipped below.
        	headersStr = headersStr.replace(Base64.valueOf("", 14 + 58), "\n").replace("\r", "\n");
    		parts = headersStr.split("\n");
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.valueOf("", 359 / 68) + e.toString());
    	}
    	
    	if(parts != null)
    	{
	    	for(int i=0; i<parts.length; i++)
	    	{
	    		if(parts[i].length() == 0)
	    			continue;
	    		// Only index 0 is read as the status line; if that line is blank, no status fields
	    		// are stored.
	    		if(i == 0)
	    		{
	            	try
	            	{
	                	String pathParts[] = parts[i].split(" ");
	                	headers.put(Base64.valueOf("", 7 + 92), parts[i]);
	                	headers.put(Base64.valueOf("", 14 - 11), pathParts[0]);
	                	// A status line with fewer than three fields throws here; the entries
	                	// already put remain, and the error is logged.
	                	headers.put(Base64.valueOf("", 11 - -14), pathParts[1]);
	                	headers.put(Base64.valueOf("", 51 * 49), pathParts[2]);
	            	}
	            	catch(Exception e)
	            	{
	            		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.valueOf("", 53 * 9) + e.toString());
	            	}	
	    		}
	    		else
	    		{
	    			try
	    			{
	    				String pair[] = parts[i].split(FileChunk.getChars(29 * 35, ""));
	    				if (pair.length != 2)
	    					pair = parts[i].split("");
	    				// Names are lowercased, so every lookup in this class goes through
	    				// lowercase keys.
	    				if(pair.length == 2)
	    					headers.put(pair[0].toLowerCase(), pair[1]);
	    			}
	    			catch(Exception e)
	    			{
	            		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.getChars(37 - 22, "") + e.toString());
	    			}	
	    		}
	    	}
    	}
    	
    	return headers;
    }
    
    /**
     * Copies length bytes from readPos and advances it; callers must first check that length is no
     * more than getAvailable().
     */
    final private void copyAudio(byte[] buf, int offset, int length)
    {
        System.arraycopy(audioBuffer, (int) readPos, buf, offset, length);
        readPos += length;
    }

    final private long getReadPos()
    {
        return readPos;
    }

    final private void setReadPos(long readPos)
    {
        this.readPos = readPos;
    }

    final private long getAvailable()
    {
        return bufferedBytes - readPos;
    }
    
    /**
     * Mode 3 gives one channel and every other mode two. The one-byte config is 0x22 plus
     * channels-1, ORed with a sample-rate band. Example: 44100 Hz stereo gives 0x23 | 0x0c = 0x2F,
     * and 8000 Hz mono stays 0x22. The header int is packed big-endian, and the size bytes after
     * the header already held in syncBuffer are copied as the frame.
     */
    final private void emitMp3Frame(MP3HeaderData header, int headerInt, int size)
    {
    	int frequency = MP3BufferedDecoder.frequency(header);
    	int samples_per_frame = MP3BufferedDecoder.samples_per_frame(header);
    	
    	int channels = 0;
    	switch (header.h_mode)
    	{
    	    case 0 : channels = 2; break;
    	    case 1 : channels = 2; break;
    	    case 2 : channels = 2; break;
    	    case 3 : channels = 1; break;
    	}

        byte[] esdsConfig = new byte[1];
        esdsConfig[0] = 0x22;
        esdsConfig[0]+=channels-1;
        
        if(frequency > 22050)
        	esdsConfig[0]|=(byte)0x0c;
        else if(frequency > 11025)
        	esdsConfig[0]|=(byte)0x08;
        else if(frequency > 8000)
        	esdsConfig[0]|=(byte)0x04;
        
        byte[] lposeds = new byte[4];
        lposeds[3] = (byte)(0xFF & headerInt);
        lposeds[2] = (byte)(0xFF & headerInt >> 8);
        lposeds[1] = (byte)(0xFF & headerInt >> 16);
        lposeds[0] = (byte)(0xFF & headerInt >> 24);

        byte lposmeta[] = new byte[size];
        copyAudio(lposmeta, 0, size);
    
        if(frameReceiver != null)
        	frameReceiver.onFrameMP3(frequency, samples_per_frame, channels, lposeds, esdsConfig, lposmeta);
    }
    
	/**
	 * Appends the slice, waits for SYNCBLOCKSIZE bytes before the first sync, then decodes frames
	 * while at least 7 bytes remain. A frame not yet fully buffered stops the loop until more data
	 * arrives. An undecodable frame forces a resync on the next call, and the sixth such error
	 * since reset returns false so that addData schedules a reset.
	 */
	final private boolean processAac(byte[] cur_data, int cur_offset, int cur_len)
    {
		boolean result = true;
		try
		{
        	if(audioBuffer == null)
        		audioBuffer = new byte[cur_len];
    
            // Grows to exactly the needed size: with 100 buffered, 50 incoming and a 120-byte
            // array, the new array holds 150.
            if (audioBuffer.length < (int)(bufferedBytes + cur_len))
            {
            	byte newArray[] = new byte[(int)(bufferedBytes + cur_len)];
            	System.arraycopy(audioBuffer, 0, newArray, 0, (int)bufferedBytes);
            	audioBuffer = newArray;
            }

        	System.arraycopy(cur_data, cur_offset, audioBuffer, (int)bufferedBytes, cur_len);
        	bufferedBytes += cur_len;
        	    	
            if (firstChunk)
            {
            	// Returns before compaction, so the data stays buffered with readPos still 0.
            	if(bufferedBytes < SYNCBLOCKSIZE)
            		return result;
            
            	setReadPos(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferedBytes));
                firstChunk = false;
            }
            int numframes = 0;
            long available = getAvailable();
            while (available >= 7)
            {
            	AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, getReadPos());
            	if(aacFrame != null)
            	{
            		// readPos stays at the frame start, so the same frame is decoded again once
            		// more bytes are buffered.
            		if(available < aacFrame.getSize())
            			break;

            		if(codecConfigPending)
            		{
            			if(frameReceiver != null)
            				frameReceiver.onCodecConfigAAC(aacFrame, audioBuffer, getReadPos());
            			codecConfigPending = false;
            		}
            		
                	if(frameReceiver != null)
                		frameReceiver.onFrameAAC(aacFrame, audioBuffer, getReadPos());
                    setReadPos(getReadPos()+aacFrame.getSize());
                    available = getAvailable();
                    numframes++;
                }
                else
                {
                	// Triggers a fresh decodeFirstChunkAACP pass on the next call; that pass waits
                	// again until bufferedBytes is at least SYNCBLOCKSIZE.
                	firstChunk = true;
                	errorCount ++;
                	if (errorCount > 5)
                	{
                		if (sendWarningReport(System.currentTimeMillis()))
                			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(741 / 169, "") + receiver.getStream().getName() + FileChunk.getChars(18 - 14, ""));
                		result = false;
                		break;
                	}
                	else
                	{
                		if (sendWarningReport(System.currentTimeMillis()))
                			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(97 + 47, "") + receiver.getStream().getName() + FileChunk.getChars(15 - -23, ""));
                		break;
                	}
                }
            }
            
            if(numframes > 0 && frameReceiver != null)
            	frameReceiver.onTrim();
            // Moves unread bytes to the front: with 5000 buffered and readPos 4200, 800 bytes move
            // and bufferedBytes becomes 800.
            System.arraycopy(audioBuffer, (int)readPos, audioBuffer, 0, (int)(bufferedBytes - readPos));
            bufferedBytes -= readPos;
            readPos = 0;
            
		}
		catch(Exception e)
		{
			// On an exception the buffer is not compacted and the result stays true, so no reset
			// is scheduled.
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.valueOf("", 478 / 72) + cur_offset + Base64.valueOf("", 115 - 77) + cur_len + Base64.valueOf("", 43 - 30) + e.toString());
			e.printStackTrace();
		}
		
		return result;
    }
    
    /**
     * Buffers MP3 data, syncs on frame headers and passes complete frames to the frame receiver.
     * @return false when too many invalid frames were found and the mediacaster should be reset
     */
    final private boolean processMp3(byte[] cur_data, int cur_offset, int cur_len)
    {
		boolean result = true;
		try
		{
	        if (audioBuffer == null)
	        	audioBuffer = new byte[cur_len];

	        if (audioBuffer.length < (int)(bufferedBytes + cur_len))
	        {
	        	byte newArray[] = new byte[(int)(bufferedBytes + cur_len)];
	        	System.arraycopy(audioBuffer, 0, newArray, 0, (int)bufferedBytes);
	        	audioBuffer = newArray;
	        }

        	System.arraycopy(cur_data, cur_offset, audioBuffer, (int)bufferedBytes, cur_len);
        	bufferedBytes += cur_len;
	        
	        if (firstChunk)
	        {
	        	if(bufferedBytes < SYNCBLOCKSIZE)
	        		return result;
	        	
	        	// Mean bitrate from a header value, or -1 when absent or not numeric; it is passed
	        	// to the first-chunk sync.
	        	int meanBitrate = -1;
	        	
	        	String meanBitrateStr = headers.get(FileChunk.getChars(-57 - -17, ""));
	        	
	        	if (meanBitrateStr != null)
	        	{
	        		try
	        		{
	            		meanBitrate = Integer.parseInt(meanBitrateStr);
	        		}
	        		catch(Exception e)
	        		{
	        			meanBitrate = -1;
	        			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.valueOf("", 58 + 18) + meanBitrateStr);
	        		}
	        	}
	        	
	        	
	        	int offset = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferedBytes, meanBitrate);
	        	// A negative offset from the sync is treated as the start of the buffer.
	        	if (offset < 0)
	        		offset = 0;
	            setReadPos((long) offset);
	            firstChunk = false;
	        }

	        int numframes = 0;
	        int headerData;
	        // Compared against the cumulative errorCount, so the sixth invalid header since reset
	        // returns false.
	        int maxHeaderError = 5;
	        long available = getAvailable();
	        
	        // With fewer than four bytes, nothing is scanned and the buffer is just compacted.
	        if (available >= 4)
	        {
	            copyAudio(syncBuffer, 0, 4);
	            available -= 4;
	            while (true)
	            {
	                // A result of 0 means the window is not a frame header, so it slides by one
	                // byte below.
	                headerData = MP3BufferedDecoder.syncHeader((byte) 0, syncBuffer, mp3Header);
	                if (headerData != 0)
	                {
	                    MP3BufferedDecoder.decodeHeader(headerData, 0, mp3Header);

	                    int chunkSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
	                    int samplesPerFarme = MP3BufferedDecoder.samples_per_frame(mp3Header);
	                    int bitRate = mp3Header.bitrate_instant();
	                    // A decoded header is rejected if it gives a non-positive or oversized
	                    // frame, or a non-positive bitrate or sample count.
	                    if (chunkSize <= 0 || chunkSize > LARGEST_FRAMESIZE || bitRate <= 0 || samplesPerFarme <= 0)
	                    {
	                    	// The four header bytes are already past readPos, so compaction drops
	                    	// them, and the next call runs the first-chunk sync again.
	                    	firstChunk = true;
                        	errorCount ++;
                        	
                        	if (errorCount > maxHeaderError)
                        	{
		                    	if (sendWarningReport(System.currentTimeMillis()))
		                    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.valueOf("", 23 * 25) + receiver.getStream().getName() + Base64.valueOf("", 39 * 19));
		                    	result = false;
		                    	break;
                        	}
                        	else
                        	{
		                    	if (sendWarningReport(System.currentTimeMillis()))
		                    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.valueOf("", 61 - 59) + receiver.getStream().getName() + Base64.valueOf("", -61 - -55));
	                    		break;
                        	}
	                    }
	                    else if ((chunkSize + 4) > available)
	                    {
	                        setReadPos(getReadPos() - 4);
	                        break;
	                    }
	                    
                        emitMp3Frame(mp3Header, headerData, chunkSize);
	                    numframes++;
	                    // Loads three of the next header's bytes; with the one-byte slide below,
	                    // the window then holds all four bytes of the next header.
	                    copyAudio(syncBuffer, 1, 3);
	                    available -= chunkSize + 3;
	                }
	                else if (sendWarningReport(System.currentTimeMillis()))
	    				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(43 - -39, "") + receiver.getStream().getName() + FileChunk.getChars(106 + 16, ""));
	                
	                // No byte is left to slide in, so the scan stops until more data arrives.
	                if (available == 0)
	                    break;
	                syncBuffer[0] = syncBuffer[1];
	                syncBuffer[1] = syncBuffer[2];
	                syncBuffer[2] = syncBuffer[3];
	                copyAudio(syncBuffer, 3, 1);
	                available -= 1;
	            }	            
	        }

            if(numframes > 0 && frameReceiver != null)
            	frameReceiver.onTrim();
            
            // Keeps only unread bytes, including a header rewound for an incomplete frame.
            System.arraycopy(audioBuffer, (int)readPos, audioBuffer, 0, (int)(bufferedBytes - readPos));
            bufferedBytes -= readPos;
            readPos = 0;
            
	    }
	    catch(Exception e)
	    {
            // The exception is logged only when the rate limiter allows, and the buffer is left
            // uncompacted.
            if (sendWarningReport(System.currentTimeMillis()))
		  		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.valueOf("", 53 * 63) + cur_offset + Base64.valueOf("", 200 / 44) + cur_len + FileChunk.getChars(38 + 1, "") + e.toString());
		  	e.printStackTrace();
	    }
	    return result;
    }
    
    
    /**
     * Runs forceReset on the receiver from the handler pool; any exception it throws is ignored.
     */
    class ForceReset implements Runnable
    {	
		public void run()
		{
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch(Exception e)
			{
			}
		}
		
    }
}
