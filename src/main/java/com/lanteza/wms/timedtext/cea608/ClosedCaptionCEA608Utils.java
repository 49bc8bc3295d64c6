package com.lanteza.wms.timedtext.cea608;

import java.text.Normalizer;

public class ClosedCaptionCEA608Utils
{
	// ITU-T T.35 header of ATSC A/53 caption user data: country code, provider code, user identifier
	public static final byte[] SEI_STARTCODE = new byte[]{(byte)0xb5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34};

	// miscellaneous control codes for data channel 1 and 2
	public static final short[] CONTROLCODES_RCL = new short[]{0x1420, 0x1c20};
	public static final short[] CONTROLCODES_EDM = new short[]{0x142c, 0x1c2c};
	public static final short[] CONTROLCODES_ENM = new short[]{0x142e, 0x1c2e};
	public static final short[] CONTROLCODES_EOC = new short[]{0x142f, 0x1c2f};

	// background black semi-transparent
	public static final short[] CONTROLCODES_BAS = new short[]{0x102f, 0x182f};

	// preamble address code first byte for rows 1 to 15, column 0
	public static final short[][] COL0_HIBYTE = new short[][]{
		{0x1100, 0x1100, 0x1200, 0x1200, 0x1500, 0x1500, 0x1600, 0x1600, 0x1700, 0x1700, 0x1000, 0x1300, 0x1300, 0x1400, 0x1400},
		{0x1900, 0x1900, 0x1a00, 0x1a00, 0x1d00, 0x1d00, 0x1e00, 0x1e00, 0x1f00, 0x1f00, 0x1800, 0x1b00, 0x1b00, 0x1c00, 0x1c00}
	};

	// preamble address code second byte for rows 1 to 15 by color: white, green, blue, cyan, red, yellow, magenta, italics
	public static final short[][] COL0_LOWBYTE = buildLowBytes();

	private static final String SPECIALCHARS = "\u00ae\u00b0\u00bd\u00bf\u2122\u00a2\u00a3\u266a\u00e0\u00a0\u00e8\u00e2\u00ea\u00ee\u00f4\u00fb";
	private static final String EXTENDEDCHARS1 = "\u00c1\u00c9\u00d3\u00da\u00dc\u00fc\u2018\u00a1*'\u2014\u00a9\u2120\u2022\u201c\u201d\u00c0\u00c2\u00c7\u00c8\u00ca\u00cb\u00eb\u00ce\u00cf\u00ef\u00d4\u00d9\u00f9\u00db\u00ab\u00bb";
	private static final String EXTENDEDCHARS2 = "\u00c3\u00e3\u00cd\u00cc\u00ec\u00d2\u00f2\u00d5\u00f5{}\\^_|~\u00c4\u00e4\u00d6\u00f6\u00df\u00a5\u00a4\u2502\u00c5\u00e5\u00d8\u00f8\u250c\u2510\u2514\u2518";

	// characters of the basic set that differ from ASCII, in code order 0x2a 0x5c 0x5e 0x5f 0x60 0x7b 0x7c 0x7d 0x7e 0x7f
	private static final String BASICREPLACED = "*\\^_`{|}~";
	private static final String BASICCHARS = "\u00e1\u00e9\u00ed\u00f3\u00fa\u00e7\u00f7\u00d1\u00f1\u2588";
	private static final byte[] BASICCODES = new byte[]{0x2a, 0x5c, 0x5e, 0x5f, 0x60, 0x7b, 0x7c, 0x7d, 0x7e, 0x7f};

	/**
	 * Each color adds twice its index to the row's base byte. For example, blue (color 2) on row 2
	 * gives 0x60 + 4 = 0x64.
	 */
	private static short[][] buildLowBytes()
	{
		int[] rowBase = new int[]{0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x40, 0x60, 0x40, 0x60};
		short[][] ret = new short[8][15];
		for (int color = 0; color < 8; color++)
		{
			for (int row = 0; row < 15; row++)
				ret[color][row] = (short)(rowBase[row] + (color << 1));
		}
		return ret;
	}

	// sets the odd parity bit of a caption byte
	public static int calcParity(byte value)
	{
		int ret = value & 0x7f;
		// Sets bit 7 when the low seven bits have an even count of ones, so the byte always ends
		// with an odd count. For example, 0x41 has two ones and becomes 0xc1.
		if ((Integer.bitCount(ret) & 1) == 0)
			ret |= 0x80;
		return ret;
	}

	/**
	 * Printable ASCII maps to its own code, except the codes that the caption set redraws as other
	 * glyphs.
	 */
	private static boolean isBasic(char ch)
	{
		return (ch >= 0x20 && ch <= 0x7e && BASICREPLACED.indexOf(ch) < 0);
	}

	/**
	 * Returns 0 for "no single-byte code". This is unambiguous because every real code is at least
	 * 0x20.
	 */
	private static byte basicCode(char ch)
	{
		if (isBasic(ch))
			return (byte)ch;
		// Replacement glyphs sit at the same index in BASICCHARS and BASICCODES, so the two must
		// stay aligned.
		int pos = BASICCHARS.indexOf(ch);
		if (pos >= 0)
			return BASICCODES[pos];
		return 0;
	}

	// basic character drawn before an extended one, as decoders back it out
	private static byte fallbackCode(char ch)
	{
		// Drops combining marks, so an accented capital E falls back to E. Anything without a
		// one-character basic base falls back to a space.
		String base = Normalizer.normalize(String.valueOf(ch), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		if (base.length() == 1)
		{
			byte code = basicCode(base.charAt(0));
			if (code != 0)
				return code;
		}
		return 0x20;
	}

	// encodes the character at index as CEA-608 bytes for the channel (0 or 1)
	public static byte[] charUTF8ToCAE608(String text, int index, String characterSet, int channel)
	{
		char ch = text.charAt(index);
		// Only the low bit of channel counts. Channel 1 adds 0x08 to the first byte, so 0x11
		// becomes 0x19.
		int channelOffset = (channel & 1) == 0 ? 0 : 0x08;

		byte code = basicCode(ch);
		if (code != 0)
			return new byte[]{code};

		// Special characters become two bytes, with a second byte of 0x30 plus the table index.
		int pos = SPECIALCHARS.indexOf(ch);
		if (pos >= 0)
			return new byte[]{(byte)(0x11 + channelOffset), (byte)(0x30 + pos)};

		pos = EXTENDEDCHARS1.indexOf(ch);
		// Extended characters send a basic fallback first, so this result is three bytes long.
		if (pos >= 0)
			return new byte[]{fallbackCode(ch), (byte)(0x12 + channelOffset), (byte)(0x20 + pos)};

		pos = EXTENDEDCHARS2.indexOf(ch);
		if (pos >= 0)
			return new byte[]{fallbackCode(ch), (byte)(0x13 + channelOffset), (byte)(0x20 + pos)};

		// Any other whitespace, such as a tab, becomes a plain space.
		if (Character.isWhitespace(ch))
			return new byte[]{0x20};

		// Characters missing from every table lose their combining marks and are sent as the
		// remaining basic letter, if any.
		String base = Normalizer.normalize(String.valueOf(ch), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		if (base.length() == 1 && basicCode(base.charAt(0)) != 0)
			return new byte[]{basicCode(base.charAt(0))};

		// Unmappable characters are dropped, so callers must accept an empty array.
		return new byte[0];
	}
}
