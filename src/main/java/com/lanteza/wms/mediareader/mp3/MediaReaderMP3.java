/*
 * Reads an MP3 file frame by frame and serves it as a stream of audio packets, along with tag and
 * duration metadata. The expected call order is setMediaReaderItem and setProperties, then init,
 * which builds the underlying reader and its read-ahead wrapper. Next comes open, which builds the
 * frame bitstream over that wrapper and runs readMetadata to fill the format fields, duration and
 * metaData list. seek turns a timecode into a file position and sample index by scaling
 * streamSize, and setStreamPosition applies such a position. Either writePackets variant then
 * reads frames from the current position and emits them, advancing currentSample and the playlist
 * cursor. close releases the readers and resets the format fields, and bitstream use is guarded by
 * lock.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.Bitstream;
import javazoom.jl.decoder.buffered.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

/**
 * MP3 parser
 *
 */
public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes seek reads after its proportional byte estimate when searching for the next
	 * frame; near the end of the file seek reads whatever remains instead.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	
	/**
	 * Underlying reader created by init; open, close, seek's exists check, getLength and
	 * getStreamPosition use it directly, while frame reading goes through fileReader.
	 */
	protected IRandomAccessReader fileStream = null;
	/**
	 * Read-ahead wrapper over fileStream sized by readAheadSize and readAheadTrigger; bitstream
	 * reads from it and setStreamPosition seeks it, so its position decides which frame
	 * writePackets reads next.
	 */
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	/**
	 * Stops open, readMetadata and its steps from logging more than one error per open cycle; open
	 * resets it to false once the file and wrapper have opened.
	 */
	protected boolean errorReported = false;

	protected IMediaStream stream = null;
	/**
	 * Monitor for bitstream use; init replaces it with the stream object when one is given, so
	 * reader calls and any code synchronizing on that stream exclude each other.
	 */
	protected Object lock = new Object();

	/**
	 * init lowercases this value and copies it into mediaReaderExt.
	 */
	protected String mediaReaderType = Base64.valueOf("", -45 - 23);
	protected String mediaReaderExt = Base64.valueOf("", 39 * 47);
	/**
	 * Refilled from each frame's header by getSyncHeader and sent as the four bytes right after
	 * packetHeader.
	 */
	protected byte[] syncHeader = new byte[4];
	/**
	 * One-byte audio tag header placed before every frame; readMetadata recomputes it from codec,
	 * sample rate and channel count, so the constructor value remains only if that step throws
	 * first.
	 */
	protected byte[] packetHeader = new byte[1];
    /**
     * Twelve bytes is the longest header writePackets builds: one chunk byte, three timecode
     * bytes, three size bytes, one type byte and four source bytes. The buffer is also reused for
     * the extended timecode and continuation headers.
     */
    protected byte[] workBuffer = new byte[12];

    protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;

	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;

	/**
	 * Audio bytes between the leading header region and the trailing tag, length - headerOffset -
	 * tailOffset; seek maps timecodes linearly onto this range.
	 */
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;

	/**
	 * Milliseconds; -1 means not yet computed, which getDuration takes as the cue to probe the
	 * file itself. writePackets sends nothing while this is 0 or less.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;

	/**
	 * Serialized AMF data messages returned by getMetadata, the tag message first and the duration
	 * message second; null when neither was produced.
	 */
	protected List metaData = null;

	/**
	 * When true, both writePackets variants report the end at once, so only metadata is served.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;

	// Source stream related properties
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.valueOf("", 39 * 5);

	/**
	 * Sample index of the next frame to send; writePackets advances it by samplesPerFrame per
	 * frame and setStreamPosition overwrites it.
	 */
	protected long currentSample = 0;
	protected boolean bitrateErrorSent = false;

	protected int readAheadSize = 16384;
	protected int readAheadTrigger = readAheadSize/2; // set the trigger threshold to half the read ahead size
	protected String randomAccessReaderClass = FileChunk.getChars(49 + 20, "");

	protected IApplicationInstance appInstance = null;
	
	/**
	 * When true, readMetadata and getDuration replace the header-based frame count of
	 * constant-bitrate files with streamSize divided by a measured average frame size.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	
	protected Header h = null;

	/**
	 * Attached pictures from the ID3v2 tag keyed by picture type; a later picture of the same type
	 * replaces the earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
	
	public MediaReaderMP3()
	{
		// Default tag byte used until readMetadata computes the real one.
		this.packetHeader[0] = 0x2F;
	}

	@SuppressWarnings("deprecation")
	public void setProperties(WMSProperties streamMetadata)
	{
        // Must run before init, because init passes readAheadSize, readAheadTrigger and
        // randomAccessReaderClass to the reader factory and the wrapper.
        justID3Tags = streamMetadata.getPropertyBoolean(Base64.valueOf("", 97 - 32), false);
		readID3Tags = streamMetadata.getPropertyBoolean(FileChunk.getChars(-52 - 42, ""), readID3Tags);
		readAttachedPictures = streamMetadata.getPropertyBoolean(FileChunk.getChars(120 - 91, ""), readAttachedPictures);
		readAheadSize = streamMetadata.getPropertyInt(FileChunk.getChars(21 * 25, ""), readAheadSize);
		// The trigger default is recomputed from the possibly new read-ahead size before its own
		// override is read; a size of 32768 gives a trigger of 16384 unless the trigger property
		// is set.
		readAheadTrigger = readAheadSize/2;
		readAheadTrigger = streamMetadata.getPropertyInt(Base64.valueOf("", -23 - -16), readAheadTrigger);
		randomAccessReaderClass = streamMetadata.getPropertyStr(Base64.valueOf("", 676 / 189), randomAccessReaderClass);
		calculateMoreAccurateFrameSize = streamMetadata.getPropertyBoolean(Base64.valueOf("", 36 + 117), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = streamMetadata.getPropertyInt(Base64.valueOf("", 52 + 86), calculateMoreAccurateFrameWindow);

		// Effective settings are logged only when debug logging is on.
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(63 * 39, "")+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", 46 - -2)+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", 11 * 21)+justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(21 * 15, "")+readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", 957 / 169)+readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(-5 - -52, "")+randomAccessReaderClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		// Must be set before init, which reads the file extension from this item.
		this.mediaReaderItem = mediaReaderItem;
	}

    public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName)
    {
    	this.appInstance = appInstance;
    	this.stream = stream;
		// Sharing the stream's monitor makes this reader's locked sections exclusive with anything
		// else locking that stream.
		lock = (stream != null) ? stream : lock;

		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;

		this.basePath = basePath;
		this.mediaName = mediaName;
		// The item's extension replaces the default, and is the one passed to every reader the
		// factory creates.
		this.mediaExtension = mediaReaderItem.getFileExtension();

		// The factory picks the reader class named by randomAccessReaderClass; the wrapper reads
		// ahead readAheadSize bytes and refills at readAheadTrigger.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);

		// this is so we can find out about init() calls
		appInstance.notifyMediaReaderInit(this, stream);    	
    }

    public void open(String streamType, String streamPath)
    {
    	synchronized (lock)
    	{
        	// Reopening closes first so the old bitstream and wrapper are released and the format
        	// fields reset before readMetadata fills them again.
        	if (fileStream.isOpen())
        		close();

        	try
        	{
        		fileStream.open();
        		fileReader.open();
                // The bitstream reads through the wrapper, so frame reads use its read-ahead
                // buffer and follow its seeks.
                this.bitstream = new Bitstream(fileReader);
               	this.errorReported = false;
               	appInstance.notifyMediaReaderOpen(this, stream);
				// readMetadata throws when no positive duration was found; the catch below logs
				// once and skips the extract notification, leaving duration at 0 or less so
				// writePackets reports the end at once.
				readMetadata();

        		appInstance.notifyMediaReaderExtractMetaData(this, stream);
        	}
        	catch (Exception e)
        	{
        		if (!this.errorReported)
        			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 30 - -38)+e.toString());
        		
        		this.errorReported = true;        		
        	}
    	}
    }

    public void close()
    {
    	try
    	{
	    	synchronized (lock)
	    	{
	            // Closing goes bitstream, then wrapper, then underlying reader; the wrapper and
	            // underlying reader each sit in their own try so a failure in one still closes the
	            // other.
	            if (this.bitstream != null)
	            	this.bitstream.close();
	
	            this.bitstream = null;
	
	            try
	            {
	            	if (this.fileReader != null)
	            	{
	            		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-16 - 27, ""));
	            		this.fileReader.close();
	            	}
	            }
	            catch (Exception e)
	            {
	                WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(38 - 30, "")+e.toString());
	            }
	            try
	            {
	            	if (this.fileStream != null)
	            	{
	                	WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 61 * 53));
	            		this.fileStream.close();
	            	}
	            }
	            catch (Exception e)
	            {
	                WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(35 * 61, "")+e.toString());
	            }

	            // Resetting duration to -1 makes getDuration probe again and makes writePackets
	            // report the end until the next open succeeds.
	            frequency = 0;
	            samplesPerFrame = 0;
	    		streamSize = 0;
	    		maxFrames = 0;
	    		headerOffset = 0;
	    		tailOffset = 0;
	    		duration = -1;
	    		length = 0;
				bitrate = 0;
	    	}
			// The close notification runs outside the lock and after inner close failures, but is
			// skipped if closing the bitstream throws, since that reaches the outer catch.
			appInstance.notifyMediaReaderClose(this, stream);
    	}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(16 - -24, "")+e.toString());
        	e.printStackTrace();
        }
    }

    public boolean isOpen()
    {
    	// fileStream is null before init, which counts as not open.
    	if (this.fileStream != null)
    		return this.fileStream.isOpen();

    	return false;
    }
   
    protected void readMetadata() throws Exception
    {
    	// This local shadows the field h; only the local is used here.
    	Header h = null;
    	
    	try
    	{
    		length = fileStream.length();
    		
    		// The first frame decides format values. With no frame, nothing is set, duration stays
    		// at its earlier value (-1 after construction or close) and the method ends by
    		// throwing.
    		h = bitstream.readFrame();
    		if (h != null)
    		{
    			frequency = h.frequency();
    			bitrate = h.bitrate();
    			samplesPerFrame = h.samples_per_frame();
    			headerOffset = bitstream.header_pos();
    			tailOffset = bitstream.tail_size();
				// Example: a 4,000,000-byte file with a 10-byte header region and a 128-byte
				// trailing tag gives 3,999,862 audio bytes.
				streamSize = length - headerOffset - tailOffset;
				isVBR = h.vbr();
				maxFrames = h.max_number_of_frames((int)streamSize);
				// Duration is samples per frame times frames over the rate, in ms: 1152 samples,
				// 10000 frames at 44100 Hz gives round(11,520,000,000 / 44100) = 261224 ms. A zero
				// rate gives 0, which later makes the method throw.
				if (frequency > 0)
					duration = Math.round( (1000.0 * samplesPerFrame * maxFrames) / frequency);
				else
					duration = 0;
    			
                // Stereo, joint stereo and dual channel all count as two channels; a mode not
                // listed leaves channels unchanged, 0 after construction.
                switch (h.mode())
                {
                    case Header.STEREO:
                    	channels = 2;
                        break;
                    case Header.JOINT_STEREO:

                    	channels = 2;
                        break;
                    case Header.DUAL_CHANNEL:
                    	channels = 2;
                        break;
                    case Header.SINGLE_CHANNEL:
                        channels = 1;
                        break;
                }

                layers = h.layer();
                
    			// Tags are read before the duration message is built; decodeID3V2Tags resets
    			// metaData, so the tag message ends up first in the list.
    			if (readID3Tags)
    				decodeID3V2Tags();

    			// Closing the frame releases it so the next readFrame moves on to the following
    			// frame.
    			bitstream.closeFrame();
	    	}
		}
    	catch (Exception e)
    	{
    		if (!this.errorReported)
    			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 39 * 51)+e.toString());
    		
    		this.errorReported = true;
    	}
    	
    	// Variable-bitrate files keep the header-based estimate, because an average of early
    	// frames need not hold for the rest of the file.
    	if (calculateMoreAccurateFrameSize && !isVBR)
    	{
        	try
        	{
         		// Rewinding restarts frame reading so the measurement begins with the first frame.
         		bitstream.rewind();
         		
         		long lastSampleFilePointer = -1;
        		int totalFrameSize = 0;
        		int totalSamples = 0;

           		while(true)
         		{
        			// average the frame size over calculateMoreAccurateFrameWindow frames (100 by default);
        			// a frame read from file position 0 is not counted
        			if (lastSampleFilePointer <= 0 || totalSamples <= calculateMoreAccurateFrameWindow)
        			{
        				// The wrapper's pointer before and after each frame gives that frame's
        				// byte size. With the default window the loop stops once 101 frames are
        				// counted, or at the end of the file.
        				lastSampleFilePointer = fileReader.getFilePointer();
                        h = bitstream.readFrame();
                        if (h != null)
                        {
                            bitstream.closeFrame();
                            if (lastSampleFilePointer > 0)
                            {
                            	totalFrameSize += (int)(fileReader.getFilePointer() - lastSampleFilePointer);
                            	totalSamples++;
                            }
                        }
                        else
                        	break;
        			}
        			else
        				break;
        		}
           		
         		// Example: 41800 bytes over 100 frames averages 418; a 4,180,000-byte stream then
         		// gives 10000 frames, and duration is recomputed with the same formula as above.
         		if (totalSamples > 0)
         		{
         			double averageFrameSize = (double)totalFrameSize/(double)totalSamples;
         			if (averageFrameSize > 0)
         			{
         				maxFrames = (int)Math.round((double)streamSize/averageFrameSize);
         				if (frequency > 0)
         					duration = Math.round( (1000.0 * samplesPerFrame * maxFrames) / frequency);
         			}
         		}
        	}
        	catch (Exception e)
        	{
        		if (!this.errorReported)
        			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 19 * 3)+e.toString());
        		
        		this.errorReported = true;
        	}
    	}

    	// Only a positive duration produces the duration message; otherwise the method throws at
    	// its end.
    	if (duration > 0)
    	{
	        if (metaData == null)
	            metaData = new ArrayList();
	
	        AMFDataObj tags = new AMFDataObj();
	        // The value is stored in seconds: 261224 ms becomes 261.224.
	        double dblDur = (double)duration/1000.0;
	        tags.put(Base64.valueOf("", 55 + 54), new AMFDataItem(dblDur));
	        tags.put(FileChunk.getChars(182 / 43, ""), new AMFDataItem(Base64.valueOf("", 15 - -60)));
	        
	        if (frequency > 0)
	        {
	        	tags.put(FileChunk.getChars(30 - -57, ""), new AMFDataItem(frequency));
	        }
	        
	        if (streamSize > 0 && duration > 0)
	        {
	        	// streamSize * 1000 / duration is bytes per second, and dividing by 1024 gives
	        	// whole KiB per second: 4,000,000 bytes over 261224 ms gives 14.
	        	tags.put(FileChunk.getChars(3 + 42, ""), new AMFDataItem(((streamSize*(long)1000)/(duration*1024))));
	        }
	        
	        // The message is a name item followed by the object, serialized into one buffer that
	        // getMetadata hands out.
	        AMFDataList list = new AMFDataList();
	        list.add(new AMFDataItem(FileChunk.getChars(915 / 202, "")));
	        list.add(tags);
	        byte[] ab = list.serialize();
	        ByteBuffer metaDataBB = ByteBuffer.wrap(ab);
	        metaData.add(metaDataBB);
    	}

    	try
    	{
    		// Rewinding undoes the frames consumed by the steps above, so playback begins with the
    		// first frame.
    		bitstream.rewind();
    		
            byte soundFormat = IVHost.CODEC_AUDIO_MP3;
            // Tag byte layout: the codec in the upper nibble, bit 1 set, and bit 0 from channels -
            // 1, which adds 1 for stereo and 0 for mono.
            packetHeader[0] = (byte)((soundFormat << 4) | 0x02);
            packetHeader[0] += (channels - 1);

            // Bits 2 and 3 hold a rate class: 32000 Hz and up sets 0x0C, 22050 up to 31999 sets
            // 0x08, 11025 up to 22049 sets 0x04, and lower rates leave 0. Example: 44100 Hz stereo
            // gives a low nibble of 0x03 | 0x0C = 0x0F.
            if (this.frequency >= 32000)
            	packetHeader[0] |= (byte)0x0C;
            else if (this.frequency >= 22050)
            	packetHeader[0] |= (byte)0x08;
            else if (this.frequency >= 11025)
            	packetHeader[0] |= (byte)0x04;            

    		if (isConfigDecodeCapable(stream))
    		{
    			// MP3 with fixed rate and sample size flags; the player reads the real config from the frame header
    			packetHeader[0] = (byte)((soundFormat << 4) | 0x0E);
    			// With this form, mono yields a low nibble of 0x0E and two or more channels yield
    			// 0x0F.
    			if (channels >= 2)
    				packetHeader[0] |= (byte)0x01;
    		}
    	}
    	catch (Exception e)
    	{
    		if (!this.errorReported)
    			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 1006 / 145)+e.toString());
    		
    		this.errorReported = true;        		
    	}

    	if (duration <= 0)
    	{
        	// open depends on this exception to log the failure and skip the metadata-extracted
        	// notification.
        	throw new Exception(FileChunk.getChars(738 / 200, "")+mediaName);
    	}
    }
	
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		// True only when there is a stream with a client, and that client's version test against
		// an empty list of required versions returns a non-negative value.
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
                int[] requiredVersions = {};
				int currentVersion = client.testFlashVersion(requiredVersions);
				return currentVersion >= 0;
			}
		}
		return false;
	}
    
	protected void decodeID3V2Tags()
	{
		// A second reader is opened only to get the file path, so the tags are parsed without
		// moving the playback bitstream.
		IRandomAccessReader rar = null;
		int tagCount = 0;
		try
        {
			rar = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			rar.open();
			AMFDataObj tags = new AMFDataObj(); 
			// The tag parser works on a java.io.File built from rar.getPath(), so it needs a path
			// that File can open.
			MP3File mp3file = new MP3File(new java.io.File(rar.getPath()), false);
			if (mp3file != null)
			{
				// tagMap holds, per frame identifier, a map whose fixed lookup key gives a
				// replacement tag name; with no stream the map is empty and tags keep their own
				// identifiers.
				Map tagMap = null;
				if (stream != null)
					tagMap = stream.getStreams().getVHost().getMp3TagMap();
				else
					tagMap = new HashMap();
				
				if (mp3file.hasID3v2Tag())
				{
                    AbstractID3v2Frame frame = null;
                    AbstractMP3FragmentBody fragment = null;

					for (Iterator it = mp3file.getID3v2Tag().iterator(); it.hasNext();)
					{
						// These defaults appear in the log messages below when a frame fails
						// before its identifier and description are read.
						String brief = FileChunk.getChars(43 * 7, "");
						String idStr = Base64.valueOf("", 551 / 117);

						try
						{
	                        frame = (AbstractID3v2Frame)it.next();
	                        fragment = frame.getBody();
	                        if (fragment != null)
	                        {
	                        	// ID3V2 types
	                            idStr = frame.getIdentifier();
	                            String idxStr = idStr;
	                            // Identifiers longer than four characters are cut to four for the
	                            // picture test and the map lookup, while the full identifier stays
	                            // the fallback tag name.
	                            if (idxStr.length() > 4)
	                            	idxStr = idxStr.substring(0, 4);

	                            brief = fragment.getBriefDescription();
	                            // Frames with a null description are skipped and not counted.
	                            if (brief != null)
	                            {
	                            	// A frame whose four-character identifier equals the fixed
	                            	// picture identifier is stored in attachedPictures and, like
	                            	// every other frame, also added as a text tag below.
	                            	if (readAttachedPictures && idxStr.equals(Base64.valueOf("", 37 * 15)))
	                            	{
	                            		int pictureTextEncode = 0;
	                            		int pictureType = 0x10;
	                            		String pictureMimeType = null;
	                            		String pictureDescription = null;
	                            		byte[] pictureData = null;
	                            		
	                            		// A failure reading any picture field is swallowed,
	                            		// keeping the defaults (encoding 0, type 0x10, no MIME
	                            		// type or description), so the frame's text tag is still
	                            		// recorded.
	                            		try
	                            		{
		                            		Long textEncode = (Long) fragment.getObject(Base64.valueOf("", 27 * 53));
		                            		if (textEncode != null)
		                            			pictureTextEncode = textEncode.intValue();

		                            		Long type = (Long) fragment.getObject(FileChunk.getChars(17 * 17, ""));
		                            		if (type != null)
		                            			pictureType = type.intValue();
		                            		
		                                	pictureMimeType = (String) fragment.getObject(Base64.valueOf("", 30 + 47));
		                                	pictureDescription = (String) fragment.getObject(Base64.valueOf("", 127 + 107));
		                                	pictureData = (byte[]) fragment.getObject(Base64.valueOf("", 117 + 68));	                            			
	                            		}
	                            		catch(Exception e)
	                            		{
	                            			
	                            		}
	                                	
	                                	// A picture is stored only when its data was read.
	                                	if (pictureData != null)
	                                	{
	                                		ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
	                                		attachedPicture.setTextEncoding(pictureTextEncode);
	                                		attachedPicture.setPictureType(pictureType);
	                                		attachedPicture.setPictureData(pictureData);
	                                		if (pictureMimeType != null)
	                                			attachedPicture.setMimeType(pictureMimeType);
	                                		
	                                		if (pictureDescription != null)
	                                			attachedPicture.setDescription(pictureDescription);
	                                		
	            		        			attachedPictures.put(new Integer(pictureType), attachedPicture);
	                                	}
	                               	}

	    							String frameKey = idxStr;

	            					// A mapped name from tagMap wins; without a map entry, or with
	            					// no mapped name in it, the full identifier is used.
	            					Map amap = (Map)tagMap.get(frameKey);
	            					if (amap != null)
	            					{
	            						String mappedKey = (String) amap.get(Base64.valueOf("", 160 / 49));
	            						if (mappedKey != null)
		            						tags.put(mappedKey, new AMFDataItem(brief));
	            						else
			            					tags.put(idStr, new AMFDataItem(brief));
	            					}
	            					else
		            					tags.put(idStr, new AMFDataItem(brief));
	            					
	                            	// tagCount sizes the debug loop below and decides whether a
	                            	// tag message is built.
	                            	tagCount++;
	                            }
	                        }
						}
                        catch (UnsupportedOperationException nfe)
                        {
                        	// Unsupported operations are logged at debug level and other errors at
                        	// error level; either way the loop moves on to the next frame.
                        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", 457 / 140) + idStr + FileChunk.getChars(-61 - 41, "") + brief + FileChunk.getChars(36 - 17, "") + nfe.toString());
                        }
                        catch (Exception e)
                        {
                        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(-39 - 9, "") + idStr + FileChunk.getChars(47 * 19, "") + brief + FileChunk.getChars(71 + 20, "") + e.toString());                        	
                        }
					}
				}
				
				if (mp3file.hasID3v1Tag())
				{
                    // The six ID3v1 fields below are each handled in their own try, so a failure
                    // in one field still lets the rest be read; null or empty fields are skipped.
                    AbstractID3v1 tag = mp3file.getID3v1Tag();
                    String idStr = null;
                    String content = null;
                    
                    try
                    {
						if (tag.getSongTitle() != null && tag.getSongTitle().length() > 0)
						{
	                    	idStr = Base64.valueOf("", 39 + 73);
							content = tag.getSongTitle();
	            			String frameKey = idStr;

	    					// For ID3v1 fields a map entry's name is used directly, with no
	    					// fallback to the identifier when that name is missing.
	    					Map amap = (Map)tagMap.get(frameKey);
	    					if (amap != null)
	    						tags.put((String) amap.get(FileChunk.getChars(14 + 89, "")), new AMFDataItem(content));
	    					else
	        					tags.put(idStr, new AMFDataItem(content));							
	                    	tagCount++;
						}
                    }
                    catch (UnsupportedOperationException nfe)
                    {
                    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(43 - -35, "")+nfe.toString());
                    }
                    catch (Exception e)
                    {
                    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", -33 + 117)+e.toString());                        	
                    }
                    
					try
					{
						if (tag.getLeadArtist() != null && tag.getLeadArtist().length() > 0)
						{
	                    	idStr = FileChunk.getChars(113 - 84, "");
							content = tag.getLeadArtist();
	            			String frameKey = idStr;

	    					Map amap = (Map)tagMap.get(frameKey);
	    					if (amap != null)
	    						tags.put((String) amap.get(FileChunk.getChars(-2 - -37, "")), new AMFDataItem(content));
	    					else
	        					tags.put(idStr, new AMFDataItem(content));							
	                    	tagCount++;
						}
                    }
                    catch (UnsupportedOperationException nfe)
                    {
                    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", 49 * 29)+nfe.toString());
                    }
                    catch (Exception e)
                    {
                    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 21 + 71)+e.toString());                        	
                    }

                    try
					{
						if (tag.getAlbumTitle() != null && tag.getAlbumTitle().length() > 0)
						{
	                    	idStr = FileChunk.getChars(11 - 24, "");
							content = tag.getAlbumTitle();
	            			String frameKey = idStr;

	    					Map amap = (Map)tagMap.get(frameKey);
	    					if (amap != null)
	    						tags.put((String) amap.get(Base64.valueOf("", 56 + 89)), new AMFDataItem(content));
	    					else
	        					tags.put(idStr, new AMFDataItem(content));							
	                    	tagCount++;
						}
                    }
                    catch (UnsupportedOperationException nfe)
                    {
                    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", -10 - -38)+nfe.toString());
                    }
                    catch (Exception e)
                    {
                    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 118 + 122)+e.toString());                        	
                    }

                    try
                    {
						if (tag.getYearReleased() != null && tag.getYearReleased().length() > 0)
						{
	                    	idStr = FileChunk.getChars(351 / 92, "");
							content = tag.getYearReleased();
	            			String frameKey = idStr;

	    					Map amap = (Map)tagMap.get(frameKey);
	    					if (amap != null)
	    						tags.put((String) amap.get(FileChunk.getChars(41 - 47, "")), new AMFDataItem(content));
	    					else
	        					tags.put(idStr, new AMFDataItem(content));							
	                    	tagCount++;
						}
                    }
                    catch (UnsupportedOperationException nfe)
                    {
                    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", 53 * 15)+nfe.toString());
                    }
                    catch (Exception e)
                    {
                    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 123 - 91)+e.toString());                        	
                    }
                    
                    try
                    {
						if (tag.getSongComment() != null && tag.getSongComment().length() > 0)
						{
	                    	idStr = FileChunk.getChars(57 * 7, "");
							content = tag.getSongComment();
	            			String frameKey = idStr;

	    					Map amap = (Map)tagMap.get(frameKey);
	    					if (amap != null)
	    						tags.put((String) amap.get(Base64.valueOf("", 1208 / 215)), new AMFDataItem(content));
	    					else
	        					tags.put(idStr, new AMFDataItem(content));							
	                    	tagCount++;
						}
                    }
                    catch (UnsupportedOperationException nfe)
                    {
                    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", 16 - 41)+nfe.toString());
                    }
                    catch (Exception e)
                    {
                    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(954 / 155, "")+e.toString());                        	
                    }
                    
                    try
					{
						if (tag.getSongGenre() != null && tag.getSongGenre().length() > 0)
						{
	                    	idStr = FileChunk.getChars(539 / 110, "");
							content = tag.getSongGenre();
	            			String frameKey = idStr;

	    					Map amap = (Map)tagMap.get(frameKey);
	    					if (amap != null)
	    						tags.put((String) amap.get(FileChunk.getChars(51 - 21, "")), new AMFDataItem(content));
	    					else
	        					tags.put(idStr, new AMFDataItem(content));							
	                    	tagCount++;
						}
                    }
                    catch (UnsupportedOperationException nfe)
                    {
                    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", 33 * 21)+nfe.toString());
                    }
                    catch (Exception e)
                    {
                    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(-17 - 53, "")+e.toString());                        	
                    }

                    try
					{
						if (tag.getTrackNumberOnAlbum() != null && tag.getTrackNumberOnAlbum().length() > 0)
						{
	                    	idStr = FileChunk.getChars(31 + 1, "");
							content = tag.getTrackNumberOnAlbum();
	            			String frameKey = idStr;

	    					Map amap = (Map)tagMap.get(frameKey);
	    					if (amap != null)
	    						tags.put((String) amap.get(Base64.valueOf("", 91 + 38)), new AMFDataItem(content));
	    					else
	        					tags.put(idStr, new AMFDataItem(content));
	                    	tagCount++;
						}
                    }
                    catch (UnsupportedOperationException nfe)
                    {
                    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", 97 + 33)+nfe.toString());
                    }
                    catch (Exception e)
                    {
                    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 746 / 127)+e.toString());                        	
                    }
                }
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			// The logger is kept only under debug, so the per-tag logging below runs only then.
			if (!logger.isDebugEnabled())
			{	
				logger = null;
			}
			// Clearing here drops any list from an earlier open; readMetadata appends the duration
			// message after this, so the tag message, when present, comes first.
			metaData = null;
			if (tagCount > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();
				
				if (logger != null)
				{
					// Each stored tag is logged by index as a name and value pair.
					for (int idx = 0; idx < tagCount; idx++)
					{
						String key = tags.getKey(idx);
						AMFDataItem value = (AMFDataItem) tags.get(key);
						logger.debug(FileChunk.getChars(93 - 19, "") + key + "" + value.toString());
					}
				}
				
				// The tag message uses the same name-item-then-object form as the duration
				// message.
				AMFDataList list = new AMFDataList();
				list.add(new AMFDataItem(FileChunk.getChars(35 * 11, "")));
				list.add(tags);
				byte[] ab = list.serialize();
				ByteBuffer metaDataBB = ByteBuffer.wrap(ab);
				metaData.add(metaDataBB);
			}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 1314 / 218)+e.toString());                        	
        	e.printStackTrace();
        }
		
		// The second reader is closed outside the main try so it is also closed after a parse
		// error.
		try
		{
        	if (rar != null)
        		rar.close();
    		rar = null;
        }
        catch (Exception ce)
        {
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(37 + 53, "")+ce.toString());
        }
	}
	
	@Override
	public List getMetadata()
	{
		// Returns the live list, which is null when neither tags nor a positive duration were
		// found.
		return metaData;
	}

	public void rewind()
	{
		// Does nothing before open or after close, when there is no bitstream.
		if (bitstream == null)
			return;

		synchronized(lock)
		{
			bitstream.rewind();
        }
	}

	protected long sample2TC(long sample)
	{
		// Sample index to milliseconds, rounded down: 44100 samples at 44100 Hz is 1000 ms. A zero
		// frequency would divide by zero; the callers run only when duration is positive, which
		// requires a positive frequency.
		return (sample * 1000)/frequency;
	}

	protected long sample290(long sample)
	{
		// Sample index to ticks of a 90,000-per-second clock: 1152 samples at 44100 Hz gives 2351.
		return (sample * 90000)/frequency;
	}

	protected long tc2Sample(long tc)
	{
		// Milliseconds to a sample index, rounded down: 500 ms at 44100 Hz gives 22050.
		return (tc * frequency)/1000;
	}

	public void touchClient()
	{
		// Marks the client active; seek calls this around its blocking read and decode so a long
		// seek keeps the client alive.
		if (stream != null)
		{
            IClient client = stream.getClient();
            if (client != null)
            {
                client.touch();
            }
		}
	}

	public PlaylistSeekResult seek(long timecode, int flags)
	{
		// Negative timecodes are clamped to 0. seek only computes a position and moves neither
		// fileReader nor bitstream.
		if (timecode <= 0)
			timecode = 0;
		
		// A missing file gives null instead of a result.
		if (!fileStream.exists())
			return null;

		PlaylistSeekResult playlistSeekResult = null;
		long filePointer = -1;
		long sample = 0;
		
		// Without a positive duration no scaling is possible, and the start-of-audio result below
		// is returned.
		if (duration > 0)
		{
			if (timecode > duration)
				timecode = duration;
			
			IRandomAccessReader rar = null;
			if (timecode <= 0)
			{
				filePointer = headerOffset;
				sample = 0;
			}
			else
			{
				// The byte estimate is proportional to time: header offset 100, 1,000,000 audio
				// bytes, duration 60000 ms and timecode 30000 give a mark of 500100.
				long mark = headerOffset + (streamSize*timecode/duration);
				// A mark at or past the audio end maps to the end position and the total sample
				// count.
				if ((mark >= headerOffset + streamSize))
				{
		        	filePointer = headerOffset + streamSize;
		        	sample = (maxFrames * samplesPerFrame);
				}
				else
				{
					try
					{
			    		rar = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			    		rar.open();
			    		
			    		long bytesToRead = SYNCBLOCKSIZE;
			    		// Near the end, the mark steps back one average frame (streamSize /
			    		// maxFrames, or 256 when the frame count is 0) so a whole frame lies in
			    		// the buffer, and the read runs to the end of the file.
			    		if (mark+bytesToRead > rar.length())
			    		{
			    			long averageFrameSize = 256;
			    			if (maxFrames > 0)
			    				averageFrameSize = streamSize/maxFrames;
			    			
			    			if (averageFrameSize > 0 && averageFrameSize < mark)
			    				mark -= averageFrameSize;
			    			
			    			bytesToRead = (rar.length()-mark);
			    		}
			    		    		
						rar.seek(mark);
						byte[] buf = new byte[(int)bytesToRead];
						touchClient();
						rar.read(buf, 0, buf.length);
						touchClient();
						// The decoder looks in buf for the first frame, given the bitrate of the
						// first header; a negative result is treated as no frame found.
						int decodeOffset = MP3Utils.decodeFirstChunkMP3(buf, 0, buf.length, this.bitrate);
						touchClient();
						buf = null;
						
						if (decodeOffset >= 0)
						{
				        	filePointer = mark+decodeOffset;
				        	// The sample index is proportional to time: 10000 frames of 1152
				        	// samples at timecode 30000 of 261224 ms give about 1,323,002.
				        	sample = (maxFrames * samplesPerFrame * timecode) / duration;
						}
						else
						{
							// With no frame found, positions beyond 95 percent of the duration go
							// to the end; otherwise filePointer stays -1 and the start-of-audio
							// result is used. A read or decode exception has the same outcome.
							double percent = timecode*100.00/duration;
							if (percent > 95)
							{
								filePointer = headerOffset + streamSize;
					        	sample = (maxFrames * samplesPerFrame);
							}
						}
					}
					catch (Exception e)
					{
					}
				}
			}
			try
			{
	        	if (rar != null)
	        		rar.close();
	    		rar = null;
	        }
	        catch (Exception ce)
	        {
	        }
			        
	        if (filePointer >= 0)
	        {
	        	playlistSeekResult = new PlaylistSeekResult(0);
	        	// The reported timecode comes from the computed sample, not the requested
	        	// timecode, so integer rounding there shows in the result.
	        	playlistSeekResult.setResults(new MP3StreamPosition(filePointer, sample), sample2TC(sample), IVHost.CONTENTTYPE_AUDIO, 0);
	        	playlistSeekResult.setVideoStreamPos(null);
	        }
		}
		
		if (playlistSeekResult == null)
		{
        	// Fallback: the first audio byte, sample 0 and timecode 0.
        	filePointer = headerOffset;
        	sample = 0;
        	playlistSeekResult = new PlaylistSeekResult(0);
        	playlistSeekResult.setResults(new MP3StreamPosition(filePointer, sample), 0, IVHost.CONTENTTYPE_AUDIO, 0);
        	playlistSeekResult.setVideoStreamPos(null);
		}
		return playlistSeekResult;
	}

	public IMediaReaderStreamPosition getStreamPosition()
	{
		// The file position comes from fileStream, not from the wrapper that frame reads go
		// through.
		MP3StreamPosition position = new MP3StreamPosition();
		try
		{
			position.setSample(currentSample);
	        if (fileStream != null)
	        	position.setFilePos(fileStream.getFilePointer());
		}
        catch (Exception e)
        {
             WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(116 + 97, "")+e.toString());
        }
		return position;
	}

	public void setStreamPosition(IMediaReaderStreamPosition position)
	{
		// The position must be an MP3StreamPosition; the cast sits outside the try, so another
		// type throws to the caller.
		MP3StreamPosition mp3StreamPosition = (MP3StreamPosition)position;
		try
        {
            // Seeking the wrapper moves where the next readFrame reads; currentSample must match
            // so timecodes continue from that frame.
            if (fileReader != null)
            	fileReader.seek(mp3StreamPosition.getFilePos());
            this.currentSample = mp3StreamPosition.getSample();
        }
        catch (Exception e)
        {
             WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(49 * 27, "")+e.toString());
        }
	}
	
	public int rewriteLastPacket(int packetType, long timecode, boolean useAbsTimecodes, IMediaStream stream, OutputStream out, AMFObj amfChunk, PlaylistCursor playlistCursor, long[] byteCount, FastPlaySettings fastPlaySettings)
	{
		// Writes nothing and reports 0 bytes.
		int totalSize = 0;
		return totalSize;
	}

	public void startPlayback()
	{
	}
	
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj amfChunk, AMFObj dataChunk, AMFObj contentChunk, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults results, long[] byteCount, FastPlaySettings fastPlaySettings, boolean useAbsTimecodes)
	{
		// Writes nothing and reports 0 bytes.
		int totalSize = 0;
		return totalSize;
	}
	
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj amfChunk, AMFObj dataChunk, AMFObj contentChunk, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults results, long[] byteCount, FastPlaySettings fastPlaySettings, boolean resetTimecode)
	{
		int totalSize = 0;
		
		// Tags-only mode, an unknown duration and a closed reader all report the end with nothing
		// written.
		if (justID3Tags)
		{
            results.setHitEnd(true);
			return totalSize;
		}

		if (duration <= 0)
		{
            results.setHitEnd(true);
			return totalSize;
		}

		// The bitstream check is locked, but readFrame in the loop runs outside the lock; only the
		// handling of each frame is locked.
		synchronized(lock)
		{
			if (bitstream == null)
			{
	            results.setHitEnd(true);
				return totalSize;
			}
		}

		Header h = null;
		
		int packetCount = 0;

		// A maximum timecode of 0 means one frame per call, through the stop test at the end of
		// each frame.
		long maxTimecode = playlistWriteControl.getMaxTC();
        long lastAudioTC = playlistCursor.getLastAudioTC();
		// The local sample count is copied back into currentSample after each frame sent.
		long lastSample = currentSample;

		try
		{
			while ((h = bitstream.readFrame()) != null)
			{
		      	synchronized (this.lock)
		    	{
			        if (playlistCursor.isBreakLoop())
			        	break;
			        
		    		// The flag is captured before it is cleared below, so this frame's header is
		    		// marked absolute.
		    		boolean audioTmx = playlistCursor.isSendAbsAudioTC();
			    	if (bitstream.framesize > 0)
		    		{
						int protocol = IFasterByteArrayOutputStream.getProtocol(out);
						int chunkId = amfChunk.getId();
						int src = this.stream.getSrc();
						// Payload size: one tag byte, four sync header bytes and the frame bytes;
						// a 417-byte frame gives 422.
						int pktSize = (bitstream.framesize + 4 + 1);
						int type = IVHost.CONTENTTYPE_AUDIO;
						boolean isNewChunk = amfChunk.isNew();
						// A header is absolute when the chunk is new or the cursor asked for an
						// absolute audio timecode.
						boolean isAbsoluteTimecode = isNewChunk | audioTmx;
						amfChunk.setNew(false);

			    		long timecode = 0;
						if (playlistCursor.isSendAbsAudioTC())
						{
			                playlistCursor.setSendAbsAudioTC(false);
			    			// The absolute timecode is the frame's sample time plus the cursor's
			    			// start offset. A negative result drops the frame without advancing
			    			// lastSample, and the flag is already cleared, so the next frame takes
			    			// the relative path.
			    			timecode = (sample2TC(lastSample) + playlistCursor.getStartTCOffset());
			    			
			    			if (timecode < 0)
			    			{
					    		bitstream.closeFrame();
			    				continue;
			    			}
						}
						else
						{
							// The relative timecode is the gap since the last one sent: lastSample
							// 11520 at 44100 Hz is 261 ms, so with lastAudioTC at 235 the delta is
							// 26.
							timecode = sample2TC(lastSample) - lastAudioTC;
						}

						// In the relative case this makes lastAudioTC equal the start time of this
						// frame; lastSample then moves to the start of the next frame.
						lastAudioTC += timecode;
						lastSample += samplesPerFrame;
						
	                    playlistCursor.setLastAudioTC( lastAudioTC );
	                    playlistCursor.incAudioPacketCount();
	                    playlistCursor.setLastTC( lastAudioTC );
	                    currentSample = lastSample;
                        results.setLastTC( lastAudioTC );
                        results.incAudioPackets();
			    		packetCount++;

				    	boolean send24BitTimecode = false;
						// resetTimecode zeroes only the timecode written into the header; the
						// cursor and results were already updated.
						if (resetTimecode)
							timecode = 0;

						if (protocol == 4)	// WOWZ
						{
							WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
							WOWZHeader wowzHeader = new WOWZHeader();
							wowzHeader.cid = chunkId;
							wowzHeader.timecode = timecode;
							wowzHeader.isTimecodeAbs = isAbsoluteTimecode;
							wowzHeader.size = pktSize;
							wowzHeader.type = type;
							wowzHeader.src = src;
							wowzHeader.updateFlags();

							amfChunk.setSize(pktSize);
							amfChunk.setType(type);
							amfChunk.setTimecode(timecode);
							amfChunk.setLastSentAbsTimecode(isNewChunk);
							amfChunk.setSrc(src);

							// On this path the frame bytes follow in chunkSize pieces with no
							// header between pieces.
							totalSize += wowzSession.sendStart(out);
							
							totalSize += wowzSession.writeHeader(out, wowzHeader);

							h.getSyncHeader(syncHeader);	
							out.write(packetHeader, 0, 1);
							totalSize += 1;
							out.write(syncHeader, 0, 4);
							totalSize += 4;
							byteCount[1] += 1;	// increment total frames
							if (pktSize > 0)
							{
								int workFramesize = bitstream.framesize;
								int bytesSent = 0;
								
								do
								{
									int chunkSize = playlistCursor.getWriteControl().getChunkSize();
									if (chunkSize > (workFramesize-bytesSent))
										chunkSize = (workFramesize-bytesSent);	// send less of a packet if not enough data
									
									try
									{
										out.write(bitstream.frame_bytes, bytesSent, chunkSize);
										totalSize += (chunkSize);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(670 / 216, "")+bytesSent+""+chunkSize+Base64.valueOf("", 15 + 32)+e.toString());
									}
									
									bytesSent += chunkSize;
								} while (bytesSent != workFramesize);
							}

							totalSize += wowzSession.sendStop(out);
						}
						else
						{
					        // Otherwise the chunk header is built in workBuffer, starting with the
					        // low byte of the chunk id.
					        int headerLength = 0;

					        workBuffer[0] = (byte)(0xff & chunkId);
					        
					        // Timecodes of 0xFFFFFF or more are sent as three 0xFF bytes, with the
					        // full four-byte timecode written after the header and after every
					        // continuation header.
					        if (timecode >= 0x00FFFFFF)
					        {
					        	workBuffer[1] = (byte)0xff;
					        	workBuffer[2] = (byte)0xff;
					        	workBuffer[3] = (byte)0xff;
					        	send24BitTimecode = true;        	
					        }
					        else
					        {
					            workBuffer[1] = (byte)(0xff & (timecode >> 16));
					            workBuffer[2] = (byte)(0xff & (timecode >> 8));
					            workBuffer[3] = (byte)(0xff & timecode);
					        }
					        
			                // Size and type follow big-endian: 422 bytes is written as 0x00 0x01
			                // 0xA6.
			                workBuffer[4] = (byte)(0xff & (pktSize >> 16));
			                workBuffer[5] = (byte)(0xff & (pktSize >> 8));
			                workBuffer[6] = (byte)(0xff & pktSize);
			                workBuffer[7] = (byte)type;
			                headerLength += 8;

			                amfChunk.setSize(pktSize);
			                amfChunk.setType(type);
			                amfChunk.setTimecode(timecode);

				            // The four-byte source id, low byte first, is added only for absolute
				            // timecodes or when the chunk's last source differs, making a 12-byte
				            // header; otherwise the header is 8 bytes.
				            if (isAbsoluteTimecode || amfChunk.getSrc() != src)
				            {
			                    workBuffer[8] = (byte)(0xff & src);
			                    workBuffer[9] = (byte)(0xff & (src >> 8));
			                    workBuffer[10] = (byte)(0xff & (src >> 16));
			                    workBuffer[11] = (byte)(0xff & (src >> 24));
			                    headerLength += 4;

		                        amfChunk.setSrc(src);
				            }
				            
				            if (chunkId >= 64)
				            {
				            	// Chunk ids of 64 and up use a two-byte lead: 0x40 for the 8-byte
				            	// form or 0 for the 12-byte form, then chunkId - 64, then
				            	// workBuffer from index 1. Chunk id 70 with an 8-byte header
				            	// writes 0x40, 0x06 and seven bytes, 9 in total.
				            	byte[] byte2 = new byte[2];
				            	if (headerLength < 12)
				            		byte2[0] = (byte)0x40;
				            	
			            		byte2[1] = (byte)((chunkId - 64) & 0xff);

			            		out.write(byte2, 0 , 2);
			                	out.write(workBuffer, 1, headerLength-1);
			                	
				                totalSize += (headerLength + 1);
				            }
				            else
				            {
				            	// Below 64, the chunk id and the 0x40 short-header flag share the
				            	// first byte.
				            	if (headerLength < 12)
				            		workBuffer[0] |= (byte)0x40;

			                	out.write(workBuffer, 0, headerLength);
				                totalSize += headerLength;
				            }

				            if (send24BitTimecode)
					        {
					        	workBuffer[0] = (byte)(0xff & (timecode >> 24));
					        	workBuffer[1] = (byte)(0xff & (timecode >> 16));
					        	workBuffer[2] = (byte)(0xff & (timecode >> 8));
					        	workBuffer[3] = (byte)(0xff & (timecode));
					        	
				        		out.write(workBuffer, 0, 4);
				        		totalSize += 4;
					        }            	

							// The tag byte and the four sync header bytes open the payload, before
							// any frame bytes.
							h.getSyncHeader(syncHeader);
					    	out.write(packetHeader, 0, 1);
							totalSize += 1;
					    	out.write(syncHeader, 0, 4);
							totalSize += 4;
							byteCount[1] += 1;	// increment total frames
							
							if (pktSize > 0)
							{
								int workFramesize = bitstream.framesize;
								int sourceOffset = 0;
								int bytesInPacket = 5; // 4 byte sync header + 1 byte tag header already in the first chunk
								do
								{
									// each following chunk starts with a continuation chunk header
									if (bytesInPacket == 0)
									{
										if (chunkId >= 64)
							            {
											// A continuation header is 0xC0 with the id, either as
											// one byte below 64 or as 0xC0 followed by chunkId -
											// 64.
											workBuffer[0] = (byte)0xc0;
											workBuffer[1] = (byte)((chunkId - 64) & 0xff);
						                	out.write(workBuffer, 0 , 2);
											
							                totalSize += 2;
							            }
							            else
							            {
											workBuffer[0] = (byte)(0xff & (chunkId | 0xC0));
					                    	out.write(workBuffer, 0, 1);
							                totalSize += 1;
							            }
										
							            if (send24BitTimecode)
								        {
								        	workBuffer[0] = (byte)(0xff & (timecode >> 24));
								        	workBuffer[1] = (byte)(0xff & (timecode >> 16));
								        	workBuffer[2] = (byte)(0xff & (timecode >> 8));
								        	workBuffer[3] = (byte)(0xff & (timecode));
								        	
							        		out.write(workBuffer, 0, 4);
							        		totalSize += 4;
								        }
									}
									
									// The first piece is shortened by the five bytes already in
									// it: with a chunk size of 128, a 417-byte frame goes out as
									// 123, 128, 128 and 38 bytes.
									int chunkSize = playlistCursor.getWriteControl().getChunkSize() - bytesInPacket;
									if (chunkSize > (workFramesize-sourceOffset))
										chunkSize = (workFramesize-sourceOffset);	// send less of a packet if not enough data
									
									try
									{
										out.write(bitstream.frame_bytes, sourceOffset, chunkSize);
										totalSize += (chunkSize);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 719 / 163)+sourceOffset+""+chunkSize+FileChunk.getChars(81 + 6, "")+e.toString());
									}
									sourceOffset += chunkSize;
									bytesInPacket = 0;
								} while (sourceOffset != workFramesize);
							}
						}
						// Closing the frame releases it before the stop test, so the next
						// readFrame moves on.
						bitstream.closeFrame();
			    		
					    // Stops after one frame when there is no maximum, otherwise once the last
					    // audio timecode reaches the maximum.
					    if ((maxTimecode == 0) ? (packetCount > 0) : (lastAudioTC >= maxTimecode))
					        break;
		    		}
			    	else
			    	{
			    		if (!bitrateErrorSent)
			    		{
			    			// A frame with no bytes is logged once for this reader, and the call
			    			// stops without reporting the end.
			    			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 55 * 33)+bitstream.framesize+FileChunk.getChars(-19 - -2, ""));
			    			bitrateErrorSent = true;
			    		}
			    		break;
			    	}
		    	}
			}

	        // The end is reported only when readFrame returned null; the breaks above leave h
	        // non-null.
	        if (h == null)
	            results.setHitEnd(true);
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(79 + 76, "")+e.toString());
        	e.printStackTrace();
        }
		
		results.setTotalSize(totalSize);
		// byteCount[0] accumulates bytes written and byteCount[1] frames sent across calls.
		byteCount[0] += totalSize;
        
		return totalSize;
	}

	public long getDuration()
	{
		long foundDuration = 0;
		// After open the computed duration is cached; the probe below runs only while it is -1,
		// that is before the first open or after close.
		if (duration >= 0)
			return duration;

		boolean vbr = false;

		// These locals shadow the fields, so the probe leaves the reader's own state untouched.
		int frequency = 0;
		int samplesPerFrame = 0;

		long streamSize = 0;
		long headerOffset = 0;
		long tailOffset = 0;
		long maxFrames = 0;
		long duration = 0;

		Bitstream bitstream = null;

		IRandomAccessReader rar = null;
		try
		{
    		// The probe uses its own reader and bitstream, independent of any open playback
    		// readers.
    		rar = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
    		rar.open();
    		bitstream = new Bitstream(rar);
    		Header h = bitstream.readFrame();
			if (h != null)
			{
    			frequency = h.frequency();
    			samplesPerFrame = h.samples_per_frame();
    			headerOffset = bitstream.header_pos();
    			tailOffset = bitstream.tail_size();
				streamSize = rar.length() - headerOffset - tailOffset;
				vbr = h.vbr();
				maxFrames = h.max_number_of_frames((int)streamSize);
				if (frequency > 0)
					duration = Math.round( (1000.0 * samplesPerFrame * maxFrames) / frequency);
				else
					duration = 0;
				
				bitstream.closeFrame();
			}
			
			bitstream.close();
			rar.close();
			// foundDuration is set only if every step up to here succeeded; otherwise the method
			// returns 0 unless the refinement below produces a value.
			foundDuration = duration;
		}
		catch (Exception e)
		{
		}

    	// The refinement repeats readMetadata's frame averaging with the probe's bitstream and
    	// reader; any exception keeps the earlier estimate.
    	if (calculateMoreAccurateFrameSize && !vbr)
    	{
        	try
        	{
         		bitstream.rewind();
         		
         		long lastSampleFilePointer = -1;
        		int totalFrameSize = 0;
        		int totalSamples = 0;

           		while(true)
         		{
        			// average the frame size over calculateMoreAccurateFrameWindow frames (100 by default);
        			// a frame read from file position 0 is not counted
        			if (lastSampleFilePointer <= 0 || totalSamples <= calculateMoreAccurateFrameWindow)
        			{
        				lastSampleFilePointer = rar.getFilePointer();
                        if (bitstream.readFrame() != null)
                        {
                            bitstream.closeFrame();
                            if (lastSampleFilePointer > 0)
                            {
                            	totalFrameSize += (int)(rar.getFilePointer() - lastSampleFilePointer);
                            	totalSamples++;
                            }
                        }
                        else
                        	break;
        			}
        			else
        				break;
        		}
           		
         		if (totalSamples > 0)
         		{
         			double averageFrameSize = (double)totalFrameSize/(double)totalSamples;
         			if (averageFrameSize > 0)
         			{
         				maxFrames = (int)Math.round((double)streamSize/averageFrameSize);
         				if (frequency > 0)
         					duration = Math.round( (1000.0 * samplesPerFrame * maxFrames) / frequency);
         				foundDuration = duration;
         			}
         		}
        	}
        	catch (Exception e)
        	{
        	}
    	}

    	try
		{
        	// The reader is closed again here because the refinement above may have used it.
        	if (rar != null)
        		rar.close();
        }
        catch (Exception ce)
        {
        }
		
		return foundDuration;
	}

	public long getLength()
	{
		// Before init there is no reader, and the length is 0.
		return (this.fileStream != null) ? this.fileStream.length() : 0;
	}
	
	public String getPath()
	{
		// Needs init, which creates fileStream.
		return this.fileStream.getPath();
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

    public int sendZeroLengthPacket(int packetType, int streamID, boolean audioFlag, IMediaStream stream, OutputStream out, AMFObj amfChunk, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults results, long[] byteCount, boolean waitForKeyframe)
	{
		// Writes nothing and reports 0 bytes.
		return 0;
	}
	
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults results, long[] byteCount, FastPlaySettings fastPlaySettings)
	{
		int totalSize = 0;
		
		// Same early exits and timecode logic as the stream variant, but each frame becomes an
		// AMFPacket appended to packetList instead of bytes on an output stream.
		if (justID3Tags)
		{
            results.setHitEnd(true);
			return totalSize;
		}

		if (duration <= 0)
		{
            results.setHitEnd(true);
			return totalSize;
		}
		
		synchronized(lock)
		{
			if (bitstream == null)
			{
	            results.setHitEnd(true);
				return totalSize;
			}
		}
		
		Header h = null;
		
		int packetCount = 0;
		
		long maxTimecode = playlistWriteControl.getMaxTC();
        long lastAudioTC = playlistCursor.getLastAudioTC();
		long lastSample = currentSample;

		try
		{
			while ((h = bitstream.readFrame()) != null)
			{
		      	synchronized (this.lock)
		    	{
			        if (playlistCursor.isBreakLoop())
			        	break;
			        
			    	if (bitstream.framesize > 0)
		    		{
			    		long timecode = 0;
			    		
						if (playlistCursor.isSendAbsAudioTC())
						{
			                playlistCursor.setSendAbsAudioTC(false);
						
			    			timecode = (sample2TC(lastSample) + playlistCursor.getStartTCOffset());
			    			
			    			if (timecode < 0)
			    			{
					    		bitstream.closeFrame();
			    				continue;
			    			}
						}
						else
						{
							timecode = sample2TC(lastSample) - lastAudioTC;
						}
				    	
						lastAudioTC += timecode;
						lastSample += samplesPerFrame;
						
	                    playlistCursor.setLastAudioTC( lastAudioTC );
	                    playlistCursor.incAudioPacketCount();
	                    playlistCursor.setLastTC( lastAudioTC );
	                    currentSample = lastSample;
                        results.setLastTC( lastAudioTC );
                        results.incAudioPackets();
			    		packetCount++;

			    		// create a new packet from the data returned
			    		AMFPacket aMFPacket = createPacket(h);
			    		// The packet carries the running audio timecode as an absolute value,
			    		// whichever branch computed the header timecode.
			    		aMFPacket.setAbsTimecode(lastAudioTC);
			    		packetList.add(aMFPacket);
			    		
						// The size counted is the packet size, frame size plus five.
						int pktSize = aMFPacket.getSize();
						totalSize += pktSize;
						byteCount[1] += 1;	// increment total frames
				    	
						bitstream.closeFrame();

					    if ((maxTimecode == 0) ? (packetCount > 0) : (lastAudioTC >= maxTimecode))
					        break;
		    		}
			    	else
			    	{
			    		if (!bitrateErrorSent)
			    		{
			    			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 63 - 9)+bitstream.framesize+Base64.valueOf("", 738 / 109));
			    			bitrateErrorSent = true;
			    		}
			    		break;
			    	}
		    	}
			}

	        if (h == null)
	            results.setHitEnd(true);
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(41 * 61, "")+e.toString());
        	e.printStackTrace();
        }
		
		results.setTotalSize(totalSize);
		byteCount[0] += totalSize;
        
		return totalSize;
	}
	
	protected AMFPacket createPacket(Header h)
	{
		// Packet layout: byte 0 is the tag byte, bytes 1 to 4 the sync header, and the frame bytes
		// start at 5; a 417-byte frame gives a 422-byte packet.
		AMFPacket aMFPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, bitstream.framesize+4+1);
		try
		{
	        aMFPacket.getData()[0] = this.packetHeader[0];
			h.getSyncHeader(syncHeader);
			// The sync header goes at offset 1 and the frame bytes at offset 5, after the tag byte
			// set just above.
			aMFPacket.addDataEx(syncHeader, 0, 1, 4);
			aMFPacket.addDataEx(bitstream.frame_bytes, 0, 1+4, bitstream.framesize);
		} catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(90 - 19, "")+e.toString());
        	e.printStackTrace();
		}
    	return aMFPacket;
	}
}
