/*
 * Acts as a repeater-edge live receiver: it counts and drops incoming audio and data bytes, and
 * collects video bytes into one message buffer of the caller's `bufferSize`. When that buffer
 * fills, its contents are decoded as a `DvrRepeaterHolder` and the command is applied to the
 * stream's DVR packetizer, which is cast to `IDvrStreamManager`. `init` must run first to set the
 * stream, resolved stream name and packetizer name. The first video call then recreates the
 * packetizer, and `close` removes it again. `secretWarningPending` makes each of the two
 * encryption warnings below log at most once per receiver, and they share the one flag.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{

	private static final Class<DvrLiveRepeaterReceiver> loggerClass = DvrLiveRepeaterReceiver.class;
	private boolean loggingEnabled = false;
	private IMediaStream stream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;

	private boolean firstVideoData = true;
	private boolean secretWarningPending = true;

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;

		appInstance = stream.getStreams().getAppInstance();

		// The logging flag comes from the application's DVR properties, and its current value
		// (false) is the default.
		loggingEnabled = appInstance.getDvrProperties().getPropertyBoolean(Base64.valueOf("", 1152 / 179), loggingEnabled);

		streamName = this.stream.getName();
		String fullName = com.lanteza.wms.mediacaster.MediaCasterItem.parseIdString(streamName).getName();
		// When the parsed name contains the marker, it is decoded. If decoding returns null,
		// `streamName` keeps the unparsed `stream.getName()` value, not `fullName`.
		if (fullName.indexOf(Base64.valueOf("", 938 / 231)) >= 0)
		{
			String uncompressedName = com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL.decodeURLToStreamName(fullName);
			if (uncompressedName != null)
				streamName = uncompressedName;
		}
		else
			streamName = fullName;

		packetizerName = this.stream.getLiveStreamPacketizer();

		if (loggingEnabled)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(51 - 35, ""), FileChunk.getChars(99 - 74, ""), getContextStr(), streamName, packetizerName));
	}

	@Override
	public void close()
	{
		if (loggingEnabled)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 1186 / 216), FileChunk.getChars(13 * 3, ""), getContextStr()));

		super.close();

		// Runs after `super.close()` and drops the packetizer under the same name pair that `init`
		// resolved.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}

	/**
	 * Removal and re-creation happen under the map's packetizer lock, so other code taking that
	 * lock never sees the name pair half replaced. The new packetizer is marked as a repeater
	 * edge.
	 */
	private final void resetPacketizer() 
	{
		MediaStreamMap streams = stream.getStreams();
		if (loggingEnabled)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", -42 - -6), FileChunk.getChars(12 + 96, ""), getContextStr(), streamName, packetizerName));

		synchronized (streams.getLiveStreamPacketizerLock()) 
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);

			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);

			packetizer.setRepeaterEdge(true);
		}
	}

	/**
	 * Returns the bytes still needed to fill a message. For example, with bufferSize 100 and
	 * audioLevel 30 it returns 70.
	 */
	public int getAudioMissing(int bufferSize)
	{
		return (bufferSize - super.audioLevel);
	}

	public int getDataMissing(int bufferSize)
	{
		return (bufferSize - super.dataLevel);
	}

	public int getVideoMissing(int bufferSize)
	{
		return (bufferSize - super.videoLevel);
	}

	// ---- START - don't send any audio or data to player ----

	public void addAudioData(byte[] buffer, int offset, int len, int bufferSize, long timecode) 
	{
		// Only counts bytes and never stores them. With bufferSize 100, calls of 60 then 40 bring
		// the level to 100, which resets it to 0.
		super.audioLevel += len;
		if (super.audioLevel >= bufferSize)
			super.audioLevel = 0; // discard data
	}

	public void addDataData(byte[] buffer, int offset, int len, int bufferSize, long timecode) 
	{
		super.dataLevel += len;
		if (super.dataLevel >= bufferSize)
			super.dataLevel = 0; // discard data
	}

	/**
	 * The buffer is created only when null, once per message, and the write position is reset with
	 * it.
	 */
	private final void allocateVideoBuffer(int bufferSize)
	{
		// allowing non-contiguous data for whole sent packet
		if (videoBuffer == null)
		{
			videoBuffer = new byte[bufferSize];
			super.videoLevel = 0;
		}
	}

	public void addVideoData(byte[] buffer, int offset, int len, int bufferSize, long timecode) 
	{
		// reset DVR packetizer at the start of the stream
		if (firstVideoData)
		{
			resetPacketizer();
			firstVideoData = false;
		}

		allocateVideoBuffer(bufferSize);

		try
		{
			// If the copy throws (for example, when len overruns the buffer), the error is only
			// logged, and videoLevel still advances by len below.
			System.arraycopy(buffer, offset, videoBuffer, super.videoLevel, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.valueOf("", 63 * 25), FileChunk.getChars(21 * 13, ""), getContextStr(), e.toString()));
		}

		super.videoLevel += len;

		try
		{
			// A message counts as complete once the accumulated bytes reach bufferSize.
			if (super.videoLevel >= bufferSize && videoBuffer != null)
			{
				MediaStreamMap streams = stream.getStreams();

				ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);

				// Commands are applied only when the packetizer is a `DvrStreamManagerBase`, so
				// any other packetizer silently drops the message.
				if (packetizer != null && packetizer instanceof DvrStreamManagerBase)
				{
					IDvrStreamManager streamManager = (DvrStreamManagerBase)packetizer;
					streamManager.touch(System.currentTimeMillis());

					String secret = streamManager.getEncryptionRepeaterSharedSecret();

					// Decoding is attempted when the bytes don't look encrypted, or when a shared
					// secret is set. Encrypted data with no secret falls to the warning below.
					if (! DvrRepeaterHolder.sniffForEncryption(videoBuffer, 0, videoBuffer.length) || ! StringUtils.isEmpty(secret))
					{
						DvrRepeaterHolder holder = DvrRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length, secret);

						// A null holder means decoding failed, and that is reported only when a
						// secret was configured.
						if (holder != null)
						{
							String bufferStreamName = holder.getVersionedStreamName();

							if (loggingEnabled)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(39 * 49, ""), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(holder.getRepeaterType()), holder));

							// Dispatches on the repeater type code. Codes not listed here are
							// ignored.
							switch(holder.getRepeaterType())
							{
							case 3:
								streamManager.resetStream();
								break;
							case 4:
								streamManager.initialManifest(bufferStreamName, holder.getManifest());
								break;
							case 5:
								streamManager.addManifestEntries(bufferStreamName, holder.getManifestEntries());
								break;
							case 6:
								
								DvrManifestEntryRangeGroup fpPurge = holder.getEntryRanges();
								if (loggingEnabled)
									WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(59 - 32, ""), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(holder.getRepeaterType()), fpPurge));
							
								streamManager.purgeManifestEntries(bufferStreamName, fpPurge);
								break;
							case 8:
								streamManager.initialManifestEnd(bufferStreamName);
								break;
							case 7:
								streamManager.stateChange(bufferStreamName, holder.getState());
								break;

							case 100:
								String msg = holder.getRepeaterMessage();

								// One message value replaces the packetizer in the same way as
								// `resetPacketizer`, and another adds a heartbeat item.
								if (msg.equals(FileChunk.getChars(13 - 15, "")))
								{
									synchronized (streams.getLiveStreamPacketizerLock()) 
									{
										streams.removeLiveStreamPacketizer(streamName, packetizerName);

										ILiveStreamPacketizer newStreamManager = streams.getLiveStreamPacketizer(streamName, packetizerName, true);

										newStreamManager.setRepeaterEdge(true);

										streamManager = (IDvrStreamManager)newStreamManager;
									}
								}
								else if (msg.equals(FileChunk.getChars(203 / 63, "")))
									streamManager.addRepeaterHeartBeatItem();
								break;
							}
						}
						else if (secretWarningPending && ! StringUtils.isEmpty(secret))
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.valueOf("", 57 * 47), Base64.valueOf("", 241 / 52), getContextStr(), FileChunk.getChars(560 / 92, "")));
							secretWarningPending = false;
						}
					}
					else if (secretWarningPending)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.valueOf("", -8 - 6), Base64.valueOf("", 33 - 32), getContextStr(), Base64.valueOf("", 59 - 55)));
						secretWarningPending = false;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(-29 - 41, "") + e.toString());
			e.printStackTrace();
		}

		// Runs after every full message, whether or not it was applied, so the next call allocates
		// a fresh buffer starting at offset 0.
		if (super.videoLevel >= bufferSize)
		{
			super.videoLevel = 0;
			videoBuffer = null;
		}
	}

	// ---- END - don't send any audio or data to player ----

	public String getContextStr()
	{
		String streamNameStr = null;

		if (appInstance != null)
			streamNameStr = appInstance.getApplication().getName() + ""+ appInstance.getName() + "" + streamName;
		else
			streamNameStr = Base64.valueOf("", -46 - -32) + streamName;

		return streamNameStr;
	}

}
