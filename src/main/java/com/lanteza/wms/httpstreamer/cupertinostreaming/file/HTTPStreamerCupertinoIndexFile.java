/*
 * Serves a stored media file as Cupertino chunks. init builds a disconnected stream for the file
 * and reads the encryption settings. open picks a media reader by the stream's extension and keeps
 * it only if it implements IMediaReaderCupertino. indexFile has that reader index the file, then
 * attaches encryption info to every index item. fillChunk later fills each requested chunk through
 * the reader and encrypts it when its item carries encryption info. Every use of the reader
 * happens inside synchronized(lock) with a null check, so after close nulls it, indexFile and
 * fillChunk do nothing.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Holds a reader only if open found one implementing IMediaReaderCupertino; otherwise it stays
	 * null.
	 */
	private IMediaReaderCupertino mediaReader = null;
	private Object lock = new Object();

	private String encUrlPrefix = null;
	private String encKeyProperty = null;

	/**
	 * Audio-only requests use the two Audio sets and all others use the plain pair; the chosen
	 * pair is passed to the reader in fillChunk and sized in getID3Bitrate.
	 */
	private ID3Frames id3Header = new ID3Frames();
	private ID3Frames id3Footer = new ID3Frames();
	private ID3Frames id3HeaderAudio =  new ID3Frames();
	private ID3Frames id3FooterAudio =  new ID3Frames();
	
	/**
	 * Set in init, where an application-instance property overrides the context property and the
	 * field's old value is the fallback.
	 */
	private boolean encryptionEnabled = false;
	private String filePath = null;
	
	
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer) appContext).notifyVODListenerOnFillChunkStart(this,item,chunk,audioOnly);

		ID3Frames header=(audioOnly)?id3HeaderAudio:id3Header;
		ID3Frames footer=(audioOnly)?id3FooterAudio:id3Footer;

		CupertinoEncInfo encInfo = item.getEncInfo();
		ICupertinoEncryptor cryptor = null;
		
		// indexFile sets this per item; when it is null, no encryptor is built and the chunk is
		// filled unencrypted.
		if (encInfo != null)
		{
			// With callbacks enabled, the module functions get this chunk's index in mode 3 and
			// may change encInfo before the encryptor is built from it.
			if (encryptionEnabled)
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, chunk.getChunkIndex(), 3);
			
			cryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
			// The encryptor is set up per chunk with its index and stream mode and passed into the
			// reader. If it reports isChunkEncryptor, the whole chunk is encrypted after filling.
			cryptor.init(encInfo,chunk.getChunkIndex(),chunk.getStreamMode());
		}

		synchronized(lock)
		{
			// With no reader, the chunk stays unfilled, but both listener notifications still
			// fire.
			if (mediaReader != null)
				mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer) appContext, this, item,chunk, audioOnly, header,footer,cryptor);
		}

		if (cryptor != null && cryptor.isChunkEncryptor())
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, cryptor);
		
		// The encryptor is closed whether or not it encrypted the whole chunk.
		if (cryptor != null)
			cryptor.close();
		
		((HTTPStreamerApplicationContextCupertinoStreamer) appContext).notifyVODListenerOnFillChunkEnd(this,item,chunk,audioOnly);

	}	
	
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String filePath, String streamExt, String streamName, long segmentSize, long segmentDuration, TimedTextRequest timedTextRequest)
	{
		super.init(appContext,httpSession,filePath, streamExt, streamName,segmentSize,segmentDuration,timedTextRequest);
		
		// open later reads this stream's map to find the application instance and the vhost's
		// media readers, so init must run before open.
		MediaStreamMap streams=appInstance.getStreams();
		stream=new MediaStreamDisconnected();
		stream.init(streams,0,new WMSProperties());
		stream.setName(streamName,null,streamExt,null,0.0,-1,1);
		stream.setHTTPStreamerSession(httpSession);
		
		this.filePath = filePath;
		
		WMSProperties props=appContext.getProperties();
		WMSProperties appProps=appInstance.getProperties();
		
		// Each setting is read twice, and the second read uses the first result as its default, so
		// the application-instance value wins when present.
		this.encUrlPrefix = props.getPropertyStr(FileChunk.getChars(-54 - -44, ""), this.encUrlPrefix);
		this.encUrlPrefix = appProps.getPropertyStr(FileChunk.getChars(-23 - -13, ""), this.encUrlPrefix);
		
		this.encKeyProperty = props.getPropertyStr(Base64.valueOf("", 1068 / 246), this.encKeyProperty);
		this.encKeyProperty = appProps.getPropertyStr(Base64.valueOf("", -60 - 26), this.encKeyProperty);

		this.encryptionEnabled = props.getPropertyBoolean(Base64.valueOf("", -55 - -40), this.encryptionEnabled);
		this.encryptionEnabled = appProps.getPropertyBoolean(Base64.valueOf("", 791 / 146), this.encryptionEnabled);
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// index file listener
		synchronized(lock)
		{
			// The reader indexes through this object before any item below receives encryption
			// info.
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
		
		String uniqueStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		
		// encryption listener
		if (encryptionEnabled)
		{
			// Callback mode: chunk index -1 with mode 1 lets the module fill one file-wide
			// encInfo, which is kept only if it comes back valid.
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, encInfo, -1, 1);
			if (encInfo.isValid())
			{
				encInfo.setEncMethodIfNotSet();
				this.encInfo = encInfo;
			}
		}
		// default encryption
		else if (this.encUrlPrefix != null)
		{
			// Default encryption needs a key from the vhost streamer context; with no key, encInfo
			// is left unchanged.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
						
			if (encKey != null)
			{
				if (httpSession != null)
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, encKey);
				
				String encUrlPrefix = this.encUrlPrefix;
				if (!encUrlPrefix.endsWith(""))
					encUrlPrefix+="";

				// The key URL joins the configured prefix, the application and instance names, and
				// the URL-encoded file path.
				String encUrl = encUrlPrefix+appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(filePath)+FileChunk.getChars(63 * 55, "");
				// Stores the key as a hex string and as raw bytes with its URL, and marks the info
				// internal.
				this.encInfo=new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
				this.encInfo.setInternal(true);
			}
		}
		// encryption callbacks disabled
		else
			this.encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		
		
		if (this.encInfo != null)
		{
			// Logs only when encryption is set up: key and URL when both exist, otherwise the
			// method name for the two method codes checked.
			if (this.encInfo.getEncKey() != null && this.encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 21 * 7)+uniqueStreamName+FileChunk.getChars(-12 - -38, "")+this.encInfo.getEncKey().substring(28)+Base64.valueOf("", 17 + 115)+this.encInfo.getEncUrl());
			else if (this.encInfo.getEncMethod() == 100 || this.encInfo.getEncMethod() == 101)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(36 - 3, "")+uniqueStreamName+Base64.valueOf("", 45 * 57)+CupertinoEncInfo.encMethodToString(this.encInfo.getEncMethod()));
		}
		
		// assign encryption info to each chunk
		CupertinoEncInfo encInfoCur = this.encInfo;
		// The index is incremented before each callback, so the first item is reported as 1, the
		// second as 2, and so on.
		long chunkIndex=0;
		
		Iterator<IHTTPStreamerCupertinoIndexItem> it = items.iterator();
		while(it.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = it.next();
			
			if (encryptionEnabled)
			{
				// Each item gets a fresh copy of the file-wide info (or an empty one), so the
				// callback cannot change the shared object.
				CupertinoEncInfo encInfo = null;
				if (this.encInfo == null)
					encInfo = new CupertinoEncInfo();
				else
					encInfo = this.encInfo.clone();
				
				chunkIndex++;
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, encInfo, chunkIndex, 2);
				
				// Only valid info that differs replaces the current one, so info carries forward.
				// If the callback changes the key only at item 3, items 3 onward use the new key
				// and items 1–2 keep the file-wide one.
				if (encInfo.isValid() && !encInfo.equals(encInfoCur))
				{
					encInfo.setEncMethodIfNotSet();
					encInfoCur = encInfo;
				}
				
			}
			
			// Without callbacks, every item shares the same this.encInfo object.
			item.setEncInfo(encInfoCur);
			
		}

		


	}

	@Override
	public void close()
	{
		// Exceptions from the reader's close are logged, not rethrown.
		super.close();

		try 
		{
			synchronized(lock)
			{
				if (mediaReader != null)
					mediaReader.close();
				// After this, fillChunk and indexFile skip the reader until open sets a new one.
				mediaReader=null;
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.getChars(56 - 21, "") + e.toString());
		}
	}

	@Override
	public void open()
	{
		super.open();
		
		synchronized(lock)
		{
			// Reopening runs a full close, including super.close. Java monitors are reentrant, so
			// close can take lock again while open holds it.
			if (mediaReader != null)
				this.close();
			mediaReader=null;
		}
		
		try 
		{
			// The extended name selects a reader among the vhost's media readers, rooted at the
			// instance's stream storage path.
			String extension = streamExt+Base64.valueOf("", 59 * 11);
			IMediaReader mediaReader=MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(),stream.getStreams().getVHost().getMediaReaders(),extension);
			if (mediaReader != null)
			{
				IApplicationInstance appInstance=stream.getStreams().getAppInstance();
				String mediaRootFolder=appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, extension,mediaRootFolder, streamName);
				mediaReader.open(mediaRootFolder,streamName);
				// A reader lacking the Cupertino interface is closed again and an error is logged;
				// the field stays null.
				if (mediaReader instanceof IMediaReaderCupertino)
				{
					synchronized(lock)
					{
						this.mediaReader=(IMediaReaderCupertino)mediaReader;
					}
				}
				else
				{
					mediaReader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.getChars(13 * 35, "")+streamExt+""+streamName);
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.valueOf("", -30 - 30)+e.toString());
		}
	}

	@Override
	public int getID3Bitrate(boolean audioOnly) 
	{
		int ret = 0;
		
		ID3Frames header=(audioOnly)?id3HeaderAudio:id3Header;
		ID3Frames footer=(audioOnly)?id3FooterAudio:id3Footer;
		
		if (chunkDurationTarget > 0)
		{
			// Bytes×8×1000/target gives bits per second if the target is in milliseconds. Header
			// 200 bytes, footer 100, target 10000 gives 160 + 80 = 240. Long arithmetic avoids
			// overflow, and a target ≤ 0 returns 0.
			ret+=(int)(header.getSize()*8L*1000L/chunkDurationTarget);
			ret+=(int)(footer.getSize()*8L*1000L/chunkDurationTarget);
		}
		
		return ret;
	}

	/**
	 * These getters return the live objects, so callers that fill them change what fillChunk
	 * passes to the reader.
	 */
	@Override
	public ID3Frames getID3FramesHeader() 
	{
		return this.id3Header;
	}
	
	@Override
	public ID3Frames getID3FramesFooter()
	{
		return this.id3Footer;
	}
	
	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return this.id3HeaderAudio;
	}
	
	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return this.id3FooterAudio;
	}

}
