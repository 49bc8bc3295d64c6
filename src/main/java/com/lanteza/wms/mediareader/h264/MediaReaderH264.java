/*
 * Reads an MP4/QuickTime-style media file and turns its samples into outgoing media packets. open
 * parses the file's atom tree through QTUtils into a QTMediaContainer and builds an H264Cursor
 * over the chosen video, audio and data tracks, or a caption cursor when a timed-text provider is
 * found. readMetadata then builds a serialized AMF metadata list. The write methods walk the
 * shared cursor one sample at a time under lock, fetch sample bytes through read-ahead blocks that
 * run on the I/O scheduler, and emit either chunked packets into an OutputStream or AMFPacket
 * objects into a queue. Between writes, seek, getStreamPosition and setStreamPosition move the
 * cursor; init must run before open, and close resets the per-file state.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderEncInfo;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.impl.H264CursorCaptionProvider;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF, IMediaReaderEncInfo
{
	private static final Object logMarker = FileChunk.getChars(-65 - -33, "");
	private static final Class<MediaReaderH264> logClass = MediaReaderH264.class;

	public final static String H264_DATATYPE_3GPP = "";

	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;
	/**
	 * Monitor held by every write loop for each sample. init replaces it with the stream object
	 * when a stream is given, so the reader and that stream synchronize on the same monitor.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = FileChunk.getChars(22 + 56, "");
	protected String mediaReaderExt = FileChunk.getChars(101 - 78, "");
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = FileChunk.getChars(72 + 14, "");
	protected QTMediaContainer container = null;
	/**
	 * Playback cursor shared by the write, seek and position methods. open builds it and close
	 * clears it, which is why those methods first check container for null.
	 */
	protected H264Cursor cursor = null;

	/**
	 * Cursor mode passed to the H264Cursor built in open; debugPackets builds its own cursor with
	 * mode 1 instead.
	 */
	protected int cursorType = 2;

	/**
	 * Separate cursor that walks ahead of the playback cursor to collect file locations for
	 * read-ahead blocks, so pre-reading never moves the playback position.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * currReadAhead is the block serving the write methods and nextReadAhead the block already
	 * submitted for the range after it; both are swapped only under readAheadLock.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, exhausted read-ahead requests are kept in readAheadCache and recycled by
	 * tiggerNextReadAhead instead of being dropped.
	 */
	protected boolean cacheReadAhead = false;
	/**
	 * Guards currReadAhead, nextReadAhead and readAheadCache; getReadAheadPacket holds it even
	 * while it waits for read-ahead I/O to finish.
	 */
	protected Object readAheadLock = new Object();
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	/**
	 * Target byte total for one read-ahead block. The trigger defaults to half of it, 32768 bytes
	 * for the default 65536, and marks the point where the next block is requested.
	 */
	protected int readAheadSize = 65536;
	protected int readAheadTrigger = readAheadSize / 2;
	/**
	 * Buffer size handed to the atom parser and, when bufferSeekIO is set, to the scheduled
	 * wrapper that buffers the index reads.
	 */
	protected int indexBufferSize = 65536;
	protected boolean useDisplaySize = true;
	
	/**
	 * Two readers on the same file: metaFileStream feeds the atom parser, and videoFileStream is
	 * read by readMetadata and by the read-ahead requests for sample bytes.
	 */
	protected IRandomAccessReader videoFileStream = null;
	protected IRandomAccessReader metaFileStream = null;
	protected List metaData = null;
	/**
	 * Duration in milliseconds, -1 until readMetadata computes it; getDuration parses the file
	 * again only while this is negative.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Scratch header reused for every packet the write loops emit: index 0 holds the content type,
	 * 1 the payload size, 2 the timecode in milliseconds and 3 the first payload byte.
	 */
	protected int chunkHeaderValues[] = null;
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	protected boolean doSendEnhanceSeek = false;
	protected boolean errorReported = false;
	/**
	 * First audio payload byte. 175 is 0xAF, the same byte sendAudioTrakData and
	 * createAudioConfigPacket write. readMetadata changes it to 47, with a one-byte header, when
	 * it falls back to MP3.
	 */
	protected int audioType = 175;
	protected int audioExtraSize = 2;		// header bytes written at the beginning of each audio packet

	protected String randomAccessReaderClass = Base64.valueOf("", -65 - -20);
	protected String randomAccessReadOptimizerClass = FileChunk.getChars(-43 - 18, "");
	protected IApplicationInstance appInstance = null;
	protected int videoCodec = IVHost.CODEC_VIDEO_H264;
	protected int audioCodec = IVHost.CODEC_AUDIO_AAC;
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	/**
	 * Indexes selecting which video, audio and data track of the file the cursor reads; a change
	 * takes effect at the next open.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = 0;
	protected String trackDataCharSet = Base64.valueOf("", 86 + 32);
	/**
	 * Sample number of the data sample whose properties readMetadata merged into the metadata.
	 * Every write path skips that sample so it is not sent a second time; -1 means there is none.
	 */
	protected long onMetadataSample = -1;
	
	/**
	 * When true, open parses the index through a ScheduledRandomAccessReaderWrapper whose
	 * read-ahead trigger is half of indexBufferSize.
	 */
	protected boolean bufferSeekIO = false;
	/**
	 * Converter given to newly built read-ahead requests for data samples. It starts as this
	 * reader and becomes the caption cursor in tiggerNextReadAhead when a caption provider exists.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	
	protected MediaReaderEncInfo encInfo = new MediaReaderEncInfo();
	//timedtext
	protected boolean captionsEnabled = true;
	/**
	 * Delegate that indexes timed text for this file, created once by initTimedTextDelegates; when
	 * captionsEnabled is turned off in init, no delegate is created.
	 */
	protected IVODTimedTextDelegate captionsDelegate = null;
	protected TimedTextRequest captionRequest = new TimedTextRequest();
	protected String captionsDelegateClass = FileChunk.getChars(31 * 37, "");
	/**
	 * Language key and AMF provider picked by initTimedTextDelegates. A non-null provider makes
	 * open and the read-ahead path use an H264CursorCaptionProvider.
	 */
	private String captionLanguage = null;
	private ITimedTextProviderAMF captionProvider = null;
	
	protected String captionLanguageQueryParameter = Base64.valueOf("", 60 + 55);

	static long defaultSample = -1;

	public MediaReaderH264()
	{
		super();
		// Allocated once and reused for every packet; the write paths fill indexes 0 to 3.
		chunkHeaderValues = new int[5];
	}

	
	/**
	 * Reads the tuning values, each falling back to the current field value when the property is
	 * absent. The trigger is recomputed as half of the new read-ahead size before its own property
	 * is read, so an explicit trigger wins. bufferSeekIO is read under two names in turn, the
	 * second overriding the first.
	 */
	public void setProperties(WMSProperties props)
	{
		readAheadSize = props.getPropertyInt(FileChunk.getChars(11 + 40, ""), readAheadSize);
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = props.getPropertyInt(Base64.valueOf("", 8 - 10), readAheadTrigger);
		indexBufferSize = props.getPropertyInt(Base64.valueOf("",153/37), indexBufferSize);
		cacheReadAhead = props.getPropertyBoolean(Base64.valueOf("", -45 - -42), cacheReadAhead);
		randomAccessReaderClass = props.getPropertyStr(FileChunk.getChars(164 / 40, ""), randomAccessReaderClass);
		randomAccessReadOptimizerClass = props.getPropertyStr(FileChunk.getChars(57 * 27, ""), randomAccessReadOptimizerClass);
		useDisplaySize = props.getPropertyBoolean(FileChunk.getChars(-17 - -47, ""), useDisplaySize);
		bufferSeekIO = props.getPropertyBoolean(Base64.valueOf("", 54 + 40), bufferSeekIO);
		bufferSeekIO = props.getPropertyBoolean(Base64.valueOf("", 398/72), bufferSeekIO);
		

		// Debug logging of the resulting sizes and reader class names.
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled()) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(11 * 43, "") + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(41*31, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(43 - -23, "") + indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.valueOf("", -19 - -22) + randomAccessReaderClass);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.valueOf("", 513/101) + randomAccessReadOptimizerClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Must run after setMediaReaderItem, because the item supplies the file extension. Creates
	 * both file readers without opening them, then reads caption settings from the application
	 * properties first and the timed-text properties second, so the latter override.
	 * captionsEnabled is read under two names, in that order.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// With a stream present, the write loops lock on the stream itself rather than on a
		// private object.
		this.lock = (stream != null) ? stream : this.lock;
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = this.mediaReaderItem.getFileExtension();

		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, this.mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, this.mediaExtension, stream);
		
		WMSProperties ttProps = appInstance.getTimedTextProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		captionsEnabled = appProps.getPropertyBoolean(FileChunk.getChars(57 + 27, ""), captionsEnabled);
		captionsEnabled = ttProps.getPropertyBoolean(Base64.valueOf("", -2 - 8), captionsEnabled);
		
		captionsEnabled = appProps.getPropertyBoolean(Base64.valueOf("", 69 + 14), captionsEnabled);
		captionsEnabled = ttProps.getPropertyBoolean(Base64.valueOf("", 43 - -13), captionsEnabled);
		
		captionsDelegateClass = appProps.getPropertyStr(Base64.valueOf("", -15 - -33), captionsDelegateClass);
		captionsDelegateClass = ttProps.getPropertyStr(FileChunk.getChars(24 - -39, ""), captionsDelegateClass);
		
		captionLanguageQueryParameter = appProps.getPropertyStr(FileChunk.getChars(7 * 11, ""), captionLanguageQueryParameter);
		captionLanguageQueryParameter = ttProps.getPropertyStr(Base64.valueOf("", 48 + 124), captionLanguageQueryParameter);

		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Splits the stream's query string into parameters, builds the caption request from them and
	 * sets up the delegate. The query string is read only when a stream is set.
	 */
	protected void initTimedTextOnOpen()
	{
		if (captionsEnabled)
		{
			//harvest query string params
			String qStr = null;
			if (stream != null)
				qStr = stream.getQueryStr();
			Map<String, String> params = HTTPUtils.splitQueryStr(qStr);

			//lets now build the caption request
			captionRequest = buildTimedTextRequest(params);

			initTimedTextDelegates(captionRequest);
		}
	}

	/**
	 * Runs its body only once per reader; when captionsDelegate is already set, nothing happens.
	 * If the factory cannot create the delegate from the configured class, a warning is logged and
	 * captions stay off. Otherwise the delegate indexes the timed text, and the first provider in
	 * the returned map's iteration order that implements ITimedTextProviderAMF supplies
	 * captionProvider, with its key as captionLanguage.
	 */
	protected void initTimedTextDelegates(TimedTextRequest captionRequest)
	{
		if (!captionsEnabled)
			return;
		if (captionsDelegate == null)
		{
			//set media reader on VODTimedTextDelegate
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream), captionsDelegateClass);
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(42 - -62, ""), logMarker, captionsDelegateClass));
				return;
			}
			
			//have the delegate index the subtitles
			captionsDelegate.indexTimedText();
			
			//fetch caption languages for the delegate's index
			Map<String, IVODTimedTextProvider> providers = captionsDelegate.determineCaptionLanguages(captionRequest, ITimedTextProviderAMF.class);
			if (providers == null || providers.isEmpty())
				return;
			for (String key : providers.keySet())
			{
				IVODTimedTextProvider provider = providers.get(key);
				if (provider instanceof ITimedTextProviderAMF)
				{
					captionProvider = (ITimedTextProviderAMF)provider;
					captionLanguage = key;
					break;
				}
			}
		}
	}
	
	/**
	 * Closes any earlier file first, then opens both readers. Open failures are logged once per
	 * run of failures through errorReported, which a successful open resets. A parsed container
	 * leads to cursor construction, metadata extraction and the open and extract notifications. A
	 * null container or a parse exception leaves the reader closed, which isOpen reports.
	 */
	public void open(String qualityExt, String path)
	{
		synchronized (lock)
		{
			if (metaFileStream.isOpen())
				close();

			try
			{
				metaFileStream.open();
			    videoFileStream.open();
				errorReported = false;
			}
			catch (Exception ex)
			{
				if (!errorReported)
      				WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.valueOf("", 11 * 61) + ex.toString(), null, Base64.valueOf("", 474/139), "", 404, mediaName);
				errorReported = true;
			}
			// Parsing proceeds only if the meta reader actually opened.
			if (metaFileStream != null && metaFileStream.isOpen())
			{
				try
				{
					length = metaFileStream.length();
					QTParseContext context = new QTParseContext();
					context.setClientId(stream.getClientId());
					context.setIndexBufferSize(indexBufferSize);
					context.setParseAudioTrack(openAudioTrack);
					context.setParseVideoTrack(openVideoTrack);
					context.setIndexFilePtr(metaFileStream);
					
					IRandomAccessReader metaFileStreamQTParseUtility = metaFileStream;
					// The wrapper exists only for the parse, buffering the parser's scattered
					// index reads, and is closed right after it.
					if(bufferSeekIO){
						metaFileStreamQTParseUtility = new ScheduledRandomAccessReaderWrapper(stream,metaFileStream, indexBufferSize, (indexBufferSize/2));//read ahead trigger is half of buffer size.
						metaFileStreamQTParseUtility.open();
					}
					
					container = QTUtils.parseQTMediaContainer(metaFileStreamQTParseUtility, metaFileStreamQTParseUtility.length(), context);
					if(bufferSeekIO){
						metaFileStreamQTParseUtility.close();
						metaFileStreamQTParseUtility = null;
					}
					
					if (container != null)
					{
						appInstance.notifyMediaReaderOpen(this, stream);
						QTAtommoov moov = container.getMoovAtom();
						QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
						QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
						QTAtomtrak dataTrak = moov.getDataTrack(trackIndexData);
						// First cursor over the selected tracks. readMetadata needs it to find an
						// embedded metadata sample, so it must exist before that call.
						cursor = new H264Cursor(videoTrak, audioTrak, dataTrak, cursorType);
						if (cursor != null)
						{
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
			
							dataSampleCount = cursor.getDataSampleCount();
						}
						// readMetadata also runs initTimedTextOnOpen, which is what can set
						// captionProvider for the check below.
						readMetadata();
						//captioning is initialized in readMetadata
						//if captions exist for this asset
						if (captionProvider != null)
						{
							// With captions, the cursor is rebuilt from the provider without the
							// data track, and the sample counts are taken again.
							cursor = new H264CursorCaptionProvider(captionProvider, captionLanguage, videoTrak, audioTrak, cursorType);
							if (cursor != null)
							{
								videoSampleCount = cursor.getVideoSampleCount();
								audioSampleCount = cursor.getAudioSampleCount();
								dataSampleCount = cursor.getDataSampleCount();
							}
						}
						appInstance.notifyMediaReaderExtractMetaData(this, stream);

						// When the parse context reports no remaining references to the index
						// file, the meta reader is closed and set to null.
						if (context.getIndexRefCount() <= 0)
						{
							metaFileStream.close();
							metaFileStream = null;
						}
					}

					if (container == null)
					{
						if (!errorReported)
	      					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.getChars(89 + 8, ""), null, Base64.valueOf("", -50 - -49), "", 500, mediaName);
						errorReported = true;
					}
				}
				catch (Exception ex)
				{
					if (!errorReported)
      					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.valueOf("", 49 - 41) + ex.toString(), null, Base64.valueOf("", 31 * 51), "", 404, mediaName);
					errorReported = true;

					// Clearing container is what marks the reader as not open.
					container = null;
				}
			}
		}
	}

	public boolean isOpen()
	{
		return (container != null);
	}

	/**
	 * Clears container first so isOpen turns false, then closes the readers and the cursor,
	 * logging any error only. It then resets metadata, duration, counts, length and
	 * onMetadataSample before notifying the application.
	 */
	public void close()
	{
		container = null;

		try
		{
			if (videoFileStream != null)
				videoFileStream.close();

			if (metaFileStream != null)
				metaFileStream.close();
			
			if (cursor != null)
				cursor.close();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(-18 - 20, "") + ex.toString());
		}
		
		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		length = 0;
		this.onMetadataSample = -1;
		appInstance.notifyMediaReaderClose(this, stream);
	}

	/**
	 * Builds the metadata list from the parsed atoms. It first looks for an embedded metadata
	 * sample at time zero, then describes each track and its data types, adds audio, video and
	 * duration properties, and serializes the result as one AMF list into metaData. Runs during
	 * open while the cursor is still at its start.
	 */
	protected void readMetadata()
	{
		if (container == null)
		{
			metaData = null;
			return;
		}

		//at this point lets init the timed text
		initTimedTextOnOpen();
		
		metaData = new ArrayList();

		AMFDataMixedArray onMetaData = new AMFDataMixedArray();
		QTAtommoov moov = container.getMoovAtom();
		QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
		QTAtomstbl videoStbl =  videoTrak == null ? null : videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
		
		QTAtomtrak audioTrak =  moov.getAudioTrack(trackIndexAudio);
		QTAtomstbl audioStbl =  audioTrak == null ? null : audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
		
		// Only files whose selected data track has a text-like data type are scanned. The scan
		// covers at most ten samples and stops at the first with a timecode above zero. The cursor
		// position is saved and restored, so playback still starts where it was.
		if (cursor != null && cursor.getDataSampleCount() > 0 && containsTextDataType(moov, trackIndexData))
		{
			IMediaReaderStreamPosition streampos = getStreamPosition();
			for (int x = 0; x < 10; x++)
			{
				int type = cursor.getCurrentType();
				long time = cursor.getTimeMillis();
				if (time > 0)
					break;
				
				// script data packets (AMF3 or AMF0)
				if (type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3)
				{
					try
					{
						long filePos = cursor.getFileLoc();
						long size = cursor.getSize();
						if (size > 0)
						{
							// The whole sample is read into a fresh buffer under the
							// videoFileStream monitor, so this seek and read cannot interleave
							// with another user of the shared reader.
							byte[] buff = new byte[(int)size];
							int read;
							
							synchronized (videoFileStream)
							{
								videoFileStream.seek(filePos);
								read = videoFileStream.read(buff, 0, (int)size);
							}

							// A short read skips the sample silently, and any exception while
							// parsing it is swallowed.
							if (read == size)
							{
								AMFDataList list = new AMFDataList(buff);
								// AMF type 2 is a string, so the sample must start with a name
								// followed by at least one more value.
								if (list.size() > 1 && list.get(0).getType() == 2)
								{
									String onMetadata = list.getString(0);

									// A leading wrapper name is removed so the name check below
									// looks at the next string.
									if (onMetadata.equals(FileChunk.getChars(6 - 4, "")))
										list.remove(0);

									if (list.size() > 1 && list.get(0).getType() == 2 && list.getString(0).equalsIgnoreCase(FileChunk.getChars(18 + 37, "")))
									{
										int objType = list.get(1).getType();
										// Type 3 is an AMF object and type 8 an ECMA mixed array.
										// In either case each key is copied into the main
										// metadata, overwriting any value already there.
										if (objType == 3 || objType == 8)
										{
											// copy property objects to the main onMeta object
											if (objType == 3)
											{
												AMFDataObj objData = (AMFDataObj)list.get(1);
		
												for (String key : (List<String>)(List)objData.getKeys())
													onMetaData.put(key, objData.get(key));
											}
											else if (objType == 8)
											{
												AMFDataMixedArray objData = (AMFDataMixedArray)list.get(1);
		
												for (String key : (List<String>)(List)objData.getKeys())
													onMetaData.put(key, objData.get(key));
											}
											
											// save the sample number to skip it during packet writes
											onMetadataSample = cursor.getSample();
										}
									}
								}
							}
						}
					}
					catch (Exception ex)
					{
					}
				}
				// Stops at the first merged sample, so at most one embedded metadata sample is
				// used.
				if (onMetadataSample >= 0)
					break;
				
				cursor.moveNextSample();
				if (cursor.isAtEnd())
					break;
			}
			setStreamPosition(streampos);
		}

		boolean foundTX3GData = false;
		// Track list with one object per track that has at least one data type, holding its
		// language, timescale, duration and data-type descriptions.
		AMFDataArray arrayTracks = new AMFDataArray();
		int trakCount = moov.getTrakCount();
		int lastTrackIndex = 0;
		for (int nTrak = 0; nTrak < trakCount; nTrak++)
		{
			QTAtomtrak track = moov.getTrak(nTrak);
			if (track == null)
				continue;
			String language = track.getLanguageStr();
			// An empty language string is replaced with a fixed default.
			if (language.length() <= 0)
				language = FileChunk.getChars(756 / 198, "");

			AMFDataObj objData = new AMFDataObj();
			objData.put(FileChunk.getChars(27 - -20, ""), new AMFDataItem(language));
			objData.put(FileChunk.getChars(59 * 49, ""), new AMFDataItem(track.getMdiaAtom().getTimescale()));
			objData.put(FileChunk.getChars(100 - 35, ""), new AMFDataItem(track.getMdiaAtom().getDuration()));

			AMFDataArray arrayDataTypes = new AMFDataArray();
			boolean gotDataTypes = false;

			// lastTrackIndex ends as the index of the last track with any data type; below, it
			// places a caption track that has no track in the file after all real tracks.
			for (String dataType : track.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes())
			{
				lastTrackIndex = track.getTrackIndex();
				boolean otherLanguage = false;
				AMFDataObj dataTypeObj = new AMFDataObj();
				// Timed-text data types are described only when a caption provider exists. A track
				// whose language is set and differs from the chosen caption language gets a
				// placeholder type. A matching or unlabelled track gets the full TX3G description,
				// and its language rendition is tied to this track's index.
				if(dataType.equals(Base64.valueOf("",254/61))){
					// timed text tracks are only described when a caption provider exists
					if (captionProvider == null)
						continue;

					// only the track that matches the selected caption language is described in full
					if (!StringUtils.isEmpty(language) && !language.equals(captionLanguage))
					{
						otherLanguage = true;
					}
					else
					{
						TimedTextLanguageRenditionAMF languageRendition = captionProvider.getLanguageRenditionAMF(language);
						if (languageRendition != null)
							languageRendition.setTrackIndex(lastTrackIndex);
						dataTypeObj = buildTX3GSampleObj(track.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), dataType);
						foundTX3GData = true;
					}
				}
				
				if(otherLanguage)
				{
					dataTypeObj.put(Base64.valueOf("",-51 - -44), new AMFDataItem(FileChunk.getChars(9 * 41, "")));
				}
				else
				{
					dataTypeObj.put(Base64.valueOf("",712/215), new AMFDataItem(dataType));
				}
			
				arrayDataTypes.add(dataTypeObj);
				gotDataTypes = true;
			}
			if (gotDataTypes)
			{
				objData.put(Base64.valueOf("",690/108), arrayDataTypes);
				arrayTracks.add(objData);
			}
		}
		// Without a provider, the caption data track is removed from the cursor by moving data to
		// its end and dropping its references, so no caption samples are written.
		if (captionProvider == null && containsCaptionDataType(moov, trackIndexData))
		{
			//no caption provider: drop the caption data track from the cursor
			cursor.setDataAtEnd();
			cursor.dCursor = null;
			cursor.dataTrackAtom = null;
		}
		//if the caption provider has no data track in the file, give it the index
		//after the last track index
		if (captionProvider != null && !foundTX3GData)
		{
			// For captions that come only from the delegate, the rendition is numbered after the
			// real tracks; for tracks indexed 0 to 2 it gets index 3.
			TimedTextLanguageRenditionAMF languageRendition = captionProvider.getLanguageRenditionAMF(captionLanguage);
			if (languageRendition != null)
				languageRendition.setTrackIndex(lastTrackIndex + 1);
		}
		onMetaData.put(FileChunk.getChars(57 * 55, ""), arrayTracks);
		if (audioStbl != null)
		{
			onMetaData.put(Base64.valueOf("",747/126), new AMFDataItem(audioStbl.getAudioChannels()));
			onMetaData.put(Base64.valueOf("",13*47), new AMFDataItem(audioTrak.getMdiaAtom().getTimescale()));
		}
		if (videoStbl != null)
		{
			long videoTimeScale = videoTrak.getMdiaAtom().getTimescale();
			double videoFrameRate = 0;
			// The frame rate is the timescale divided by the second value of the first
			// time-to-sample entry. Timescale 30000 with 1001 gives about 29.97, and 25 with 1
			// gives 25; without a table the value stays 0.
			if (videoStbl.getTimeToSample() != null)
				videoFrameRate = (double)videoTimeScale / (long)( videoStbl.getTimeToSample().get(0, 1));

			onMetaData.put(FileChunk.getChars(68 - 28, ""), new AMFDataItem(videoFrameRate));
		}

		onMetaData.put(FileChunk.getChars(589/134, ""), new AMFDataItem(2.0));

		if (videoStbl != null)
		{
			AVCCData avccData = videoStbl.getAVCCData();
			if (avccData != null)
			{
				onMetaData.put(Base64.valueOf("",95 - 40), new AMFDataItem(avccData.getAvcLevel()));
				onMetaData.put(FileChunk.getChars(20 - -7, ""), new AMFDataItem(avccData.getAvcProfile()));
			}
		}

		// Only the first data type of each track is published, which requires getDataTypes to be
		// non-empty here.
		if (audioStbl != null)
			onMetaData.put(FileChunk.getChars(41 - -33, ""), new AMFDataItem(audioStbl.getDataTypes().get(0)));

		if (videoStbl != null)
			onMetaData.put(FileChunk.getChars(748/223, ""), new AMFDataItem(videoStbl.getDataTypes().get(0)));

		if (videoStbl != null)
		{
			// useDisplaySize decides whether one pair of size keys carries the display or the
			// frame dimensions; both raw pairs are added after it in any case.
			if (useDisplaySize)
			{
				onMetaData.put(FileChunk.getChars(45 + 72, ""), new AMFDataItem(videoStbl.getDisplayWidth()));
				onMetaData.put(Base64.valueOf("",1608/247), new AMFDataItem(videoStbl.getDisplayHeight()));

			}
			else
			{
				onMetaData.put(Base64.valueOf("",90 - 45), new AMFDataItem(videoStbl.getFrameWidth()));
				onMetaData.put(FileChunk.getChars(369/116, ""), new AMFDataItem(videoStbl.getFrameHeight()));

			}

			onMetaData.put(FileChunk.getChars(-1 - 47, ""), new AMFDataItem(videoStbl.getFrameWidth()));
			onMetaData.put(FileChunk.getChars(26 + 70, ""), new AMFDataItem(videoStbl.getFrameHeight()));

			onMetaData.put(FileChunk.getChars(34 - -1, ""), new AMFDataItem(videoStbl.getDisplayWidth()));
			onMetaData.put(FileChunk.getChars(16 + 71, ""), new AMFDataItem(videoStbl.getDisplayHeight()));

			// A second frame-rate value, taken directly from the sample table, added only when
			// positive.
			double frameRate = videoStbl.getFrameRate();

			if (frameRate > 0)
				onMetaData.put(Base64.valueOf("",1311/205), new AMFDataItem(frameRate));
		}

		// Offset of the moov atom plus 8, which skips the atom's 4-byte size and 4-byte type
		// header.
		onMetaData.put(FileChunk.getChars(39 + 25, ""), new AMFDataItem(container.getMoovAtom().getOffset()+8));

		// Each track's duration in seconds is its duration over its timescale, for example
		// 441000/44100 = 10.0 for audio and 300300/30000 = 10.01 for video. The longer one wins
		// and is cached as 10010 ms.
		double audioDuration = 0;
		if (audioTrak != null)
		{
			long timescaleAudio = audioTrak.getMdiaAtom().getTimescale();
			long durationAudio = audioTrak.getMdiaAtom().getDuration();
			audioDuration = (double)durationAudio / (double)timescaleAudio;
			
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(41 * 53, "") + audioDuration + "" + timescaleAudio + "" + durationAudio);
		}

		double videoDuration = 0;
		if (videoTrak != null)
		{
			long timescaleVideo = videoTrak.getMdiaAtom().getTimescale();
			long durationVideo = videoTrak.getMdiaAtom().getDuration();
			videoDuration = (double)durationVideo / (double)timescaleVideo;

			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(-63 - 57, "") + videoDuration + "" + timescaleVideo + "" + durationVideo);
		}

		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.valueOf("", 33 - 10) + Math.max(audioDuration, videoDuration));

		double duration = Math.max(audioDuration, videoDuration);
		this.duration = Math.round(duration * 1000);
		onMetaData.put(Base64.valueOf("",637/196), new AMFDataItem(duration));

		// The list is serialized once and stored as a ByteBuffer; getMetadata hands out this list.
		AMFDataList onMetaList = new AMFDataList();
		onMetaList.add(new AMFDataItem(Base64.valueOf("",516/100)));
		onMetaList.add(onMetaData);
		byte[] onMetaBytes = onMetaList.serialize();
		metaData.add(ByteBuffer.wrap(onMetaBytes));

		// fall back to a non-AAC audio header when required
		if (audioStbl != null)
		{
			// When the audio track lists one data type, or lists another with no ESDS config for
			// description 0, the packet header becomes one byte and the codec MP3; otherwise the
			// AAC defaults remain.
			List dataTypes = audioStbl.getDataTypes();
			byte[] audioConfig = getAudioCodecConfig(0);
			
			if (dataTypes.contains(Base64.valueOf("", 36 - -5)) || (dataTypes.contains(Base64.valueOf("", 379/81)) && audioConfig == null))
			{
				audioType = 47;
				audioExtraSize = 1;
				audioCodec = IVHost.CODEC_AUDIO_MP3;
			}
		}
	}
	
 	/**
 	 * Case-insensitive substring test of the data track's types against two markers; a missing
 	 * data track or sample table gives false.
 	 */
 	private final boolean containsTextDataType(QTAtommoov moov, int dataTrackIndex)
	{
		boolean foundDataType = false;
		QTAtomtrak dataTrack =  moov.getDataTrack(dataTrackIndex);
		QTAtomstbl dataStbl =  dataTrack == null ? null : dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();

		if (dataStbl != null)
			for (String dataType : dataStbl.getDataTypes())
				if (dataType.toLowerCase().indexOf(Base64.valueOf("", 12 + 120)) >= 0 || dataType.toLowerCase().indexOf(Base64.valueOf("", 59*19)) >= 0)
				{
					foundDataType = true;
					break;
				}

		return foundDataType;
	}

 	/**
 	 * Same test against a single caption marker, used by readMetadata to strip the caption data
 	 * track when no provider exists.
 	 */
 	private final boolean containsCaptionDataType(QTAtommoov moov, int dataTrackIndex)
	{
		boolean foundDataType = false;
		QTAtomtrak dataTrack =  moov.getDataTrack(dataTrackIndex);
		QTAtomstbl dataStbl =  dataTrack == null ? null : dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();

		if (dataStbl != null)
			for (String dataType : dataStbl.getDataTypes())
			{
				if (dataType.toLowerCase().indexOf(Base64.valueOf("",35 * 11)) >= 0)
				{
					foundDataType = true;
					break;
				}
			}

		return foundDataType;
	}
 	/**
 	 * Maps the TX3G sample entry onto an AMF object. It holds the mime type, display flags,
 	 * justification, background colour, a text box built from the four textBox values, the start
 	 * style (character range, font, face flags, size, colour) and a font table keyed by the font
 	 * id as a string. With no TX3G data, only the mime type is set.
 	 */
 	private final AMFDataObj buildTX3GSampleObj(QTTX3GData tx3g, String mime)
 	{
 		AMFDataObj sampleObj = new AMFDataObj();
 		sampleObj.put(FileChunk.getChars(408/129, ""), new AMFDataItem(mime));
 		if (tx3g != null)
 		{
 			AMFDataObj startStyles = new AMFDataObj();
 			sampleObj.put(FileChunk.getChars(47*53, ""), startStyles);

 			AMFDataObj defaultTextBox = new AMFDataObj();
 			sampleObj.put(Base64.valueOf("",31 * 51), defaultTextBox);
 			sampleObj.put(Base64.valueOf("",32 + 47), new AMFDataItem(tx3g.displayFlags));
 			sampleObj.put(Base64.valueOf("",38 - -49), new AMFDataItem(tx3g.justificationHoriz));
 			sampleObj.put(FileChunk.getChars(-24 - -32, ""), new AMFDataItem(tx3g.justificationVert));
 			sampleObj.put(FileChunk.getChars(5*3, ""), new AMFDataItem(tx3g.backgroundColor));

 			defaultTextBox.put(FileChunk.getChars(15 + 51, ""), new AMFDataItem(tx3g.textBox[0]));
 			defaultTextBox.put(Base64.valueOf("",31 * 17), new AMFDataItem(tx3g.textBox[3]));
 			defaultTextBox.put(Base64.valueOf("",-63 - -8), new AMFDataItem(tx3g.textBox[1]));
 			defaultTextBox.put(Base64.valueOf("",39 - -43), new AMFDataItem(tx3g.textBox[2]));

 			startStyles.put(FileChunk.getChars(39 - -62, ""), new AMFDataItem(tx3g.startChar));
 			startStyles.put(Base64.valueOf("",-30 - -23), new AMFDataItem(tx3g.endChar));
 			startStyles.put(Base64.valueOf("",17 - 29), new AMFDataItem(tx3g.fontId));
 			startStyles.put(FileChunk.getChars(57 + 41, ""), new AMFDataItem(tx3g.faceStyleFlags));
 			startStyles.put(Base64.valueOf("",875/245), new AMFDataItem(tx3g.fontSize));
 			startStyles.put(Base64.valueOf("",913/143), new AMFDataItem(tx3g.textColor));

 			if (tx3g.fonts.size() > 0)
 			{
 				AMFDataObj fontTable = new AMFDataObj();
 				sampleObj.put(Base64.valueOf("",-28 - -14), fontTable);

 				Iterator<Integer> i = tx3g.fonts.keySet().iterator();

 				while (i.hasNext())
 				{
 		 			Integer fontId = i.next();
 					QTTX3GFont font = tx3g.fonts.get(fontId);

 					fontTable.put(font.fontId + "", new AMFDataItem(font.fontName));
 				}
 			}
 		}

 		return sampleObj;
 	}
	/**
	 * Returns the cached value once readMetadata has set it. Otherwise it parses the file through
	 * a temporary reader and computes the same maximum of audio and video duration in
	 * milliseconds. Any failure is swallowed and yields 0, and the temporary reader is closed in
	 * either case.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;

		double duration = 0;

		IRandomAccessReader metaFileStream = null;
		try
		{
			metaFileStream = RandomAccessReaderFactory.createInstance(appInstance, this.randomAccessReaderClass, basePath, mediaName, this.mediaExtension, stream);
			metaFileStream.open();

			QTParseContext context = new QTParseContext();
			context.setClientId(stream.getClientId());
	        context.setIndexFilePtr(metaFileStream);

	        QTMediaContainer container = QTUtils.parseQTMediaContainer(metaFileStream, metaFileStream.length(), context);

			QTAtomtrak trackVideo = container.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak trackAudio = container.getMoovAtom().getAudioTrack(trackIndexAudio);

			double durationAudio = 0;
			if (trackAudio != null)
			{
				long timescaleAudio = trackAudio.getMdiaAtom().getTimescale();
				long timeToSampleAudio = trackAudio.getMdiaAtom().getDuration();
				durationAudio = (double)timeToSampleAudio / (double)timescaleAudio;

				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.valueOf("", 1327 / 207) + durationAudio + "" + timescaleAudio + "" + timeToSampleAudio);
			}

			double durationVideo = 0;
			if (trackVideo != null)
			{
				long timescaleVideo = trackVideo.getMdiaAtom().getTimescale();
				long timeToSampleVideo = trackVideo.getMdiaAtom().getDuration();
				durationVideo = (double)timeToSampleVideo / (double)timescaleVideo;

				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.valueOf("", 26 - 9) + durationVideo + "" + timescaleVideo + "" + timeToSampleVideo);
			}

			duration = Math.max(durationAudio, durationVideo);
		}
		catch (Exception ex)
		{
		}

		if (metaFileStream != null)
		{
			try
			{
				metaFileStream.close();
			}
			catch (Exception ex) {}
			
			metaFileStream = null;
		}

		return Math.round(duration * 1000);
	}
	
	/**
	 * Size comes from the sample reader, and is 0 once that reader is gone; the length field is
	 * not consulted.
	 */
	public long getLength()
	{
		return videoFileStream != null ? videoFileStream.length() : 0;
	}

	/**
	 * A closed reader yields a default position. The data sample is -1 when the cursor's data
	 * track is at its end, which setStreamPosition turns back into setDataAtEnd.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();

		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd() ? -1 : cursor.getDataSample());
	}

	/**
	 * Restores a position from getStreamPosition or from a seek result; the cast requires an
	 * H264StreamPosition. A negative audio or video sample leaves that track where it is, while a
	 * negative data sample parks the data track at its end.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		if (container == null)
			return;

		H264StreamPosition pos = (H264StreamPosition)streamPos;
		long audioSample = pos.getAudioSample();
		long videoSample = pos.getVideoSample();
		long dataSample = pos.getDataSample();

		if (audioSample >= 0)
			cursor.setAudioSample(audioSample);
		
		if (videoSample >= 0)
			cursor.setVideoSample(videoSample);
		
		if (dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public List getMetadata()
	{
		return metaData;
	}

	public String getPath()
	{
		return basePath;
	}

	/**
	 * Puts all three tracks back to sample 0; does nothing while the reader is closed.
	 */
	public void rewind()
	{
		if (container == null)
			return;
		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}

	/**
	 * Negative timecodes are clamped to 0.
	 */
	public PlaylistSeekResult seek(long timecode, int cursorSeekType)
	{
		if (timecode <= 0)
			timecode = 0;

		return internalSeek(timecode, cursorSeekType);
	}
	/**
	 * Finds samples for a millisecond timecode. It resolves the nearest audio and data samples,
	 * then the video sample and a key sample chosen by seekType 1, 2 or 3; any other type finds no
	 * key. With a key sample, audio and data are realigned to the key's time and stored as the
	 * video stream position. The plain samples form the result position, whose search timecode is
	 * the earlier of the audio and video sample times.
	 */
	protected PlaylistSeekResult internalSeek(long timecode, int seekType)
	{
		PlaylistSeekResult seekResult = new PlaylistSeekResult(timecode);

		if (container == null)
			return seekResult;

		long videoPlaylistSample = -1;
		long dataPlaylistSample = -1;
		long videoPlaylistKeySample = -1;
		long dataTimecode = 0;

		long audioSampleSeek = -1;

		if (cursor.containsAudio())
		{
			long audioTimecode = cursor.audioTimeMillisToTimecode(timecode);
			audioSampleSeek = cursor.audioTimecodeToSample(audioTimecode);
		}

		if (cursor.containsData())
		{
			dataTimecode = cursor.dataTimeMillisToTimecode(timecode);
			dataPlaylistSample = cursor.dataTimecodeToSample(dataTimecode);

			if (dataPlaylistSample >= 0)
			{
				// Steps the data sample forward, up to ten times, until its time reaches the
				// target. If it runs past the valid range, the data sample becomes -1, meaning
				// none.
				for (int x = 0; x < 10; x++)
				{
					long dSampTC = cursor.dataSampleToTimecode(dataPlaylistSample);
					long dSampTM = cursor.dataTimecodeToTimeMillis(dSampTC);

					if (dSampTM >= timecode)
						break;

					if (cursor.getDataSampleValid(dataPlaylistSample + 1))
						dataPlaylistSample++;
					else
					{
						dataPlaylistSample = -1;
						break;
					}
				}
			}
		}

		if (cursor.containsVideo())
		{
			// get the video sample for the desired playlist timecode
			long videoTimecode = cursor.videoTimeMillisToTimecode(timecode);
			videoPlaylistSample = cursor.videoTimecodeToSample(videoTimecode);

			switch (seekType)
			{
				case 1:
					videoPlaylistKeySample = cursor.videoFindKeySample(videoPlaylistSample, 1);
					break;
				case 2:
					videoPlaylistKeySample = cursor.videoFindKeySample(videoPlaylistSample, 2);
					break;
				case 3:
					videoPlaylistKeySample = cursor.videoFindKeySample(videoPlaylistSample, 3);
					break;
			}
		}

		// Example: a request for 5000 ms whose key sample starts at 4800 ms puts audio at the
		// sample covering 4800. If that audio sample starts at 4790, it moves to the next one, say
		// 4813, and the result video timecode is min(4813, 4800) = 4800.
		if (videoPlaylistKeySample >= 0)
		{
			long videoTimecodeNew = cursor.videoSampleToTimecode(videoPlaylistKeySample);
			long newSeekTimecode = cursor.videoTimecodeToTimeMillis(videoTimecodeNew);
			long audioTimecodeNew = cursor.audioTimeMillisToTimecode(newSeekTimecode);
			long audioPlaylistKeySample = cursor.audioTimecodeToSample(audioTimecodeNew);

			// get desired data sample based on videoTimecode
			long dataTimecodeNew = cursor.dataTimeMillisToTimecode(newSeekTimecode);
			long dataPlaylistKeySample = cursor.dataTimecodeToSample(dataTimecodeNew);

			// if the data sample occurs before the video sample, then move to the sample that occurs just after

			if (dataPlaylistKeySample >= 0)
			{
				for (int x = 0; x < 10; x++)
				{
					long dSampTC = cursor.dataSampleToTimecode(dataPlaylistKeySample);
					long dSampTM = cursor.dataTimecodeToTimeMillis(dSampTC);

					if (dSampTM >= newSeekTimecode)
						break;

					if (cursor.getDataSampleValid(dataPlaylistKeySample + 1))
						dataPlaylistKeySample++;
					else
					{
						dataPlaylistKeySample = -1;
						break;
					}
				}
			}

			long audioTimecodeTemp = cursor.audioSampleToTimecode(audioPlaylistKeySample);
			long audioBeginTimecode = cursor.audioTimecodeToTimeMillis(audioTimecodeTemp);

			if (audioBeginTimecode < newSeekTimecode)
			{
				if (cursor.getAudioSampleValid(audioPlaylistKeySample + 1))
				{
					// move to the sample that occurs just after
					audioPlaylistKeySample++;
					audioTimecodeTemp = cursor.audioSampleToTimecode(audioPlaylistKeySample);
				}
			}

			seekResult.setVideoStreamPos(new H264StreamPosition(audioPlaylistKeySample, videoPlaylistKeySample, dataPlaylistKeySample));

			
			long newSeekTC = newSeekTimecode;
			if(audioSampleSeek >= 0){
				long tmAudio = cursor.audioTimecodeToTimeMillis(audioTimecodeTemp);
				newSeekTC = Math.min(tmAudio, newSeekTimecode);
			}
			
			seekResult.setResultVideoTimecode(newSeekTC);

			// Clears the video end flag so a cursor that had reached the end can play again from
			// the new position.
			cursor.resetVideoAtEnd();
		}
		else
		{
			// With no key sample the video position is all -1, which setStreamPosition treats as
			// leaving audio and video alone and parking data at its end.
			seekResult.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));
		}

		long searchTimecode = 0;
		
		// The search timecode is the earlier of the audio and video sample start times, so neither
		// stream starts after the other; audio at 4990 and video at 5005 give 4990. Each track
		// that found a sample gets its end flag cleared.
		if(audioSampleSeek >= 0 && videoPlaylistSample >= 0){
			long audioTimecodeNew = cursor.audioSampleToTimecode(audioSampleSeek);
			long tmAudio = cursor.audioTimecodeToTimeMillis(audioTimecodeNew);
			long videoTimecodeNew = cursor.videoSampleToTimecode(videoPlaylistSample);
			long tmVideo = cursor.videoTimecodeToTimeMillis(videoTimecodeNew);
			
			searchTimecode = Math.min(tmAudio, tmVideo);
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (videoPlaylistSample >= 0)
		{
			long videoTimecodeNew = cursor.videoSampleToTimecode(videoPlaylistSample);
			searchTimecode = cursor.videoTimecodeToTimeMillis(videoTimecodeNew);
			cursor.resetVideoAtEnd();
		}
		else if(audioSampleSeek >= 0){
			long audioTimecodeNew = cursor.audioSampleToTimecode(audioSampleSeek);
			searchTimecode = cursor.audioTimecodeToTimeMillis(audioTimecodeNew);
			cursor.resetAudioAtEnd();
		}
		
		if(dataPlaylistSample >= 0)
			cursor.resetDataAtEnd();
		
		// Results are recorded with audio as the content type, while the requested timecode is
		// kept separately as the search timecode.
		seekResult.setResults(new H264StreamPosition(audioSampleSeek, videoPlaylistSample, dataPlaylistSample), searchTimecode, IVHost.CONTENTTYPE_AUDIO, 1);
		
		seekResult.setResultTimecode(searchTimecode);

		seekResult.setSearchTimecode(timecode);

		return seekResult;
	}
	
	/**
	 * checkWorkBuffer
	 * ensure the work buffer is big enough; if not then make a new one.
	 */
	protected void checkWorkBuffer(int newSize)
	{
		// see if need to make a bigger buffer
		boolean reallocBuffer = false;
		if (chunkWorkBuffer == null)
		{
			reallocBuffer = true;
		}
		else if (chunkWorkBuffer.length < newSize)
		{
			reallocBuffer = true;
		}
		// The buffer only grows, so a later smaller chunk size keeps the larger array; contents
		// are not copied on reallocation.
		if (reallocBuffer)
			chunkWorkBuffer = new byte[newSize];

	}

	/**
	 * Arms the one-time sends for the next write: the track-info flags and the enhanced-seek
	 * markers that writeGeneratedKeyFrame consumes.
	 */
	public void startPlayback()
	{
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}

	/**
	 * Asks the client's version test and counts a non-negative result as capable; a stream without
	 * a client is not capable.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		boolean capable = false;
		IClient client = stream.getClient();
		if (client != null)
		{
			int currVersionHandshakeValue = client.testFlashVersion(new int[] {  });
			capable = currVersionHandshakeValue >= 0;
		}
		return capable;
	}

	/**
	 * Prefers the description recorded with the read-ahead packet for this sample, so it matches
	 * the bytes about to be written, and falls back to the cursor's own description. The lookup
	 * can start read-ahead I/O or wait for it.
	 */
	protected long getSampleDesc(H264Cursor srcCursor, long sample, int type)
	{
		long sampleDesc = 0;

		H264ReadAheadPacket rap = getReadAheadPacket(type, sample);
		if (rap != null)
			sampleDesc = rap.getSampleDesc();
		else
			sampleDesc = srcCursor.getSampleDesc();
		
		return sampleDesc;
	}

	/**
	 * Writes video packets until the seek target is reached
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream,OutputStream outStream,AMFObj amfAudio,AMFObj amfVideo,AMFObj amfData,PlaylistCursor cursor,PlaylistWriteControl writeControl,PlaylistReaderWriteResults resultsOfCurrentWrite,long[] totalWriteStats,FastPlaySettings fastPlaySettings, boolean forceZeroTC)
	{
		if (container == null)
			return 0;
		
		int totalSize = 0;
		int videoPackets = 0;
		
		// The enhanced-seek flag is consumed here, so the start and end markers go out at most
		// once per startPlayback.
		boolean doSendEnhanceSeek = this.doSendEnhanceSeek;
		this.doSendEnhanceSeek = false;

		// Video sample recorded when the seek started, -1 if there is none; with seek target 4 the
		// loop writes frames until the playback cursor reaches it.
		long srcVideoSample = cursor.getSeekStartStreamPos() == null ? -1 : ((H264StreamPosition)cursor.getSeekStartStreamPos()).getVideoSample();

		int seekTarget = cursor.getSeekTarget();

        // The forced timecode is taken and reset at once; it becomes the timecode of the first
        // video packet that uses an absolute timecode.
        long forceVideoTC = cursor.getForceVideoTC();
		cursor.setForceVideoTC(-1);
        
    	boolean useEnhanceSeek = isEnhancedSeekCapable(stream);
    	
    	int maxChunkSize = cursor.getWriteControl().getChunkSize();
        checkWorkBuffer(maxChunkSize);
        
        // Forward direction for the sample reader, since fast play may have set another.
        videoFileStream.setDirecton(1);
        
        boolean firstPacket = true;
 
		while (true)
		{
			synchronized (lock)
			{
				if (cursor.isBreakLoop())
					break;

				if (this.cursor.isAtEnd())
				{
					resultsOfCurrentWrite.setHitEnd(true);
					break;
				}

				// Non-video samples fall through the switch and are only stepped past.
				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);
				long sample = this.cursor.getSample();
				long curSampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);

				switch (chunkHeaderValues[0])
				{
					case IVHost.CONTENTTYPE_VIDEO:
						if (!stream.isReceiveVideo())
							break;

						// Only the first video packet carries an absolute timecode of forceVideoTC
						// plus the start offset. Each later packet gets a zero delta, so all
						// generated frames share one time.
						boolean abstc = cursor.isSendAbsVideoTC();
						if (abstc)
						{
							chunkHeaderValues[2] = (int)(forceVideoTC + cursor.getStartTCOffset());
							cursor.setSendAbsVideoTC(false);
						}
						else
						{
							chunkHeaderValues[2] = 0;
						}
						cursor.setLastVideoTC(forceVideoTC);
						cursor.incVideoPacketCount();

						if (forceZeroTC)
							chunkHeaderValues[2] = 0;

						if (firstPacket)
						{
							// Command 87 with argument 0 opens the run of generated frames, and
							// with argument 1, after the loop, closes it; both are sent to capable
							// clients only.
							if (useEnhanceSeek && doSendEnhanceSeek)
								totalSize += writeEnhancedCmd(87, 0, chunkHeaderValues[2], abstc, stream, outStream, amfVideo, totalWriteStats, maxChunkSize);
							firstPacket = false;
						}
							
						// ignore the current sample if it is same as videoSampleDesc
						if (curSampleDesc != cursor.getVideoSampleDesc())
						{
							// A codec config packet is written only when the sample description
							// differs and the cursor reports the config as changed. If it went
							// out, it used up the absolute timecode, and the frame follows with
							// delta 0.
							byte[] config = getVideoCodecConfig(curSampleDesc);
							if (!cursor.compareAndSetVideoCodecConfig(config))
							{
								if (sendVideoTrakData(chunkHeaderValues[2], abstc, stream, outStream, amfVideo, cursor, writeControl, resultsOfCurrentWrite, totalWriteStats, forceZeroTC, config) > 0)
								{
									// the config packet carried the absolute timecode
									abstc = false;
									chunkHeaderValues[2] = 0;
								}
							}
							cursor.setVideoSampleDesc(curSampleDesc);
						}

						// The frame is written with whatever absolute flag is left after the
						// config step.
						int size = directOutput(chunkHeaderValues, sample, abstc, stream.getSrc(), outStream, amfVideo, chunkWorkBuffer, maxChunkSize, this.cursor, false);
						totalSize += size;
						resultsOfCurrentWrite.incVideoPackets();
						resultsOfCurrentWrite.setLastTC(forceVideoTC);
						totalWriteStats[2] += size;
						totalWriteStats[3] += 1;
						videoPackets++;
						break;
						
					default:
						break;
				}

				this.cursor.moveNextSample();

				// Any seek target other than 4 stops after the first video frame. Target 4 goes on
				// until the cursor's video sample reaches srcVideoSample; from key sample 100 to
				// source sample 112 it writes video samples 100 through 111.
				if (seekTarget != 4)
				{
					if (videoPackets > 0)
						break;
				}
				else if (this.cursor.getVideoSample() >= srcVideoSample)
					break;
			}
		}
		
		if (!firstPacket && useEnhanceSeek && doSendEnhanceSeek)
			totalSize += writeEnhancedCmd(87, 1, 0, false, stream, outStream, amfVideo, totalWriteStats, maxChunkSize);

		resultsOfCurrentWrite.setTotalSize(totalSize);

		return totalSize;
	}
	
	/**
	 * Returns the first payload byte for the content type: audioType for audio and 0 for data.
	 * Video gets 23 for a key frame and 39 for any other frame, which puts frame type 1 or 2 in
	 * the upper nibble that FLVUtils.getFrameType reads back.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		byte b = 0;
		
		switch (cursor.getCurrentType())
		{
			case IVHost.CONTENTTYPE_AUDIO:
				b = (byte)audioType;
				break;

			case IVHost.CONTENTTYPE_VIDEO:
				b = (byte)(cursor.isKeyFrame() ? 23 : 39);
				break;
				
			case IVHost.CONTENTTYPE_DATA3:
			case IVHost.CONTENTTYPE_DATA:
				b = 0;
				break;
		}
		
		return b;
	}
	
	/**
	 * Writes a two-byte video packet holding the command and the low byte of args. With no client
	 * on the stream nothing is written and 0 is returned; failures are logged and count as 0
	 * bytes.
	 */
	protected int writeEnhancedCmd(int cmd, int args, int timeCodeMillis, boolean abstc, IMediaStream stream, OutputStream outStream, AMFObj amfObj, long[] totalWriteStats, int maxChunkSize)
	{
		int totalSize = 0;
		IClient client = stream.getClient();
		if (client == null)
			return totalSize;

		try
		{
			int[] outPacket = new int[5];
			outPacket[1] = 0;
			outPacket[2] = timeCodeMillis;
			outPacket[0] = IVHost.CONTENTTYPE_VIDEO;

			byte[] outBytes = new byte[2];
			outBytes[0] = (byte)cmd;
			outBytes[1] = (byte)(0xff & args);
			outPacket[1] = 2;
			int size = directOutputBuf(outPacket, abstc, stream.getSrc(), outStream, amfObj, chunkWorkBuffer, maxChunkSize, outBytes);
			totalSize += size;
			totalWriteStats[2] += size;
			totalWriteStats[3] += 1;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.valueOf("", 100 + 84) + ex.toString());
		}

		return totalSize;
	}

	/**
	 * sendZeroLengthPacket
	 * send an AVC video packet with no frame data
	 */
	public int sendZeroLengthPacket(int packetType, int timeCodeMillis, boolean abstc, IMediaStream stream, OutputStream outStream, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults resultsOfCurrentWrite, long[] totalWriteStats,
			boolean forceZeroTC)
	{
		int totalSize = 0;

		switch (packetType)
		{
		case IVHost.CONTENTTYPE_VIDEO:
		{
			QTAtommoov moov = container.getMoovAtom();
			if (moov != null)
			{
				QTAtomtrak track = moov.getVideoTrack(trackIndexVideo);
				if (track != null)
				{
					QTAtommdia mdia = track.getMdiaAtom();
					if (mdia != null)
					{
						QTAtomminf minf = mdia.getMinfAtom();
						if (minf != null)
						{
							QTAtomstbl stbl = minf.getStblAtom();
							if (stbl != null)
							{
								long sampleDesc = cursor.getVideoSampleDesc();
								sampleDesc = sampleDesc < 0 ? 0 : sampleDesc;
								AVCCData avccData = stbl.getAVCCData((int)sampleDesc);
								if (avccData != null)
									avccData.getAvccBytes();
							}
						}
					}
				}
			}
			
			// Only video is handled, and other types return 0. The five bytes form a key-frame
			// header with packet type 2 and a zero composition time, counted as one video packet
			// in the stats.
			int maxChunkSize = cursor.getWriteControl().getChunkSize();
	        checkWorkBuffer(maxChunkSize);
			
			// AVC keyframe header with end-of-sequence packet type and no payload
			byte[] outBytes1 = new byte[5];
			outBytes1[0] = 23;
			outBytes1[1] = 2;
			outBytes1[2] = 0;
			outBytes1[3] = 0;
			outBytes1[4] = 0;

			int[] outPacket = new int[5];
			outPacket[1] = 0;
			outPacket[2] = timeCodeMillis;
			outPacket[0] = IVHost.CONTENTTYPE_VIDEO;
			outPacket[1] = 5;

			int size = directOutputBuf(outPacket, abstc, stream.getSrc(), outStream, amfObj, chunkWorkBuffer, maxChunkSize, outBytes1);
			totalSize += size;
			totalWriteStats[2] += size;
			totalWriteStats[3] += 1;
			break;
		}
		default:
			break;
		}

		return totalSize;
	}

	/**
	 * Walks moov down to the selected video track's sample table and returns the avcC bytes for
	 * the given sample description, or null when any level or the AVCC entry is missing.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		byte[] config = null;
		QTAtomtrak track = null;
		QTAtomstbl stbl  = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			track = moov.getVideoTrack(trackIndexVideo);
			if (track != null)
			{
				QTAtommdia mdia = track.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						stbl = minf.getStblAtom();
						if (stbl != null)
						{
							AVCCData avccData = stbl.getAVCCData((int)sampleDesc);
							if (avccData != null)
								config = avccData.getAvccBytes();
						}
					}
				}
			}
		}
		
		return config;
	}

    /**
     * Writes a video sequence-header packet: 23, packet type 0, a zero composition time, then the
     * config bytes. With null config nothing is written and 0 is returned, which tells callers the
     * absolute timecode has not been sent yet.
     */
    public int sendVideoTrakData(int timeCodeMillis,boolean abstc,
                               IMediaStream stream,OutputStream outStream,
                               AMFObj amfObj,PlaylistCursor cursor,
                               PlaylistWriteControl writeControl,
                               PlaylistReaderWriteResults resultsOfCurrentWrite,
                               long[] totalWriteStats, boolean forceZeroTC, byte[] config)
	{
		int totalSize = 0;
		boolean resetTimecode = false;
		
		int maxChunkSize = cursor.getWriteControl().getChunkSize();
        checkWorkBuffer(maxChunkSize);
		
		// AVC keyframe header with sequence header packet type followed by the config
		byte[] outBytes1 = new byte[(config == null ? 0 : config.length) + 5];

		int[] outPacket = new int[5];
		outPacket[1] = 0;
		outPacket[2] = timeCodeMillis;
		outPacket[0] = IVHost.CONTENTTYPE_VIDEO;

		if (config != null)
		{
			outBytes1[0] = 23;
			outBytes1[1] = 0;
			outBytes1[2] = 0;
			outBytes1[3] = 0;
			outBytes1[4] = 0;
			System.arraycopy(config, 0, outBytes1, 5, config.length);
			outPacket[1] = config.length + 5;
			for (int i = 0; i < (resetTimecode ? 2 : 1); i++)
			{
				 int size = directOutputBuf(outPacket, abstc, stream.getSrc(), outStream, amfObj, chunkWorkBuffer, maxChunkSize, outBytes1);
				 totalSize += size;
				 totalWriteStats[2] += size;
				 totalWriteStats[3] += 1;
			}
		}
		
		return totalSize;
	}
	
	/**
	 * Same walk as getVideoCodecConfig, but for the audio track, returning the ESDS specific
	 * config bytes or null.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] config = null;
		QTAtomtrak track = null;
		QTAtomstbl stbl  = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			track = moov.getAudioTrack(trackIndexAudio);
			if (track != null)
			{
				QTAtommdia mdia = track.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						stbl = minf.getStblAtom();
						if (stbl != null)
						{
							ESDSData esdsData = stbl.getESDSData((int)sampleDesc);
							if (esdsData != null)
								config = esdsData.specData;
						}
					}
				}
			}
		}
		
		return config;
	}

	/**
	 * Writes an audio config packet of 0xAF, packet type 0, then the config bytes, so a 2-byte
	 * config gives a 4-byte payload. Null config writes nothing and returns 0; the packet is
	 * counted in the audio slots of totalWriteStats.
	 */
	public int sendAudioTrakData(int timeCodeMillis, boolean abstc, IMediaStream stream,
								  OutputStream outStream, AMFObj amfObj, PlaylistCursor cursor,
								  PlaylistWriteControl writeControl,
								  PlaylistReaderWriteResults resultsOfCurrentWrite,
								  long[] totalWriteStats,boolean forceZeroTC, byte[] config)
	{
		int totalSize = 0;
		
		if (config != null)
		{
			int maxChunkSize = cursor.getWriteControl().getChunkSize();
	        checkWorkBuffer(maxChunkSize);
		
			int[] outPacket = new int[5];
			outPacket[1] = 0;
			outPacket[2] = timeCodeMillis;
			outPacket[0] = IVHost.CONTENTTYPE_AUDIO;
	
			// AAC header with sequence header packet type followed by the config
			byte[] outBytes = new byte[config.length + 2];
			outBytes[0] = (byte)0xAF;
			outBytes[1] = 0;
			System.arraycopy(config, 0, outBytes, 2, config.length);
			outPacket[1] = config.length + 2;
	
			int size = directOutputBuf(outPacket, abstc, stream.getSrc(), outStream, amfObj, chunkWorkBuffer, maxChunkSize, outBytes);
			totalSize += size;
			totalWriteStats[0] += size;
			totalWriteStats[1] += 1;
		}
		
		return totalSize;
	}


	/**
	 * writePackets - the main function that writes FLV data to a stream
	 * @param stream - IMediaStream
	 * @param outStream - OutputStream
	 * @param amfAudio - AMFOBJ audio
	 * @param amfVideo - AMFOBJ video
	 * @param amfData - AMFOBJ data
	 * @param cursor - PlaylistCursor
	 * @param writeControl - PlaylistWriteControl
	 * @param resultsOfCurrentWrite - PlaylistReaderWriteResults
	 * @param totalWriteStats - long[]
	 * @param fastPlaySettings - FastPlaySettings
	 * @param forceZeroTC - boolean
	 * @return int
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj amfAudio, AMFObj amfVideo, AMFObj amfData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults resultsOfCurrentWrite, long[] totalWriteStats,
			FastPlaySettings fastPlaySettings, boolean forceZeroTC)
	{
        // Null settings or a negative direction go to the normal writer; only a zero or positive
        // direction uses the fast-play writer.
        if (container == null)
			return 0;

        if (fastPlaySettings != null)
        {
	        int direction = fastPlaySettings.getDirection();
	        if (direction < 0)
	        	return writePackets(stream, outStream, amfAudio, amfVideo, amfData, cursor, writeControl, resultsOfCurrentWrite, totalWriteStats, forceZeroTC);
			return writePacketsFastPlay(stream, outStream, amfAudio, amfVideo, amfData, cursor, writeControl, resultsOfCurrentWrite, totalWriteStats, fastPlaySettings, forceZeroTC);
        }
        
		return writePackets(stream, outStream, amfAudio, amfVideo, amfData, cursor, writeControl, resultsOfCurrentWrite, totalWriteStats, forceZeroTC);
	}
	
	/**
	 * writePackets - the main function that writes FLV data to a stream
	 * @param stream - IMediaStream
	 * @param outStream - OutputStream
	 * @param amfAudio - AMFOBJ audio
	 * @param amfVideo - AMFOBJ video
	 * @param amfData - AMFOBJ data
	 * @param cursor - PlaylistCursor
	 * @param writeControl - PlaylistWriteControl
	 * @param resultsOfCurrentWrite - PlaylistReaderWriteResults
	 * @param totalWriteStats - long[]
	 * @param forceZeroTC - boolean
	 * @return int
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj amfAudio, AMFObj amfVideo, AMFObj amfData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults resultsOfCurrentWrite, long[] totalWriteStats,
			boolean forceZeroTC)
	{
		// Writes samples in file order as chunked packets until a stop condition, holding lock for
		// each sample. The first packet of each kind after a seek carries an absolute time plus
		// the cursor's start offset; later ones carry the delta to the previous packet of that
		// kind, so audio at 1040 ms after audio at 1017 ms goes out as 23. totalWriteStats slots
		// 0/1 hold audio bytes and count, 2/3 video, 4/5 data and 6/7 rejected video frames.
		int totalSize = 0;
		long lastTC;
		boolean abstc;
		boolean videoWritten = false;
		int wpCount = 0;
		
		long maxPlaylistTimecodeMillis = writeControl.getMaxTC();
		videoFileStream.setDirecton(1);

		int maxChunkSize = cursor.getWriteControl().getChunkSize();
        checkWorkBuffer(maxChunkSize);
        
		while (true)
		{
			synchronized (lock)
			{
				if (cursor.isBreakLoop())
					break;

				if (this.cursor.isAtEnd())
				{
					resultsOfCurrentWrite.setHitEnd(true);
					break;
				}
				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);
				
				// get the sample number for this packet
				long srcSample = this.cursor.getSample();
				long curSampleDesc = getSampleDesc(this.cursor, srcSample, chunkHeaderValues[0]);

				// Timecode taken as an unsigned 32-bit value, so the comparison with the playlist
				// end has no sign problems.
				lastTC = chunkHeaderValues[2]&0xFFFFFFFFL;

				// A positive max timecode ends the write at the first sample at or past it; zero
				// or negative sets no end time here.
				boolean send = maxPlaylistTimecodeMillis <= 0 || lastTC < maxPlaylistTimecodeMillis;
				if (!send)
					break;

				// process the packet
				int size = 0;
	            switch (chunkHeaderValues[0])
	            {
					case IVHost.CONTENTTYPE_AUDIO :
						if (!stream.isReceiveAudio())
							break;
	
						if (writeControl.isSkipAudio())
							break;
	
						if (writeControl.isAudioFilter())
							break;
	
						abstc = cursor.isSendAbsAudioTC();
						
						// A sample whose time is still negative after adding the start offset is
						// dropped, and the absolute flag stays set so the next audio sample tries
						// again.
						if (abstc)
						{
							chunkHeaderValues[2] += cursor.getStartTCOffset();
							if (chunkHeaderValues[2] >= 0)
								cursor.setSendAbsAudioTC(false);
							else
								break;
						}
						else
						{
							// Masking keeps the delta in 32 bits; a delta that still reads as a
							// negative int skips the packet below.
							chunkHeaderValues[2] = (int)((lastTC - cursor.getLastAudioTC()) & 0xffffffffL);
						}
	
						if (chunkHeaderValues[2] < 0)
							break;
	
						if (forceZeroTC)
							chunkHeaderValues[2] = 0;

						// ignore the current sample if it is same as previous sample
						if (curSampleDesc != cursor.getAudioSampleDesc())
						{
							byte[] config = getAudioCodecConfig(curSampleDesc);
							if (!cursor.compareAndSetAudioCodecConfig(config))
							{
								if (sendAudioTrakData(chunkHeaderValues[2], abstc, stream, outStream, amfAudio, cursor, writeControl, resultsOfCurrentWrite, totalWriteStats, forceZeroTC, config) > 0)
								{
									// the config packet carried the absolute timecode
									abstc = false;
									chunkHeaderValues[2] = 0;
								}
							}
							cursor.setAudioSampleDesc(curSampleDesc);
						}

						cursor.setLastAudioTC(lastTC);
						cursor.incAudioPacketCount();
	
						size = directOutput(chunkHeaderValues, srcSample, abstc, stream.getSrc(), outStream, amfAudio, chunkWorkBuffer, maxChunkSize, this.cursor, false);
						totalSize += size;
						
						resultsOfCurrentWrite.incAudioPackets();
						totalWriteStats[0] += size;
						totalWriteStats[1] += 1;
						break;
	
					case IVHost.CONTENTTYPE_VIDEO :
						// An H264 track is walked even when the stream refuses video, which keeps
						// the video timing in step; such frames go out below as empty packets.
						if (!stream.isReceiveVideo() && videoCodec != IVHost.CODEC_VIDEO_H264)
							break;

						// wait until we get a keyframe
						if (cursor.isWaitForKeyFrame())
						{
							// After a start or seek, frames are dropped until a key frame, frame
							// type 1, arrives.
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
								break;
							
							cursor.setWaitForKeyFrame(false);
						}

						abstc = cursor.isSendAbsVideoTC();

						if (abstc)
						{
							// a forced video timecode replaces the sample timecode
							long testTC = cursor.getForceVideoTC();
							// A forced timecode replaces the sample's own and also becomes lastTC,
							// so the following deltas are measured from it.
							if (testTC >= 0)
							{
								chunkHeaderValues[2] = (int)(testTC + cursor.getStartTCOffset());
								lastTC = testTC;
							}
							else
							{
								chunkHeaderValues[2] += cursor.getStartTCOffset();
							}

							if (chunkHeaderValues[2] >= 0)
							{
								cursor.setForceVideoTC(-1);
								cursor.setSendAbsVideoTC(false);
							}
							else
								break;
						}
						else
						{
							chunkHeaderValues[2] = (int)((lastTC - cursor.getLastVideoTC()) & 0xffffffffL);
						}

						// test to see if we should send this packet
						boolean sendFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);

						// writeControl decides from the first byte whether the frame is sent.
						// Rejected frames are only counted, in slots 6 and 7.
						if (chunkHeaderValues[2] >= 0 && sendFrame)
						{
							if (forceZeroTC)
								chunkHeaderValues[2] = 0;
							
							// ignore the current sample if it is same as previous sample
							if (curSampleDesc != cursor.getVideoSampleDesc())
							{
								byte[] config = getVideoCodecConfig(curSampleDesc);
								if (!cursor.compareAndSetVideoCodecConfig(config))
								{
									int sz1 = sendVideoTrakData(chunkHeaderValues[2], abstc, stream, outStream, amfVideo, cursor, writeControl, resultsOfCurrentWrite, totalWriteStats, forceZeroTC, config);
									if (sz1 > 0)
									{
										abstc = false;
										chunkHeaderValues[2] = 0;
									}
									totalSize += sz1;
								}
								cursor.setVideoSampleDesc(curSampleDesc);
							}

							cursor.setLastVideoTC(lastTC);
							cursor.incVideoPacketCount();
						
							// when video is not received only an empty packet is sent
							boolean emptyPacket = !stream.isReceiveVideo() && videoCodec == IVHost.CODEC_VIDEO_H264;
							int szx = directOutput(chunkHeaderValues, srcSample, abstc, stream.getSrc(), outStream, amfVideo, chunkWorkBuffer, maxChunkSize, this.cursor, emptyPacket);
							totalSize += szx;
							resultsOfCurrentWrite.incVideoPackets();
		
							// The final video sample is followed by a repeat with emptyPacket
							// true, which has only the five header bytes and no frame data.
							if (videoSampleCount > 0 && srcSample == (videoSampleCount - 1))
							{
								// send last packet again
								totalSize += directOutput(chunkHeaderValues, srcSample, abstc, stream.getSrc(), outStream, amfVideo, chunkWorkBuffer, maxChunkSize, this.cursor, true);
								resultsOfCurrentWrite.incVideoPackets();
							}

							videoWritten = true;
							totalWriteStats[2] += szx;
							totalWriteStats[3] += 1;
							break;
						}

						if (!sendFrame)
						{
							totalWriteStats[6] += (long)chunkHeaderValues[1];
							totalWriteStats[7] += 1;
						}
						break;
	
					// Content type 15 and the data type share this path; the metadata sample
					// merged by readMetadata is skipped.
					case 15 :
					case IVHost.CONTENTTYPE_DATA :
						if(onMetadataSample >= 0 && srcSample == onMetadataSample)
							break;
						
						abstc = cursor.isSendAbsBroadcastTC();
						if (cursor.isSendAbsBroadcastTC())
						{
							chunkHeaderValues[2] += cursor.getStartTCOffset();
							if (chunkHeaderValues[2] >= 0)
								cursor.setSendAbsBroadcastTC(false);
							else
								break;
						}
						else
						{
							chunkHeaderValues[2] = (int)((lastTC - cursor.getLastBroadcastTC()) & 0xffffffffL);
						}
						cursor.setLastBroadcastTC(lastTC);
						cursor.incDataPacketCount();
	
						if (forceZeroTC)
							chunkHeaderValues[2] = 0;
	
						size = directOutput(chunkHeaderValues, srcSample, abstc, stream.getSrc(), outStream, amfData, chunkWorkBuffer, maxChunkSize, this.cursor, false);
						
						totalSize += size;
						totalWriteStats[4] += size;
						totalWriteStats[5] += 1;
						break;
	            }

				resultsOfCurrentWrite.setLastTC(lastTC);

				wpCount++;
				this.cursor.moveNextSample();

				// With max timecode 0, the call returns after the first video frame or after 21
				// samples, so each call writes a small batch. With a positive max it runs until
				// lastTC reaches the end time, and with a negative max it stops only at the end of
				// the file or on a break request.
				if (maxPlaylistTimecodeMillis == 0)
				{
					if (videoWritten || wpCount > 20)
						break;
				}
				else if (lastTC >= maxPlaylistTimecodeMillis)
					break;
			}
		}
		resultsOfCurrentWrite.setTotalSize(totalSize);

		return totalSize;
	}

	/**
	 * Fast-play writer that sends only key frames on a compressed time scale. After the first
	 * absolute frame, each key frame gets a timecode delta that keeps elapsed output time equal to
	 * the source distance divided by the multiplier. Audio samples are not written at all, and
	 * data samples go out with absolute timecodes adjusted by the cursor.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream outStream, AMFObj amfAudio, AMFObj amfVideo, AMFObj amfData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults resultsOfCurrentWrite, long[] totalWriteStats,
			FastPlaySettings fastPlaySettings, boolean forceZeroTC)
	{
		int totalSize = 0;

		double multiplier = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();
		
		long lastTC;

		long fastPlayStartTC = fastPlaySettings.getStartTC();

		videoFileStream.setDirecton(direction);
		
		// For a negative direction, both frame-class flags on the cursor are cleared before the
		// cursor walks backwards.
		if (direction < 0)
		{
			cursor.setVideoCanDFrame(false);
			cursor.setVideoCanPFrame(false);
		}
		
		int maxChunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(maxChunkSize);

		boolean videoSent = false;
		long maxPlaylistTimecodeMillis = writeControl.getMaxTC();
		
		while (true)
		{
			synchronized (lock)
			{
				if (cursor.isBreakLoop())
					break;

				if (this.cursor.isAtEnd())
				{
					resultsOfCurrentWrite.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);
				
				// get the sample number for this packet
				long srcSample = this.cursor.getSample();
				long curSampleDesc = getSampleDesc(this.cursor, srcSample, chunkHeaderValues[0]);

				lastTC = chunkHeaderValues[2] & 0xFFFFFFFFL;

				if (maxPlaylistTimecodeMillis > 0 && lastTC >= maxPlaylistTimecodeMillis)
					break;

	            switch (chunkHeaderValues[0])
	            {
					case IVHost.CONTENTTYPE_VIDEO :
					{
						int frType = FLVUtils.getFrameType(chunkHeaderValues[3]);
						if (cursor.isWaitForKeyFrame())
						{
							if (frType != 1)
								break;
							cursor.setWaitForKeyFrame(false);
						}
						
						boolean sendFrame = true;
						boolean useAbsTC = cursor.isSendAbsVideoTC();
						boolean abstc = cursor.isSendAbsVideoTC();

						if (useAbsTC)
						{
							// a forced video timecode replaces the sample timecode
							long testTC = cursor.getForceVideoTC();
							if (testTC >= 0)
							{
								chunkHeaderValues[2] = (int)(testTC + cursor.getStartTCOffset());
								lastTC = testTC;
							}
							else
							{
								chunkHeaderValues[2] += cursor.getStartTCOffset();
							}

							if (chunkHeaderValues[2] < 0)
								break;

							cursor.setForceVideoTC(-1);
							cursor.setSendAbsVideoTC(false);
							cursor.setLastVideoFastTC(lastTC);
						}
						else
						{
							// scale the distance from the fast play start by the multiplier; only keyframes are sent
							long elapsedFastTC = cursor.getLastVideoFastTC() - fastPlayStartTC;
							// Example: start 10000 ms and multiplier 4, with the absolute frame
							// setting the fast timecode to 10000. A key frame at 14000 gives
							// round(4000/4) - 0 = 1000 and moves the fast timecode to 11000; a key
							// frame at 18000 then gives 2000 - 1000 = 1000 again.
							long timecodeDiff = Math.round(Math.abs(fastPlayStartTC - lastTC) / multiplier) - elapsedFastTC;
							sendFrame = frType == 1;
							if (sendFrame)
							{
								chunkHeaderValues[2] = (int)(timecodeDiff & 0xffffffffL);
								cursor.incLastVideoFastTC(timecodeDiff);
							}
						}

						if (sendFrame)
						{
							if (forceZeroTC)
								chunkHeaderValues[2] = 0;
							// ignore the current sample if it is same as previous sample
							if (curSampleDesc != cursor.getVideoSampleDesc())
							{
								byte[] config = getVideoCodecConfig(curSampleDesc);
								if (!cursor.compareAndSetVideoCodecConfig(config))
								{
									if (sendVideoTrakData(chunkHeaderValues[2], abstc, stream, outStream, amfVideo, cursor, writeControl, resultsOfCurrentWrite, totalWriteStats, forceZeroTC, config) > 0)
									{
										abstc = false;
										chunkHeaderValues[2] = 0;
									}
								}
								cursor.setVideoSampleDesc(curSampleDesc);
							}

							cursor.setLastVideoTC(lastTC);
							cursor.incVideoPacketCount();

							int sz = directOutput(chunkHeaderValues, srcSample, abstc, stream.getSrc(), outStream, amfVideo, chunkWorkBuffer, maxChunkSize, this.cursor, false);
							totalSize += sz;
							videoSent = true;
							totalWriteStats[2] += sz;
							totalWriteStats[3] += 1;
							resultsOfCurrentWrite.incVideoPackets();

							// In forward play, a sent frame sets the first frame-class flag and a
							// skipped one clears it; a key frame also sets or clears the second
							// flag.
							if (direction > 0)
							{
								cursor.setVideoCanPFrame(true);
								if (frType == 1)
									cursor.setVideoCanDFrame(true);
							}
							break;
						}

						if (direction > 0)
						{
							cursor.setVideoCanPFrame(false);
							if (frType == 1)
								cursor.setVideoCanDFrame(false);
						}
						break;
					}
					case 15 :
					case IVHost.CONTENTTYPE_DATA :
					{
						if(onMetadataSample >= 0 && srcSample == onMetadataSample)
							break;

						// Data samples use their time plus the start offset, passed through
						// calcTCAdj, and are always written as absolute; a negative time skips the
						// sample.
						long absTC = (chunkHeaderValues[2] & 0xffffffffL) + cursor.getStartTCOffset();
						if (absTC < 0)
							break;

						chunkHeaderValues[2] = (int)(cursor.calcTCAdj(absTC) & 0xffffffffL);
						if (forceZeroTC)
							chunkHeaderValues[2] = 0;

						int size = directOutput(chunkHeaderValues, srcSample, true, stream.getSrc(), outStream, amfData, chunkWorkBuffer, maxChunkSize, this.cursor, false);
						totalSize += size;
						cursor.setLastBroadcastTC(lastTC);
						cursor.incDataPacketCount();
						totalWriteStats[4] += size;
						totalWriteStats[5] += 1;
						break;
					}
	            }

				resultsOfCurrentWrite.setLastTC(lastTC);

				if (direction < 0)
					this.cursor.movePrevSample();
				else
					this.cursor.moveNextSample();
				
				// Besides the end check at the top of the loop, it stops once a video frame has
				// been sent and maxTC is 0 or the adjusted last timecode has reached it. Until a
				// frame is sent it keeps going to the end.
				if (videoSent && (maxPlaylistTimecodeMillis == 0 || cursor.calcTCAdj(lastTC) >= maxPlaylistTimecodeMillis))
					break;
			}
		}
		resultsOfCurrentWrite.setTotalSize(totalSize);

		return totalSize;
	}

	/**
	 * Writes one sample as a packet. The payload comes from the sample's read-ahead packet, and a
	 * missing packet or emptyPacket means zero payload bytes; audio gets audioExtraSize header
	 * bytes in front of the data and video five. For protocol 4 the header goes through a
	 * WOWZSession. Otherwise a chunk header is built in workBuffer and the payload is split into
	 * chunks of maxChunkSize, with a continuation header between them. Returns the bytes counted,
	 * up to any exception.
	 */
	protected int directOutput(int[] outPacketInfo, long sample, boolean abstc, int src, OutputStream outStream, AMFObj amfObj, byte[] workBuffer, int maxChunkSize, H264Cursor srcCursor, boolean emptyPacket)
	{
		int totalSize = 0;
		try
		{
			long timecode = outPacketInfo[2] & 0xffffffffL;
			int type = outPacketInfo[0];
			int dataSize = 0;
			byte[] rapBuff = null;
			int rapOffset = 0;

			H264ReadAheadPacket rap = getReadAheadPacket(type, sample);
			if (rap != null)
			{
				rapBuff = rap.getBuffer();
				rapOffset = rap.getBufferOffet();
				int rapSize = (int)rap.getSize();
				// script data starting with a zero byte is sent as AMF0 data
				if (rapSize > 0 && ((type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3) && rapBuff[rapOffset] == 0))
					type = 15;
				dataSize = rapSize;
			}
			if (emptyPacket)
				dataSize = 0;
			outPacketInfo[1] = dataSize;

			// header bytes written in front of the sample data
			int headerSize = 0;
			if (type == IVHost.CONTENTTYPE_AUDIO)
				headerSize = audioExtraSize;
			else if (type == IVHost.CONTENTTYPE_VIDEO)
				headerSize = 5;

			int packetSize = dataSize + headerSize;
			int protocol = IFasterByteArrayOutputStream.getProtocol(outStream);
			int id = amfObj.getId();
			boolean wasNew = amfObj.isNew();
			// The first packet on a fresh AMFObj goes out with an absolute timecode whatever abstc
			// says.
			boolean sendAbs = wasNew | abstc;
			boolean extendedTimecode = false;
			amfObj.setNew(false);

			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outStream);
				WOWZHeader header = new WOWZHeader();
				header.cid = id;
				header.timecode = timecode;
				header.isTimecodeAbs = sendAbs;
				header.size = packetSize;
				header.type = type;
				header.src = src;
				header.updateFlags();
				amfObj.setSize(packetSize);
				amfObj.setType(type);
				amfObj.setTimecode(timecode);
				amfObj.setLastSentAbsTimecode(wasNew);
				amfObj.setSrc(src);
				totalSize += wowzSession.sendStart(outStream);
				totalSize += wowzSession.writeHeader(outStream, header);
				if (packetSize > 0)
				{
					int written = 0;
					int srcPos = rapOffset;
					boolean firstChunk = true;
					do
					{
						int chunkLen = maxChunkSize;
						if (chunkLen > packetSize - written)
							chunkLen = packetSize - written;

						try
						{
							if (headerSize > 0 && firstChunk)
							{
								// The media header is built from the cursor's current sample: the
								// first byte, packet type 1 and, for video, the 24-bit composition
								// offset, so 80 ms becomes 0x00, 0x00, 0x50.
								workBuffer[0] = getFirstByte(srcCursor);
								workBuffer[1] = 1;
								if (headerSize >= 5 && srcCursor.getCurrentType() == IVHost.CONTENTTYPE_VIDEO)
								{
									int cts = srcCursor.getCTTSMillis();
									workBuffer[2] = (byte)((cts >> 16) & 0xff);
									workBuffer[3] = (byte)((cts >> 8) & 0xff);
									workBuffer[4] = (byte)(cts & 0xff);
								}
								outStream.write(workBuffer, 0, headerSize);
							}
							if (rapBuff != null)
							{
								// The first chunk's length includes the header bytes, so it
								// carries chunkLen minus headerSize payload bytes. For example,
								// 10000 data bytes with a 5-byte header and chunk size 4096 go out
								// as 4091, 4096 and 1813 payload bytes.
								int len = firstChunk ? chunkLen - headerSize : chunkLen;
								outStream.write(rapBuff, srcPos, len);
								srcPos += len;
							}
							firstChunk = false;
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.valueOf("", -49 - 20) + ex.toString());
							ex.printStackTrace();
						}
						totalSize += chunkLen;
						written += chunkLen;
					}
					while (written != packetSize);
				}
				totalSize += wowzSession.sendStop(outStream);
			}
			else
			{
				int headerLen = 0;
				workBuffer[0] = (byte)(0xff & id);
				// Timecodes of 16777215 and above are marked with three 0xFF bytes and sent as a
				// 4-byte extended field, both after the header and after each continuation header;
				// 20000000 ms takes this path.
				if (timecode >= 16777215L)
				{
					workBuffer[1] = -1;
					workBuffer[2] = -1;
					workBuffer[3] = -1;
					extendedTimecode = true;
				}
				else
				{
					workBuffer[1] = (byte)(0xffL & (timecode >> 16));
					workBuffer[2] = (byte)(0xffL & (timecode >> 8));
					workBuffer[3] = (byte)(0xffL & timecode);
				}
				// Bytes 4 to 6 hold the 24-bit packet size and byte 7 the type, which makes an
				// 8-byte header.
				workBuffer[4] = (byte)(0xff & (packetSize >> 16));
				workBuffer[5] = (byte)(0xff & (packetSize >> 8));
				workBuffer[6] = (byte)(0xff & packetSize);
				workBuffer[7] = (byte)type;
				headerLen += 8;
				amfObj.setSize(packetSize);
				amfObj.setType(type);
				amfObj.setTimecode(timecode);
				// The 4-byte source id, low byte first, is added when the timecode is absolute or
				// the source has changed, giving a 12-byte header.
				if (sendAbs || amfObj.getSrc() != src)
				{
					workBuffer[8] = (byte)(0xff & src);
					workBuffer[9] = (byte)(0xff & (src >> 8));
					workBuffer[10] = (byte)(0xff & (src >> 16));
					workBuffer[11] = (byte)(0xff & (src >> 24));
					headerLen += 4;
					amfObj.setSrc(src);
				}
				// Chunk ids of 64 and above use the two-byte basic header, holding the id minus 64
				// in one byte, or the three-byte form past 319. The marker byte 64 selects the
				// 8-byte header, while a zero marker is left for the 12-byte one.
				if (id >= 64)
				{
					int extId = id - 64;
					int basicLen = extId > 255 ? 3 : 2;
					byte[] basicHeader = new byte[basicLen];
					if (headerLen < 12)
						basicHeader[0] = (byte)(64 + (basicLen - 2));
					basicHeader[1] = (byte)(0xff & extId);
					if (basicLen == 3)
						basicHeader[2] = (byte)(0xff & (extId >> 8));
					outStream.write(basicHeader, 0, basicLen);
					outStream.write(workBuffer, 1, headerLen - 1);
					totalSize += headerLen + 1;
				}
				else
				{
					// Setting 0x40 in the id byte selects the 8-byte header, the one without a
					// source id.
					if (headerLen < 12)
						workBuffer[0] |= 0x40;
					outStream.write(workBuffer, 0, headerLen);
					totalSize += headerLen;
				}
				if (extendedTimecode)
				{
					workBuffer[0] = (byte)(0xffL & (timecode >> 24));
					workBuffer[1] = (byte)(0xffL & (timecode >> 16));
					workBuffer[2] = (byte)(0xffL & (timecode >> 8));
					workBuffer[3] = (byte)(0xffL & timecode);
					outStream.write(workBuffer, 0, 4);
					totalSize += 4;
				}
				boolean firstChunk = true;
				if (packetSize > 0)
				{
					int written = 0;
					int srcPos = rapOffset;
					do
					{
						// Every chunk after the first is preceded by a continuation header: the id
						// with 0xC0 set, or 192 plus the long-form marker for large ids.
						if (written > 0)
						{
							// continuation chunk header
							if (id >= 64)
							{
								int extId = id - 64;
								int basicLen = extId > 255 ? 3 : 2;
								workBuffer[0] = (byte)(192 + (basicLen - 2));
								workBuffer[1] = (byte)(0xff & extId);
								if (basicLen == 3)
									workBuffer[2] = (byte)(0xff & (extId >> 8));
								outStream.write(workBuffer, 0, basicLen);
								totalSize += basicLen;
							}
							else
							{
								workBuffer[0] = (byte)((0xff & id) | 0xc0);
								outStream.write(workBuffer, 0, 1);
								totalSize++;
							}
							if (extendedTimecode)
							{
								workBuffer[0] = (byte)(0xffL & (timecode >> 24));
								workBuffer[1] = (byte)(0xffL & (timecode >> 16));
								workBuffer[2] = (byte)(0xffL & (timecode >> 8));
								workBuffer[3] = (byte)(0xffL & timecode);
								outStream.write(workBuffer, 0, 4);
								totalSize += 4;
							}
						}
						int chunkLen = maxChunkSize;
						if (chunkLen > packetSize - written)
							chunkLen = packetSize - written;

						try
						{
							if (headerSize > 0 && firstChunk)
							{
								workBuffer[0] = getFirstByte(srcCursor);
								workBuffer[1] = 1;
								if (headerSize >= 5 && srcCursor.getCurrentType() == IVHost.CONTENTTYPE_VIDEO)
								{
									int cts = srcCursor.getCTTSMillis();
									workBuffer[2] = (byte)((cts >> 16) & 0xff);
									workBuffer[3] = (byte)((cts >> 8) & 0xff);
									workBuffer[4] = (byte)(cts & 0xff);
								}
								outStream.write(workBuffer, 0, headerSize);
							}
							if (rapBuff != null)
							{
								int len = firstChunk ? chunkLen - headerSize : chunkLen;
								outStream.write(rapBuff, srcPos, len);
								srcPos += len;
							}
							firstChunk = false;
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.valueOf("", 61 * 53) + ex.toString());
							ex.printStackTrace();
						}
						totalSize += chunkLen;
						written += chunkLen;
					}
					while (written != packetSize);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(9 - -43, "") + ex.toString());
			ex.printStackTrace();
		}
		return totalSize;
	}

	/**
	 * Same framing as directOutput, but the payload is the given array of outPacketInfo[1] bytes,
	 * already including its media header, written from offset 0. Used for config, end-of-sequence
	 * and command packets.
	 */
	protected int directOutputBuf(int[] outPacketInfo, boolean abstc, int src, OutputStream outStream, AMFObj amfObj, byte[] workBuffer, int maxChunkSize, byte[] data)
	{
		int totalSize = 0;
		try
		{
			long timecode = outPacketInfo[2] & 0xffffffffL;
			int packetSize = outPacketInfo[1];
			int type = outPacketInfo[0];
			int protocol = IFasterByteArrayOutputStream.getProtocol(outStream);
			int id = amfObj.getId();
			boolean wasNew = amfObj.isNew();
			boolean sendAbs = wasNew | abstc;
			boolean extendedTimecode = false;
			amfObj.setNew(false);

			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outStream);
				WOWZHeader header = new WOWZHeader();
				header.cid = id;
				header.timecode = timecode;
				header.isTimecodeAbs = sendAbs;
				header.size = packetSize;
				header.type = type;
				header.src = src;
				header.updateFlags();
				amfObj.setSize(packetSize);
				amfObj.setType(type);
				amfObj.setTimecode(timecode);
				amfObj.setLastSentAbsTimecode(wasNew);
				amfObj.setSrc(src);
				totalSize += wowzSession.sendStart(outStream);
				totalSize += wowzSession.writeHeader(outStream, header);
				if (packetSize > 0)
				{
					outStream.write(data, 0, packetSize);
					totalSize += packetSize;
				}
				totalSize += wowzSession.sendStop(outStream);
			}
			else
			{
				int headerLen = 0;
				workBuffer[0] = (byte)(0xff & id);
				if (timecode >= 16777215L)
				{
					workBuffer[1] = -1;
					workBuffer[2] = -1;
					workBuffer[3] = -1;
					extendedTimecode = true;
				}
				else
				{
					workBuffer[1] = (byte)(0xffL & (timecode >> 16));
					workBuffer[2] = (byte)(0xffL & (timecode >> 8));
					workBuffer[3] = (byte)(0xffL & timecode);
				}
				workBuffer[4] = (byte)(0xff & (packetSize >> 16));
				workBuffer[5] = (byte)(0xff & (packetSize >> 8));
				workBuffer[6] = (byte)(0xff & packetSize);
				workBuffer[7] = (byte)type;
				headerLen += 8;
				amfObj.setSize(packetSize);
				amfObj.setType(type);
				amfObj.setTimecode(timecode);
				if (sendAbs || amfObj.getSrc() != src)
				{
					workBuffer[8] = (byte)(0xff & src);
					workBuffer[9] = (byte)(0xff & (src >> 8));
					workBuffer[10] = (byte)(0xff & (src >> 16));
					workBuffer[11] = (byte)(0xff & (src >> 24));
					headerLen += 4;
					amfObj.setSrc(src);
				}
				if (id >= 64)
				{
					int extId = id - 64;
					int basicLen = extId > 255 ? 3 : 2;
					byte[] basicHeader = new byte[basicLen];
					if (headerLen < 12)
						basicHeader[0] = (byte)(64 + (basicLen - 2));
					basicHeader[1] = (byte)(0xff & extId);
					if (basicLen == 3)
						basicHeader[2] = (byte)(0xff & (extId >> 8));
					outStream.write(basicHeader, 0, basicLen);
					outStream.write(workBuffer, 1, headerLen - 1);
					totalSize += headerLen + 1;
				}
				else
				{
					if (headerLen < 12)
						workBuffer[0] |= 0x40;
					outStream.write(workBuffer, 0, headerLen);
					totalSize += headerLen;
				}
				if (extendedTimecode)
				{
					workBuffer[0] = (byte)(0xffL & (timecode >> 24));
					workBuffer[1] = (byte)(0xffL & (timecode >> 16));
					workBuffer[2] = (byte)(0xffL & (timecode >> 8));
					workBuffer[3] = (byte)(0xffL & timecode);
					outStream.write(workBuffer, 0, 4);
					totalSize += 4;
				}
				if (packetSize > 0)
				{
					int written = 0;
					do
					{
						if (written > 0)
						{
							// continuation chunk header
							if (id >= 64)
							{
								int extId = id - 64;
								int basicLen = extId > 255 ? 3 : 2;
								workBuffer[0] = (byte)(192 + (basicLen - 2));
								workBuffer[1] = (byte)(0xff & extId);
								if (basicLen == 3)
									workBuffer[2] = (byte)(0xff & (extId >> 8));
								outStream.write(workBuffer, 0, basicLen);
								totalSize += basicLen;
							}
							else
							{
								workBuffer[0] = (byte)((0xff & id) | 0xc0);
								outStream.write(workBuffer, 0, 1);
								totalSize++;
							}
							if (extendedTimecode)
							{
								workBuffer[0] = (byte)(0xffL & (timecode >> 24));
								workBuffer[1] = (byte)(0xffL & (timecode >> 16));
								workBuffer[2] = (byte)(0xffL & (timecode >> 8));
								workBuffer[3] = (byte)(0xffL & timecode);
								outStream.write(workBuffer, 0, 4);
								totalSize += 4;
							}
						}
						int chunkLen = maxChunkSize;
						if (chunkLen > packetSize - written)
							chunkLen = packetSize - written;

						try
						{
							outStream.write(data, written, chunkLen);
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.valueOf("", 53 - -34) + ex.toString());
						}
						totalSize += chunkLen;
						written += chunkLen;
					}
					while (written != packetSize);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(169 / 53, "") + ex.toString());
			ex.printStackTrace();
		}
		return totalSize;
	}

	/**
	 * Walks a separate mode-1 cursor over all samples of the selected tracks, leaving the playback
	 * cursor alone. It logs each sample whose size is not positive or not below maxSize, then a
	 * step counter at the end. Requires an open container.
	 */
	public void debugPackets(int maxSize)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
		H264Cursor debugCursor = new H264Cursor(videoTrak, audioTrak, dataTrak, 1);
		int count = 0;
		while (true)
		{
			int size = (int)debugCursor.getSize();
			debugCursor.getTimeMillis();
			if (size <= 0 || size >= maxSize)
				logger.info(Base64.valueOf("", 27 * 39) + size + "" + maxSize);

			debugCursor.moveNextSample();
			if (debugCursor.isAtEnd())
			{
				logger.info(FileChunk.getChars(-37 - -50, "") + count);
				return;
			}
			count++;
		}
	}

	/**
	 * Builds and submits one read-ahead block. The read-ahead cursor is created on first use, as a
	 * caption cursor when a provider exists, which then also becomes the data converter. It starts
	 * after prevRequest or at the playback cursor and collects samples until their total exceeds
	 * readAheadSize or the track ends, so a block can overshoot by one sample: with 65536 and
	 * 30000-byte samples it holds three. Returns null at the end of the file.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest prevRequest)
	{
		H264ReadAheadRequest request = null;
		QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);

		if (cursorReadAhead == null)
		{
			if (captionProvider == null)
			{
				cursorReadAhead = new H264Cursor(videoTrak, audioTrak, dataTrak);
			}
			else
			{
				cursorReadAhead = new H264CursorCaptionProvider(captionProvider, captionLanguage, videoTrak, audioTrak);
				dataDataToAMFHandler = (IQTDataDataToAMF)cursorReadAhead;
			}
		}

		// continue after the previous request or from the playback cursor
		if (prevRequest != null)
			cursorReadAhead.setCurrentPosition(prevRequest.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());

		if (!cursorReadAhead.isAtEnd())
		{
			// A recycled request is cleared and keeps the data track and converter it was given
			// when created.
			if (readAheadCache.size() > 0)
			{
				request = readAheadCache.remove(0);
				request.clear();
			}
			else
			{
				request = new H264ReadAheadRequest();
				request.setDataTrack(dataTrak);
				request.setDataDataToAMFHandler(dataDataToAMFHandler);
			}
			request.setFileStream(videoFileStream);
			request.setReadAheadTrigger(readAheadTrigger);

			long totalSize = 0;
			do
			{
				long size = cursorReadAhead.getSize();
				int type = cursorReadAhead.getCurrentType();
				long sample = cursorReadAhead.getSample();
				long sampleDesc = cursorReadAhead.getSampleDesc();
				request.addPacket(type, sample, cursorReadAhead.getFileLoc(), size, sampleDesc);
				totalSize += size;
				cursorReadAhead.moveNextSample();
			}
			while (totalSize <= readAheadSize && !cursorReadAhead.isAtEnd());

			// The request records where its range ends so the next block can continue from there,
			// and is queued on the virtual host's I/O scheduler; without a stream it is not
			// queued.
			if (request != null)
			{
				request.setCursorPosition(cursorReadAhead.getCurrentPosition());
				if (stream != null)
					stream.getStreams().getVHost().getIOScheduler().executeRaw(request);
			}
		}
		return request;
	}

	/**
	 * Looks up the bytes for a sample under readAheadLock, waiting for each block's pending I/O
	 * before checking it. It tries the current block, then the prefetched next block, then a new
	 * block started at the playback cursor. A block without the sample is dropped, or kept for
	 * reuse when cacheReadAhead is set. Once a found packet lies past the block's trigger and
	 * nothing is prefetched, the next block is requested from where the current one ends, so I/O
	 * overlaps playback. Returns null when no block has the sample.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int type, long sample)
	{
		H264ReadAheadPacket packet = null;
		synchronized (readAheadLock)
		{
			found:
			{
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					packet = currReadAhead.getReadAheadPacket(type, sample);
					if (packet != null)
						break found;
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}

				currReadAhead = nextReadAhead;
				nextReadAhead = null;
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					packet = currReadAhead.getReadAheadPacket(type, sample);
					if (packet != null)
						break found;
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}

				currReadAhead = tiggerNextReadAhead(null);
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					packet = currReadAhead.getReadAheadPacket(type, sample);
					if (packet == null)
					{
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);
						currReadAhead = null;
					}
				}
			}

			// start reading the next block once the trigger point is passed
			if (packet != null && nextReadAhead == null && packet.isAfterTrigger)
				nextReadAhead = tiggerNextReadAhead(currReadAhead);
		}
		return packet;
	}

	/**
	 * Queue variant of the writer: each sample becomes an AMFPacket with its absolute timecode
	 * appended to sendQueue, so no deltas, offsets or absolute flags are handled here. Config
	 * packets precede a sample whose description changed, for audio only when the codec is AAC.
	 * Unlike the stream writer, video is skipped entirely when the stream does not receive it.
	 * Stops by the same rules, with lastWasVideo in place of videoWritten.
	 */
	public int writePackets(List<AMFPacket> sendQueue, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults resultsOfCurrentWrite, long[] totalWriteStats, FastPlaySettings fastPlaySettings)
	{	
		int totalSize = 0;
		boolean lastWasVideo = false;
		int wpCount = 0;
		long lastTC;
		
		long maxPlaylistTimecodeMillis = writeControl.getMaxTC();
		videoFileStream.setDirecton(1);

		while (true)
		{
			synchronized (lock)
			{
				// Also stops when close has cleared the playback cursor.
				if (cursor.isBreakLoop() || this.cursor == null)
					break;

				if (this.cursor.isAtEnd())
				{
					resultsOfCurrentWrite.setHitEnd(true);
					break;
				}
				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);
				
				// get the sample number for this packet
				long curSample = this.cursor.getSample();
				long curSampleDesc = getSampleDesc(this.cursor, curSample, chunkHeaderValues[0]);
				lastTC = chunkHeaderValues[2]&0xFFFFFFFFL;

				boolean send = maxPlaylistTimecodeMillis <= 0 || lastTC < maxPlaylistTimecodeMillis;
				if (!send)
					break;

				AMFPacket amfPacket;

	            switch (chunkHeaderValues[0])
	            {
					case IVHost.CONTENTTYPE_AUDIO :
						if (!stream.isReceiveAudio())
							break;
	
						if (writeControl.isSkipAudio())
							break;
	
						if (writeControl.isAudioFilter())
							break;
	
						cursor.setLastAudioTC(lastTC);
						cursor.incAudioPacketCount();

						if (audioCodec == IVHost.CODEC_AUDIO_AAC && curSampleDesc != cursor.getAudioSampleDesc())
						{
							byte[] asc = getAudioCodecConfig(curSampleDesc);
							// don't include data if config hasn't changed
							if (!cursor.compareAndSetAudioCodecConfig(asc))
							{
								amfPacket = createAudioConfigPacket(chunkHeaderValues[2], asc);
								if (amfPacket != null)
								{
									amfPacket.setAbsTimecode(lastTC);
									sendQueue.add(amfPacket);
									wpCount++;
									totalSize += amfPacket.getSize();
									totalWriteStats[0] += amfPacket.getSize();
									totalWriteStats[1] += 1;
									// The new description is stored only after a config packet was
									// queued, so an unchanged config leaves the check to repeat on
									// later samples.
									cursor.setAudioSampleDesc(curSampleDesc);
								}
							}
						}
	
						amfPacket = getFramePacket(chunkHeaderValues, curSample);
						if (amfPacket != null)
						{
							amfPacket.setAbsTimecode(lastTC);
							sendQueue.add(amfPacket);
							wpCount++;
							totalSize += amfPacket.getSize();
							resultsOfCurrentWrite.incAudioPackets();
							lastWasVideo = false;
							totalWriteStats[0] += amfPacket.getSize();
							totalWriteStats[1] += 1;
						}
						break;

					case IVHost.CONTENTTYPE_VIDEO :
						if (!stream.isReceiveVideo())
							break;

						// wait until we get a keyframe
						if (cursor.isWaitForKeyFrame())
						{
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
								break;
							
							cursor.setWaitForKeyFrame(false);
						}

						// test to see if we should send this packet
						boolean sendFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);

						if (sendFrame)
						{
							if (curSampleDesc != cursor.getVideoSampleDesc())
							{
								byte[] config = getVideoCodecConfig(curSampleDesc);
								// don't include data if config hasn't changed
								if (!cursor.compareAndSetVideoCodecConfig(config))
								{
									amfPacket = createVideoConfigPacket(chunkHeaderValues[2], config);
									if (amfPacket != null)
									{
										amfPacket.setAbsTimecode(lastTC);
										sendQueue.add(amfPacket);
										wpCount++;
										totalSize += amfPacket.getSize();
										resultsOfCurrentWrite.incVideoPackets();
										totalWriteStats[2] += amfPacket.getSize();
										totalWriteStats[3] += 1;
										cursor.setVideoSampleDesc(curSampleDesc);
									}
								}
							}
		
							cursor.setLastVideoTC(lastTC);
							cursor.incVideoPacketCount();

							amfPacket = getFramePacket(chunkHeaderValues, curSample);
							if (amfPacket != null)
							{
								amfPacket.setAbsTimecode(lastTC);
								sendQueue.add(amfPacket);
								wpCount++;
								totalSize += amfPacket.getSize();
								resultsOfCurrentWrite.incVideoPackets();
								totalWriteStats[2] += amfPacket.getSize();
								totalWriteStats[3] += 1;
								lastWasVideo = true;
							}
							break;
						}

						if (!sendFrame)
						{
							totalWriteStats[6] += (long)chunkHeaderValues[1];
							totalWriteStats[7] += 1;
						}
						break;
	
					case 15 :
					case IVHost.CONTENTTYPE_DATA :
						if(onMetadataSample >= 0 && curSample == onMetadataSample)
							break;
						
						cursor.incDataPacketCount();

						amfPacket = getFramePacket(chunkHeaderValues, curSample);
						if (amfPacket != null)
						{
							amfPacket.setAbsTimecode(lastTC);
							sendQueue.add(amfPacket);
							wpCount++;
							totalSize += amfPacket.getSize();
							resultsOfCurrentWrite.incDataPackets();
							lastWasVideo = false;
							totalWriteStats[4] += amfPacket.getSize();
							totalWriteStats[5] += 1;
						}
						break;
	            }

				resultsOfCurrentWrite.setLastTC(lastTC);

				this.cursor.moveNextSample();

				if (maxPlaylistTimecodeMillis == 0)
				{
					if (lastWasVideo || wpCount > 20)
						break;
				}
				else if (lastTC >= maxPlaylistTimecodeMillis)
					break;
			}
		}
		resultsOfCurrentWrite.setTotalSize(totalSize);

		return totalSize;
	}
	
	/**
	 * Builds the video config payload of 23, packet type 0, a zero composition time and then the
	 * avcC bytes; null config gives null. Callers set the absolute timecode on the packet
	 * afterwards.
	 */
	private final AMFPacket createVideoConfigPacket(int absTimecode, byte[] config)
	{
		AMFPacket amfPacket = null;
		if (config != null)
		{
			amfPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, 0, config.length + 5);
			byte[] d = amfPacket.getData();
			d[0] = 23;
			d[1] = 0;
			d[2] = 0;
			d[3] = 0;
			d[4] = 0;
			amfPacket.addDataEx(config, 0, 5, config.length);
		}
		return amfPacket;
	}
	
	/**
	 * Builds the audio config payload of 0xAF, packet type 0 and then the config bytes; null
	 * config gives null.
	 */
	private final AMFPacket createAudioConfigPacket(int absTimecode, byte[] config)
	{
		AMFPacket amfPacket = null;
		if (config != null)
		{
			amfPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, config.length + 2);
			byte[] d = amfPacket.getData();
			d[0] = (byte)0xAF;
			d[1] = 0;
			amfPacket.addDataEx(config, 0, 2, config.length);
		}

		return amfPacket;
	}

	/**
	 * Builds a packet for one sample from its read-ahead bytes, with five header bytes for video,
	 * audioExtraSize for audio and none for data. The first byte comes from the chunkHeaderValues
	 * field rather than outPacketInfo, so the caller must have filled that field, and the
	 * composition offset is read from the playback cursor. Returns null for a missing or empty
	 * sample, or on error.
	 */
	protected AMFPacket getFramePacket(int[] outPacketInfo, long sampleToUse)
	{
		AMFPacket amfPacket = null;

		try
		{
			int type = outPacketInfo[0];
			int size = 0;
	
			H264ReadAheadPacket rap = getReadAheadPacket(type, sampleToUse);
			if (rap != null)
				size = (int)rap.getSize();
				
			if (size > 0)
			{
				int extraSize = 5;			// Video
				if (type == IVHost.CONTENTTYPE_AUDIO)
					extraSize = audioExtraSize;
				else if (type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3)
					extraSize = 0;
				
				amfPacket = new AMFPacket(outPacketInfo[0], 0, size + extraSize);
				
				byte[] d = amfPacket.getData();

				d[0] = (byte)chunkHeaderValues[3];
				
				if (extraSize > 1)
					d[1] = 1;
				
				if (extraSize == 5)
				{
					// CTS offset
					int cts = cursor.getCTTSMillis();
					// The 24-bit composition offset is stored high byte first, so 1001 ms gives
					// 0x00, 0x03, 0xE9.
					d[2] = (byte)((cts>>16) & 0xFF);
					d[3] = (byte)((cts>>8) & 0xFF);
					d[4] = (byte)(cts & 0xFF);
				}
				
		        byte[] rapBuff = null;
		        int rapOffet = 0;
		        
				if (rap != null)
				{
					rapBuff = rap.getBuffer();
					rapOffet = rap.boffset;
				}
				
				amfPacket.addDataEx(rapBuff, rapOffet, extraSize, size);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(49 - 5, "") + ex.toString());
			ex.printStackTrace();
		}

		return amfPacket;
	}

	public int getTrackIndexVideo() {
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndexVideo) {
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio() {
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio) {
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData() {
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData) {
		this.trackIndexData = trackIndexData;
	}
	
	/**
	 * Track counts and languages come from the moov atom; a closed reader reports 0 tracks or an
	 * empty language.
	 */
	public int getTrackCountVideo()
	{
		int trackCount = 0;
		if (container != null)
			trackCount = container.getMoovAtom().getVideoTrackCount();
		return trackCount;
	}
	
	public int getTrackCountAudio()
	{
		int trackCount = 0;
		if (container != null)
			trackCount = container.getMoovAtom().getAudioTrackCount();
		return trackCount;
	}
	
	public int getTrackCountData()
	{
		int trackCount = 0;
		if (container != null)
			trackCount = container.getMoovAtom().getDataTrackCount();
		return trackCount;
	}
	
	public String getTrackLanguageAudio(int trackIndex)
	{
		String language = "";
		if (container != null)
		{
			language = container.getMoovAtom().getAudioTrackLanguage(trackIndex);
		}
		return language;
	}

	public String getTrackLanguageData(int trackIndex)
	{
		String language = "";
		if (container != null)
		{
			language = container.getMoovAtom().getDataTrackLanguage(trackIndex);
		}
		return language;
	}
	
	/**
	 * Track ids come from the tkhd atom of the n-th track of the given kind, and are -1 when the
	 * reader is closed or there is no such track.
	 */
	public long getTrackDataTrackId(int trackIndex) {
		long id = -1;
		if (container != null) {
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);

			if (trak != null)
				id = trak.getTkhdAtom().getTrackId();
		}
		return id;
	}
	public long getTrackAudioTrackId(int trackIndex) {
		long id = -1;
		if (container != null) {
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);

			if (trak != null)
				id = trak.getTkhdAtom().getTrackId();
		}
		return id;
	}
	
	public QTAtomtrak getTrackDataAtom(int trackIndex)
	{
		QTAtomtrak trak = null;
		if (container != null)
		{
			trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
		}
		return trak;
	}

	public QTAtomtrak getTrackAudioAtom(int trackIndex)
	{
		QTAtomtrak trak = null;
		if (container != null)
		{
			trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
		}
		return trak;
	}
	
	public QTAtomtrak getTrackVideoAtom(int trackIndex)
	{
		QTAtomtrak trak = null;
		if (container != null)
		{
			trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
		}
		return trak;
	}

	public long getTrackVideoTrackId(int trackIndex) {
		long id = -1;
		if (container != null) {
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);

			if (trak != null)
				id = trak.getTkhdAtom().getTrackId();
		}
		return id;
	}

	/**
	 * Width and height come from the track header, and are -1 when unavailable.
	 */
	public long getTrackVideoWidth(int trackIndex)
	{
		long width = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);

			if (trak != null)
				width = trak.getTkhdAtom().getTrackWidth();
		}
		
		return width;
	}

	public long getTrackVideoHeight(int trackIndex)
	{
		long height = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);

			if (trak != null)
				height = trak.getTkhdAtom().getTrackHeight();
		}
		
		return height;
	}
	
	public String getTrackDataCharSet() {
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String trackDataCharSet) {
		this.trackDataCharSet = trackDataCharSet;
	}


	/**
	 * Turns a text data sample into a serialized AMF list: a fixed name, then an object with an
	 * empty-string property, the track index, the language and, when present, the text. Only data
	 * tracks of type 2 are converted; other tracks return null.
	 */
	public byte[] dataDataToAMF(long time, QTAtomtrak dataTrackAtom, byte[] buff, int offset, int length)
	{
		byte[] data = null;
		
		QTAtomstbl stbl = dataTrackAtom == null ? null : dataTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		
		AMFDataList dataPacket = null;
		
		if (stbl != null && stbl.getDataTrackType() == 2)
		{
			dataPacket = new AMFDataList();
			AMFDataObj textData = new AMFDataObj();
			dataPacket.add(new AMFDataItem(Base64.valueOf("", 53*37)));
			dataPacket.add(textData);
			
			String lang = dataTrackAtom.getLanguageStr();
			textData.put(FileChunk.getChars(33*19, ""), new AMFDataItem(""));
			textData.put(Base64.valueOf("",194/32), new AMFDataItem(dataTrackAtom.getTrackIndex()));
			textData.put(Base64.valueOf("",250/69), new AMFDataItem(lang));

			// The sample starts with a 2-byte length, and the text is decoded only when that
			// length is positive and fits the remaining bytes; length 5 needs at least 7 bytes. A
			// charset that fails to decode leaves the text property out.
			if (length >= 2)
			{
				// 16-bit text length followed by the text
				int pos = 0;
				int size = BufferUtils.byteArrayToInt(buff, offset, 2);
				pos += 2;
				if (size > 0 && size <= length - pos)
				{
					String text = "";
					try
					{
						text = new String(buff, offset + pos, size, trackDataCharSet);
					} catch (Exception ex) {}
					textData.put(FileChunk.getChars(49*37, ""), new AMFDataItem(text));
				}
			}
		}
		
		if (dataPacket != null)
			data = dataPacket.serialize(0);
		
		return data;
	}


	public int getCursorType() {
		return cursorType;
	}

	public void setCursorType(int cursorType) {
		this.cursorType = cursorType;
	}


	/**
	 * PlayReady sample info for sample description 0 of the given track, read through
	 * metaFileStream; null when the track is absent.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo info = null;
		
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak trakAudio = moov.getAudioTrack(trackIndex);
			if (trakAudio != null)
			{
				info = trakAudio.getPlayReadySampleInfo(metaFileStream, 0);
			}
		}
		
		return info;
	}

	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo info = null;
		
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak trakVideo = moov.getVideoTrack(trackIndex);
			if (trakVideo != null)			
			{
				info = trakVideo.getPlayReadySampleInfo(metaFileStream, 0);
			}
		}
		
		return info;
	}
	
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		PlayReadyMediaInfo info = null;
		
		if (container.getMoovAtom() != null)
			info = container.getMoovAtom().getPlayReadyInfo();
		
		return info;
	}
	/**
	 * Reads the language list from the configured query parameter and lowercases it; a missing
	 * value or a parse failure leaves the request without language ids.
	 */
	private final TimedTextRequest buildTimedTextRequest(Map<String, String> params)
	{
		TimedTextRequest request = new TimedTextRequest();
		String language = params.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(language))
		{
			language = language.toLowerCase();
			try
			{
				request.setLanguageIDs(TimedTextRequest.parseTimedTextLanguageIDs(language));
			}
			catch (Exception e)
			{
			}
		}
		return request;
	}


	// IMediaReaderEncInfo
	public MediaReaderEncInfo getEncInfo() {
		return this.encInfo;
	}
}
