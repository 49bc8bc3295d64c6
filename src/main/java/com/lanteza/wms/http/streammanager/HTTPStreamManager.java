/*
 * Serves a stream-management web page for a virtual host and carries out the actions submitted
 * from it. Each action request starts media caster streams, stops a stream, resets a media caster
 * or removes a stream name group. The warnings and info lines it produces go into a
 * NextLoadMessages object, which is stored in pendingMessages under a counter id before the
 * browser is redirected with 302. The next page load removes that entry by id and shows it above
 * the generated list of applications, instances, streams and name groups. That list is inserted
 * into an HTML template that is read once and cached in responseTemplate.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringEscapeUtils;

public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Pairs with htmlEntities by index: a character found at position i of this array is replaced
	 * by entry i of htmlEntities.
	 */
	private static final char[] htmlSpecialChars = {};
	private static final String[] htmlEntities = { FileChunk.getChars(6, ""), FileChunk.getChars(36, ""), FileChunk.getChars(-38, ""), FileChunk.getChars(3, "") };

	/**
	 * Cached page template shared by all requests; it is filled from the resource stream on the
	 * first page render and reused afterwards.
	 */
	private String responseTemplate = null;
	/**
	 * Source of message ids; it is only incremented while holding the pendingMessages monitor, so
	 * each stored message set gets a distinct key until the int wraps past Integer.MAX_VALUE.
	 */
	private int messageCounter = 0;
	/**
	 * Messages waiting to be shown, keyed by the decimal string of messageCounter; an entry leaves
	 * only when a page load presents its id, and every access synchronizes on this map.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();

	/**
	 * Works in two passes: characters listed in htmlSpecialChars become their paired entity, then
	 * commons-lang escapeHtml runs over the whole result, so with no table match "a<b" comes out
	 * as "a&lt;b". A null argument throws NullPointerException at str.length().
	 */
	public static String HTMLEncode(String str)
	{
		StringBuffer filtered = new StringBuffer();
		for (int i = 0; i < str.length(); ++i)
		{
			boolean bNew = true;
			char ch = str.charAt(i);
			for (int ci = 0; ci < htmlSpecialChars.length; ci++)
			{
				if (htmlSpecialChars[ci] == ch)
				{
					filtered.append(htmlEntities[ci]);
					bNew = false;
					break;
				}
			}
			if (bNew)
			{
				filtered.append(ch);
			}
		}
		return StringEscapeUtils.escapeHtml(filtered.toString());
	}

	/**
	 * Looks up the application and its instance while holding the vhost application write lock. A
	 * missing application or instance adds one warning and returns null. Any exception is logged
	 * and also yields null, so callers only need the null check.
	 */
	private final IApplicationInstance acquireAppInstance(NextLoadMessages nextLoadMessages, IVHost vhost, String appName, String appInstName)
	{
		// get the new app instance
		IApplicationInstance appInstObj = null;
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		// The write lock is taken before getApplication so the lookup and touch() happen together
		// under the same lock.
		appLock.writeLock().lock();
		try
		{
			IApplication appObj = vhost.getApplication(appName);
			if (appObj == null)
			{
				nextLoadMessages.addWarning(FileChunk.getChars(3, "") + appName);
			}
			else
			{
				appInstObj = appObj.getAppInstance(appInstName);
				if (appInstObj != null)
				{
					appInstObj.touch();
				}
				else
				{
					nextLoadMessages.addWarning(Base64.valueOf("", 5) + appName + "" + appInstName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-72, "") + e.toString());
		}
		finally
		{
			// Unlocking in finally keeps an exception from leaving the vhost application lock
			// held.
			appLock.writeLock().unlock();
		}
		
		return appInstObj;
	}

	/**
	 * Authentication runs first and a failed check returns at once. A non-empty request type runs
	 * one action and always ends in a 302 redirect. Otherwise the requested classpath resource is
	 * served, and one particular page is filled in from the template.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String fullPath = getPath(req, false);
		String requestedPath = getPath(req, true);

		if (requestedPath.length() > 0 && !requestedPath.equals(""))
		{
			// urlPath is fullPath with the requested part cut from its end; a 20-character
			// fullPath with an 8-character requestedPath gives its first 12 characters.
			String urlPath=fullPath.substring(0, fullPath.length()-requestedPath.length());

			String extrasPart = "";
			int requestTypeStart = requestedPath.indexOf("");

			// Text after the separator becomes extrasPart, which later supplies the message id;
			// requestedPath keeps only the part before it.
			if (requestTypeStart >= 0)
			{
				extrasPart = requestedPath.substring(requestTypeStart + 1);
				requestedPath = requestedPath.substring(0, requestTypeStart);
			}

			if (!requestedPath.startsWith(""))
				requestedPath = "" + requestedPath;

			String requestType = "";

			// For this path the body is parsed so form fields can be read as parameters, the
			// request type comes from a parameter, and requestedPath is replaced.
			if (requestedPath.startsWith(FileChunk.getChars(65, "")))
			{
				req.parseBodyForParams(true);

				requestType = req.getParameter(Base64.valueOf("", 1121));

				requestedPath = FileChunk.getChars(333, "");
			}
			// Normalizing null to "" lets the length check below treat a missing type as "serve a
			// page".
			if (requestType == null)
				requestType = "";

			NextLoadMessages nextLoadMessages = null;

			if (requestType.length() > 0)
			{
				if (requestType.equals(FileChunk.getChars(76, "")))
				{
					String fullAppName = req.getParameter(FileChunk.getChars(3, ""));
					String appName = fullAppName;
					String appInstName = Base64.valueOf("", 95);
					String mediaCasterName = req.getParameter(Base64.valueOf("", 135));
					String sourceStreamName = req.getParameter(FileChunk.getChars(315, ""));
					
					// All three parameters are required; if one is missing nothing runs,
					// nextLoadMessages stays null and the redirect carries an empty message id.
					if (appName != null && mediaCasterName != null && sourceStreamName != null)
					{
						// An application name containing the separator is split into application
						// and instance; otherwise the default instance name set above is kept.
						int instNameSep = appName.indexOf("");
						if (instNameSep >= 0)
						{
							appInstName = appName.substring(instNameSep + 1);
							appName = appName.substring(0, instNameSep);
						}

						// get the new app instance
						nextLoadMessages = new NextLoadMessages();
						IApplicationInstance appInstObj = acquireAppInstance(nextLoadMessages, vhost, appName, appInstName);
						if (appInstObj != null)
						{
							MediaStreamMap sourceStreamMap = appInstObj.getStreams();
							boolean bCreate = true;

							String playType = FileChunk.getChars(48, "");

							if (sourceStreamName != null)
							{
								String tmpSourceStreamName = sourceStreamName;
								// An alias that resolves to null produces a warning and later
								// clears bCreate, so no media caster is contacted.
								sourceStreamName = ((ApplicationInstance) appInstObj).internalResolvePlayAlias(sourceStreamName);
								if (sourceStreamName == null)
									nextLoadMessages.addWarning(Base64.valueOf("", 91) + tmpSourceStreamName + "");
							}

							List<String> streamList = new ArrayList<String>();

							if (sourceStreamName != null)
							{
								// decodeStreamExtension returns the bare stream name at index 0
								// and its extension at index 1.
								String streamInfo[] = ModuleUtils.decodeStreamExtension(sourceStreamName, playType);
								String streamName = streamInfo[0];
								String streamExt = streamInfo[1];

								boolean specialStreamDir = streamName.indexOf(FileChunk.getChars(4, "")) >= 0;
								int instNameSep2 = streamName.indexOf("");
								// Unless the name contains the special-directory marker,
								// everything from the separator on is dropped.
								if (!specialStreamDir && instNameSep2 >= 0)
								{
									streamName = streamName.substring(0, instNameSep2);
								}

								int contentType = appInstObj.getMediaReaderContentType(streamExt);
								// Content type 2 is handled as a media list: every video rendition
								// of its first segment that is not audio-only becomes a separate
								// stream to start. Those renditions are also grouped under
								// streamName in the instance's stream map. Any other type starts a
								// single stream built from extension plus name.
								if (contentType == 2)
								{
									try
									{
										MediaList mediaList = MediaListUtils.parseMediaList(appInstObj, streamName, streamExt, null);
										if (mediaList == null)
										{
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.valueOf("", 3) + appInstObj.getContextStr() + FileChunk.getChars(81, ""));
										}
										else
										{
											MediaListSegment mediaListSegment = mediaList.getFirstSegment();
											if (mediaListSegment == null)
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.valueOf("", -18) + appInstObj.getContextStr() + Base64.valueOf("", 106));
											else
											{
												List<MediaListRendition> renditions = mediaListSegment.getRenditions();
												
												// With no renditions only a log warning is written;
												// streamList stays empty, so the start loop below
												// does nothing.
												if (renditions.size() <= 0)
												{
													WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.valueOf("", 67) + appInstObj.getContextStr() + FileChunk.getChars(4, ""));
												}
												else
												{
													MediaStreamMapGroup streamMapGroup = new MediaStreamMapGroup();
													streamMapGroup.setName(streamName);
													streamMapGroup.setMediaList(mediaList);
													for (MediaListRendition rendition : renditions)
													{
														int type = rendition.getType();
														if (type == IVHost.CONTENTTYPE_VIDEO && !rendition.isWowzaAudioOnly())
														{
															String renditionName = rendition.getName();
															// The contains check keeps a rendition name from
															// being listed, grouped or started twice.
															if (!streamList.contains(renditionName))
															{
																streamList.add(renditionName);
																streamMapGroup.add(renditionName);
															}
														}
													}
													sourceStreamMap.addNameGroup(streamMapGroup);
												}
											}
										}
									}
									catch (Exception e)
									{
										// Parse and grouping errors are only logged; rendition
										// names already added to streamList stay there and are
										// still started below.
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.valueOf("", 122) + appInstObj.getContextStr() + Base64.valueOf("", 63) + e.toString());
									}
								}
								else
									streamList.add(streamExt + "" + streamName);
							}
							else
								bCreate = false;

							// bCreate is false only when the source alias did not resolve.
							if (bCreate)
							{
								MediaCasterStreamManager mediaCasterStreamManger = appInstObj.getMediaCasterStreams().getStreamManager();

								// An unknown media caster name gives one warning and no stream is
								// started.
								if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
									nextLoadMessages.addWarning(Base64.valueOf("", 3) + appInstObj.getContextStr() + Base64.valueOf("", 125) + mediaCasterName);
								else
								{
									try
									{
										for (String streamName : streamList)
										{
											// Each stream reports its own success as info or
											// failure as warning; an exception ends the loop, so
											// later streams in the list are not attempted.
											if (mediaCasterStreamManger.startStream(streamName, mediaCasterName))
												nextLoadMessages.addInfo(FileChunk.getChars(169, "") + appInstObj.getContextStr() + FileChunk.getChars(5, "") + streamName);
											else
												nextLoadMessages.addWarning(FileChunk.getChars(84, "") + appInstObj.getContextStr() + Base64.valueOf("", -52) + streamName);
										}
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.valueOf("", 13) + appInstObj.getContextStr() + Base64.valueOf("", 25) + e.toString());
									}
								}
							}
						}
					}
				}
				else if (requestType.equals(Base64.valueOf("", 481)))
				{
					String fullAppName = req.getParameter(FileChunk.getChars(109, ""));
					String appName = req.getParameter(Base64.valueOf("", -32));
					String appInstName = Base64.valueOf("", 4);
					String streamName = req.getParameter(FileChunk.getChars(1995, ""));
					// Stop action: the stream name is decoded and cut at the separator in the same
					// way as for the start action, then stopStream's result picks info or warning.
					if (appName != null && streamName != null)
					{
						int instNameSep = appName.indexOf("");
						if (instNameSep >= 0)
						{
							appInstName = appName.substring(instNameSep + 1);
							appName = appName.substring(0, instNameSep);
						}

						// get the new app instance
						nextLoadMessages = new NextLoadMessages();
						IApplicationInstance appInstObj = acquireAppInstance(nextLoadMessages, vhost, appName, appInstName);
						if (appInstObj != null)
						{
							String playType = Base64.valueOf("", 27);
							String streamInfo[] = ModuleUtils.decodeStreamExtension(streamName, playType);
							streamName = streamInfo[0];
							String streamExt = streamInfo[1];

							boolean specialStreamDir = streamName.indexOf(Base64.valueOf("", 225)) >= 0;
							int instNameSep2 = streamName.indexOf("");
							if (!specialStreamDir && instNameSep2 >= 0)
							{
								streamName = streamName.substring(0, instNameSep2);
							}

							MediaCasterStreamManager mediaCasterStreamManger = appInstObj.getMediaCasterStreams().getStreamManager();
							if (mediaCasterStreamManger.stopStream(streamName))
								nextLoadMessages.addInfo(Base64.valueOf("", 8) + appInstObj.getContextStr() + Base64.valueOf("", -15) + streamName);
							else
								nextLoadMessages.addWarning(FileChunk.getChars(-11, "") + appInstObj.getContextStr() + Base64.valueOf("", 135) + streamName);
						}
					}
				}
				else if (requestType.equals(FileChunk.getChars(6, "")))
				{
					String fullAppName = req.getParameter(Base64.valueOf("", 3));
					String appName = req.getParameter(FileChunk.getChars(4, ""));
					String appInstName = Base64.valueOf("", 11);
					String streamName = req.getParameter(FileChunk.getChars(3, ""));
					if (appName != null && streamName != null)
					{
						int instNameSep = appName.indexOf("");
						if (instNameSep >= 0)
						{
							appInstName = appName.substring(instNameSep + 1);
							appName = appName.substring(0, instNameSep);
						}

						// get the new app instance
						nextLoadMessages = new NextLoadMessages();
						IApplicationInstance appInstObj = acquireAppInstance(nextLoadMessages, vhost, appName, appInstName);
						if (appInstObj != null)
						{
							String playType = Base64.valueOf("", 6);
							String streamInfo[] = ModuleUtils.decodeStreamExtension(streamName, playType);
							streamName = streamInfo[0];
							String streamExt = streamInfo[1];

							// Reset action: the media caster entry is found by the decoded name
							// without cutting at the separator, and forceReset is called on it.
							MediaCasterStreamItem tmpMediaCaster = appInstObj.getMediaCasterStreams().getMediaCaster(streamName);
							if (tmpMediaCaster == null)
								nextLoadMessages.addWarning(FileChunk.getChars(6, "") + appInstObj.getContextStr() + FileChunk.getChars(-4, "") + streamName);
							else
							{
								tmpMediaCaster.getMediaCaster().forceReset();
								nextLoadMessages.addInfo(Base64.valueOf("", 3) + appInstObj.getContextStr() + FileChunk.getChars(-1, "") + streamName);
							}
						}
					}
				}
				else if (requestType.equals(FileChunk.getChars(333, "")))
				{
					String fullAppName = req.getParameter(Base64.valueOf("", 18));
					String appName = req.getParameter(Base64.valueOf("", 6));
					String appInstName = Base64.valueOf("", 129);
					String streamName = req.getParameter(Base64.valueOf("", 125));
					if (appName != null && streamName != null)
					{
						String playType = FileChunk.getChars(495, "");
						String streamInfo[] = ModuleUtils.decodeStreamExtension(streamName, playType);
						streamName = streamInfo[0];
						String streamExt = streamInfo[1];

						// A name that is not a number leaves index at -1, and that value is still
						// passed to removeNameGroup.
						int index = -1;
						try
						{
							index = Integer.parseInt(streamName);
						}
						catch (Exception e)
						{
						}

						int instNameSep = appName.indexOf("");
						if (instNameSep >= 0)
						{
							appInstName = appName.substring(instNameSep + 1);
							appName = appName.substring(0, instNameSep);
						}
						nextLoadMessages = new NextLoadMessages();

						// get the new app instance
						IApplicationInstance appInstObj = acquireAppInstance(nextLoadMessages, vhost, appName, appInstName);

						if (appInstObj != null)
						{
							// Remove the stream name group
							MediaStreamMapGroup mapGroup = appInstObj.getStreams().removeNameGroup(index);
							// Only a removed group produces a message; otherwise the stored
							// message set is empty.
							if (mapGroup != null)
								nextLoadMessages.addInfo(Base64.valueOf("", 3) + appInstObj.getContextStr() + FileChunk.getChars(6, "") + mapGroup.getName());
						}
					}
				}

				String messageID = "";
				if (nextLoadMessages != null)
				{
					// The increment, put and id build share one lock, so two concurrent actions
					// cannot store under the same key; the third stored set, for example, is keyed
					// "3".
					synchronized (pendingMessages)
					{
						messageCounter++;
						pendingMessages.put(messageCounter + "", nextLoadMessages);
						messageID = FileChunk.getChars(3, "") + messageCounter;
					}
				}

				// The redirect sends the browser back to the page with the message id, so a reload
				// fetches the page instead of re-sending the action.
				resp.setResponseCode(302);
				resp.setHeader(FileChunk.getChars(4, ""), "" + urlPath + FileChunk.getChars(96, "") + messageID);
				return;
			}

			try
			{
				// A requested resource that does not exist is replaced by a fixed fallback path
				// before the stream is opened.
				if (getClass().getResource(Base64.valueOf("", 2709) + requestedPath) == null)
					requestedPath = FileChunk.getChars(4, "");

				InputStream in = getClass().getResourceAsStream(Base64.valueOf("", 221) + requestedPath);
				BufferedInputStream bis = new BufferedInputStream(in);
				OutputStream out = resp.getOutputStream();

				// Only this page is built dynamically; all other resources are copied byte for
				// byte in the else branch.
				if (requestedPath.equals(FileChunk.getChars(5, "")))
				{
					Map<String, String> args = HTTPUtils.splitQueryStr(extrasPart);
					String messageID = args.get(Base64.valueOf("", 3));

					String warningsStr = null;
					String infoStr = null;

					NextLoadMessages nextLoadMessages2 = null;
					synchronized (pendingMessages)
					{
						// Removing the entry means each message set is shown once; an unknown or
						// missing id yields null and no message block.
						nextLoadMessages2 = pendingMessages.remove(messageID);
					}

					String htmlData = null;

					// The template is read from the stream on the first page render only; later
					// renders open the resource but use the cached string.
					if (responseTemplate == null)
					{
						byte[] buf = new byte[4096];
						int byteCount;
						ByteArrayOutputStream bs = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(bs);
						while ((byteCount = bis.read(buf)) >= 0)
							dos.write(buf, 0, byteCount);

						responseTemplate = new String(bs.toByteArray(), Base64.valueOf("", 1431));
					}

					htmlData = responseTemplate;

					StringBuffer streamListHTML = new StringBuffer();

					if (nextLoadMessages2 != null)
					{
						// Warnings are logged and placed before the info lines; both strings were
						// already HTML-encoded when they were added.
						if (nextLoadMessages2.warnings != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.valueOf("", 5) + nextLoadMessages2.warnings);
							streamListHTML.append(Base64.valueOf("", 166) + nextLoadMessages2.warnings + Base64.valueOf("", 52));
						}
						if (nextLoadMessages2.infos != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.valueOf("", -35) + nextLoadMessages2.infos);
							streamListHTML.append(Base64.valueOf("", 1007) + nextLoadMessages2.infos + Base64.valueOf("", 2703));
						}
					}

					String hostName = vhost.getName();
					String hostNameEnc = HTMLEncode(hostName);

					streamListHTML.append(FileChunk.getChars(171, ""));

					List<String> appNames = vhost.getApplicationNames();
					List<String> appFolderList = vhost.getApplicationFolderNames();
					// Each application folder is listed. A folder whose application is missing or
					// has no live instance gets the alternate block near the end of the loop
					// instead.
					for (String appFolder : appFolderList)
					{
						String appFolderEnc = HTMLEncode(appFolder);
						boolean appAdded = false;

						IApplication app = vhost.getApplication(appFolder);
						if (app != null)
						{
							List<String> appInstList = app.getAppInstanceNames();
							for (String appInst : appInstList)
							{
								String appInstEnc = HTMLEncode(appInst);

								IApplicationInstance appInstance = app.getAppInstance(appInst);
								// Instance names whose instance lookup returns null are skipped
								// and do not count toward appAdded.
								if (appInstance == null)
									continue;

								appAdded = true;

								streamListHTML.append(FileChunk.getChars(1395, "") + appFolderEnc + "" + appInstEnc + Base64.valueOf("", 1479));

								MediaCasterStreamManager mediaCasterStreamManger = appInstance.getMediaCasterStreams().getStreamManager();

								MediaStreamMap mediaStreamMap = appInstance.getStreams();

								// Keeping property so it's always outputted in a sorted order...
								Set<String> streamProperties = new TreeSet<String>(mediaCasterStreamManger.getStreamList());

								boolean isFirst = true;
								for (String streamName : streamProperties)
								{
									// The stream header is written only before the first stream,
									// so an instance without media caster streams gets no header.
									if (isFirst == true)
									{
										streamListHTML.append(Base64.valueOf("", 3));
										isFirst = false;
									}

									// Every host, application, instance and stream name is passed
									// through HTMLEncode before it goes into the markup.
									String streamNameEnc = HTMLEncode(streamName);

									streamListHTML.append(FileChunk.getChars(23, "") + streamNameEnc + Base64.valueOf("", 3) + hostNameEnc + Base64.valueOf("", 180) + appFolderEnc + "" + appInstEnc + Base64.valueOf("", 903) + streamNameEnc + FileChunk.getChars(3249, "") + hostNameEnc + Base64.valueOf("", -46) + appFolderEnc + ""
											+ appInstEnc + FileChunk.getChars(-18, "") + streamNameEnc + Base64.valueOf("", 5));
								}

								Set<MediaStreamMapGroup> nameGroups = mediaStreamMap.getNameGroups();
								if (nameGroups != null)
								{
									// The name-group header is written once, before the first
									// group, and only when getNameGroups returns a non-null set.
									boolean bAddNewMapBR = true;
									for (MediaStreamMapGroup nameGroup : nameGroups)
									{
										if (bAddNewMapBR)
										{
											streamListHTML.append(FileChunk.getChars(198, ""));
											bAddNewMapBR = false;
										}

										streamListHTML.append(Base64.valueOf("", 190));
										streamListHTML.append(Base64.valueOf("", -14) + HTMLEncode(nameGroup.getName()) + Base64.valueOf("", 3127) + hostNameEnc + FileChunk.getChars(36, "") + appFolderEnc + "" + appInstEnc + Base64.valueOf("", 875)
												+ HTMLEncode(nameGroup.getName()) + FileChunk.getChars(137, "") + nameGroup.getId() + FileChunk.getChars(4, ""));

										// Each group lists all its member stream names, encoded
										// one by one.
										for (String streamName : nameGroup.getNames())
											streamListHTML.append(FileChunk.getChars(17, "") + HTMLEncode(streamName) + Base64.valueOf("", 10));

										streamListHTML.append(FileChunk.getChars(17, ""));
									}
								}
								streamListHTML.append(Base64.valueOf("", 6) + hostNameEnc + FileChunk.getChars(9, "") + appFolderEnc + "" + appInstEnc + FileChunk.getChars(116, ""));
							}
						}
						if (appAdded == false)
						{
							streamListHTML.append(Base64.valueOf("", 115) + appFolderEnc + Base64.valueOf("", -16));
							streamListHTML.append(Base64.valueOf("", 4) + hostNameEnc + FileChunk.getChars(5, "") + appFolderEnc + FileChunk.getChars(-69, ""));
						}
					}

					streamListHTML.append(Base64.valueOf("", 5));

					// The placeholder in the template is replaced by the generated markup, and the
					// result is written as bytes in the platform default charset.
					htmlData = htmlData.replace(FileChunk.getChars(-77, ""), streamListHTML.toString());
					out.write(htmlData.getBytes());
				}
				else
				{
					// Non-template resources are streamed through in 4096-byte chunks.
					byte[] buf = new byte[4096];
					int byteCount;
					while ((byteCount = bis.read(buf)) >= 0)
						out.write(buf, 0, byteCount);
				}
			}
			catch (Exception e)
			{
				// A failure is logged and its stack trace printed; any output already written
				// stays in the response.
				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.valueOf("", 4) + e.toString());

				e.printStackTrace();
			}
		}
		else
		{
			// An empty requested path is answered with a redirect whose location is fullPath
			// followed by a fixed suffix.
			resp.setResponseCode(302);
			String path = (requestedPath.length() <= 0 ? fullPath + "" : "") + Base64.valueOf("", 69);
			resp.setHeader(FileChunk.getChars(6, ""), path);
		}
	}

	/**
	 * Collects the messages of one action as two strings, warnings and infos; null means nothing
	 * of that kind was added, and each new message is joined to the previous ones with a
	 * separator.
	 */
	class NextLoadMessages
	{
		String warnings = null;
		String infos = null;

		final void addWarning(String msg)
		{
			// Messages are HTML-encoded when they are added, so the page inserts them without
			// escaping them again.
			String msgEnc = HTMLEncode(msg);
			if (warnings == null)
				warnings = msgEnc;
			else
				warnings = warnings + Base64.valueOf("", 5) + msgEnc;
		}

		final void addInfo(String msg)
		{
			String msgEnc = HTMLEncode(msg);
			if (infos == null)
				infos = msgEnc;
			else
				infos = infos + Base64.valueOf("", 83) + msgEnc;
		}
	}
}
