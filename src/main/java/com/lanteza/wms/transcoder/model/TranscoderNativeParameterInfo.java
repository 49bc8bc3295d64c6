/*
 * Builds static lookup tables that map native transcoder parameter names to
 * TranscoderNativeParameterHolder descriptors, and turns caller-supplied name/value maps into
 * lists of TranscoderNativeParameterValue. The static initializer reads each four-column String
 * table into holders keyed by lowercased name and stores them in per-implementation inner maps.
 * Those inner maps are registered, sometimes under several prefix keys, in four outer maps: video
 * encode, video decode, audio encode and audio decode. The lookup methods split an optional prefix
 * off a parameter name and search the matching inner maps, while the implementation-to-prefix
 * methods choose which inner map applies for an implementation type and codec id. The resolve
 * methods chain these steps: each key goes through a lookup, the holder found converts the string
 * value, and only converted values with a nonzero data type are returned. All state is static and
 * shared, so every caller sees the same holder objects.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Has only static members. Calling any static method first triggers class initialization, and the
 * JVM finishes the static initializer before that call runs, so the tables are always filled
 * before a lookup can read them.
 */
public class TranscoderNativeParameterInfo{
	
	// prefixes for native parameter names
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";
	public static final String PARAM_PREFIX_VAAPI = "";
	public static final String PARAM_PREFIX_IIPH263 = "";
	
	/**
	 * Each row has four strings that the static initializer reads by column. Column 0 is the
	 * parameter name, which becomes the lookup key once lowercased. Column 1 is the type spec,
	 * with an optional array length after the separator. Column 2 becomes nativeType and column 3
	 * becomes description. This table is loaded in loop pass 3 into the audio-encode inner map,
	 * with setting indices starting at 40000, so its sixth row (j = 5) gets 40005.
	 */
	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = { 
		{Base64.valueOf("", -41 - -44), FileChunk.getChars(488 / 107, ""), Base64.valueOf("", 1292 / 229), Base64.valueOf("", -46 - -45)},
		{Base64.valueOf("", 120 + 104), FileChunk.getChars(429 / 136, ""), FileChunk.getChars(25 * 33, ""), Base64.valueOf("", 1157 / 235)},
		{FileChunk.getChars(27 * 13, ""), FileChunk.getChars(430 / 102, ""), FileChunk.getChars(32 + 42, ""), FileChunk.getChars(4 + 54, "")},
		{Base64.valueOf("", 13 * 31), Base64.valueOf("", 45 * 7), Base64.valueOf("", 52 - 27), Base64.valueOf("", 19 * 11)},
		{FileChunk.getChars(31 * 21, ""), FileChunk.getChars(10 - -38, ""), FileChunk.getChars(9 + 71, ""), FileChunk.getChars(912 / 148, "")},
		{Base64.valueOf("", 6 + 13), FileChunk.getChars(24 + 73, ""), Base64.valueOf("", 126 + 20), FileChunk.getChars(17 + 41, "")},
		{FileChunk.getChars(63 * 53, ""), Base64.valueOf("", 58 - -34), FileChunk.getChars(84 + 104, ""), FileChunk.getChars(-32 - 62, "")}
	};
	
	/**
	 * Same four-column layout as the other tables. It is loaded in pass 4 into the va inner map
	 * with indices from 50000. Row position fixes settingIndex, so inserting a row in the middle
	 * shifts the index of every row after it.
	 */
	public static final String[][] VAAPI_VIDEOENCODING_PARAMETERS = { 
		{Base64.valueOf("", -8 - -25), FileChunk.getChars(11 * 3, ""), Base64.valueOf("", 35 - -5), FileChunk.getChars(876 / 252, "")},
		{FileChunk.getChars(777 / 179, ""), FileChunk.getChars(564 / 103, ""), FileChunk.getChars(21 * 33, ""), Base64.valueOf("", 47 + 80)},
		{Base64.valueOf("", 29 + 60), FileChunk.getChars(49 * 49, ""), FileChunk.getChars(54 + 117, ""), FileChunk.getChars(341 / 95, "")},
		{Base64.valueOf("", -18 - 48), Base64.valueOf("", 53 * 49), Base64.valueOf("", 660 / 216), FileChunk.getChars(-47 - -35, "")},
		{Base64.valueOf("", -34 - 13), Base64.valueOf("", 86 + 69), FileChunk.getChars(2 + 82, ""), Base64.valueOf("", -31 - 43)},
		{Base64.valueOf("", 13 + 93), FileChunk.getChars(461 / 95, ""), Base64.valueOf("", 82 + 47), FileChunk.getChars(17 - 14, "")},
		{FileChunk.getChars(14 - 53, ""), FileChunk.getChars(861 / 170, ""), Base64.valueOf("", 23 - 48), Base64.valueOf("", 1047 / 179)},
		{Base64.valueOf("", 8 - -34), Base64.valueOf("", 254 / 47), Base64.valueOf("", 194 / 47), FileChunk.getChars(8 - -18, "")},
		{FileChunk.getChars(-31 + 107, ""), FileChunk.getChars(170 / 36, ""), Base64.valueOf("", 503 / 108), Base64.valueOf("", 916 / 254)},
		{Base64.valueOf("", 747 / 107), Base64.valueOf("", 29 * 39), Base64.valueOf("", 29 + 51), FileChunk.getChars(-38 - -64, "")},
		{FileChunk.getChars(61 * 7, ""), FileChunk.getChars(80 + 108, ""), FileChunk.getChars(19 * 45, ""), FileChunk.getChars(388 / 68, "")},
		{FileChunk.getChars(116 - 7, ""), FileChunk.getChars(13 * 11, ""), FileChunk.getChars(7 * 37, ""), Base64.valueOf("", 93 + 9)},
		{FileChunk.getChars(37 * 7, ""), Base64.valueOf("", 26 + 26), FileChunk.getChars(29 * 35, ""), Base64.valueOf("", 49 * 43)},
		{FileChunk.getChars(115 + 74, ""), FileChunk.getChars(45 * 35, ""), Base64.valueOf("", 115 + 89), FileChunk.getChars(-19 - 5, "")},
		{Base64.valueOf("", 45 - 47), Base64.valueOf("", 59 * 27), FileChunk.getChars(9 * 39, ""), Base64.valueOf("", 25 * 19)},
		{FileChunk.getChars(-26 - 52, ""), FileChunk.getChars(56 + 57, ""), Base64.valueOf("", 851 / 127), FileChunk.getChars(-34 - 36, "")}
	};

	/**
	 * Same four-column layout. It is loaded in pass 5 into the ip inner map with indices from
	 * 60000; its first row gets 60000 and its third gets 60002.
	 */
	public static final String[][] IPPH263_VIDEOENCODING_PARAMETERS = {  
		{FileChunk.getChars(-16 - -30, ""), Base64.valueOf("", 92 - 14), FileChunk.getChars(-16 - -13, ""), FileChunk.getChars(3 * 23, "")},
		{FileChunk.getChars(-7 - -55, ""), Base64.valueOf("", 33 + 64), Base64.valueOf("", 945 / 243), FileChunk.getChars(-5 - 13, "")},
		{FileChunk.getChars(443 / 105, ""), Base64.valueOf("", -66 - 56), Base64.valueOf("", 229 / 42), FileChunk.getChars(3 - -53, "")},
		{FileChunk.getChars(-11 - 48, ""), FileChunk.getChars(95 - 60, ""), FileChunk.getChars(5 * 61, ""), FileChunk.getChars(26 - 4, "")},
		{Base64.valueOf("", 33 * 41), Base64.valueOf("", 559 / 130), Base64.valueOf("", 41 * 59), Base64.valueOf("", 485 / 129)},
		{FileChunk.getChars(862 / 198, ""), FileChunk.getChars(640 / 158, ""), Base64.valueOf("", -41 + 55), FileChunk.getChars(127 - 93, "")},
		{Base64.valueOf("", 45 * 5), Base64.valueOf("", 51 * 43), Base64.valueOf("", 7 * 53), Base64.valueOf("", 116 - 64)},
		{FileChunk.getChars(59 * 21, ""), FileChunk.getChars(-30 - -6, ""), Base64.valueOf("", 560 / 167), Base64.valueOf("", 730 / 151)},
		{Base64.valueOf("", -25 - -58), FileChunk.getChars(1180 / 207, ""), FileChunk.getChars(1209 / 180, ""), FileChunk.getChars(-17 - 6, "")},
		{Base64.valueOf("", 48 - 38), Base64.valueOf("", 31 * 57), Base64.valueOf("", -12 - 58), FileChunk.getChars(45 * 63, "")},
		{Base64.valueOf("", 237 / 70), FileChunk.getChars(32 - -34, ""), Base64.valueOf("", 27 * 5), Base64.valueOf("", 33 - 3)},
		{Base64.valueOf("", 1513 / 236), Base64.valueOf("", 209 / 37), FileChunk.getChars(47 * 5, ""), FileChunk.getChars(47 * 45, "")},
		{Base64.valueOf("", 120 - 52), Base64.valueOf("", 49 * 57), Base64.valueOf("", 772 / 113), Base64.valueOf("", 239 / 64)},
		{Base64.valueOf("", 1432 / 222), FileChunk.getChars(53 * 63, ""), Base64.valueOf("", 21 + 95), FileChunk.getChars(11 * 11, "")},
		{Base64.valueOf("", 19 * 53), Base64.valueOf("", 689 / 153), Base64.valueOf("", 19 * 15), FileChunk.getChars(68 + 107, "")},
		{FileChunk.getChars(57 + 72, ""), Base64.valueOf("", 42 - 40), FileChunk.getChars(1613 / 240, ""), FileChunk.getChars(51 * 19, "")},
		{Base64.valueOf("", 533 / 87), Base64.valueOf("", -79 + 114), Base64.valueOf("", 5 - -4), Base64.valueOf("", 51 + 42)},
		{FileChunk.getChars(5 * 61, ""), Base64.valueOf("", 17 - 9), FileChunk.getChars(114 + 82, ""), Base64.valueOf("", 63 * 21)},
		{Base64.valueOf("", 11 * 33), Base64.valueOf("", 32 - -24), Base64.valueOf("", 711 / 127), FileChunk.getChars(43 - 16, "")},
		{FileChunk.getChars(587 / 89, ""), Base64.valueOf("", 493 / 134), Base64.valueOf("", 127 - 34), Base64.valueOf("", 63 * 47)},
		{FileChunk.getChars(-13 - 44, ""), FileChunk.getChars(20 + 53, ""), FileChunk.getChars(48 + 9, ""), FileChunk.getChars(17 * 21, "")},
		{Base64.valueOf("", 45 * 31), FileChunk.getChars(47 * 37, ""), FileChunk.getChars(37 + 53, ""), FileChunk.getChars(17 * 41, "")}
	};
	
	/**
	 * Same four-column layout and the largest table. It is loaded in pass 0 into the mc inner map
	 * with indices from 10000. Because mc is registered under two keys in paramaterMapVideoEncode,
	 * every holder built from this table can be found through either prefix.
	 */
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = { 
		{FileChunk.getChars(937 / 145, ""), FileChunk.getChars(79 - 9, ""), Base64.valueOf("", 29 * 27), Base64.valueOf("", 1216 / 251)},
		{FileChunk.getChars(-2 - 61, ""), FileChunk.getChars(60 - 57, ""), Base64.valueOf("", 1092 / 161), FileChunk.getChars(873 / 128, "")},
		{FileChunk.getChars(11 * 19, ""), FileChunk.getChars(45 * 57, ""), FileChunk.getChars(55 * 15, ""), FileChunk.getChars(23 * 29, "")},
		{FileChunk.getChars(69 + 36, ""), FileChunk.getChars(462 / 68, ""), Base64.valueOf("", 103 - 13), FileChunk.getChars(16 + 99, "")},
		{Base64.valueOf("", 9 * 33), FileChunk.getChars(1130 / 179, ""), Base64.valueOf("", 138 / 41), Base64.valueOf("", 848 / 127)},
		{FileChunk.getChars(469 / 73, ""), Base64.valueOf("", 871 / 195), Base64.valueOf("", 94 - 59), FileChunk.getChars(107 - 42, "")},
		{Base64.valueOf("", 763 / 122), Base64.valueOf("", 76 + 60), Base64.valueOf("", 744 / 247), Base64.valueOf("", 229 / 53)},
		{FileChunk.getChars(105 - 72, ""), Base64.valueOf("", 31 * 55), FileChunk.getChars(39 * 5, ""), FileChunk.getChars(49 - 30, "")},
		{FileChunk.getChars(427 / 121, ""), FileChunk.getChars(62 - -50, ""), FileChunk.getChars(-5 - 35, ""), Base64.valueOf("", 988 / 177)},
		{FileChunk.getChars(59 * 5, ""), FileChunk.getChars(37 * 41, ""), FileChunk.getChars(-24 - -35, ""), FileChunk.getChars(58 - -57, "")},
		{Base64.valueOf("", 772 / 185), Base64.valueOf("", 57 * 31), Base64.valueOf("", 24 - 1), FileChunk.getChars(26 - 8, "")},
		{Base64.valueOf("", 238 / 46), Base64.valueOf("", 52 - 43), FileChunk.getChars(37 + 78, ""), FileChunk.getChars(28 - 50, "")},
		{Base64.valueOf("", 656 / 161), Base64.valueOf("", 97 - 56), Base64.valueOf("", -58 - 59), FileChunk.getChars(-48 - -25, "")},
		{Base64.valueOf("", -59 - -42), Base64.valueOf("", 594 / 172), Base64.valueOf("", 72 + 2), FileChunk.getChars(57 * 53, "")},
		{FileChunk.getChars(41 * 13, ""), Base64.valueOf("", 102 + 37), Base64.valueOf("", 123 + 86), Base64.valueOf("", 278 / 52)},
		{Base64.valueOf("", 22 - -23), FileChunk.getChars(45 * 53, ""), Base64.valueOf("", 505 / 85), FileChunk.getChars(107 + 23, "")},
		{Base64.valueOf("", 36 - -56), Base64.valueOf("", 1431 / 230), FileChunk.getChars(590 / 115, ""), FileChunk.getChars(56 - 63, "")},
		{Base64.valueOf("", -62 - 22), FileChunk.getChars(311 / 51, ""), Base64.valueOf("", 53 * 15), Base64.valueOf("", 65 + 119)},
		{FileChunk.getChars(37 * 23, ""), Base64.valueOf("", 95 + 45), Base64.valueOf("", 13 * 5), FileChunk.getChars(404 / 103, "")},
		{FileChunk.getChars(10 - 43, ""), Base64.valueOf("", 53 * 41), Base64.valueOf("", 61 - -33), Base64.valueOf("", 747 / 128)},
		{FileChunk.getChars(58 - -49, ""), Base64.valueOf("", 9 * 55), FileChunk.getChars(370 / 65, ""), FileChunk.getChars(3 * 29, "")},
		{Base64.valueOf("", 546 / 112), FileChunk.getChars(115 + 98, ""), FileChunk.getChars(77 - 72, ""), Base64.valueOf("", 19 - -31)},
		{Base64.valueOf("", 1631 / 249), FileChunk.getChars(120 - 54, ""), Base64.valueOf("", 110 - 102), FileChunk.getChars(-62 - -16, "")},
		{FileChunk.getChars(494 / 119, ""), FileChunk.getChars(15 - -50, ""), FileChunk.getChars(55 * 23, ""), Base64.valueOf("", 244 / 58)},
		{Base64.valueOf("", 1223 / 183), FileChunk.getChars(61 * 63, ""), Base64.valueOf("", 795 / 163), FileChunk.getChars(3 * 39, "")},
		{FileChunk.getChars(553 / 155, ""), Base64.valueOf("", 738 / 146), Base64.valueOf("", 377 / 90), Base64.valueOf("", 60 - 30)},
		{Base64.valueOf("", 47 * 37), FileChunk.getChars(642 / 93, ""), FileChunk.getChars(33 * 49, ""), Base64.valueOf("", 589 / 181)},
		{FileChunk.getChars(1136 / 175, ""), FileChunk.getChars(39 * 9, ""), FileChunk.getChars(5 * 21, ""), FileChunk.getChars(31 + 7, "")},
		{FileChunk.getChars(61 - -29, ""), Base64.valueOf("", -34 - 16), FileChunk.getChars(8 + 115, ""), Base64.valueOf("", 53 * 31)},
		{Base64.valueOf("", 413 / 78), Base64.valueOf("", 49 - -46), FileChunk.getChars(57 * 49, ""), FileChunk.getChars(32 + 46, "")},
		{FileChunk.getChars(11 * 19, ""), Base64.valueOf("", 19 - -37), FileChunk.getChars(17 * 27, ""), Base64.valueOf("", 43 * 7)},
		{FileChunk.getChars(53 - -64, ""), FileChunk.getChars(939 / 137, ""), Base64.valueOf("", 1407 / 221), FileChunk.getChars(35 - 43, "")},
		{Base64.valueOf("", 47 - 7), Base64.valueOf("", 56 - 47), Base64.valueOf("", 31 * 17), Base64.valueOf("", 84 + 15)},
		{FileChunk.getChars(786 / 138, ""), FileChunk.getChars(12 + 83, ""), Base64.valueOf("", 11 - 1), FileChunk.getChars(26 + 111, "")},
		{FileChunk.getChars(-56 - 30, ""), Base64.valueOf("", 844 / 125), FileChunk.getChars(1281 / 202, ""), FileChunk.getChars(78 - 60, "")},
		{FileChunk.getChars(7 * 39, ""), Base64.valueOf("", 5 + 72), Base64.valueOf("", 323 / 71), Base64.valueOf("", 25 * 11)},
		{Base64.valueOf("", 19 * 5), FileChunk.getChars(7 - -2, ""), FileChunk.getChars(2 + 21, ""), Base64.valueOf("", 55 * 19)},
		{Base64.valueOf("", 41 * 39), FileChunk.getChars(-11 - -26, ""), Base64.valueOf("", 727 / 236), Base64.valueOf("", 12 - -52)},
		{FileChunk.getChars(356 / 75, ""), Base64.valueOf("", 25 - 17), FileChunk.getChars(47 - -19, ""), FileChunk.getChars(-29 - 25, "")},
		{Base64.valueOf("", 41 * 63), Base64.valueOf("", 35 + 105), FileChunk.getChars(-15 - -62, ""), Base64.valueOf("", 995 / 157)},
		{Base64.valueOf("", -55 - 37), FileChunk.getChars(39 * 45, ""), Base64.valueOf("", 58 - 35), Base64.valueOf("", 34 - 11)},
		{Base64.valueOf("", 237 / 49), Base64.valueOf("", 123 + 37), FileChunk.getChars(39 * 17, ""), FileChunk.getChars(103 + 49, "")},
		{FileChunk.getChars(35 - 4, ""), FileChunk.getChars(803 / 133, ""), Base64.valueOf("", 19 * 29), Base64.valueOf("", 375 / 74)},
		{FileChunk.getChars(1074 / 213, ""), FileChunk.getChars(57 * 43, ""), Base64.valueOf("", 837 / 186), Base64.valueOf("", 29 + 48)},
		{FileChunk.getChars(19 * 51, ""), Base64.valueOf("", 1567 / 238), FileChunk.getChars(-6 - 41, ""), Base64.valueOf("", 101 + 69)},
		{FileChunk.getChars(52 + 2, ""), FileChunk.getChars(26 - -30, ""), Base64.valueOf("", 21 + 35), FileChunk.getChars(89 - 62, "")},
		{Base64.valueOf("", 36 + 106), FileChunk.getChars(3 * 33, ""), FileChunk.getChars(89 - 63, ""), FileChunk.getChars(2 + 20, "")},
		{Base64.valueOf("", 27 * 31), Base64.valueOf("", 85 + 19), Base64.valueOf("", 19 * 31), Base64.valueOf("", 1123 / 201)},
		{FileChunk.getChars(3 * 53, ""), Base64.valueOf("", 9 * 11), FileChunk.getChars(635 / 188, ""), FileChunk.getChars(774 / 191, "")},
		{FileChunk.getChars(63 * 3, ""), Base64.valueOf("", 111 - 21), Base64.valueOf("", 267 / 62), FileChunk.getChars(862 / 160, "")},
		{FileChunk.getChars(34 - 43, ""), FileChunk.getChars(716 / 222, ""), FileChunk.getChars(1220 / 237, ""), FileChunk.getChars(828 / 188, "")},
		{Base64.valueOf("", 38 - -27), Base64.valueOf("", 49 * 47), Base64.valueOf("", 63 * 57), Base64.valueOf("", 32 - -63)},
		{FileChunk.getChars(105 + 94, ""), Base64.valueOf("", 61 * 51), FileChunk.getChars(291 / 69, ""), Base64.valueOf("", 626 / 98)},
		{FileChunk.getChars(21 + 106, ""), Base64.valueOf("", 90 + 19), FileChunk.getChars(51 * 9, ""), Base64.valueOf("", 15 * 33)},
		{FileChunk.getChars(-2 - 28, ""), FileChunk.getChars(47 * 61, ""), Base64.valueOf("", 68 + 93), Base64.valueOf("", 27 + 109)},
		{FileChunk.getChars(11 * 41, ""), Base64.valueOf("", 27 * 15), Base64.valueOf("", -7 - -55), FileChunk.getChars(731 / 214, "")},
		{Base64.valueOf("", 36 - -36), Base64.valueOf("", 22 + 107), FileChunk.getChars(60 - -3, ""), Base64.valueOf("", -64 - -44)},
		{FileChunk.getChars(45 + 46, ""), FileChunk.getChars(49 - -57, ""), FileChunk.getChars(59 - -20, ""), FileChunk.getChars(59 * 9, "")},
		{Base64.valueOf("", -25 - 5), FileChunk.getChars(17 + 64, ""), Base64.valueOf("", 35 - -21), Base64.valueOf("", 1 + 62)},
		{Base64.valueOf("", 107 + 58), Base64.valueOf("", 35 - 14), Base64.valueOf("", 57 * 61), FileChunk.getChars(9 * 5, "")},
		{FileChunk.getChars(10 - -40, ""), FileChunk.getChars(83 - 82, ""), FileChunk.getChars(-10 - -51, ""), FileChunk.getChars(29 * 63, "")},
		{Base64.valueOf("", -55 - -61), Base64.valueOf("", 5 + 83), FileChunk.getChars(23 - -63, ""), FileChunk.getChars(43 * 21, "")},
		{FileChunk.getChars(103 + 86, ""), FileChunk.getChars(-24 - 57, ""), FileChunk.getChars(33 * 25, ""), Base64.valueOf("", 54 - -43)},
		{Base64.valueOf("", 49 * 55), FileChunk.getChars(1120 / 232, ""), Base64.valueOf("", 438 / 70), FileChunk.getChars(110 - 94, "")},
		{FileChunk.getChars(129 / 39, ""), FileChunk.getChars(7 * 43, ""), FileChunk.getChars(8 - -14, ""), Base64.valueOf("", 13 - -41)},
		{FileChunk.getChars(35 - -53, ""), Base64.valueOf("", 48 - 60), Base64.valueOf("", 82 + 90), Base64.valueOf("", 55 * 41)},
		{FileChunk.getChars(-26 - 51, ""), FileChunk.getChars(41 * 25, ""), FileChunk.getChars(43 + 8, ""), FileChunk.getChars(42 - 33, "")},
		{FileChunk.getChars(88 - 87, ""), FileChunk.getChars(63 * 25, ""), FileChunk.getChars(198 / 65, ""), FileChunk.getChars(28 - 48, "")},
		{FileChunk.getChars(104 + 95, ""), Base64.valueOf("", -6 - -56), Base64.valueOf("", -24 + 58), FileChunk.getChars(52 - 24, "")},
		{Base64.valueOf("", 48 - -21), Base64.valueOf("", 28 - 36), Base64.valueOf("", 778 / 161), Base64.valueOf("", 55 + 53)},
		{Base64.valueOf("", -31 - 54), FileChunk.getChars(42 - -19, ""), Base64.valueOf("", -24 - -47), FileChunk.getChars(1271 / 199, "")},
		{Base64.valueOf("", -18 - 45), FileChunk.getChars(121 - 89, ""), Base64.valueOf("", 53 * 17), FileChunk.getChars(1199 / 191, "")},
		{Base64.valueOf("", 459 / 76), Base64.valueOf("", 102 - 23), Base64.valueOf("", 63 * 27), FileChunk.getChars(25 * 49, "")},
		{Base64.valueOf("", 323 / 92), Base64.valueOf("", 14 - -29), FileChunk.getChars(53 - -56, ""), Base64.valueOf("", 1 - 4)},
		{FileChunk.getChars(21 - -61, ""), Base64.valueOf("", -1 - 23), Base64.valueOf("", -48 - -47), FileChunk.getChars(118 - 105, "")},
		{Base64.valueOf("", 57 * 61), FileChunk.getChars(900 / 135, ""), Base64.valueOf("", 2 + 17), Base64.valueOf("", 21 * 37)},
		{Base64.valueOf("", 143 / 44), FileChunk.getChars(533 / 174, ""), FileChunk.getChars(57 * 51, ""), Base64.valueOf("", 33 * 37)},
		{Base64.valueOf("", 29 * 33), Base64.valueOf("", 1117 / 190), Base64.valueOf("", 52 - 42), Base64.valueOf("", 99 - 69)},
		{FileChunk.getChars(37 * 9, ""), FileChunk.getChars(5 * 11, ""), Base64.valueOf("", 834 / 197), FileChunk.getChars(310 / 51, "")},
		{Base64.valueOf("", 436 / 114), Base64.valueOf("", 7 * 21), FileChunk.getChars(431 / 134, ""), FileChunk.getChars(37 * 59, "")},
		{FileChunk.getChars(-27 - 8, ""), Base64.valueOf("", 25 * 61), Base64.valueOf("", 911 / 203), Base64.valueOf("", 124 - 86)},
		{FileChunk.getChars(12 - 1, ""), Base64.valueOf("", 371 / 56), FileChunk.getChars(88 + 104, ""), Base64.valueOf("", -28 - -49)},
		{Base64.valueOf("", 69 + 15), Base64.valueOf("", 45 * 61), Base64.valueOf("", 52 - 21), Base64.valueOf("", 57 - 35)},
		{FileChunk.getChars(-20 - 28, ""), Base64.valueOf("", 13 - 62), Base64.valueOf("", 59 * 43), FileChunk.getChars(705 / 217, "")},
		{Base64.valueOf("", 125 + 57), Base64.valueOf("", 2 + 43), Base64.valueOf("", 325 / 47), Base64.valueOf("", 7 - 55)},
		{FileChunk.getChars(-56 - -14, ""), FileChunk.getChars(29 * 27, ""), Base64.valueOf("", 27 * 61), FileChunk.getChars(125 + 63, "")},
		{FileChunk.getChars(59 * 5, ""), FileChunk.getChars(1372 / 248, ""), Base64.valueOf("", 9 * 17), FileChunk.getChars(31 * 63, "")},
		{Base64.valueOf("", 3 * 63), FileChunk.getChars(319 / 99, ""), Base64.valueOf("", 25 - -2), FileChunk.getChars(601 / 126, "")},
		{Base64.valueOf("", 51 * 9), FileChunk.getChars(11 * 25, ""), FileChunk.getChars(47 * 21, ""), Base64.valueOf("", 10 - 25)},
		{FileChunk.getChars(32 - -21, ""), Base64.valueOf("", 845 / 206), FileChunk.getChars(53 * 27, ""), FileChunk.getChars(1259 / 217, "")},
		{FileChunk.getChars(19 * 23, ""), FileChunk.getChars(-44 - 24, ""), Base64.valueOf("", 27 * 23), FileChunk.getChars(117 + 62, "")},
		{Base64.valueOf("", 39 * 43), FileChunk.getChars(37 * 63, ""), Base64.valueOf("", 592 / 186), FileChunk.getChars(106 + 61, "")},
		{Base64.valueOf("", 7 * 59), FileChunk.getChars(931 / 167, ""), Base64.valueOf("", 27 * 59), Base64.valueOf("", 518 / 168)},
		{FileChunk.getChars(55 * 19, ""), Base64.valueOf("", 53 - 32), Base64.valueOf("", -62 - -27), Base64.valueOf("", 110 + 70)},
		{FileChunk.getChars(-20 - 44, ""), Base64.valueOf("", 59 * 43), Base64.valueOf("", 25 * 43), Base64.valueOf("", 1367 / 251)},
		{FileChunk.getChars(39 + 117, ""), FileChunk.getChars(27 * 35, ""), Base64.valueOf("", 5 * 63), FileChunk.getChars(558 / 186, "")},
		{FileChunk.getChars(-59 - 4, ""), FileChunk.getChars(-15 - 53, ""), Base64.valueOf("", -35 - -52), Base64.valueOf("", -6 - 58)},
		{Base64.valueOf("", 456 / 139), Base64.valueOf("", 999 / 152), FileChunk.getChars(19 * 41, ""), Base64.valueOf("", 55 * 57)},
		{Base64.valueOf("", 1 - -53), Base64.valueOf("", -7 - 37), Base64.valueOf("", 82 - 21), FileChunk.getChars(100 + 16, "")},
		{Base64.valueOf("", -41 - -53), Base64.valueOf("", 15 + 22), Base64.valueOf("", -17 - 58), FileChunk.getChars(124 + 91, "")},
		{FileChunk.getChars(-9 - -53, ""), FileChunk.getChars(922 / 192, ""), FileChunk.getChars(-36 - -47, ""), FileChunk.getChars(47 * 45, "")},
		{FileChunk.getChars(41 - 56, ""), FileChunk.getChars(13 * 59, ""), Base64.valueOf("", -3 - -30), FileChunk.getChars(61 * 33, "")},
		{FileChunk.getChars(-7 + 123, ""), FileChunk.getChars(87 + 99, ""), FileChunk.getChars(-46 - -25, ""), FileChunk.getChars(17 * 31, "")},
		{FileChunk.getChars(49 * 39, ""), FileChunk.getChars(322 / 90, ""), FileChunk.getChars(54 - 25, ""), Base64.valueOf("", 1637 / 248)},
		{FileChunk.getChars(-21 - -6, ""), FileChunk.getChars(454 / 117, ""), Base64.valueOf("", 3 + 101), Base64.valueOf("", 928 / 136)},
		{FileChunk.getChars(45 * 15, ""), Base64.valueOf("", 43 * 51), Base64.valueOf("", -49 - 50), FileChunk.getChars(75 - 22, "")},
		{Base64.valueOf("", 338 / 60), FileChunk.getChars(11 - 40, ""), FileChunk.getChars(-2 - -20, ""), Base64.valueOf("", 25 * 57)},
		{FileChunk.getChars(777 / 194, ""), Base64.valueOf("", 35 * 9), FileChunk.getChars(-3 - 39, ""), Base64.valueOf("", 112 - 28)},
		{FileChunk.getChars(13 * 17, ""), FileChunk.getChars(32 - 20, ""), FileChunk.getChars(29 * 13, ""), FileChunk.getChars(100 - 65, "")},
		{FileChunk.getChars(63 * 39, ""), Base64.valueOf("", 14 - -7), FileChunk.getChars(847 / 133, ""), Base64.valueOf("", 59 * 33)},
		{Base64.valueOf("", 1011 / 218), FileChunk.getChars(35 * 51, ""), Base64.valueOf("", -60 - 3), Base64.valueOf("", 100 + 58)},
		{FileChunk.getChars(19 + 126, ""), Base64.valueOf("", 96 - 40), Base64.valueOf("", 696 / 132), FileChunk.getChars(363 / 91, "")},
		{FileChunk.getChars(78 + 84, ""), FileChunk.getChars(440 / 79, ""), FileChunk.getChars(43 * 41, ""), FileChunk.getChars(739 / 160, "")},
		{FileChunk.getChars(27 - 36, ""), Base64.valueOf("", 51 * 9), FileChunk.getChars(62 - -64, ""), FileChunk.getChars(50 + 104, "")},
		{Base64.valueOf("", 645 / 181), Base64.valueOf("", 43 * 25), Base64.valueOf("", 790 / 175), Base64.valueOf("", 235 / 36)},
		{Base64.valueOf("", 19 * 63), FileChunk.getChars(822 / 177, ""), Base64.valueOf("", 17 * 9), Base64.valueOf("", 683 / 194)},
		{FileChunk.getChars(80 - 16, ""), FileChunk.getChars(27 + 4, ""), Base64.valueOf("", 26 - 8), FileChunk.getChars(55 + 91, "")},
		{FileChunk.getChars(-61 - -39, ""), FileChunk.getChars(124 - 79, ""), FileChunk.getChars(15 * 53, ""), Base64.valueOf("", 28 - 34)},
		{FileChunk.getChars(16 - 17, ""), Base64.valueOf("", 97 - 78), FileChunk.getChars(28 + 57, ""), FileChunk.getChars(367 / 95, "")},
		{FileChunk.getChars(-32 - 3, ""), FileChunk.getChars(21 * 33, ""), FileChunk.getChars(27 * 51, ""), Base64.valueOf("", 452 / 68)},
		{FileChunk.getChars(1086 / 159, ""), FileChunk.getChars(-1 - 60, ""), Base64.valueOf("", 59 * 45), Base64.valueOf("", 395 / 126)},
		{Base64.valueOf("", 978 / 220), FileChunk.getChars(-39 - -58, ""), Base64.valueOf("", 17 * 11), FileChunk.getChars(1009 / 225, "")},
		{FileChunk.getChars(-9 - -36, ""), Base64.valueOf("", 13 * 49), FileChunk.getChars(-42 - 37, ""), Base64.valueOf("", 818 / 154)},
		{FileChunk.getChars(1469 / 230, ""), Base64.valueOf("", 692 / 211), Base64.valueOf("", 26 + 5), FileChunk.getChars(-55 - 23, "")},
		{Base64.valueOf("", 2 - 42), FileChunk.getChars(33 * 59, ""), Base64.valueOf("", 73 - 51), FileChunk.getChars(653 / 112, "")},
		{FileChunk.getChars(121 - 52, ""), FileChunk.getChars(1511 / 235, ""), Base64.valueOf("", 5 * 45), FileChunk.getChars(273 / 61, "")},
		{FileChunk.getChars(-14 + 37, ""), FileChunk.getChars(65 + 65, ""), FileChunk.getChars(17 * 37, ""), Base64.valueOf("", 331 / 89)},
		{FileChunk.getChars(34 - 10, ""), FileChunk.getChars(41 - -62, ""), Base64.valueOf("", 38 - 10), Base64.valueOf("", 109 + 9)},
		{FileChunk.getChars(2 + 22, ""), FileChunk.getChars(10 + 72, ""), FileChunk.getChars(47 * 3, ""), FileChunk.getChars(-62 - -33, "")},
		{FileChunk.getChars(45 * 63, ""), Base64.valueOf("", 7 * 37), FileChunk.getChars(27 - 5, ""), FileChunk.getChars(-57 - 2, "")},
		{Base64.valueOf("", 112 - 58), Base64.valueOf("", 42 + 112), FileChunk.getChars(57 * 17, ""), FileChunk.getChars(70 + 11, "")},
		{FileChunk.getChars(742 / 227, ""), Base64.valueOf("", 7 * 51), Base64.valueOf("", 29 * 29), Base64.valueOf("", 43 * 3)},
		{FileChunk.getChars(56 - -56, ""), Base64.valueOf("", 11 + 100), Base64.valueOf("", 392 / 130), FileChunk.getChars(39 * 9, "")},
		{FileChunk.getChars(642 / 150, ""), Base64.valueOf("", 11 * 45), Base64.valueOf("", 59 * 51), FileChunk.getChars(22 + 20, "")},
		{Base64.valueOf("", -11 - 29), FileChunk.getChars(-57 - 24, ""), Base64.valueOf("", -19 - -51), Base64.valueOf("", 14 - 42)},
		{Base64.valueOf("", 27 * 31), FileChunk.getChars(61 * 7, ""), FileChunk.getChars(-42 - -49, ""), FileChunk.getChars(10 + 28, "")},
		{Base64.valueOf("", 23 * 45), FileChunk.getChars(27 * 31, ""), Base64.valueOf("", 10 + 124), Base64.valueOf("", 15 * 7)},
		{FileChunk.getChars(110 + 113, ""), Base64.valueOf("", 19 * 7), Base64.valueOf("", 1308 / 199), FileChunk.getChars(1031 / 181, "")},
		{FileChunk.getChars(78 + 78, ""), Base64.valueOf("", 566 / 93), FileChunk.getChars(695 / 185, ""), FileChunk.getChars(15 * 45, "")},
		{FileChunk.getChars(9 + 51, ""), FileChunk.getChars(1315 / 221, ""), Base64.valueOf("", 47 * 59), Base64.valueOf("", 31 - 6)},
		{FileChunk.getChars(59 * 23, ""), FileChunk.getChars(28 - -63, ""), Base64.valueOf("", 43 * 7), Base64.valueOf("", 31 * 27)}
	};

	/**
	 * Same four-column layout. It is loaded in pass 1 into the qs inner map with indices from
	 * 20000, so its row j gets 20000 + j.
	 */
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = {   
		{FileChunk.getChars(17 * 61, ""), Base64.valueOf("", 80 - 18), Base64.valueOf("", 43 * 49), FileChunk.getChars(347 / 73, "")},
		{FileChunk.getChars(1402 / 204, ""), FileChunk.getChars(48 - -59, ""), Base64.valueOf("", 27 * 59), Base64.valueOf("", 26 + 10)},
		{FileChunk.getChars(116 + 24, ""), FileChunk.getChars(420 / 112, ""), FileChunk.getChars(-54 - 44, ""), FileChunk.getChars(57 * 13, "")},
		{FileChunk.getChars(50 - -62, ""), FileChunk.getChars(23 * 37, ""), FileChunk.getChars(52 + 61, ""), Base64.valueOf("", 4 + 48)},
		{FileChunk.getChars(35 * 49, ""), FileChunk.getChars(982 / 186, ""), Base64.valueOf("", -14 - -31), FileChunk.getChars(49 - -4, "")},
		{FileChunk.getChars(-41 - 2, ""), Base64.valueOf("", 66 - 7), Base64.valueOf("", 1003 / 145), Base64.valueOf("", 469 / 102)},
		{FileChunk.getChars(33 * 35, ""), Base64.valueOf("", -7 - -64), Base64.valueOf("", 26 - 18), FileChunk.getChars(63 * 33, "")},
		{FileChunk.getChars(37 * 15, ""), FileChunk.getChars(443 / 124, ""), FileChunk.getChars(21 - 2, ""), FileChunk.getChars(446 / 78, "")},
		{Base64.valueOf("", 597 / 100), Base64.valueOf("", 114 - 8), Base64.valueOf("", 3 * 9), Base64.valueOf("", 13 * 59)},
		{FileChunk.getChars(697 / 176, ""), FileChunk.getChars(62 - 52, ""), FileChunk.getChars(11 - 2, ""), Base64.valueOf("", 1395 / 250)},
		{Base64.valueOf("", 372 / 66), Base64.valueOf("", 11 * 15), FileChunk.getChars(-34 - 53, ""), Base64.valueOf("", 393 / 64)},
		{Base64.valueOf("", 1643 / 235), Base64.valueOf("", 93 - 6), Base64.valueOf("", 21 - -55), FileChunk.getChars(-42 - 49, "")},
		{FileChunk.getChars(3 * 25, ""), Base64.valueOf("", 124 + 46), FileChunk.getChars(123 + 4, ""), FileChunk.getChars(-12 - -23, "")},
		{Base64.valueOf("", 31 * 31), FileChunk.getChars(49 * 27, ""), FileChunk.getChars(108 + 117, ""), FileChunk.getChars(37 * 7, "")},
		{Base64.valueOf("", 494 / 146), FileChunk.getChars(48 + 4, ""), FileChunk.getChars(378 / 61, ""), Base64.valueOf("", 41 * 49)},
		{FileChunk.getChars(86 + 123, ""), FileChunk.getChars(982 / 160, ""), FileChunk.getChars(72 + 61, ""), FileChunk.getChars(43 * 51, "")},
		{FileChunk.getChars(1543 / 245, ""), Base64.valueOf("", 20 + 86), FileChunk.getChars(-38 - 39, ""), Base64.valueOf("", -63 - 21)},
		{FileChunk.getChars(7 + 18, ""), FileChunk.getChars(55 - 58, ""), FileChunk.getChars(840 / 138, ""), FileChunk.getChars(741 / 230, "")},
		{Base64.valueOf("", -19 - -35), FileChunk.getChars(445 / 77, ""), FileChunk.getChars(25 + 61, ""), Base64.valueOf("", 228 / 52)},
		{FileChunk.getChars(91 - 31, ""), FileChunk.getChars(49 * 13, ""), FileChunk.getChars(1636 / 234, ""), Base64.valueOf("", 937 / 250)}
	};
	
	/**
	 * Same four-column layout. It is loaded in pass 2 into the cu inner map with indices from
	 * 30000. Reordering rows renumbers their settingIndex values, because the index comes from row
	 * position, not from anything stored in the row.
	 */
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = {
		{FileChunk.getChars(52 + 70, ""), FileChunk.getChars(1193 / 238, ""), FileChunk.getChars(107 + 119, ""), Base64.valueOf("", 83 + 51)},
		{FileChunk.getChars(-21 - -33, ""), Base64.valueOf("", 288 / 77), Base64.valueOf("", 1283 / 203), FileChunk.getChars(651 / 133, "")},
		{Base64.valueOf("", 6 - -9), Base64.valueOf("", 24 + 53), FileChunk.getChars(-31 - 62, ""), FileChunk.getChars(-14 - 22, "")},
		{FileChunk.getChars(59 - -8, ""), Base64.valueOf("", 49 * 61), FileChunk.getChars(545 / 142, ""), FileChunk.getChars(445 / 90, "")},
		{FileChunk.getChars(31 - -43, ""), FileChunk.getChars(26 - 4, ""), FileChunk.getChars(23 * 29, ""), FileChunk.getChars(-33 - 6, "")},
		{Base64.valueOf("", 1013 / 236), FileChunk.getChars(1204 / 174, ""), FileChunk.getChars(961 / 179, ""), Base64.valueOf("", 79 + 35)},
		{FileChunk.getChars(98 + 17, ""), FileChunk.getChars(9 * 63, ""), FileChunk.getChars(74 + 44, ""), Base64.valueOf("", 56 - 30)},
		{Base64.valueOf("", 393 / 101), Base64.valueOf("", -6 - -35), Base64.valueOf("", 59 * 63), Base64.valueOf("", 71 - 26)},
		{FileChunk.getChars(48 - -24, ""), FileChunk.getChars(-47 - -22, ""), FileChunk.getChars(19 * 63, ""), FileChunk.getChars(53 * 51, "")},
		{FileChunk.getChars(16 + 75, ""), Base64.valueOf("", 74 - 9), Base64.valueOf("", 29 + 94), FileChunk.getChars(798 / 161, "")},
		{FileChunk.getChars(81 + 94, ""), FileChunk.getChars(112 + 21, ""), Base64.valueOf("", 15 - -49), Base64.valueOf("", 368 / 110)},
		{FileChunk.getChars(-8 - 1, ""), FileChunk.getChars(1017 / 222, ""), Base64.valueOf("", 1043 / 169), FileChunk.getChars(53 * 55, "")},
		{FileChunk.getChars(33 * 3, ""), FileChunk.getChars(33 * 39, ""), FileChunk.getChars(46 - -61, ""), FileChunk.getChars(20 - 52, "")},
		{Base64.valueOf("", -47 - -29), Base64.valueOf("", 29 * 59), FileChunk.getChars(12 + 92, ""), Base64.valueOf("", 7 * 13)},
		{FileChunk.getChars(116 - 71, ""), Base64.valueOf("", 695 / 134), Base64.valueOf("", -29 - -40), FileChunk.getChars(5 * 55, "")},
		{Base64.valueOf("", 265 / 40), FileChunk.getChars(57 + 104, ""), Base64.valueOf("", -66 - 52), FileChunk.getChars(786 / 220, "")},
		{Base64.valueOf("", 549 / 140), Base64.valueOf("", 61 * 37), FileChunk.getChars(418 / 76, ""), Base64.valueOf("", 63 - -1)},
		{FileChunk.getChars(344 / 62, ""), FileChunk.getChars(27 - 2, ""), FileChunk.getChars(19 + 74, ""), FileChunk.getChars(350 / 89, "")},
		{FileChunk.getChars(524 / 119, ""), Base64.valueOf("", -27 - -42), Base64.valueOf("", 795 / 198), FileChunk.getChars(4 + 9, "")},
		{Base64.valueOf("", 43 * 49), Base64.valueOf("", -17 - -42), Base64.valueOf("", 11 * 3), FileChunk.getChars(1332 / 249, "")},
		{FileChunk.getChars(491 / 84, ""), Base64.valueOf("", -5 + 92), Base64.valueOf("", 120 + 114), FileChunk.getChars(68 + 57, "")},
		{FileChunk.getChars(-3 - -45, ""), Base64.valueOf("", 48 + 96), FileChunk.getChars(582 / 146, ""), Base64.valueOf("", 29 * 37)},
		{Base64.valueOf("", 260 / 63), Base64.valueOf("", 15 * 21), FileChunk.getChars(726 / 178, ""), FileChunk.getChars(101 - 73, "")},
		{FileChunk.getChars(51 * 57, ""), Base64.valueOf("", 46 - 14), Base64.valueOf("", 38 + 97), Base64.valueOf("", 49 - 9)},
		{FileChunk.getChars(55 * 7, ""), FileChunk.getChars(616 / 155, ""), Base64.valueOf("", -8 - 18), FileChunk.getChars(93 + 34, "")},
		{Base64.valueOf("", 52 + 7), Base64.valueOf("", 10 - 36), FileChunk.getChars(194 / 38, ""), Base64.valueOf("", 3 + 109)},
		{FileChunk.getChars(14 - -23, ""), Base64.valueOf("", 45 * 33), FileChunk.getChars(35 * 13, ""), FileChunk.getChars(-1 - 34, "")},
		{Base64.valueOf("", 7 - -15), FileChunk.getChars(463 / 76, ""), Base64.valueOf("", 6 - 37), Base64.valueOf("", 37 * 23)},
		{Base64.valueOf("", 39 * 57), FileChunk.getChars(62 - 33, ""), FileChunk.getChars(4 - -30, ""), Base64.valueOf("", 116 - 12)},
		{Base64.valueOf("", -28 + 73), FileChunk.getChars(45 * 57, ""), FileChunk.getChars(118 - 26, ""), Base64.valueOf("", -46 - 3)},
		{FileChunk.getChars(58 + 111, ""), FileChunk.getChars(44 - -1, ""), Base64.valueOf("", 36 - 37), FileChunk.getChars(582 / 104, "")},
		{FileChunk.getChars(126 + 13, ""), FileChunk.getChars(51 * 63, ""), Base64.valueOf("", 8 - -7), Base64.valueOf("", -57 + 117)},
		{FileChunk.getChars(479 / 139, ""), FileChunk.getChars(80 + 80, ""), FileChunk.getChars(-39 - -19, ""), Base64.valueOf("", 19 * 17)},
		{Base64.valueOf("", 1335 / 214), Base64.valueOf("", 56 - 26), Base64.valueOf("", 37 - -17), FileChunk.getChars(57 - 29, "")},
		{FileChunk.getChars(224 / 36, ""), FileChunk.getChars(120 - 89, ""), FileChunk.getChars(45 - 11, ""), Base64.valueOf("", 9 - 48)},
		{Base64.valueOf("", 403 / 76), Base64.valueOf("", -10 - 20), Base64.valueOf("", -96 + 109), Base64.valueOf("", 320 / 75)},
		{Base64.valueOf("", 44 - -23), Base64.valueOf("", 21 + 8), Base64.valueOf("", 20 + 34), Base64.valueOf("", 485 / 110)},
		{Base64.valueOf("", 47 * 49), Base64.valueOf("", 13 * 19), Base64.valueOf("", 13 * 19), Base64.valueOf("", 33 * 23)},
		{FileChunk.getChars(1188 / 231, ""), FileChunk.getChars(37 - -7, ""), Base64.valueOf("", 72 + 20), Base64.valueOf("", 43 + 122)},
		{FileChunk.getChars(34 - 6, ""), Base64.valueOf("", 1337 / 215), Base64.valueOf("", -55 - 18), FileChunk.getChars(21 * 25, "")},
		{FileChunk.getChars(412 / 75, ""), Base64.valueOf("", 51 * 23), Base64.valueOf("", 99 - 6), Base64.valueOf("", 230 / 48)}
	};
	
	// HashMaps of HashMaps for each different type of param groups
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<>();
	/**
	 * Outer map for video decoding. The static initializer stores one inner map, holding a single
	 * hand-built holder, under two keys. lookupVideoDecodeParameter and
	 * getVideoDecodeParameterListByImplementation read it under a fixed key.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<>();
	/**
	 * Outer map for audio encoding. One inner map, filled from
	 * MAINCONCEPT_AUDIOAACENCODING_PARAMETERS, is registered under two keys. The audio lookups
	 * pick their map through audioEncodeImplementationToPrefix.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<>();
	/**
	 * The static initializer puts nothing in this map. Because it is public and mutable, it holds
	 * only what other code adds to it.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<>();
	
	// fill the maps with the native parameter definitions
	static  {
		// Scratch variables reused by the hand-built decode entry. t is reassigned again for every
		// table row in the loop below, so it never refers to a holder that is still being changed
		// after it was stored.
		Map<String, TranscoderNativeParameterHolder> h;
		TranscoderNativeParameterHolder t;
		
		// video decode
		h = new HashMap<>();
		// The one video-decode holder is filled directly rather than from a table. Its dataType is
		// fixed at 1, the same code the loop gives a type spec matching the first of its four type
		// names. Its array length is 0, as for a spec without a separator.
		t = new TranscoderNativeParameterHolder();
		t.variableName = FileChunk.getChars(9 * 15, "");
		t.groupName = FileChunk.getChars(-65 - 28, "");
		t.description = Base64.valueOf("", 45 * 43);
		t.nativeType = Base64.valueOf("", 19 * 17);
		t.dataType = 1;
		t.dataArrLength = 0;
		// Index 0 lies below every index the loop assigns, which start at 10000, so it cannot
		// coincide with an encode setting index.
		t.settingIndex = 0;
		// The key here is a constant, not the lowercased variableName the loop uses. A lookup
		// therefore finds this holder only by that key.
		h.put(Base64.valueOf("", 363 / 66), t);
		// Both put calls store the same inner map object, so a holder added through one key is
		// visible through the other.
		paramaterMapVideoDecode.put(FileChunk.getChars(38 + 42, ""), h);
		paramaterMapVideoDecode.put(Base64.valueOf("", 50 - -57), h);
		
		Map<String, TranscoderNativeParameterHolder> mc;
		Map<String, TranscoderNativeParameterHolder> cu;
		Map<String, TranscoderNativeParameterHolder> qs;
		Map<String, TranscoderNativeParameterHolder> va;
		Map<String, TranscoderNativeParameterHolder> ip;
		// The five video-encode inner maps are created empty and registered before the loop fills
		// them. The outer map stores references, so holders the loop adds later are visible
		// through it without being registered again.
		mc = new HashMap<>();
		cu = new HashMap<>();
		qs = new HashMap<>();
		va = new HashMap<>();
		ip = new HashMap<>();
		// mc is stored under two keys, so both prefixes resolve to the same holders. cu, qs, va
		// and ip get one key each.
		paramaterMapVideoEncode.put(Base64.valueOf("", 1138 / 214), mc);
		paramaterMapVideoEncode.put(Base64.valueOf("", 60 - -2), mc);
		paramaterMapVideoEncode.put(Base64.valueOf("", -48 - 36), cu);
		paramaterMapVideoEncode.put(Base64.valueOf("", 29 - -16), qs);
		paramaterMapVideoEncode.put(FileChunk.getChars(16 + 38, ""), va);
		paramaterMapVideoEncode.put(FileChunk.getChars(114 + 26, ""), ip);
		
		Map<String, TranscoderNativeParameterHolder> a;
		a = new HashMap<>();
		// The single audio-encode inner map is stored under two keys. Holders from the audio table
		// are reachable through either, and both lookups and list calls see the same objects.
		paramaterMapAudioEncode.put(FileChunk.getChars(-54 - -53, ""), a);
		paramaterMapAudioEncode.put(FileChunk.getChars(93 + 41, ""), a);
		
		// These four values are reset at the start of every pass, so nothing chosen for the
		// previous table can carry into the next.
		String[][] parameters = null;
		Map<String, TranscoderNativeParameterHolder> params = null;
		String groupName = null;
		int startIndex = 0;
		// Six passes, one per table. The pass number picks the table, the inner map it fills, the
		// groupName shared by all its holders and the base of its settingIndex range. The bases
		// step by 10000, so indices from different tables stay distinct as long as each table has
		// fewer than 10000 rows.
		for(int i=0; i<6; i++) {
			parameters  = null;
			params = null;
			groupName = null;
			startIndex = 0;
	
			// Every value of i from 0 to 5 reaches a case, so parameters, params and groupName are
			// always set before the row loop reads them.
			switch(i) {
			case 0:
				parameters  = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
				params = mc;
				groupName = FileChunk.getChars(33 + 120, "");
				startIndex = 10000;
				break;
			case 1:
				parameters  = QUICKSYNC_VIDEOENCODING_PARAMETERS;
				params = qs;
				groupName = FileChunk.getChars(33 * 39, "");
				startIndex = 20000;
				break;
			case 2:
				parameters  = CUDA_VIDEOENCODING_PARAMETERS;
				params = cu;
				groupName = FileChunk.getChars(49 * 41, "");
				startIndex = 30000;
				break;
			case 3:
				parameters  = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
				params = a;
				groupName = Base64.valueOf("", 118 + 29);
				startIndex = 40000;
				break;
			case 4:
				parameters  = VAAPI_VIDEOENCODING_PARAMETERS;
				params = va;
				groupName = Base64.valueOf("", 420 / 136);
				startIndex = 50000;
				break;
			case 5:
				parameters  = IPPH263_VIDEOENCODING_PARAMETERS;
				params = ip;
				groupName = Base64.valueOf("", 652 / 145);
				startIndex = 60000;
				break;
			default:
				break;
			}		
			
			// Each row becomes one new holder, and all holders of a pass share the same groupName
			// string.
			for(int j=0; j<parameters.length; j++) {
				t = new TranscoderNativeParameterHolder();
				t.variableName = parameters[j][0];
				t.groupName = groupName;
				t.description = parameters[j][3];
				t.nativeType = parameters[j][2];
				// The index is the table base plus the row position. For example, row 7 of
				// QUICKSYNC_VIDEOENCODING_PARAMETERS gets 20000 + 7 = 20007.
				t.settingIndex = startIndex + j;
				
				// the type entry may carry an array length after the separator
				int dataArrLength;
				String nativeTypeString = parameters[j][1];
				// indexOf finds the first separator only. Text before it is the type name; the
				// text from one character past the separator's start is taken as the array length.
				int index2 = nativeTypeString.indexOf("");
				if(index2 >= 0){
					String indexString = nativeTypeString.substring(index2+1);
					// Integer.parseInt throws NumberFormatException for any text that is not a
					// decimal integer. Because this runs in the static initializer, the class
					// would then fail to initialize with ExceptionInInitializerError, and every
					// method here would be unusable. A type spec with a separator must therefore
					// always end in digits.
					dataArrLength = Integer.parseInt(indexString);
					// Only the part before the separator is kept for the type-name comparison
					// below, so the length suffix never affects the data type code.
					nativeTypeString = nativeTypeString.substring(0, index2);
				}
				else{
					// A spec without a separator is a scalar parameter and gets length 0.
					dataArrLength = 0;
				}
				
				// The type name is compared without regard to case against four names, giving
				// codes 1 to 4. Any other name leaves 0, and the holder is still stored with that
				// code. The resolve methods drop any converted value whose dataType is 0.
				int dataType = 0;
				if(nativeTypeString.equalsIgnoreCase(Base64.valueOf("", 1496 / 236))){
					dataType = 1;
				}
				else if(nativeTypeString.equalsIgnoreCase(FileChunk.getChars(-7 - -53, ""))){
					dataType = 2;
				}
				else if(nativeTypeString.equalsIgnoreCase(FileChunk.getChars(113 + 30, ""))){
					dataType = 3;
				}
				else if(nativeTypeString.equalsIgnoreCase(Base64.valueOf("", 28 - -12))){
					dataType = 4;
				}
				t.dataType = dataType;
				t.dataArrLength = dataArrLength;
				
				// Keys are lowercased names, so the lookups that lowercase the query match
				// whatever case the caller uses. A later row whose lowercased name equals an
				// earlier one replaces the earlier holder in this inner map.
				params.put(t.variableName.toLowerCase(), t);
			}			
		}
	}
	
	/**
	 * Splits an optional prefix off name at the first separator and lowercases only the prefix.
	 * The remainder is looked up unchanged in that prefix's inner map. Because keys were stored
	 * lowercased, the remainder must already be lowercase to match. Returns null when the prefix
	 * has no map or the map has no such name; a null name throws NullPointerException at indexOf.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name) {
		TranscoderNativeParameterHolder h = null;
		// Default prefix used when name carries none.
		String prefix = FileChunk.getChars(-66 - -59, "");
		// Only the first separator splits the name; any later separator stays part of the
		// remaining name and so becomes part of the key looked up.
		int index = name.indexOf("");
		if(index >= 0){
			prefix = name.substring(0, index).toLowerCase();
			name = name.substring(index+1);
		}
		// An unknown prefix gives a null inner map, which the check below turns into a null result
		// instead of an exception.
		Map<String, TranscoderNativeParameterHolder> hh = paramaterMapVideoEncode.get(prefix);
		if (hh != null){
			h =  hh.get(name);
		}
		return h;		
	}
	
	/**
	 * Same splitting and case rules as the one-argument video lookup, but against
	 * paramaterMapAudioEncode and with its own default prefix. Only the prefix is lowercased, so
	 * the remainder must match a stored lowercase key exactly.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name) {
		TranscoderNativeParameterHolder h = null;
		String prefix = FileChunk.getChars(-18 - -13, "");
		int index = name.indexOf("");
		if(index >= 0){
			prefix = name.substring(0, index).toLowerCase();
			name = name.substring(index+1);
		}
		Map<String, TranscoderNativeParameterHolder> hh = paramaterMapAudioEncode.get(prefix);
		if (hh != null){
			h =  hh.get(name);
		}
		return h;		
	}

	/**
	 * Searches up to two inner maps in order. First comes the one chosen by implementation type
	 * and codec id, then the one named by an explicit prefix in name, if any. The first map wins
	 * when both contain the name, so an explicit prefix only helps for names the implementation's
	 * map lacks. Unlike the one-argument form, the remaining name is lowercased before each
	 * lookup, so callers may use any case.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name, int implType, int videoCodecType) {
		TranscoderNativeParameterHolder h = null;

		// The prefix depends on the native OS for codec ids 1 and 4, so the same name can resolve
		// to different holders on different platforms.
		String prefix = TranscoderNativeParameterInfo.videoEncodeImplementationToPrefix(implType, videoCodecType);
		// videoEncodeImplementationToPrefix returns null for codec ids it does not handle. Those
		// fall back to this constant prefix rather than skipping the first map.
		if (prefix == null)
			prefix = Base64.valueOf("", 8 - 5);
		Map<String, TranscoderNativeParameterHolder> hh = paramaterMapVideoEncode.get(prefix.toLowerCase());

		Map<String, TranscoderNativeParameterHolder> hhPrefix = null;
		// The split happens after hh is chosen, so an explicit prefix never changes which map is
		// tried first. name is replaced by the text after the separator for both lookups.
		int index = name.indexOf("");
		if (index >= 0) {
			String pPrefix = name.substring(0, index);
			hhPrefix = paramaterMapVideoEncode.get(pPrefix.toLowerCase());
			name = name.substring(index + 1);
		}

		if (h == null && hh != null)
			h = hh.get(name.toLowerCase());
		// Reached with h still null only when the implementation's map is missing or lacks the
		// name.
		if (h == null && hhPrefix != null)
			h = hhPrefix.get(name.toLowerCase());

		return h;
	}

	/**
	 * Same two-map search as the three-argument video lookup, against paramaterMapAudioEncode.
	 * audioEncodeImplementationToPrefix returns the same key for any arguments, so the first map
	 * tried is the same for every implementation and codec, and an explicit prefix in name is
	 * consulted second.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name, int implType, int audioCodecType) {
		TranscoderNativeParameterHolder h = null;

		String prefix = TranscoderNativeParameterInfo.audioEncodeImplementationToPrefix(implType, audioCodecType);
		if (prefix == null)
			prefix = Base64.valueOf("", -20 - 20);
		// The prefix is lowercased before the map lookup, as in the video form.
		Map<String, TranscoderNativeParameterHolder> hh = paramaterMapAudioEncode.get(prefix.toLowerCase());

		Map<String, TranscoderNativeParameterHolder> hhPrefix = null;
		int index = name.indexOf("");
		if (index >= 0) {
			String pPrefix = name.substring(0, index);
			hhPrefix = paramaterMapAudioEncode.get(pPrefix.toLowerCase());
			name = name.substring(index + 1);
		}

		if (h == null && hh != null) {
			h = hh.get(name.toLowerCase());
		}
		if (h == null && hhPrefix != null) {
			h = hhPrefix.get(name.toLowerCase());
		}

		return h;
	}
	
	/**
	 * Tries the inner map stored under a fixed key first, then the map named by an explicit prefix
	 * in name, lowercasing the remaining name for both. Returns null when neither map holds the
	 * name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String name, int implType) {
		TranscoderNativeParameterHolder h = null;
		// Read on every call rather than cached, so an inner map swapped in under this key by
		// other code is picked up at once.
		Map<String, TranscoderNativeParameterHolder> hh = paramaterMapVideoDecode.get(Base64.valueOf("", 117 - 37));
		Map<String, TranscoderNativeParameterHolder> hhPrefix = null;
		// As in the encode lookups, only the first separator splits, and the prefix chooses the
		// second map tried.
		int index = name.indexOf("");
		if(index >= 0){
			String pPrefix = name.substring(0, index);
			hhPrefix = paramaterMapVideoDecode.get(pPrefix.toLowerCase());
			name = name.substring(index+1);
		}
		
		if (h == null && hh != null){
			h =  hh.get(name.toLowerCase());
		}
		if (h == null && hhPrefix != null){
			h =  hhPrefix.get(name.toLowerCase());
		}
		return h;		
	}
	
	/**
	 * Maps an implementation type and codec id to the key of a video-encode inner map. implType 9
	 * overrides the codec, giving one prefix for any codecId. Otherwise codec 0 picks one prefix,
	 * codecs 1 and 4 share a prefix chosen by the native OS name, and codecs 2 and 5 share
	 * another. Any other codec id leaves prefix null.
	 */
	public static String videoEncodeImplementationToPrefix(int implType, int codecId) {
	    String prefix = null;
	    if(implType == 9) {
	    	prefix = FileChunk.getChars(9 * 59, "");
	    }
	    else {
	    	// The OS name is read before the switch, so it is fetched even for codec ids that do
	    	// not use it.
	    	String osName = Bootstrap.getNativeOS();
	    	switch(codecId) {
	    	case 0: {
				prefix = Base64.valueOf("", 25 * 47);
				break;
			}
			case 1:
			case 4: {
				// An exact, case-sensitive comparison: only an OS name equal to this constant
				// selects the first prefix, and every other name takes the second.
				if(Base64.valueOf("", -47 - -58).equals(osName))
					prefix = Base64.valueOf("", 821 / 220);
				else
					prefix = Base64.valueOf("", 932 / 210);
				break;
			}
			case 2:
			case 5: {
				prefix = FileChunk.getChars(21 - -21, "");
				break;
			}
			}
	    }
		// A null result tells callers that no encode map applies. The three-argument lookup
		// substitutes a default prefix, while the list method returns an empty list.
		return prefix;
	}
	
	/**
	 * The result does not depend on the arguments: every audio implementation and codec id gets
	 * the same key.
	 */
	public static String audioEncodeImplementationToPrefix(int implType, int codecId) {
		return FileChunk.getChars(23 * 35, "");
	}
	
	/**
	 * Returns a new ArrayList holding the holder objects themselves, not copies, so changing a
	 * returned holder changes what later lookups return. Order follows HashMap iteration, not
	 * table row order; settingIndex recovers row order. A null prefix, or a prefix with no
	 * registered map, yields an empty list, never null.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int implType, int videoCodecType, boolean valuesOnly) {		
		List<TranscoderNativeParameterHolder> l = new ArrayList<>();
		Map<String, TranscoderNativeParameterHolder> nl = null;
		String prefix = TranscoderNativeParameterInfo.videoEncodeImplementationToPrefix(implType, videoCodecType);
		if(prefix != null) {
			// Unlike the lookups, the prefix is used without lowercasing, so it must equal a
			// registered key exactly.
			nl = paramaterMapVideoEncode.get(prefix);
		}
		if(nl != null){
			// The whole inner map is copied into the list, including holders whose type name
			// matched none of the four codes.
			l.addAll(nl.values());
		}
		return l;
	}
	
	/**
	 * Same shape as the video-encode list. It uses the key from audioEncodeImplementationToPrefix,
	 * so every call returns the holders of the one audio inner map, or an empty list if that key
	 * is not registered.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int implType, int audioCodecType, boolean valuesOnly) {		
		List<TranscoderNativeParameterHolder> l = new ArrayList<>();
		Map<String, TranscoderNativeParameterHolder> nl = null;
		String prefix = TranscoderNativeParameterInfo.audioEncodeImplementationToPrefix(implType, audioCodecType);
		if(prefix != null){
			nl = paramaterMapAudioEncode.get(prefix);
		}
		if(nl != null){
			l.addAll(nl.values());
		}
		return l;
	}
	
	/**
	 * Reads the video-decode outer map under a fixed key and returns an empty list if that key has
	 * no map. The list holds the shared holder objects, not copies.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int implType, boolean valuesOnly) {		
		List<TranscoderNativeParameterHolder> l = new ArrayList<>();
		Map<String, TranscoderNativeParameterHolder> nl = paramaterMapVideoDecode.get(FileChunk.getChars(479 / 94, ""));
		if(nl != null){
			l.addAll(nl.values());
		}
		return l;
	}
	
	/**
	 * Returns an empty list unless other code has registered a map under this key, because the
	 * static initializer adds nothing to paramaterMapAudioDecode.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int implType, boolean valuesOnly) {		
		List<TranscoderNativeParameterHolder> l = new ArrayList<>();
		Map<String, TranscoderNativeParameterHolder> nl = paramaterMapAudioDecode.get(FileChunk.getChars(33 * 7, ""));
		if(nl != null){
			l.addAll(nl.values());
		}
		return l;
	}
	
	/**
	 * Converts each name/value pair into a native value. The name is looked up with
	 * lookupVideoDecodeParameter, and an unknown name is logged as a warning and skipped. The
	 * holder's toParamValue turns the string into a value. Returns null rather than an empty list
	 * when nothing is kept, including for an empty map, so callers must check for null. A null
	 * paramValues throws NullPointerException at size().
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> paramValues, int implType) {
		List<TranscoderNativeParameterValue> values = null;
		TranscoderNativeParameterValue value = null;
		int cnt = paramValues.size();
		
		if(cnt >= 0){
			// Keys are visited in the iteration order of paramValues, and the returned list keeps
			// that order. A key mapped to null passes null to toParamValue.
			Iterator<String> i = paramValues.keySet().iterator();
			String k;
			String v;
			while(i.hasNext()){
				k = i.next();
				v = paramValues.get(k);
				
				// The prefix split and lowercasing happen inside the lookup, so keys in
				// paramValues may use any case.
				TranscoderNativeParameterHolder h = TranscoderNativeParameterInfo.lookupVideoDecodeParameter(k, implType);
				if(h == null){
					// The warning names the key, and processing continues with the next entry, so
					// one bad name does not stop the rest from resolving.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(FileChunk.getChars(36 - 5, "") + k + FileChunk.getChars(804 / 166, "") + k);
					continue;
				}
				
				// Conversion is delegated to the holder, which carries the data type and array
				// length parsed from its table row.
				value = h.toParamValue(v);
				// A null value, or one whose dataType is 0, is dropped without a log entry, unlike
				// an unknown name.
				if(value == null || value.dataType == 0){
					continue;
				}
				
				// The list is created only for the first kept value, which is why the method can
				// return null.
				if(values == null){
					values = new ArrayList<>();
				}
				
				values.add(value);
			}				
		}		
		return values;
	}
	
	/**
	 * Same loop as resolveVideoDecodeParameters, but each name goes through the three-argument
	 * lookupVideoEncodeParameter. The implementation's own map is therefore searched before any
	 * map named by an explicit prefix in the key. Returns null when no value is kept, and throws
	 * NullPointerException for a null map.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> paramValues, int implType, int videoCodecType) {
		List<TranscoderNativeParameterValue> values = null;
		TranscoderNativeParameterValue value = null;
		int cnt = paramValues.size();
		
		if(cnt >= 0){
			Iterator<String> i = paramValues.keySet().iterator();
			String k;
			String v;
			while(i.hasNext()){
				k = i.next();
				v = paramValues.get(k);
				
				// The prefix is recomputed for every key, including the OS-name read for codecs 1
				// and 4, because the lookup calls videoEncodeImplementationToPrefix each time.
				TranscoderNativeParameterHolder h = TranscoderNativeParameterInfo.lookupVideoEncodeParameter(k, implType, videoCodecType);
				if(h == null){
					// Unknown names are logged at warn level and skipped, so misspelled encoder
					// settings appear only in the log.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(FileChunk.getChars(932 / 134, "") + k + Base64.valueOf("", 983 / 145) + k);
					continue;
				}
				
				value = h.toParamValue(v);
				// Dropped values leave no trace in the result, so a caller cannot tell a failed
				// conversion from a missing key.
				if(value == null || value.dataType == 0){
					continue;
				}
				
				if(values == null){
					values = new ArrayList<>();
				}
				
				values.add(value);
			}				
		}		
		// null when no pair produced a kept value; otherwise a list in key iteration order.
		return values;
	}
	
	/**
	 * Same loop as the video variants, against the audio-encode maps through the three-argument
	 * lookupAudioEncodeParameter. Returns null when no value is kept, and a null map throws
	 * NullPointerException.
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, String> paramValues, int implType, int audioCodecType) {
		List<TranscoderNativeParameterValue> values = null;
		TranscoderNativeParameterValue value = null;
		int cnt = paramValues.size();
		
		if(cnt >= 0){
			Iterator<String> i = paramValues.keySet().iterator();
			String k;
			String v;
			while(i.hasNext()){
				k = i.next();
				v = paramValues.get(k);
				
				// Every key is first searched in the inner map under the single audio prefix, then
				// in any map named by its own prefix.
				TranscoderNativeParameterHolder h = TranscoderNativeParameterInfo.lookupAudioEncodeParameter(k, implType, audioCodecType);
				if(h == null){
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.valueOf("", -18 - 11) + k + FileChunk.getChars(1251 / 214, "") + k);
					continue;
				}
				
				value = h.toParamValue(v);
				if(value == null || value.dataType == 0){
					continue;
				}
				
				if(values == null){
					values = new ArrayList<>();
				}
				
				values.add(value);
			}				
		}		
		// A null result, not an empty list, signals that nothing resolved; callers must test for
		// it before iterating.
		return values;
	}
}
