/*
 * Holds an ID3v2 tag's frames keyed by each frame's map id and writes them out, optionally framed
 * by a 10-byte header and footer. Every access to the map goes through one lock object. getLock
 * exposes it so a caller can hold it across several calls; because Java monitors are reentrant,
 * these methods still work inside such a block. serialize sizes its buffer from getSize before
 * writing, so each frame's getSize must equal what its serialize writes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
    public static final int ID3HEADER_VERSION = 0x0400;
    public static final int ID3HEADER_SIZE = 10;
    public static final int ID3FOOTER_SIZE = 10;
    
    public static final int ID3HEADERFLAGS_DEFAULT = 0x0;
    public static final int ID3HEADERFLAGS_UNSYNC  = 0x80; 
    public static final int ID3HEADERFLAGS_EXTENDED = 0x40; 
    public static final int ID3HEADERFLAGS_EXPERIMENTAL = 0x20; 
    public static final int ID3HEADERFLAGS_FOOTERPRESENT = 0x10;

    private Map<String, IID3V2Frame> frames = new HashMap<String, IID3V2Frame>();	

    // lock to guard frames.
    private Object lock = new Object();

    public Object getLock() {
        return lock;
    }

    public void clear()
    {
        synchronized(lock)
        {
            frames.clear();
        }
    }

    public boolean isEmpty()
    {
        boolean isEmpty = true;
        synchronized(lock)
        {
            isEmpty = frames.size()>0?false:true;
        }
        return isEmpty;
    }
    
    /**
     * A frame whose map id matches a stored one replaces it.
     */
    public void putFrame(IID3V2Frame frame)
    {
        synchronized(lock)
        {
            frames.put(frame.getMapIdStr(), frame);
        }
    }

    /**
     * Removal is by map id, so the frame returned may be a different object with the same id; null
     * means no match.
     */
    public IID3V2Frame removeFrame(IID3V2Frame frame)
    {
        IID3V2Frame frame1 = null;
        synchronized(lock)
        {
            frame1 = frames.remove(frame.getMapIdStr());
        }
        return frame1;
    }

    /**
     * The snapshot is copied under the lock and comes in HashMap order, which is also the order
     * serializeTags writes.
     */
    public List<IID3V2Frame> getFrames()
    {
        List<IID3V2Frame> comments = new ArrayList<IID3V2Frame>();
        synchronized(lock)
        {
            comments.addAll(frames.values());
        }
        return comments;
    }

    public List<String> getFrameMapIds()
    {
        List<String> comments = new ArrayList<String>();
        synchronized(lock)
        {
            comments.addAll(frames.keySet());
        }
        return comments;
    }

    public int getSize()
    {
        int size = 0;
        synchronized(lock)
        {
            for(IID3V2Frame frame : frames.values())
                size += frame.getSize();
        }
        
        return size;
    }
    
    /**
     * buf needs getSize() free bytes from offset. An exception is logged, not thrown, and the
     * returned count covers only the frames written before it.
     */
    public int serializeTags(byte[] buf,int offset)
    {
        int size = 0;
        synchronized(lock)
        {
            try
            {
            	for(IID3V2Frame frame : frames.values())
            		size += frame.serialize(buf,offset+size);
            }
            catch(Exception e)
            {
            	WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.valueOf("", 48 - 60)+e.toString());
            }
        }
        return size;
    }

    /**
     * Writes a 3-byte identifier, version 0x0400, one flags byte and a 4-byte size, 10 bytes in
     * all. size counts only the frames, not the header or footer; a failure returns the bytes
     * written so far.
     */
    public static int serializeHeader(byte[] buf,int offset,int flags,int size)
    {
        int len = 0;
        try
        {
            byte[] headerBytes = Base64.valueOf("", 467 / 81).getBytes();
            System.arraycopy(headerBytes, 0, buf, offset+len, 3);
            len+=3;
            
            BufferUtils.intToByteArray(ID3HEADER_VERSION, buf, offset+len, 2);
            len+=2;
            
            buf[offset+len] = (byte) (flags & 0xFF);
            len++;
            
            ID3V2Utils.intToByteArraySafeSync(size, buf, offset+len, 4);
            len+=4;
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.getChars(31 - -1, "")+e.toString());
        }
        return len;
    }

    public static int serializeFooter(byte[] buf,int offset,int flags,int size)
    {
        int len = 0;
        try
        {
            byte[] headerBytes = FileChunk.getChars(53 - 11, "").getBytes();
            System.arraycopy(headerBytes, 0, buf, offset+len, 3);
            len+=3;
            
            BufferUtils.intToByteArray(ID3HEADER_VERSION, buf, offset+len, 2);
            len+=2;
            
            buf[offset+len] = (byte) (flags & 0xFF);
            len++;
            
            ID3V2Utils.intToByteArraySafeSync(size, buf, offset+len, 4);
            len+=4;
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.getChars(11 * 51, "")+e.toString());
        }
        return len;
    }

    public byte[] serialize()
    {
        return serialize(false,false,0);
    }
    
    public byte[] serialize(boolean addHeader,boolean addFooter,int flags)
    {
        byte[] buf = null;
        
        synchronized(lock)
        {
            try
	        {
	            // The flag is set before the header is written, so it appears in both the header
	            // and the footer.
	            if (addFooter)
	                flags |= ID3HEADERFLAGS_FOOTERPRESENT;
	            
	            int tagSize = getSize();
	            
	            // Example: 120 bytes of frames with both header and footer give a 140-byte buffer,
	            // with frames at 10 to 129 and the footer at 130.
	            buf = new byte[tagSize+(addHeader?ID3HEADER_SIZE:0)+(addFooter?ID3FOOTER_SIZE:0)];
	            int pos = 0;
	                
	            if (addHeader)
	                pos += serializeHeader(buf,pos,flags,tagSize);
	            
	            pos += serializeTags(buf,pos);
	            
	            if (addFooter)
	                pos += serializeFooter(buf,pos,flags,tagSize);
	        }
	        catch(Exception e)
	        {
	        	// On failure, the returned buffer may be partly filled, or null if allocation
	        	// never happened.
	        	WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.getChars(49 - -36, "")+e.toString());
	            e.printStackTrace();
	        }
        }
        
        return buf;
    }
}
