/*
 * Loads a transcoder template with DOM. Under Transcode it walks Encodes, then Decode, then
 * StreamNameGroups, then Properties in that order. Each Encode becomes a destination via
 * loadEncode, Decode/Video configures the source video, and each group member looks up the
 * destination already loaded. The small parsers share one policy: a missing or unparsable value
 * falls back to the caller's current value, so a template only overrides what it names. Converters
 * map fit modes, H.264 profiles and implementations between names and ids.
 * nativeImageToBufferedImage checks bounds for each picture layout, then copies pixel by pixel,
 * using yuvToRGB for the YUV layouts.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers of the live stream transcoder: template loading, names of ids and conversion of native pictures.
 *
 * A template is an XML file:
 * <pre>
 * Root/Transcode
 *   Encodes/Encode*        Enable, Name, StreamName, Properties,
 *                          Video: Codec, Implementation, GPUID, Bitrate, Profile, SkipFrameCount,
 *                                 FrameSize (FitMode, Width, Height, Crop, SourceRectangle, Padding, DestinationRectangle),
 *                                 KeyFrameInterval (FollowSource, Interval), Overlays, Parameters
 *                          Audio: Codec, Implementation, Bitrate, Parameters
 *   Decode/Video           GPUID, Overlays, Parameters
 *   StreamNameGroups/StreamNameGroup*  Name, Members/Member/EncodeName
 *   Properties/Property*   read by XMLUtils.loadConfigProperies into the transcoder's properties
 * Overlays/Overlay*        Enable, Index, ImagePath, Opacity, X, Y, Width, Height, Align, CheckForUpdates
 * Parameters/Parameter*    Name, Value
 * </pre>
 * Codec is an FLV codec id, a name FLVUtils knows, PassThru or Disable; rectangles are four comma separated numbers;
 * Bitrate is bits per second or an expression with TranscoderStream.VIDEOBITRATE_PLACEHOLDER/AUDIOBITRATE_PLACEHOLDER.
 */
public class TranscoderStreamUtils
{
	/**
	 * The index is the fit mode id; slot 0 is null because 0 means unset, so lookups start at 1
	 * and loadEncode ignores 0.
	 */
	private static final String[] FITMODE_NAMES = {null, "letterbox", "fitwidth", "fitheight", "crop", "stretch", "matchsource"};
	/**
	 * The index is the implementation id; entries after index 0 are accepted only for H.264 by
	 * both converters.
	 */
	private static final String[] H264_IMPLEMENTATION_NAMES = {"default", "quicksync", "nvidiacuda", "opencl", "quicksync2", "nvidiacuda2"};

	public static String fourccToString(int fourcc)
	{
		// Bytes are taken from the lowest up, so 0x34333231 gives "1234".
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < 4; i++)
			buf.append((char)((fourcc >> (i * 8)) & 0xff));
		return buf.toString();
	}

	public static String frameSizeFitModeToString(int fitMode)
	{
		// Ids 1 to 6 get their name; anything else, including 0, prints as a number, so 9 gives
		// "9".
		if (fitMode > 0 && fitMode < FITMODE_NAMES.length)
			return FITMODE_NAMES[fitMode];
		return "" + fitMode;
	}

	/** Fit mode id of a name (dashes and underscores ignored) or number; 0 when unknown. */
	public static int frameSizeFitModeToId(String fitModeStr)
	{
		if (fitModeStr == null)
			return 0;
		// Normalizing lets "Fit-Width", "fit_width" and "FITWIDTH" all match "fitwidth", giving 2.
		String name = fitModeStr.trim().toLowerCase().replace("-", "").replace("_", "");
		for (int i = 1; i < FITMODE_NAMES.length; i++)
		{
			if (FITMODE_NAMES[i].equals(name))
				return i;
		}
		// A number is accepted only inside the table range: "4" gives 4, while "7" or "-1" gives
		// 0.
		int id = parseInt(name, 0);
		return (id > 0 && id < FITMODE_NAMES.length) ? id : 0;
	}

	/** Native H.264 profile of a profile name (baseline, main, high); baseline when unknown. */
	public static long videoProfileToId(String profile)
	{
		// Anything other than main or high, including null or an unknown name, falls through to
		// baseline.
		if (profile != null)
		{
			String name = profile.trim().toLowerCase();
			if (name.equals("main"))
				return TranscoderSessionNative.H264_MAIN;
			if (name.equals("high"))
				return TranscoderSessionNative.H264_HIGH;
		}
		return TranscoderSessionNative.H264_BASELINE;
	}

	public static String videoEncoderImplementationIdToString(int codec, int implementation)
	{
		// The default id always prints "default", whatever the codec.
		if (implementation == TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT)
			return H264_IMPLEMENTATION_NAMES[0];
		// Names 1 to 5 apply only to H.264; other codecs, or ids outside the table, print the
		// number.
		if (codec == IVHost.CODEC_VIDEO_H264 && implementation > 0 && implementation < H264_IMPLEMENTATION_NAMES.length)
			return H264_IMPLEMENTATION_NAMES[implementation];
		return "" + implementation;
	}

	private static int videoEncoderImplementationStringToId(int codec, String implementationStr)
	{
		// Matching is case-insensitive after trimming. "default" matches for every codec and gives
		// 0, while "quicksync" on a non-H.264 codec falls to number parsing and so to
		// ENCODING_IMPLEMENTATION_DEFAULT.
		String name = implementationStr.trim().toLowerCase();
		for (int i = 0; i < H264_IMPLEMENTATION_NAMES.length; i++)
		{
			if (H264_IMPLEMENTATION_NAMES[i].equals(name) && (i == 0 || codec == IVHost.CODEC_VIDEO_H264))
				return i;
		}
		return parseInt(name, TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT);
	}

	/** True when the template at the URL can be read (HTTP status 200 for http URLs). */
	public static boolean doesTemplateExist(String templateURL)
	{
		boolean exists = false;
		URLConnection connection = null;
		try
		{
			connection = new URL(templateURL).openConnection();
			// For HTTP URLs only the status is checked, so 404 or 500 gives false without reading
			// the body; other schemes must open a stream.
			if (connection instanceof HttpURLConnection)
				exists = ((HttpURLConnection)connection).getResponseCode() == HttpURLConnection.HTTP_OK;
			else
			{
				InputStream in = connection.getInputStream();
				in.close();
				exists = true;
			}
		}
		catch (Exception e)
		{
			// Malformed URLs, unreachable hosts and missing files all end here as false.
			exists = false;
		}
		finally
		{
			// Runs whichever way the check ended, so the HTTP connection is released after a
			// failed request as well.
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection)connection).disconnect();
		}
		return exists;
	}

	/** Reads the template at the URI into the transcoder stream (destinations, decoding, name groups) and the transcoder's properties. */
	public static void loadTemplate(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream, String templateURI)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Both external entity features are off before parsing, so entity declarations do not
			// pull in outside content.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// A read or parse failure throws before anything is stored and is logged by the catch
			// at the end.
			Document document = builder.parse(templateURI);

			// getChild looks only at direct children, so Transcode must sit right under the root
			// element.
			Element transcode = getChild(document.getDocumentElement(), "Transcode");
			if (transcode == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).warn("TranscoderStreamUtils.loadTemplate: no Transcode element: " + templateURI);
				return;
			}

			Element encodes = getChild(transcode, "Encodes");
			if (encodes != null)
			{
				// Encodes go first so that group members below can find their destinations; an
				// exception part-way is caught at the end and keeps the encodes already stored.
				for (Element encode : getChildren(encodes, "Encode"))
					loadEncode(transcoderStream, encode);
			}

			Element decode = getChild(transcode, "Decode");
			if (decode != null)
			{
				Element decodeVideo = getChild(decode, "Video");
				if (decodeVideo != null)
				{
					TranscoderStreamSourceVideo sourceVideo = transcoderStream.getSource().getVideo();
					// A missing or non-numeric GPUID keeps the current value.
					sourceVideo.setGPUID(parseInt(getChildValue(decodeVideo, "GPUID"), sourceVideo.getGPUID()));
					for (TranscoderVideoOverlayFrame overlay : loadOverlays(getChild(decodeVideo, "Overlays")))
					{
						// Each overlay is both registered as an image and queued as pending, so
						// whatever drains pending overlays receives it as well.
						sourceVideo.addOverlayImage(overlay.getIndex(), overlay);
						sourceVideo.addOverlay(overlay.getIndex(), overlay);
					}
					for (String[] parameter : loadParameters(getChild(decodeVideo, "Parameters")))
						sourceVideo.addEncodingParameter(parameter[0], parameter[1]);
				}
			}

			Element streamNameGroups = getChild(transcode, "StreamNameGroups");
			if (streamNameGroups != null)
			{
				for (Element groupElem : getChildren(streamNameGroups, "StreamNameGroup"))
				{
					TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
					String name = getChildValue(groupElem, "Name");
					// Without a Name the group keeps the name it was constructed with.
					if (name != null)
						nameGroup.setName(name);
					Element members = getChild(groupElem, "Members");
					if (members != null)
					{
						for (Element memberElem : getChildren(members, "Member"))
						{
							String encodeName = getChildValue(memberElem, "EncodeName");
							// Members without EncodeName are skipped rather than added with a null
							// name.
							if (encodeName == null)
								continue;
							TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember(encodeName);
							TranscoderStreamDestination destination = transcoderStream.getDestination(encodeName);
							// If the name matches no destination, isVideo and isAudio stay true,
							// and checkRediness later finds no destination and reports not ready
							// until the group times out.
							if (destination != null)
							{
								member.isVideo = destination.getVideo() != null;
								member.isAudio = destination.getAudio() != null;
							}
							nameGroup.addMember(member);
						}
					}
					transcoderStream.getNameGroups().addNameGroup(nameGroup);
				}
			}

			Element properties = getChild(transcode, "Properties");
			if (properties != null)
				XMLUtils.loadConfigProperies(properties.getElementsByTagName("Property"), liveStreamTranscoder.getProperties());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error("TranscoderStreamUtils.loadTemplate[" + templateURI + "]: " + e.toString());
		}
	}

	private static void loadEncode(TranscoderStream transcoderStream, Element encode)
	{
		String name = getChildValue(encode, "Name");
		// Destinations are stored by name, so an Encode with a missing or empty Name cannot be
		// kept.
		if (name == null || name.length() == 0)
		{
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).warn("TranscoderStreamUtils.loadTemplate: Encode without Name skipped");
			return;
		}

		TranscoderStreamDestination destination = new TranscoderStreamDestination();
		destination.setName(name);
		// Enable defaults to true when absent or blank; any text other than "true" disables the
		// encode.
		destination.setEnable(parseBoolean(getChildValue(encode, "Enable"), true));
		String streamName = getChildValue(encode, "StreamName");
		if (streamName != null)
			destination.setStreamName(streamName);

		Element properties = getChild(encode, "Properties");
		if (properties != null)
			XMLUtils.loadConfigProperies(properties.getElementsByTagName("Property"), destination.getProperties());

		Element videoElem = getChild(encode, "Video");
		if (videoElem != null)
		{
			TranscoderStreamDestinationVideo video = destination.addVideo();
			// A missing Codec gives TRANSCODING_DISABLE, although the base class itself starts at
			// pass-through.
			video.setCodec(parseCodec(getChildValue(videoElem, "Codec"), true, name));
			String implementation = getChildValue(videoElem, "Implementation");
			// Parsed after Codec because implementation names other than default are recognised
			// only once the codec is known to be H.264.
			if (implementation != null)
				video.setImplementation(videoEncoderImplementationStringToId(video.getCodec(), implementation));
			video.setGPUID(parseInt(getChildValue(videoElem, "GPUID"), video.getGPUID()));
			// The current bitrate is passed as the fallback, so a non-numeric Bitrate keeps it and
			// stores the text as bitrateStr.
			setBitrate(video.getBitrate(), getChildValue(videoElem, "Bitrate"), video, null);
			String profile = getChildValue(videoElem, "Profile");
			if (profile != null)
				video.setProfile(profile);
			// Missing or non-numeric SkipFrameCount keeps the current value.
			video.setSkipFrameCount(parseInt(getChildValue(videoElem, "SkipFrameCount"), video.getSkipFrameCount()));

			Element frameSize = getChild(videoElem, "FrameSize");
			if (frameSize != null)
			{
				int fitMode = frameSizeFitModeToId(getChildValue(frameSize, "FitMode"));
				// Fit mode 0 (missing or unknown) leaves the destination's own fit mode untouched.
				if (fitMode > 0)
					video.setFrameSizeFitMode(fitMode);
				video.setFrameSizeWidth(parseInt(getChildValue(frameSize, "Width"), video.getFrameSizeWidth()));
				video.setFrameSizeHeight(parseInt(getChildValue(frameSize, "Height"), video.getFrameSizeHeight()));
				// Each rectangle needs exactly four comma-separated integers; anything else leaves
				// that rectangle as it was.
				int[] rect = parseRect(getChildValue(frameSize, "Crop"));
				if (rect != null)
					video.setCrop(rect);
				rect = parseRect(getChildValue(frameSize, "SourceRectangle"));
				if (rect != null)
					video.setSrcRect(rect);
				rect = parseRect(getChildValue(frameSize, "Padding"));
				if (rect != null)
					video.setPadding(rect);
				rect = parseRect(getChildValue(frameSize, "DestinationRectangle"));
				if (rect != null)
					video.setDstRect(rect);
			}

			Element keyFrameInterval = getChild(videoElem, "KeyFrameInterval");
			if (keyFrameInterval != null)
			{
				video.setKeyFrameIntervalFollowSource(parseBoolean(getChildValue(keyFrameInterval, "FollowSource"), video.isKeyFrameIntervalFollowSource()));
				video.setKeyFrameIntervalInterval(parseInt(getChildValue(keyFrameInterval, "Interval"), video.getKeyFrameIntervalInterval()));
			}

			for (TranscoderVideoOverlayFrame overlay : loadOverlays(getChild(videoElem, "Overlays")))
			{
				video.addOverlayImage(overlay.getIndex(), overlay);
				video.addOverlay(overlay.getIndex(), overlay);
			}
			for (String[] parameter : loadParameters(getChild(videoElem, "Parameters")))
				video.addEncodingParameter(parameter[0], parameter[1]);

			// Called only after every setting above, handing the configured part its destination.
			video.init(destination);
		}

		Element audioElem = getChild(encode, "Audio");
		if (audioElem != null)
		{
			TranscoderStreamDestinationAudio audio = destination.addAudio();
			audio.setCodec(parseCodec(getChildValue(audioElem, "Codec"), false, name));
			// Audio Implementation takes only a number; any other text keeps the current value.
			audio.setImplementation(parseInt(getChildValue(audioElem, "Implementation"), audio.getImplementation()));
			setBitrate(audio.getBitrate(), getChildValue(audioElem, "Bitrate"), null, audio);
			for (String[] parameter : loadParameters(getChild(audioElem, "Parameters")))
				audio.addEncodingParameter(parameter[0], parameter[1]);

			audio.init(destination);
		}

		// The template has no data element; an existing data part is initialised the same way.
		if (destination.getData() != null)
			destination.getData().init(destination);

		// Stored under its Name, the key that getDestination and name group members use.
		transcoderStream.putDestination(name, destination);
	}

	private static void setBitrate(int defaultBitrate, String bitrateStr, TranscoderStreamDestinationVideo video, TranscoderStreamDestinationAudio audio)
	{
		// An absent Bitrate leaves both bitrate and bitrateStr untouched.
		if (bitrateStr == null)
			return;
		int bitrate = defaultBitrate;
		String expr = null;
		try
		{
			// "1500000" gives bitrate 1500000 and bitrateStr null; any non-integer, "1.5"
			// included, keeps the fallback and is stored whole as bitrateStr.
			bitrate = Integer.parseInt(bitrateStr);
		}
		catch (NumberFormatException e)
		{
			expr = bitrateStr;
		}
		// Each caller passes exactly one of video and audio, the other as null.
		if (video != null)
		{
			video.setBitrate(bitrate);
			video.setBitrateStr(expr);
		}
		if (audio != null)
		{
			audio.setBitrate(bitrate);
			audio.setBitrateStr(expr);
		}
	}

	private static int parseCodec(String codecStr, boolean isVideo, String encodeName)
	{
		// Null means the Codec element is absent, which disables the part.
		if (codecStr == null)
			return TranscoderStream.TRANSCODING_DISABLE;
		String value = codecStr.trim();
		if (value.equalsIgnoreCase("passthru") || value.equalsIgnoreCase("passthrough"))
			return TranscoderStream.TRANSCODING_PASSTHROUGH;
		if (value.equalsIgnoreCase("disable"))
			return TranscoderStream.TRANSCODING_DISABLE;
		try
		{
			// A plain integer is used as the codec id as it stands.
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
		}
		// Names are looked up in FLVUtils' video or audio table; its -1 result becomes
		// TRANSCODING_DISABLE with a warning.
		int codec = isVideo ? FLVUtils.videoCodecStringToId(value) : FLVUtils.audioCodecStringToId(value);
		if (codec == -1)
		{
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).warn("TranscoderStreamUtils.loadTemplate[" + encodeName + "]: unknown codec, disabled: " + value);
			codec = TranscoderStream.TRANSCODING_DISABLE;
		}
		return codec;
	}

	private static List<TranscoderVideoOverlayFrame> loadOverlays(Element overlays)
	{
		List<TranscoderVideoOverlayFrame> ret = new ArrayList<TranscoderVideoOverlayFrame>();
		if (overlays == null)
			return ret;
		int nextIndex = 0;
		for (Element overlayElem : getChildren(overlays, "Overlay"))
		{
			String imagePath = getChildValue(overlayElem, "ImagePath");
			// An Overlay without ImagePath is dropped and does not advance the index.
			if (imagePath == null)
				continue;
			// Opacity defaults to 100.
			TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame(imagePath, parseInt(getChildValue(overlayElem, "Opacity"), 100));
			// Index defaults to one past the previous overlay's index: three overlays without
			// Index get 0, 1 and 2; Index 5 followed by none gives 5 and 6.
			int index = parseInt(getChildValue(overlayElem, "Index"), nextIndex);
			nextIndex = index + 1;
			overlay.setIndex(index);
			overlay.setEnabled(parseBoolean(getChildValue(overlayElem, "Enable"), true));
			// Position, size and Align default to 0, and CheckForUpdates to false.
			overlay.setDstX(parseInt(getChildValue(overlayElem, "X"), 0));
			overlay.setDstY(parseInt(getChildValue(overlayElem, "Y"), 0));
			overlay.setDstWidth(parseInt(getChildValue(overlayElem, "Width"), 0));
			overlay.setDstHeight(parseInt(getChildValue(overlayElem, "Height"), 0));
			overlay.setDstAlign(parseInt(getChildValue(overlayElem, "Align"), 0));
			overlay.setCheckForUpdates(parseBoolean(getChildValue(overlayElem, "CheckForUpdates"), false));
			ret.add(overlay);
		}
		return ret;
	}

	private static List<String[]> loadParameters(Element parameters)
	{
		List<String[]> ret = new ArrayList<String[]>();
		if (parameters == null)
			return ret;
		for (Element parameterElem : getChildren(parameters, "Parameter"))
		{
			String name = getChildValue(parameterElem, "Name");
			String value = getChildValue(parameterElem, "Value");
			// A Parameter needs both Name and Value; the order of the elements is kept.
			if (name != null && value != null)
				ret.add(new String[]{name, value});
		}
		return ret;
	}

	private static Element getChild(Element parent, String tagName)
	{
		List<Element> children = getChildren(parent, tagName);
		// Only the first matching direct child is used; later duplicates are ignored.
		return children.size() > 0 ? children.get(0) : null;
	}

	private static List<Element> getChildren(Element parent, String tagName)
	{
		List<Element> ret = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			// Matches only element nodes directly under parent, by exact case-sensitive tag name;
			// text, comments and grandchildren are skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tagName))
				ret.add((Element)node);
		}
		return ret;
	}

	private static String getChildValue(Element parent, String tagName)
	{
		Element child = getChild(parent, tagName);
		if (child == null)
			return null;
		// Trimmed, so " 800 " reads as "800".
		return XMLUtils.getNodeValue(child).trim();
	}

	private static int parseInt(String value, int defaultValue)
	{
		if (value == null)
			return defaultValue;
		try
		{
			// Trim, then parse; "12px" or an empty string returns the default.
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	private static boolean parseBoolean(String value, boolean defaultValue)
	{
		if (value == null || value.trim().length() == 0)
			return defaultValue;
		// Only "true", in any case, is true; "yes" or "1" is false.
		return value.trim().equalsIgnoreCase("true");
	}

	private static int[] parseRect(String value)
	{
		// Null or empty gives null so callers keep their current rectangle.
		if (value == null || value.length() == 0)
			return null;
		// "0, 0, 640, 360" splits into four trimmed integers; "1,2,3" or a non-number part gives
		// null.
		String[] parts = value.split(",");
		if (parts.length != 4)
			return null;
		int[] rect = new int[4];
		for (int i = 0; i < 4; i++)
		{
			try
			{
				rect[i] = Integer.parseInt(parts[i].trim());
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
		return rect;
	}

	/** A grabbed native picture (BGRA, ARGB, VUYA, YV12, I420 or NV12) as an RGB image; null for other layouts. */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame frame)
	{
		if (frame == null || !frame.a())
			return null;

		byte[] data = frame.bytes;
		int width = frame.width;
		int height = frame.height;
		int stride = frame.stride;
		int start = frame.frameStartOffset;
		int fourcc = (int)frame.fourcc;

		// Output is always 24-bit RGB, so the alpha of the packed layouts is dropped.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		switch (fourcc)
		{
		case TranscoderStream.FOURCC_BGRA:
		case TranscoderStream.FOURCC_ARGB:
			// Packed layouts need 4 bytes per pixel inside a row: width 640 needs a stride of at
			// least 2560.
			if (width * 4 > stride)
				return null;
			for (int y = 0; y < height; y++)
			{
				// Each row starts at start + y * stride, so row padding past width * 4 is skipped.
				int pos = start + y * stride;
				for (int x = 0; x < width; x++, pos += 4)
				{
					int r, g, b;
					if (fourcc == TranscoderStream.FOURCC_BGRA)
					{
						b = data[pos] & 0xff;
						g = data[pos + 1] & 0xff;
						r = data[pos + 2] & 0xff;
					}
					else
					{
						// In ARGB the first byte of each pixel is alpha, so red starts one byte
						// in.
						r = data[pos + 1] & 0xff;
						g = data[pos + 2] & 0xff;
						b = data[pos + 3] & 0xff;
					}
					image.setRGB(x, y, (r << 16) | (g << 8) | b);
				}
			}
			break;
		case TranscoderStream.FOURCC_VUYA:
			if (width * 4 > stride)
				return null;
			for (int y = 0; y < height; y++)
			{
				int pos = start + y * stride;
				// VUYA bytes are V, U, Y, A, so Y is read at pos + 2, U at pos + 1 and V at pos.
				for (int x = 0; x < width; x++, pos += 4)
					image.setRGB(x, y, yuvToRGB(data[pos + 2] & 0xff, data[pos + 1] & 0xff, data[pos] & 0xff));
			}
			break;
		case TranscoderStream.FOURCC_YV12:
		case TranscoderStream.FOURCC_I420:
		case TranscoderStream.FOURCC_NV12:
			{
				if (width > stride)
					return null;
				// Chroma is half the height rounded up: height 361 gives 181 chroma rows.
				int chromaHeight = (height + 1) / 2;
				int ySize = stride * height;
				// NV12 interleaves U and V in one plane as wide in bytes as the luma; YV12 and
				// I420 use two planes of half stride.
				int chromaStride = (fourcc == TranscoderStream.FOURCC_NV12) ? stride : stride / 2;
				int chromaSize = chromaStride * chromaHeight;
				int planeCount = (fourcc == TranscoderStream.FOURCC_NV12) ? 1 : 2;
				// The sum is done in long so it doesn't wrap. For example, 640x360 at stride 640
				// needs 230400 luma bytes plus 2 × 320 × 180 = 115200 chroma bytes after start.
				if ((long)start + ySize + (long)chromaSize * planeCount > data.length)
					return null;
				int chromaStart = start + ySize;
				// YV12 stores V before U, and I420 stores U before V; NV12 only uses chromaStart.
				int uStart = (fourcc == TranscoderStream.FOURCC_YV12) ? chromaStart + chromaSize : chromaStart;
				int vStart = (fourcc == TranscoderStream.FOURCC_YV12) ? chromaStart : chromaStart + chromaSize;
				for (int y = 0; y < height; y++)
				{
					int yPos = start + y * stride;
					// Each chroma row serves two luma rows and each chroma sample two pixels,
					// hence y / 2 and x / 2.
					int cRow = (y / 2) * chromaStride;
					for (int x = 0; x < width; x++)
					{
						int u, v;
						if (fourcc == TranscoderStream.FOURCC_NV12)
						{
							// NV12 pairs are U then V, two bytes per two pixels: x = 5 reads bytes
							// 4 and 5 of the chroma row.
							int cPos = chromaStart + cRow + (x / 2) * 2;
							u = data[cPos] & 0xff;
							v = data[cPos + 1] & 0xff;
						}
						else
						{
							u = data[uStart + cRow + x / 2] & 0xff;
							v = data[vStart + cRow + x / 2] & 0xff;
						}
						image.setRGB(x, y, yuvToRGB(data[yPos + x] & 0xff, u, v));
					}
				}
			}
			break;
		default:
			// Any other layout is logged with its four-character code and gives null.
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).warn("TranscoderStreamUtils.nativeImageToBufferedImage: picture layout not supported: " + fourccToString(fourcc));
			return null;
		}
		return image;
	}

	// BT.601 video range YUV to RGB
	private static int yuvToRGB(int y, int u, int v)
	{
		// Fixed point with coefficients scaled by 256, where +128 rounds before >> 8. Y 16 with U
		// and V 128 gives black; Y 235 gives 298 × 219 + 128 = 65390, and 65390 >> 8 = 255, which
		// is white.
		int c = y - 16;
		int d = u - 128;
		int e = v - 128;
		int r = clamp((298 * c + 409 * e + 128) >> 8);
		int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
		int b = clamp((298 * c + 516 * d + 128) >> 8);
		return (r << 16) | (g << 8) | b;
	}

	private static int clamp(int value)
	{
		// Keeps each channel in 0 to 255, since the sums overshoot; Y 255 alone gives 298 × 239 +
		// 128 >> 8 = 278, which clamps to 255.
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
