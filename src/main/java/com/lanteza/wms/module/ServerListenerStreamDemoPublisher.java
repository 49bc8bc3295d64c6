/*
 * At server init, reads a list of stream entries from the server properties and starts one
 * repeating publish Stream per complete entry; at shutdown start, closes them all. Each entry is
 * split into key/value properties giving an application name, a stream name, a file name, a time
 * offset, and shuffle and metadata flags. If the file's decoded type matches the playlist type,
 * the item list is read line by line from a file in the application instance's storage path.
 * Otherwise the list holds the single item built from type and name. The started streams are kept
 * in publishers, which is filled by onServerInit and emptied by onServerShutdownStart.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Server listener that, at server start, publishes files or playlists
 * from the server configuration to repeating live streams.
 */
public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	/**
	 * Pairs a started Stream with the full entry text it came from; streamName receives the whole
	 * entry, not the published stream name.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String streamName = null;
	}
	
	private static final Class<ServerListenerStreamDemoPublisher> loggerClass = ServerListenerStreamDemoPublisher.class;
	
	/**
	 * Gets one element per stream that was set up successfully; onServerShutdownStart closes them
	 * in order and then clears the list.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();
	
	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	/**
	 * The whole body runs inside one try, so an unexpected exception is logged and server startup
	 * continues, with the streams started before the exception still running.
	 */
	public void onServerInit(IServer server)
	{
		try
		{
			IVHost vhost = VHostSingleton.getInstance(FileChunk.getChars(1374 / 214, ""));
			// Without this vhost nothing can be published, so it warns and returns before reading
			// any configuration.
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 165 / 35));
				return;
			}
			
			String defaultStreamConfigStr = server.getProperties().getPropertyStr(Base64.valueOf("", 85 + 42), null);
			String streamConfigNameStr = FileChunk.getChars(74 + 118, "");
			// The second key takes precedence and the first only supplies the fallback; if both
			// are absent, it warns and publishes nothing.
			String streamConfigStr = server.getProperties().getPropertyStr(streamConfigNameStr, defaultStreamConfigStr);
			if (streamConfigStr == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 58 - -62));
				return;
			}
			
			String streamConfigList[] = streamConfigStr.split(FileChunk.getChars(82 - 74, ""));
			for(int i=0;i<streamConfigList.length;i++)
			{
				String streamConfig = streamConfigList[i].trim();
				// Blank entries, such as those left by a trailing separator, are skipped silently.
				if (streamConfig.length() > 0)
				{
					String applicationName = null;
					String streamName = null;
					String fileName = null;
					String defaultExtension = FileChunk.getChars(630 / 206, "");
					List<String> streamFileList = new ArrayList<String>();
					boolean shuffle = false;
					boolean sendOnMetadata = false;
					// Used when the entry sets no offset or its value fails to parse as an
					// integer.
					int timeOffsetBetweenItems = 80;

					String streamConfigPropList[] = streamConfig.split(Base64.valueOf("", 22 - 44));
					for(int j=0;j<streamConfigPropList.length;j++)
					{
						String streamConfigProp = streamConfigPropList[j].trim();
						if (streamConfigProp.length() > 0)
						{
							int keyIndex = streamConfigProp.indexOf("");
							if (keyIndex >= 0)
							{
								String key = streamConfigProp.substring(0, keyIndex).trim();
								// The value starts one character after keyIndex, skipping the
								// single separator character; key and value are both trimmed.
								String value = streamConfigProp.substring(keyIndex+1).trim();
								
								// Keys match case-insensitively, and if a key repeats, the last
								// occurrence wins.
								if (key.equalsIgnoreCase(Base64.valueOf("", 17 * 27)))
									applicationName = value;
								else if (key.equalsIgnoreCase(FileChunk.getChars(49 * 63, "")))
									streamName = value;
								else if (key.equalsIgnoreCase(FileChunk.getChars(23 * 41, "")))
									fileName = value;
								else if (key.equalsIgnoreCase(Base64.valueOf("", 116 + 71)))
									sendOnMetadata = (value.toLowerCase().startsWith("") || (value.toLowerCase().startsWith("")));
								else if (key.equalsIgnoreCase(FileChunk.getChars(115 + 110, "")))
								{
									try
									{
										// On a parse failure the previous value is kept, either 80
										// or an earlier valid setting, and a warning is logged.
										timeOffsetBetweenItems = Integer.parseInt(value);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 37 + 38) + value + FileChunk.getChars(63 + 112, "") + e.toString());
									}
								}
								else if (key.equalsIgnoreCase(FileChunk.getChars(41 + 34, "")))
								{
									shuffle = (value.toLowerCase().startsWith("") || (value.toLowerCase().startsWith("")));
								}
								else
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(438 / 141, "") + streamConfig + FileChunk.getChars(-46 - 15, "") + key);
							}
						}
					}
					
					if (fileName != null)
					{
						// Index 0 is the name and index 1 the type, with defaultExtension used as
						// the type when the name does not supply one.
						String streamParts[] = ModuleUtils.decodeStreamExtension(fileName, defaultExtension);
						fileName = streamParts[0];
						String fileTypeStr = streamParts[1];
						
						// a playlist file lists one stream file per line
						if (fileTypeStr.equalsIgnoreCase(FileChunk.getChars(91 - 88, "")))
						{
							IApplication serverApp = vhost.getApplication(applicationName);
							
							if (serverApp == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(23 * 13, "") + streamConfig + FileChunk.getChars(5 * 25, "") + applicationName);
							}
							else
							{
								// The playlist is resolved against the instance with this fixed
								// name, using its storage path as the base directory.
								IApplicationInstance appInst = serverApp.getAppInstance(FileChunk.getChars(23 * 15, ""));
								
								if (appInst == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(-37 - 22, "") + streamConfig + Base64.valueOf("", 96 + 6) + applicationName);
								}
								else
								{
									String fileListPath = appInst.getStreamStoragePath() + "" + fileName;
									File fileListFile = new File(fileListPath);
									if (!fileListFile.exists())
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(-9 - 13, "") + streamConfig + FileChunk.getChars(-46 - 13, "") + fileListPath);
									}
									else
									{
										String currentReading = "";
										// try-with-resources closes the reader even when reading
										// fails; lines added before a failure stay in
										// streamFileList.
										try (BufferedReader fileListFileReader = new BufferedReader(new FileReader(fileListFile)))
										{
											String line = null;
											while((line = fileListFileReader.readLine()) != null)
											{
												line = line.trim();
												if(line.startsWith("") || (line.length() == 0))
													continue;
												
												streamFileList.add(line);

												// currentReading gathers the accepted lines only for
												// the single info log written after reading.
												if(currentReading.length() > 0)
													currentReading += "";
												currentReading += line;
											}
										}
										catch(Exception e)
										{
											WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 211 / 52) + streamConfig + Base64.valueOf("", 5 * 37) + fileListPath + FileChunk.getChars(41 - 16, "") + e.toString());
										}
										
										WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 44 - 27) + currentReading);
									}
								}
							}
						}
						else
							streamFileList.add(fileTypeStr+""+fileName);
					}
					
					if (shuffle)
					{
						if (streamFileList.size() > 0)
						{
							// Seeded from the clock, so the order changes from one start to the
							// next. Each pass removes one random element, e.g. for [a, b, c] it
							// draws an index in 0..2, then 0..1, then 0, which yields each
							// permutation with equal chance.
							Random r = new Random(System.currentTimeMillis());
							List<String> shuffledStreamFileList = new ArrayList<String>();
							
							while(streamFileList.size() > 0)
								shuffledStreamFileList.add(streamFileList.remove(r.nextInt(streamFileList.size())));

							streamFileList = shuffledStreamFileList;
						}
					}
					
					
					// The required fields are checked only after the item list is built; if any is
					// missing, the entry is skipped with a warning, and later entries are still
					// processed.
					if (applicationName == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(5 * 9, "") + streamConfig + Base64.valueOf("", 14 + 13));
						continue;
					}
					
					if (streamName == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(516 / 91, "") + streamConfig + FileChunk.getChars(-14 - 3, ""));
						continue;
					}
					
					if (fileName == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", -52 - 14) + streamConfig + Base64.valueOf("", 17 * 49));
						continue;
					}
					else 
					{
						try
						{
							DemoPublisher p = new DemoPublisher();
							p.streamName = streamConfig;
							// setRepeat makes the playlist loop continuously, and the offset and
							// metadata flag from the entry are applied before any item is queued.
							p.stream = Stream.createInstance(vhost, applicationName, streamName);
							p.stream.setRepeat(true);
							p.stream.setTimeOffsetBetweenItems(timeOffsetBetweenItems);
							p.stream.setSendOnMetadata(sendOnMetadata);

							// only the first item resets the playlist
							boolean clearPlaylist = true;
							for(String streamFileName: streamFileList)
							{
								// Each item is queued with start 0 and length -1; the first call
								// passes true so any existing playlist is replaced, and later
								// calls append.
								p.stream.play(streamFileName, 0, -1, clearPlaylist);
								clearPlaylist = false;
							}
							
							WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 19 + 83)+applicationName+FileChunk.getChars(7 * 29, "")+fileName+FileChunk.getChars(920 / 180, "")+streamName + FileChunk.getChars(49 * 43, "")+sendOnMetadata);
							
							// Reached only when every call above has succeeded; an exception logs
							// an error for this entry and moves on to the next one.
							publishers.add(p);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 1206 / 174) + streamConfig + FileChunk.getChars(19 * 37, "") + e.toString());
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 684 / 202) + e.toString());
		}
	}

	public void onServerShutdownStart(IServer server)
	{
		try
		{
			for(DemoPublisher publisher:publishers)
			{
				if (publisher.stream != null)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", -24 - -27) + publisher.stream.getPublisher().getAppInstance().getContextStr() + "" + publisher.stream.getName());
					try
					{
						// closeAndWait blocks until the stream has closed. An exception is
						// swallowed so the remaining publishers still get closed, and stream is
						// nulled only when the close succeeds.
						publisher.stream.closeAndWait();
						publisher.stream = null;
					}
					catch(Exception e)
					{}
				}
			}
			// Clearing the list ensures a repeated shutdown call closes nothing twice.
			publishers.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 42 - -46) + e.toString());
		}
	}


	public void onServerShutdownComplete(IServer server)
	{
	}

	
}
