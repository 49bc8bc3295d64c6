package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

import org.junit.Test;

import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

// text captions into CEA-608 commands, as a caption provider converts a rendition's window for the Cupertino SEI captions
public class TimedTextToCEA608ConverterTest
{
	static short[] shorts(int... values)
	{
		short[] ret = new short[values.length];
		for (int i = 0; i < values.length; i++)
			ret[i] = (short)values[i];
		return ret;
	}

	/**
	 * This converts every entry added, with no time window.
	 */
	static List<TimedTextCEA608> convert(ITimedTextCEA608Converter converter, TimedTextEntry... entries)
	{
		TimedTextLanguageRendition rendition = new TimedTextLanguageRendition("eng");
		for (TimedTextEntry entry : entries)
			rendition.addTimedText(entry);
		return converter.convertTextCaptionsToCEA608(new TimedTextRepresentation("test"), "eng", rendition.getTimedText(0, Long.MAX_VALUE));
	}

	@Test
	public void renditionWindowBecomesCaptionCommandsWithParity()
	{
		ITimedTextCEA608Converter converter = TimedTextCEA608ConverterFactory.createInstance(null, TimedTextToCEA608Converter.class.getName());

		TimedTextLanguageRendition rendition = new TimedTextLanguageRendition("eng");
		rendition.addTimedText(new TimedTextEntry(5000, 6000, "x"));
		rendition.addTimedText(new TimedTextEntry(1000, 2000, "<i>Hi</i><br/>&amp;\u00e9"));
		rendition.addTimedText(new TimedTextEntry(9000, 9500, "later"));
		// The window 0..8000 leaves out the entry at 9000.
		List<TimedTextEntry> window = rendition.getTimedText(0, 8000);
		TimedTextCEA608Set set = new TimedTextCEA608Set(converter.convertTextCaptionsToCEA608(new TimedTextRepresentation("test"), "eng", window));

		SortedMap<Long, TimedTextCEA608> captions = set.getCEA608TimedText();
		// Each entry gives a caption at its start time and another at its end time.
		assertEquals("[1000, 2000, 5000, 6000]", captions.keySet().toString());
		// resume caption loading, row 1, then the two lines bottom aligned on rows 14 and 15 over a black background, end of caption
		assertArrayEquals(shorts(0x142e, 0x1420, 0x1140, 0x1440, 0x102f, 0x4869, 0x1460, 0x102f, 0x265c, 0x142c, 0x142f), captions.get(1000L).getCEA608Commands());
		// The end caption holds two commands only. The second, 0x142c, is the one split into bytes
		// for the parity checks below.
		assertArrayEquals(shorts(0x142e, 0x142c), captions.get(2000L).getCEA608Commands());
		// "x" is an odd number of characters, so it is padded with 0x80 to fill the pair 0x7880.
		assertArrayEquals(shorts(0x142e, 0x1420, 0x1140, 0x1460, 0x102f, 0x7880, 0x142c, 0x142f), captions.get(5000L).getCEA608Commands());

		// the SEI bytes carry each byte with odd parity
		short erase = captions.get(2000L).getCEA608Commands()[1];
		// Each byte gets its high bit set if it has an even number of one bits. 0x14 and 0x48
		// ('H') have two and become 0x94 and 0xc8. 0x2c has three and 0x80 has one, so both stay
		// as they are.
		assertEquals(0x94, ClosedCaptionCEA608Utils.calcParity((byte)(erase >> 8)));
		assertEquals(0x2c, ClosedCaptionCEA608Utils.calcParity((byte)erase));
		assertEquals(0x80, ClosedCaptionCEA608Utils.calcParity((byte)0x80));
		assertEquals(0xc8, ClosedCaptionCEA608Utils.calcParity((byte)'H'));
	}

	@Test
	public void specialAndExtendedCharactersStartAPairAndLongLinesWrap()
	{
		TimedTextToCEA608Converter converter = new TimedTextToCEA608Converter();

		// special character: two byte control pair, padded to start a new pair
		short[] cmds = convert(converter, new TimedTextEntry(0, 1, "a\u266a")).get(0).getCEA608Commands();
		// Index 5 is the first character pair, after the four commands before the first line and
		// that line's 0x102f.
		assertArrayEquals(shorts(0x6180, 0x1137), new short[]{cmds[5], cmds[6]});
		// extended character: a basic fallback first, then its pair
		cmds = convert(converter, new TimedTextEntry(0, 1, "\u00dc")).get(0).getCEA608Commands();
		assertArrayEquals(shorts(0x5580, 0x1224), new short[]{cmds[5], cmds[6]});

		// data channel 2
		converter.setChannel(1);
		cmds = convert(converter, new TimedTextEntry(0, 1, "\u266a")).get(0).getCEA608Commands();
		assertArrayEquals(shorts(0x1c2e, 0x1c20, 0x1940, 0x1c60), new short[]{cmds[0], cmds[1], cmds[2], cmds[3]});
		assertArrayEquals(shorts(0x1937, 0x1c2c, 0x1c2f), new short[]{cmds[5], cmds[6], cmds[7]});
		converter.setChannel(0);

		// a line over 31 characters breaks at the last space that fits, a word without one at 30
		cmds = convert(converter, new TimedTextEntry(0, 1, "The quick brown fox jumps over the lazy dog")).get(0).getCEA608Commands();
		List<Integer> preambles = new ArrayList<Integer>();
		for (short cmd : cmds)
		{
			// The mask picks out the preamble codes: 4416 = 0x1140, 5184 = 0x1440 and 5216 =
			// 0x1460.
			if ((cmd & 0xf040) == 0x1040)
				preambles.add(Integer.valueOf(cmd & 0xffff));
		}
		assertEquals("[4416, 5184, 5216]", preambles.toString());
		// The sentence is 3 lead commands, 2 commands per line, 30 characters in 15 pairs, "the
		// lazy dog" in 6 pairs and 2 closing commands, 30 in all.
		assertEquals(3 + 2 * 2 + 15 + 6 + 2, cmds.length);
		cmds = convert(converter, new TimedTextEntry(0, 1, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ")).get(0).getCEA608Commands();
		// 36 letters with no space break after 30 (15 pairs), and the remaining 6 take 3 pairs.
		assertEquals(3 + 2 * 2 + 15 + 3 + 2, cmds.length);
	}
}
