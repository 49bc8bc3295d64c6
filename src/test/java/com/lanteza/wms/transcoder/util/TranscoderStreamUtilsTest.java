/*
 * Checks how TranscoderStreamUtils.loadTemplate turns a transcode template file into a
 * TranscoderStream, where each named Encode becomes a destination with video and audio settings
 * read from its child elements. The helper wraps the given Encodes markup in Root/Transcode,
 * writes it to a temporary file and loads it by file URL. The tests cover a plain encode, values
 * that are kept or rejected one by one, and a malformed or missing file that leaves the stream
 * empty.
 */
package com.lanteza.wms.transcoder.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.util.URLUtils;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;

public class TranscoderStreamUtilsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// the template file as LiveStreamTranscoder.init finds it and hands it on (URLUtils.pathToFileURL, whose scheme prefix
	// is a hidden string: a plain path); the transcoder itself stays behind its engine and licence checks, so the
	// template carries no Properties of its own
	private TranscoderStream loadTemplate(String transcode) throws Exception
	{
		File template = folder.newFile("transcode.xml");
		Files.write(template.toPath(), ("<Root><Transcode>" + transcode + "</Transcode></Root>").getBytes("UTF-8"));
		String templateURI = URLUtils.pathToFileURL(template.getPath());
		TranscoderStream transcoderStream = new TranscoderStream();
		TranscoderStreamUtils.loadTemplate(null, transcoderStream, templateURI);
		return transcoderStream;
	}

	@Test
	public void templateEncodesBecomeDestinations() throws Exception
	{
		// Video codec 7 with bitrate and frame size, plus an audio codec given as PassThru.
		TranscoderStream stream = loadTemplate("<Encodes><Encode><Name>720p</Name><StreamName>out_720p</StreamName>"
			+ "<Video><Codec>7</Codec><Bitrate>850000</Bitrate><FrameSize><Width>1280</Width><Height>720</Height></FrameSize></Video>"
			+ "<Audio><Codec>PassThru</Codec></Audio></Encode></Encodes>");

		assertFalse(stream.isEmpty());
		TranscoderStreamDestination destination = stream.getDestination("720p");
		assertEquals("out_720p", destination.getStreamName());
		assertTrue(destination.isEnable());
		TranscoderStreamDestinationVideo video = destination.getVideo();
		assertEquals(7, video.getCodec());
		assertEquals(850000, video.getBitrate());
		assertEquals(1280, video.getFrameSizeWidth());
		assertEquals(720, video.getFrameSizeHeight());
		assertTrue(destination.getAudio().isPassThrough());
		// These counts show the one encode counts as a real video encode and as a pass-through
		// audio encode.
		assertEquals(1, stream.getCountOfTrueVideoEncodes());
		assertEquals(1, stream.getCountOfPassThroughAudioEncodes());
	}

	@Test
	public void templateValuesFollowTheirRulesAndBadOnesAreLeftOut() throws Exception
	{
		TranscoderStream stream = loadTemplate("<Encodes>"
			+ "<Encode><Name>hd</Name><Video><Codec>7</Codec><Implementation>QuickSync</Implementation><Profile>main</Profile>"
			+ "<Bitrate>${SourceVideoBitrate}/2</Bitrate>"
			+ "<FrameSize><FitMode>fit-height</FitMode><Crop>0, 8,0,8</Crop><Padding>1,2,3</Padding><SourceRectangle>0,0,x,9</SourceRectangle></FrameSize>"
			+ "<KeyFrameInterval><FollowSource>false</FollowSource><Interval>60</Interval></KeyFrameInterval></Video>"
			+ "<Audio><Codec>nosuchcodec</Codec><Bitrate>96000</Bitrate></Audio></Encode>"
			+ "<Encode><Enable>false</Enable><Name>off</Name><Video><Codec>Disable</Codec></Video></Encode>"
			+ "<Encode><Video><Codec>7</Codec></Video></Encode>"
			+ "</Encodes>");

		// Three Encode elements give two destinations: the third has no Name and is not loaded,
		// while the disabled "off" encode is.
		assertEquals(2, stream.getDestinations().size());
		TranscoderStreamDestinationVideo video = stream.getDestination("hd").getVideo();
		assertEquals(TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC, video.getImplementation());
		assertEquals("main", video.getProfile());
		// A bitrate written as an expression is kept as its string.
		assertEquals("${SourceVideoBitrate}/2", video.getBitrateStr());
		assertEquals(TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, video.getFrameSizeFitMode());
		// The space in "0, 8,0,8" does not stop the crop from parsing to four values.
		assertArrayEquals(new int[]{0, 8, 0, 8}, video.getCrop());
		// A padding of three values is not taken, nor a source rectangle containing the non-number
		// "x".
		assertFalse(video.isPadding());
		assertFalse(video.isSrcRect());
		assertFalse(video.isKeyFrameIntervalFollowSource());
		assertEquals(60, video.getKeyFrameIntervalInterval());
		// An unknown audio codec leaves audio disabled, yet its bitrate of 96000 is still read.
		assertTrue(stream.getDestination("hd").getAudio().isDisable());
		assertEquals(96000, stream.getDestination("hd").getAudio().getBitrate());

		TranscoderStreamDestination off = stream.getDestination("off");
		assertFalse(off.isEnable());
		assertTrue(off.isVideoDisable());
		// The "off" encode has no Audio element, so it gets no audio settings at all.
		assertNull(off.getAudio());
	}

	@Test
	public void missingOrMalformedTemplateLoadsNothing() throws Exception
	{
		// Without a closing Encodes tag the file is not well-formed XML, and nothing is loaded.
		assertTrue(loadTemplate("<Encodes><Encode><Name>a</Name><Video><Codec>7</Codec></Video></Encode>").isEmpty());
		TranscoderStream transcoderStream = new TranscoderStream();
		// none.xml is never created, so the load finds no file.
		TranscoderStreamUtils.loadTemplate(null, transcoderStream, URLUtils.pathToFileURL(new File(folder.getRoot(), "none.xml").getPath()));
		assertTrue(transcoderStream.isEmpty());
	}
}
