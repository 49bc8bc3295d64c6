/*
 * Reads an XML media list through a random-access reader and turns its audio and video elements
 * into renditions of a single MediaList segment. init creates the reader and the log context
 * string. open, under the inherited lock, closes any previous reader, opens it and then calls
 * readMediaList. readMediaList resets mediaList before parsing, so getMediaList reflects the most
 * recent read. setProperties can change the reader class and the size limit, but the reader class
 * only affects readers created by a later init.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaListReaderSMIL extends MediaListReaderBase
{
	private static final Class<MediaListReaderSMIL> logClass = MediaListReaderSMIL.class;

	/**
	 * Default size limit in bytes (1048576, that is 1 MiB); readMediaList refuses larger files.
	 */
	public static final long MAXFILELENGTH = 1048576L;

	protected MediaList mediaList = new MediaList();
	protected IRandomAccessReader fileStream = null;
	/**
	 * Class name passed to RandomAccessReaderFactory in init; setProperties may replace it.
	 */
	protected String randomAccessReaderClass = FileChunk.getChars(27 * 47, "");
	/**
	 * Suppresses repeated open-failure warnings: it is set by the first failure and cleared by the
	 * next successful open.
	 */
	protected boolean errorReported = false;
	/**
	 * Per-instance size limit, starting at MAXFILELENGTH and overridable through setProperties.
	 */
	protected long maxFileLength = MAXFILELENGTH;
	/**
	 * Built in init from the application context and the extension, and used as a prefix in log
	 * messages.
	 */
	protected String contextStr = "";

	public MediaListReaderSMIL()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String baseName, String mediaExtension, IHTTPStreamerSession httpSession)
	{
		super.init(appInstance, stream, basePath, baseName, mediaExtension, httpSession);

		// The reader is created here from the field values current at this moment, so
		// randomAccessReaderClass must be set before init to take effect.
		fileStream = RandomAccessReaderFactory.createInstance(super.appInstance, randomAccessReaderClass, super.basePath, super.mediaName,
				super.mediaExtension, super.stream);

		contextStr = appInstance.getContextStr() + "" + mediaExtension;
		mediaList.setName(mediaExtension);

	}

	public void open(String streamName, String query)
	{
		synchronized (lock)
		{
			// Reopening closes the current reader first, so one instance never holds two open
			// handles.
			if (fileStream.isOpen())
				this.close();

			boolean isOpen = false;

			try
			{
				fileStream.open();
				errorReported = false;
				isOpen = true;
			}
			catch (Exception ex)
			{
				// Only the first failure in a run of failed opens is logged; later ones just keep
				// the flag set.
				if (!errorReported)
					WMSLoggerFactory.getLogger(logClass).log(Level.WARN, Base64.valueOf("", 566 / 94) + ex.toString(), null,
							Base64.valueOf("", 127 - 30), "", 404, mediaName);
				errorReported = true;
			}

			// When the open fails, readMediaList is not called, so mediaList keeps whatever the
			// previous read left in it.
			if (isOpen && fileStream != null)
				readMediaList();
		}
	}

	public void close()
	{
		synchronized (lock)
		{
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				// Close failures are logged, not rethrown, so callers such as open continue
				// normally.
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(122 - 50, "") + contextStr + FileChunk.getChars(379 / 55, "") + e.toString());
			}
		}
	}

	public boolean isOpen()
	{
		// Before init the reader is null, and this reports closed instead of throwing.
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	public void setProperties(WMSProperties properties)
	{
		randomAccessReaderClass = properties.getPropertyStr(Base64.valueOf("", 29 * 25), randomAccessReaderClass);
		maxFileLength = properties.getPropertyLong(FileChunk.getChars(27 * 55, ""), maxFileLength);
	}

	public String getPath()
	{
		// Requires init to have run; with a null reader this throws NullPointerException.
		return fileStream.getPath();
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	/**
	 * DOM getAttribute returns an empty string for an absent attribute, so absent and empty
	 * attributes both come back as null.
	 */
	protected String getAttributeCheckEmpty(Element element, String name)
	{
		String attrStr = element.getAttribute(name);
		if(attrStr != null && attrStr.length() <= 0)
		{
			attrStr = null;
		}
		return attrStr;
	}

	protected Map<String, String> getSMILParams(XPath xPath, Node itemNode)
	{
		// Keys are lower-cased before storing, so callers look values up by lower-case names; for
		// a duplicate name the last value wins.
		Map<String, String> paramsMap = new HashMap<>();

		try
		{
			// The XPath expression is evaluated relative to itemNode, so only nodes under that
			// media element are collected.
			XPathExpression xPathExp = xPath.compile(FileChunk.getChars(7 * 3, ""));
			NodeList nodeList = (NodeList) xPathExp.evaluate(itemNode, XPathConstants.NODESET);
			for (int count = 0; count < nodeList.getLength(); count++)
			{
				// Each match is cast to Element; a non-element throws, and the empty catch then
				// returns the pairs gathered so far.
				Element element = (Element) nodeList.item(count);
				String nameStr = getAttributeCheckEmpty(element, FileChunk.getChars(50 + 42, ""));
				String valueStr = getAttributeCheckEmpty(element, FileChunk.getChars(3 - 63, ""));
				if(nameStr != null && valueStr != null)
					paramsMap.put(nameStr.toLowerCase(), valueStr);
			}
		}
		catch (Exception e)
		{}
		// Any failure yields a partial or empty map rather than an exception.
		return paramsMap;
	}

	protected long parseClockValue(String clockStr)
	{
		long lclockTime = 0;
		if(clockStr != null)
		{
			clockStr = clockStr.trim();
			if(clockStr.toLowerCase().endsWith(""))
			{
				String numberStr = clockStr.substring(0, clockStr.length() - 1);
				double dclockTime = 0;
				try
				{
					dclockTime = Double.parseDouble(numberStr);
				}
				catch (Exception e)
				{}
				// Seconds are scaled to milliseconds and rounded, so 0.0004 s becomes 0 and 2.5 s
				// becomes 2500.
				lclockTime = Math.round(dclockTime * 1000.0);
			}
			else if(clockStr.indexOf("") >= 0)
			{
				// Example: fields 1, 02 and 03.5 give 3.5 + 2×60 + 1×3600 = 3723.5 s, which
				// becomes 3723500 ms.
				String[] clockFields = clockStr.trim().split("");
				double dclockTime = 0;
				// fields are read from the last: seconds, then minutes, then hours
				for (int i = clockFields.length - 1; i >= 0; i--)
				{
					String numberStr = clockFields[i].trim();
					double dvalue = 0;
					try
					{
						dvalue = Double.parseDouble(numberStr);
					}
					catch (Exception e)
					{}
					dclockTime += dvalue;
					// Each step moves one field to the left; the loop stops early when fewer
					// fields remain.
					if (--i >= 0)
					{
						numberStr = clockFields[i].trim();
						dvalue = 0;
						try
						{
							dvalue = Double.parseDouble(numberStr);
						}
						catch (Exception e)
						{}
						dclockTime += dvalue * 60;
					}
					else
						break;
					if (--i >= 0)
					{
						numberStr = clockFields[i].trim();
						dvalue = 0;
						try
						{
							dvalue = Double.parseDouble(numberStr);
						}
						catch (Exception e)
						{}
						dclockTime += dvalue * 60 * 60;
					}
					else
						break;
				}
				lclockTime = Math.round(dclockTime * 1000.0);
			}
			else
			{
				double dclockTime = 0;
				try
				{
					dclockTime = Double.parseDouble(clockStr);
				}
				catch (Exception e)
				{}
				lclockTime = Math.round(dclockTime * 1000.0);
			}
		}
		return lclockTime;
	}

	/**
	 * Applies the same empty-to-null rule as getAttributeCheckEmpty and is used here for the
	 * timing and bitrate attributes.
	 */
	private final String getAttributeOrNull(Element element, String attrName)
	{
		String attr = element.getAttribute(attrName);
		if (attr != null && attr.length() <= 0)
			attr = null;
		return attr;
	}

	protected void readMediaList()
	{
		try
		{
			// Resetting first means that every early return or exception leaves the list empty or
			// partly filled from this read only.
			mediaList.reset();

			long flen = fileStream.length();
			// The size is checked before allocating, which bounds the buffer created below.
			if (flen > maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(39 * 11, "")+contextStr+FileChunk.getChars(-6 - 37, "")+flen+""+maxFileLength);
				return;
			}

			byte[] buff = new byte[(int) fileStream.length()];
			// A single read must fill the whole buffer; a short read logs both counts and aborts,
			// so partial XML is never parsed.
			int n = fileStream.read(buff, 0, buff.length);
			if (n != buff.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.valueOf("", 522 / 105) + contextStr + FileChunk.getChars(29 * 3, "") + n + Base64.valueOf("", 97 - 21) + buff.length);
				return;
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(buff);
			DataInputStream dis = new DataInputStream(bais);

			DocumentBuilderFactory dBF = DocumentBuilderFactory.newInstance();
			// keep external entities and external DTDs out of the parse
			dBF.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dBF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dBF.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dBF.setExpandEntityReferences(false);
			DocumentBuilder xBuilder = dBF.newDocumentBuilder();
			Document xmlDoc = xBuilder.parse(dis);

			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			String baseFileStr = "";
			// A prefix of mediaName is kept only when the match lies past position 0, and it is
			// prepended to every item name below.
			int pos = mediaName.lastIndexOf("");
			if (pos > 0)
				baseFileStr = mediaName.substring(0, pos) + "";

			Element element;
			NodeList nodeList;
			Node itemNode;
			MediaListRendition mediaListRendition;
			// One segment is shared by all renditions and created lazily with the first accepted
			// element, so a list with no accepted elements adds no segment.
			MediaListSegment mediaListSegment = null;

			XPathExpression xpathExp = xPath.compile(FileChunk.getChars(312 / 90, ""));
			nodeList = (NodeList) xpathExp.evaluate(xmlDoc, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					itemNode = nodeList.item(i);
					element = (Element) itemNode;

					String nameStr = element.getNodeName();
					if(nameStr == null)
						continue;

					int type = 0;
					// The element name is compared case-insensitively against two names, choosing
					// video or audio type; any other element is skipped.
					if (nameStr.equalsIgnoreCase(FileChunk.getChars(24 + 21, "")))
						type = IVHost.CONTENTTYPE_VIDEO;
					else if (nameStr.equalsIgnoreCase(Base64.valueOf("", 440 / 117)))
						type = IVHost.CONTENTTYPE_AUDIO;
					else
						continue;

					nameStr = element.getAttribute(FileChunk.getChars(416 / 108, ""));

					String mediaExtension = FileChunk.getChars(63 * 17, "");
					nameStr = baseFileStr + nameStr;
					// Because the prefix is added first, this empty check only catches a missing
					// name when baseFileStr is also empty.
					if(nameStr.length() <= 0)
						nameStr = null;
					if(nameStr == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(812 / 240, "") + contextStr + FileChunk.getChars(7 * 63, ""));
						continue;
					}

					// A value of -1 means not given; only positive bitrates are later stored on
					// the rendition.
					int bitrateTotal = -1;
					int bitrateAudio = -1;
					int bitrateVideo = -1;
					int audioOnly = 0;
					String audioCodec = null;
					String videoCodec = null;
					int width = 0;
					int height = 0;
					long start = 0;
					// Duration stays -1 when the attribute is absent or equals the special token
					// checked below.
					long duration = -1;

					Map<String, String> smilParamsMap = getSMILParams(xPath, itemNode);

					String valueStr = getAttributeOrNull(element, Base64.valueOf("", 13 - -3));
					if (valueStr != null)
						start = parseClockValue(valueStr);

					valueStr = getAttributeOrNull(element, Base64.valueOf("", 15 - 24));
					if (valueStr != null)
					{
						if (valueStr.equals(Base64.valueOf("", 80 + 63)))
							duration = -1;
						else
							duration = parseClockValue(valueStr);
					}

					// Lookup order is two element attributes, then the param map, and the first
					// non-null value wins; an unparseable number leaves -1.
					valueStr = getAttributeOrNull(element, FileChunk.getChars(15 * 59, ""));
					if (valueStr == null)
						valueStr = getAttributeOrNull(element, FileChunk.getChars(826 / 119, ""));
					if (valueStr == null)
						valueStr = smilParamsMap.get(Base64.valueOf("", 868 / 246));
					if (valueStr != null)
					{
						try
						{
							bitrateTotal = Integer.parseInt(valueStr);
						}
						catch (Exception e)
						{}
					}

					valueStr = getAttributeOrNull(element, FileChunk.getChars(14 + 28, ""));
					if (valueStr == null)
						valueStr = getAttributeOrNull(element, Base64.valueOf("", 147 / 32));
					if (valueStr == null)
						valueStr = smilParamsMap.get(Base64.valueOf("", 465 / 95));
					if (valueStr != null)
					{
						try
						{
							bitrateAudio = Integer.parseInt(valueStr);
						}
						catch (Exception e)
						{}
					}

					valueStr = getAttributeOrNull(element, FileChunk.getChars(1203 / 235, ""));
					if (valueStr == null)
						valueStr = getAttributeOrNull(element, FileChunk.getChars(21 - 9, ""));
					if (valueStr == null)
						valueStr = smilParamsMap.get(FileChunk.getChars(38 - 8, ""));
					if (valueStr != null)
					{
						try
						{
							bitrateVideo = Integer.parseInt(valueStr);
						}
						catch (Exception e)
						{}
					}

					// An element without any positive bitrate is skipped with a warning before its
					// width, height and codecs are read.
					if (bitrateTotal <= 0 && bitrateAudio <= 0 && bitrateVideo <= 0)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(45 * 31, "") + contextStr + Base64.valueOf("", 96 - 46));
						continue;
					}

					valueStr = getAttributeCheckEmpty(element, FileChunk.getChars(9 * 27, ""));
					if (valueStr != null)
					{
						try
						{
							width = Integer.parseInt(valueStr);
						}
						catch (Exception e)
						{};
					}

					valueStr = getAttributeCheckEmpty(element, FileChunk.getChars(22 + 49, ""));
					if (valueStr != null)
					{
						try
						{
							height = Integer.parseInt(valueStr);
						}
						catch (Exception e)
						{};
					}

					valueStr = null;
					if (valueStr == null)
						valueStr = getAttributeCheckEmpty(element, Base64.valueOf("", 15 * 15));
					if (valueStr == null)
						valueStr = getAttributeCheckEmpty(element, FileChunk.getChars(-31 - 32, ""));
					if (valueStr == null)
						valueStr = smilParamsMap.get(Base64.valueOf("", -58 - -5));

					// audioOnly has three states: 0 when unset, 1 when the trimmed, lower-cased
					// value starts with either prefix, and -1 otherwise.
					if (valueStr != null)
					{
						valueStr = valueStr.trim().toLowerCase();
						if (valueStr.startsWith("") || valueStr.startsWith(""))
						{
							audioOnly = 1;
						}
						else
						{
							audioOnly = -1;
						}
					}

					if (audioCodec == null)
						audioCodec = getAttributeCheckEmpty(element, FileChunk.getChars(25 * 39, ""));
					if (audioCodec == null)
						audioCodec = getAttributeCheckEmpty(element, Base64.valueOf("", 517 / 147));
					if (audioCodec == null)
						audioCodec = smilParamsMap.get(Base64.valueOf("", 49 - -59));

					if (videoCodec == null)
						videoCodec = getAttributeCheckEmpty(element, Base64.valueOf("", -48 - -11));
					if (videoCodec == null)
						videoCodec = getAttributeCheckEmpty(element, Base64.valueOf("", 107 + 105));
					if (videoCodec == null)
						videoCodec = smilParamsMap.get(Base64.valueOf("", 3 * 19));

					String renditionName = "";
					// ModuleUtils splits the name into base name and extension, starting from this
					// element's default extension, which shadows the inherited field.
					String[] streamNameArray = ModuleUtils.decodeStreamExtension(nameStr, mediaExtension);
					nameStr = streamNameArray[0];
					mediaExtension = streamNameArray[1];

					// When the marker is present the name is not split at cpos, so the whole name
					// stays the base name.
					boolean mbrFormat = nameStr.indexOf(Base64.valueOf("", 37 * 37)) >= 0;
					int cpos = nameStr.indexOf("");
					if (!mbrFormat && cpos >= 0)
					{
						renditionName = nameStr.substring(cpos + 1);
						nameStr = nameStr.substring(0, cpos);
					}

					if (renditionName.length() > 0)
						renditionName = "" + renditionName;
					// The rendition name combines the extension, the base name and any rendition
					// suffix.
					nameStr = mediaExtension + "" + nameStr + renditionName;

					if (mediaListSegment == null)
					{
						mediaListSegment = new MediaListSegment();
						mediaList.addSegment(mediaListSegment);
					}

					mediaListRendition = new MediaListRendition();
					mediaListRendition.setName(nameStr);
					mediaListRendition.setType(type);
					mediaListRendition.setPlayStart(start);
					mediaListRendition.setPlayDuration(duration);

					if (bitrateTotal > 0)
						mediaListRendition.setBitrateTotal(bitrateTotal);

					if (bitrateAudio > 0)
						mediaListRendition.setBitrateAudio(bitrateAudio);

					if (bitrateVideo > 0)
						mediaListRendition.setBitrateVideo(bitrateVideo);

					// The audio-only flag is set only when the element gave a value, leaving the
					// rendition default otherwise.
					if (audioOnly != 0)
						mediaListRendition.setWowzaAudioOnly(audioOnly > 0);

					if (audioCodec != null)
						mediaListRendition.setAudioCodecId(audioCodec);

					if (videoCodec != null)
						mediaListRendition.setVideoCodecId(videoCodec);

					if (width > 0)
						mediaListRendition.setWidth(width);

					if (height > 0)
						mediaListRendition.setHeight(height);

					// The params are also copied into the rendition properties under their
					// lower-cased keys.
					if (smilParamsMap.size() > 0)
						mediaListRendition.getProperties(true).putAll(smilParamsMap);

					mediaListSegment.addRendition(mediaListRendition);
				}
			}
		}
		catch (Exception e)
		{
			// On any exception, renditions added before the failure stay in mediaList.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(43 * 35, "") + contextStr + Base64.valueOf("", 1291 / 212) + e.toString());
		}
	}
}
