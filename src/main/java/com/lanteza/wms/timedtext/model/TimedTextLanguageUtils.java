/*
 * Keeps a two-way lookup between two-letter and three-letter language codes. Each code pair is
 * held as an ISO639LanguageMapping object in one of two static hash maps, and both maps are filled
 * once when the class loads. initLanguages creates both maps and registers every built-in language
 * through addLanguage, which indexes a mapping by its two-letter code and by its three-letter code
 * plus any alternative three-letter codes. The lookup methods read the maps directly and return
 * null for unknown codes. resolveLanguageToISO639ThreeLetter chooses a lookup by input length, so
 * callers may pass a two-letter code, a three-letter code or a hyphenated tag.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * All members are static, so the class holds no per-instance state; every caller shares the same
 * two tables.
 */
public class TimedTextLanguageUtils
{
    private final static Class<TimedTextLanguageUtils> thisClass = TimedTextLanguageUtils.class;
                                                               
    /**
     * Keyed by each mapping's twoLetter field. Each key holds one mapping, and a later
     * registration under the same key replaces the earlier one.
     */
    private static HashMap<String, ISO639LanguageMapping> twoLetterMap;
    /**
     * Keyed by each mapping's threeLetter field and also by every entry of its
     * threeLetterAlternatives, so several keys can point at the same mapping object.
     */
    private static HashMap<String, ISO639LanguageMapping> threeLetterMap;
    
    // fills both lookup tables when the class is loaded
    private static boolean initialized = initLanguages();
    
    /**
     * Converts through twoLetterMap with an exact, case-sensitive HashMap match, so the argument
     * must be spelled as it was registered. Any code that is not registered gives null.
     */
    public static String iso639TwoLetterToThreeLetterLanguageCode(String twoLanguageCode)
    {
    	ISO639LanguageMapping mapping = twoLetterMap.get(twoLanguageCode);
    	if (mapping == null)
    		return null;
    	// Gives the mapping's primary three-letter code, never one of its alternatives, even
    	// though the alternatives are also keys in threeLetterMap.
    	return mapping.threeLetter;
    }

    /**
     * Reverse lookup through threeLetterMap. addLanguage also files each alternative three-letter
     * code there, so an alternative resolves to the same mapping, and therefore to the same
     * two-letter code, as the primary code does.
     */
    public static String iso639ThreeLetterToTwoLetterLanguageCode(String threeLanguageCode)
    {
    	ISO639LanguageMapping mapping = threeLetterMap.get(threeLanguageCode);
    	if (mapping == null)
    		return null;
    	return mapping.twoLetter;
    }
    
    /**
     * Called only from the static field initializer of initialized. Java finishes class
     * initialization before any static method of the class runs, so both maps are filled before
     * the first lookup. Each block computes the codes for one language and passes a new mapping to
     * addLanguage. The order of the blocks matters only when two blocks yield the same key,
     * because the later put replaces the earlier entry. An exception thrown here would surface as
     * a class initialization error, not as a return value.
     */
    private synchronized static boolean initLanguages()
    {
        // Both maps have to exist before the first addLanguage call below, because addLanguage
        // writes into them without checking for null. Creating new maps here also discards
        // anything that was stored earlier.
        twoLetterMap = new HashMap<String, ISO639LanguageMapping>();
        threeLetterMap = new HashMap<String, ISO639LanguageMapping>();

        // tmp is reused by every block and holds the first constructor argument of the next
        // mapping. It is overwritten each time, so no value carries over from one language to the
        // next.
        String tmp;
        // Holds the alternative-code list for the next mapping that has one. Blocks without
        // alternatives pass null instead, and addLanguage skips null.
        List<String> aliases;
        
        // Each block follows the same pattern: one call produces the first code argument, a second
        // call inside the constructor produces the other code, and the last argument is the
        // readable language name stored on the mapping.
        tmp = FileChunk.getChars(1 + 44, "lo}");
        // Afar has no alternative codes, so the second constructor argument is null and the
        // mapping is filed only under its primary two-letter and three-letter keys.
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("69", 57 * 47), "Afar"));
        
        tmp = FileChunk.getChars(120 + 79, "&*\"");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("rv", 21 * 7), "Abkhaz"));
        
        tmp = FileChunk.getChars(43 * 41, "\"2 ");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("{~", 97 + 57), "Avestan"));
        
        // This first code comes from Base64.valueOf rather than FileChunk.getChars. addLanguage
        // only sees the finished strings on the mapping, so the helper that produced a code makes
        // no difference to the tables.
        tmp = Base64.valueOf("<8-", 51 * 15);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("bb", 420 / 120), "Afrikaans"));
        
        tmp = FileChunk.getChars(11 * 49, "zw|");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(45 * 15, "bo"), "Akan"));

        tmp = Base64.valueOf("ehn", 990 / 204);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("~-", -9 - 56), "Amharic"));

        tmp = Base64.valueOf("bvb", 246 / 64);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("bj", 225 / 67), "Aragonese"));

        tmp = Base64.valueOf("hxj", 104 - 95);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf(">2", 70 + 25), "Arabic"));
        
        tmp = FileChunk.getChars(6 + 23, "|mr");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(11 * 15, "du"), "Assamese"));

        tmp = FileChunk.getChars(3 * 37, ".&0");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("i\u007f", 33 - 25), "Avaric"));
        
        tmp = FileChunk.getChars(13 + 116, "`{n");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("e|", 580 / 118), "Aymara"));
        
        tmp = FileChunk.getChars(55 * 5, "rnp");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(31 + 16, "nj"), "Azerbaijani"));
        
        tmp = FileChunk.getChars(96 + 15, "-1:");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(-34 - 23, "%)"), "Bashkir"));
        
        tmp = FileChunk.getChars(1303 / 219, "gck");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("aa", 410 / 110), "Belarusian"));
        
        tmp = FileChunk.getChars(453 / 100, "fpj");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(-18 - 19, "9;"), "Bulgarian"));
        
        tmp = Base64.valueOf("}ii", -18 - -49);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("3:", -54 - -7), "Bihari"));
        
        tmp = Base64.valueOf("rxa", 13 - -35);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("#+", 17 * 49), "Bislama"));

        tmp = Base64.valueOf("594", 17 - 26);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(610 / 123, "fh"), "Bambara"));
        
        tmp = Base64.valueOf("dbf", 220 / 33);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("v{", -14 - 62), "Bengali"));

        // Each language with an alternative code gets a new ArrayList instead of a cleared, reused
        // one, so no list is shared between mappings. Every alias list in this method holds
        // exactly one code.
        aliases = new ArrayList<String>();
        aliases.add(Base64.valueOf("g}w", 2 - -49));
        tmp = FileChunk.getChars(-55 - -29, "$(,");
        // This display name packs several names into one string, which is stored as given and
        // never split. Lookups work only by code, never by name.
        addLanguage(new ISO639LanguageMapping(tmp, aliases, Base64.valueOf("$(", 26 - 52), "Tibetan Standard, Tibetan, Central"));
        
        tmp = Base64.valueOf("s`v", 35 * 27);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("fw", 730 / 157), "Breton"));
        
        tmp = FileChunk.getChars(470 / 69, "dh{");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(99 - 92, "e{"), "Bosnian"));

        tmp = Base64.valueOf("|au", 114 - 83);
        // Variant names are joined with semicolons or commas exactly as written, and nothing in
        // this class parses those separators.
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("ab", 20 - 18), "Catalan; Valencian"));

        tmp = FileChunk.getChars(7 * 41, "|hd");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("af", 9 + 25), "Chechen"));

        tmp = Base64.valueOf("&.&", 21 * 17);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("39", -28 - -12), "Chamorro"));
        
        tmp = Base64.valueOf("bmp", 63 * 31);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("</", 11 + 84), "Corsican"));
        
        tmp = FileChunk.getChars(-6 - -10, "gwc");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(-44 - -58, "m}"), "Cree"));
        
        // addLanguage puts Czech's alternative into threeLetterMap only. It converts to a
        // two-letter code, but it is never a key of twoLetterMap.
        aliases = new ArrayList<String>();
        aliases.add(Base64.valueOf("|zd", 61 * 11));
        tmp = Base64.valueOf("<%2", 127 - 32);
        addLanguage(new ISO639LanguageMapping(tmp, aliases, Base64.valueOf("(?", 94 + 109), "Czech"));
        
        tmp = Base64.valueOf("{qo", -62 - 10);
        // A long name needs no special handling because the name takes no part in either map's
        // keys.
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(55 * 21, "`q"), "Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic"));
        
        tmp = Base64.valueOf("}w6", 54 - -8);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(61 * 29, "*<"), "Chuvash"));
        
        aliases = new ArrayList<String>();
        aliases.add(FileChunk.getChars(887 / 139, "qbd"));        
        tmp = FileChunk.getChars(4 - -59, "|9,");
        addLanguage(new ISO639LanguageMapping(tmp, aliases, FileChunk.getChars(9 * 23, ",)"), "Welsh"));
        
        tmp = Base64.valueOf("*.>", 84 + 26);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(57 * 27, "ge"), "Danish"));

        aliases = new ArrayList<String>();
        aliases.add(FileChunk.getChars(20 - -1, "rse"));        
        tmp = FileChunk.getChars(50 - -23, "-/>");
        // German's alternative, like every alternative here, becomes a second key in
        // threeLetterMap that points to this same mapping object.
        addLanguage(new ISO639LanguageMapping(tmp, aliases, FileChunk.getChars(397 / 127, "ga"), "German"));
        
        tmp = FileChunk.getChars(21 + 22, "oe{");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(7 * 49, "3."), "Divehi; Dhivehi; Maldivian;"));
        
        tmp = FileChunk.getChars(36 + 3, "crf");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("}`", 9 * 17), "Dzongkha"));
        
        tmp = Base64.valueOf("fs`", 839 / 224);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(55 * 55, "47"), "Ewe"));

        aliases = new ArrayList<String>();
        aliases.add(Base64.valueOf("fpf", 11 * 35));
        tmp = Base64.valueOf("aij", 837 / 188);
        // The comma in this name is part of the name string and does not separate fields.
        addLanguage(new ISO639LanguageMapping(tmp, aliases, Base64.valueOf("<6", 35 * 51), "Greek, Modern"));

        tmp = FileChunk.getChars(29 * 61, ",$,");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(111 - 109, "gm"), "English"));

        tmp = FileChunk.getChars(108 - 85, "rhv");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(647 / 184, "fk"), "Esperanto"));

        tmp = Base64.valueOf("vvf", 35 * 23);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf(",9", -47 - 8), "Spanish; Castilian"));

        tmp = FileChunk.getChars(51 * 17, "&71");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("xj", -63 - 4), "Estonian"));

        aliases = new ArrayList<String>();
        aliases.add(FileChunk.getChars(-40 - 5, "15$"));        
        tmp = FileChunk.getChars(35 - -19, "sbk");
        // From Basque onward the alias blocks repeat the same three steps: a new list, a single
        // add, then the constructor call that receives that list.
        addLanguage(new ISO639LanguageMapping(tmp, aliases, Base64.valueOf("-<", 119 - 15), "Basque"));

        aliases = new ArrayList<String>();
        aliases.add(FileChunk.getChars(15 * 13, "3!7"));        
        tmp = FileChunk.getChars(1464 / 247, "cgt");
        addLanguage(new ISO639LanguageMapping(tmp, aliases, FileChunk.getChars(-82 + 89, "ai"), "Persian"));

        tmp = Base64.valueOf("bpj", 502 / 115);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("-*", 25 - 46), "Fula; Fulah; Pulaar; Pular"));
        
        tmp = FileChunk.getChars(25 * 27, "emk");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("r|", 33 - -19), "Finnish"));

        tmp = FileChunk.getChars(85 + 54, "meg");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("u~", 25 * 43), "Fijian"));
        
        tmp = Base64.valueOf("tr{", 25 - -25);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(63 + 74, "oe"), "Faroese"));

        aliases = new ArrayList<String>();
        aliases.add(FileChunk.getChars(91 + 119, "4!1"));
        tmp = FileChunk.getChars(6 + 41, "ibp");
        // French uses the alias pattern as well; its alternative and its primary three-letter code
        // both lead to the French mapping.
        addLanguage(new ISO639LanguageMapping(tmp, aliases, FileChunk.getChars(-57 - 9, "xm"), "French"));

        tmp = FileChunk.getChars(23 * 41, "ibh");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(37 - -33, " >"), "Western Frisian"));

        tmp = FileChunk.getChars(9 * 13, "2:2");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("af", 745 / 122), "Irish"));
        
        tmp = Base64.valueOf("5?5", -10 - 36);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(10 + 34, "ki"), "Scottish Gaelic; Gaelic"));

        tmp = FileChunk.getChars(893 / 147, "ako");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("\u007fu", -27 - -51), "Galician"));
        
        tmp = Base64.valueOf("$6+", 22 + 45);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("pv", -31 + 86), "Guaran\u00ed"));

        tmp = Base64.valueOf("bsm", 16 + 117);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("cp", 275 / 68), "Gujarati"));
        
        tmp = Base64.valueOf("04/", 35 * 61);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("2 ", 49 + 68), "Manx"));
        
        tmp = Base64.valueOf("+%0", 31 * 61);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("v~", 60 + 2), "Hausa"));
        
        tmp = FileChunk.getChars(42 + 100, "fjr");
        // The parenthesized part is part of the display name and has no effect on lookups.
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("mc", 858 / 169), "Hebrew (modern)"));

        tmp = Base64.valueOf("nnf", 1175 / 184);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("ll", 604 / 135), "Hindi"));
        
        tmp = Base64.valueOf("lhi", 1016 / 242);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("z|", 125 - 107), "Hiri Motu"));
        
        tmp = FileChunk.getChars(27 - 16, "c~{");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("{f", -7 + 26), "Croatian"));
        
        tmp = FileChunk.getChars(414 / 133, "keq");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("4)", 43 - -49), "Haitian; Haitian Creole"));

        tmp = Base64.valueOf("-3)", 6 + 63);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(25 - 35, ">\""), "Hungarian"));
        
        aliases = new ArrayList<String>();
        aliases.add(Base64.valueOf("tdz", 83 - 62));
        tmp = Base64.valueOf(".>-", 44 - -58);
        // Armenian's alternative goes into threeLetterMap only, so looking it up through
        // iso639ThreeLetterToTwoLetterLanguageCode gives Armenian's two-letter code.
        addLanguage(new ISO639LanguageMapping(tmp, aliases, Base64.valueOf("n~", 836 / 129), "Armenian"));
        
        tmp = Base64.valueOf("39/", -66 - -61);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(-10 - 45, "!0"), "Herero"));
        
        tmp = FileChunk.getChars(13 - -37, "{}u");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("md", 741 / 162), "Interlingua"));
        
        tmp = Base64.valueOf("8<7", 11 * 19);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(253 / 49, "lb"), "Indonesian"));
        
        tmp = FileChunk.getChars(15 * 15, "(.&");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("ux", -57 - 43), "Interlingue"));

        tmp = FileChunk.getChars(49 - -13, "w}/");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(60 - -58, "?0"), "Igbo"));
        
        tmp = FileChunk.getChars(15 * 27, "|\u007f~");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(58 + 123, "|\u007f"), "Nuosu"));
        
        tmp = Base64.valueOf("wo+", -65 - 1);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(517 / 155, "jo"), "Inupiaq"));
        
        tmp = FileChunk.getChars(9 * 25, "(&,");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("bc", -5 - -48), "Ido"));

        aliases = new ArrayList<String>();
        aliases.add(FileChunk.getChars(626 / 109, "leb"));
        tmp = Base64.valueOf("mvj", 901 / 192);
        // Icelandic is another single-alias entry, registered in the same way as the blocks above.
        addLanguage(new ISO639LanguageMapping(tmp, aliases, Base64.valueOf("lu", 198 / 38), "Icelandic"));

        tmp = Base64.valueOf("rh|", 35 * 9);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(11 * 17, "rh"), "Italian"));
        
        tmp = Base64.valueOf("# 9", 48 + 58);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("or", 1129 / 179), "Inuktitut"));

        tmp = FileChunk.getChars(-2 - 38, "2)4");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(83 + 28, "%1"), "Japanese"));

        tmp = Base64.valueOf("lf~", 1252 / 196);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(4 + 43, "ef"), "Javanese"));

        aliases = new ArrayList<String>();
        aliases.add(FileChunk.getChars(33 * 55, "p}v"));
        tmp = Base64.valueOf("glz", 30 + 14);
        // Georgian's alternative follows the same rule: it is an extra threeLetterMap key and
        // never a twoLetterMap key.
        addLanguage(new ISO639LanguageMapping(tmp, aliases, Base64.valueOf("\u007ft", 51 - -1), "Georgian"));
        
        tmp = Base64.valueOf("=86", 8 + 110);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(116 + 76, "+&"), "Kongo"));
        
        tmp = Base64.valueOf("056", 26 + 97);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(300 / 76, "hm"), "Kikuyu, Gikuyu"));

        tmp = Base64.valueOf("t5 ", 2 + 61);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("==", 5 - 47), "Kwanyama, Kuanyama"));

        tmp = FileChunk.getChars(53 * 53, "2;!");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(21 * 5, "\"!"), "Kazakh"));

        tmp = FileChunk.getChars(615 / 181, "hei");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("hh", 63 - 28), "Kalaallisut, Greenlandic"));
        
        tmp = FileChunk.getChars(-6 - -44, "moe");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(75 + 96, "`a"), "Khmer"));

        tmp = FileChunk.getChars(50 - 37, "foa");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("z|", 97 + 80), "Kannada"));
        
        tmp = FileChunk.getChars(21 - 12, "bey");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(608 / 182, "hk"), "Korean"));
        
        tmp = Base64.valueOf("v\u007fj", 45 * 49);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("/7", 105 + 91), "Kanuri"));        
        
        tmp = Base64.valueOf("odu", 227 / 54);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(123 - 26, "*1"), "Kashmiri"));

        tmp = Base64.valueOf("a~~", -61 - 57);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(57 * 41, "jw"), "Kurdish"));

        tmp = Base64.valueOf("hkh", 567 / 185);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("g{", 8 - -36), "Komi"));
        
        tmp = FileChunk.getChars(-64 - -21, "69%");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("0+", 25 * 51), "Cornish"));
        
        tmp = FileChunk.getChars(53 - -53, "!\">");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(57 * 53, "&7"), "Kyrgyz"));
        
        tmp = Base64.valueOf("84\"", 16 - 28);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf(".\"", -36 - 26), "Latin"));
        
        tmp = FileChunk.getChars(-14 - 58, "tm`");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("58", -15 - 24), "Luxembourgish, Letzeburgesch"));
        
        tmp = FileChunk.getChars(35 - -62, "-7$");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("}u", 15 * 63), "Ganda"));
        
        tmp = Base64.valueOf(";14", 33 - -54);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("om", 226 / 64), "Limburgish, Limburgan, Limburger"));

        tmp = Base64.valueOf("535", -28 - -21);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(5 * 3, "c~"), "Lingala"));

        tmp = Base64.valueOf(":67", -11 - -1);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(-42 - -52, "fd"), "Lao"));

        tmp = FileChunk.getChars(1036 / 177, "ios");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(59 * 47, "9\""), "Lithuanian"));

        tmp = FileChunk.getChars(24 + 88, "<$0");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("wi", 23 + 4), "Luba-Katanga"));
        
        tmp = FileChunk.getChars(100 + 9, "!/9");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("!8", 57 * 53), "Latvian"));

        tmp = Base64.valueOf("tv|", 61 - 36);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(29 * 5, "|u"), "Malagasy"));

        tmp = FileChunk.getChars(97 - 34, "r!)");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("db", 25 * 17), "Marshallese"));
        
        aliases = new ArrayList<String>();
        aliases.add(Base64.valueOf("#.?", 115 - 5));
        tmp = FileChunk.getChars(42 - 2, "e{c");
        // Maori starts the next group of alias blocks; each one builds its own list so that
        // Maori's list is not reused by Macedonian.
        addLanguage(new ISO639LanguageMapping(tmp, aliases, Base64.valueOf("=8", 76 + 36), "Maori"));
        
        aliases = new ArrayList<String>();
        aliases.add(Base64.valueOf("lc`", 98 - 97));
        tmp = FileChunk.getChars(1084 / 174, "kll");
        addLanguage(new ISO639LanguageMapping(tmp, aliases, FileChunk.getChars(53 * 5, "da"), "Macedonian"));
        
        tmp = Base64.valueOf(",#/", 98 - 33);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(1035 / 153, "kk"), "Malayalam"));

        tmp = Base64.valueOf("efd", -12 - -20);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("nj", 59 * 57), "Mongolian"));

        tmp = FileChunk.getChars(-13 - 62, "xwe");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("r2", 61 * 43), "Marathi (Mara?hi)"));

        aliases = new ArrayList<String>();
        aliases.add(Base64.valueOf("v}d", 54 + 5));
        tmp = FileChunk.getChars(14 - 39, "*;(");
        addLanguage(new ISO639LanguageMapping(tmp, aliases, FileChunk.getChars(-48 - -5, "8%"), "Malay"));
        
        tmp = FileChunk.getChars(11 * 23, "02+");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("tn", 27 * 59), "Maltese"));

        aliases = new ArrayList<String>();
        aliases.add(FileChunk.getChars(124 + 18, "lzb"));
        tmp = FileChunk.getChars(711 / 120, "h\u007ff");
        // Burmese's alternative is filed under threeLetterMap, with the mapping's primary code
        // returned by iso639TwoLetterToThreeLetterLanguageCode.
        addLanguage(new ISO639LanguageMapping(tmp, aliases, FileChunk.getChars(40 + 89, "l{"), "Burmese"));
        
        tmp = Base64.valueOf("\u007fsf", 5 * 29);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("&(", 56 + 16), "Nauru"));
        
        tmp = FileChunk.getChars(-23 - 59, "``r");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(111 - 11, "*'"), "Norwegian Bokm\u00e5l"));
        
        tmp = Base64.valueOf("lga", 38 + 92);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(25 * 47, "y|"), "North Ndebele"));

        tmp = FileChunk.getChars(-35 - -57, "xrh");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("3;", 58 - -35), "Nepali"));

        tmp = Base64.valueOf("(#'", -33 - -7);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(928 / 148, "h`"), "Ndonga"));
        
        aliases = new ArrayList<String>();
        aliases.add(FileChunk.getChars(38 - 46, "<,."));
        tmp = Base64.valueOf("a|u", 57 * 39);
        // Dutch's alternative, like all the others, resolves through
        // getLanguageByIso639ThreeLetterCode to this exact mapping instance.
        addLanguage(new ISO639LanguageMapping(tmp, aliases, FileChunk.getChars(780 / 160, "ji"), "Dutch"));        
        
        tmp = Base64.valueOf("~\u007f}", -47 - -63);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("jk", 333 / 71), "Norwegian Nynorsk"));

        tmp = FileChunk.getChars(51 * 61, "ig{");
        // Norwegian is registered as its own mapping next to the two entries before it. Only a key
        // shared with one of them would make this later put replace that entry.
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(-78 + 112, "ll"), "Norwegian"));

        tmp = FileChunk.getChars(78 + 89, "ije");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("jw", 804 / 199), "South Ndebele"));
        
        tmp = Base64.valueOf("gk}", 112 + 57);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("wl", 19 * 3), "Navajo, Navaho"));
        
        tmp = Base64.valueOf("wcz", 33 * 25);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("h~", 1721 / 251), "Chichewa; Chewa; Nyanja"));

        tmp = Base64.valueOf("'*#", 82 - 10);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(-25 - 43, "s~"), "Occitan"));
        
        tmp = Base64.valueOf(" :8", 62 - -17);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("pj", 32 - 1), "Ojibwe, Ojibwa"));
        
        tmp = Base64.valueOf("rlr", 25 * 37);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("}~", -36 - -54), "Oromo"));
        
        tmp = Base64.valueOf("wks", 86 + 98);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("\u007fc", 47 - 31), "Oriya"));
        
        tmp = FileChunk.getChars(63 * 57, "h{z");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(15 * 13, ",7"), "Ossetian, Ossetic"));
        
        tmp = Base64.valueOf("{mc", 45 * 55);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(569 / 101, "ug"), "Panjabi, Punjabi"));
        
        tmp = Base64.valueOf("yfb", -15 - -56);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("\u007fy", 33 * 47), "Pali"));
        
        tmp = FileChunk.getChars(31 - -4, "ski");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("?<", -32 - 17), "Polish"));
        
        tmp = FileChunk.getChars(-22 - 13, "-+,");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(43 * 19, "aa"), "Pashto, Pushto"));
        
        tmp = FileChunk.getChars(31 * 9, "gwk");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("\u007fd", 59 * 61), "Portuguese"));
        
        tmp = Base64.valueOf(",+:", 20 - 55);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(-29 - 26, "8?"), "Quechua"));
        
        tmp = Base64.valueOf("}\u007fy", 59 * 29);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("wk", 59 * 63), "Romansh"));
        
        tmp = FileChunk.getChars(-58 - 40, "ljn");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(63 * 33, "mn"), "Kirundi"));
        
        aliases = new ArrayList<String>();
        aliases.add(FileChunk.getChars(-18 - 26, "& ;"));
        tmp = FileChunk.getChars(1347 / 212, "thf");
        // The alias list passed here belongs to this mapping alone, because the variable is given
        // a new list before each aliased language.
        addLanguage(new ISO639LanguageMapping(tmp, aliases, Base64.valueOf("vj", 345 / 72), "Romanian, Moldavian, Moldovan"));
        
        tmp = FileChunk.getChars(4 - 33, "116");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(529 / 90, "ws"), "Russian"));
        
        tmp = Base64.valueOf("abb", 16 - -26);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(20 - -20, "z~"), "Kinyarwanda"));
        
        tmp = FileChunk.getChars(23 - 28, "(=3");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(882 / 252, "pe"), "Sanskrit (Sa?sk?ta)"));

        tmp = FileChunk.getChars(70 + 77, "`fq");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(53 * 15, "h\u007f"), "Sardinian"));
        
        tmp = FileChunk.getChars(-46 - 13, "6(#");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(55 - -10, "2&"), "Sindhi"));
        
        tmp = FileChunk.getChars(1414 / 250, "vkb");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(28 - 27, "rg"), "Northern Sami"));

        tmp = Base64.valueOf("h}z", -16 - 53);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("&1", 39 * 3), "Sango"));
        
        tmp = Base64.valueOf("(53", -53 - -48);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(-20 + 44, "kp"), "Sinhala, Sinhalese"));
        
        aliases = new ArrayList<String>();
        // For Slovak the alternative is computed before tmp, but the order of those two statements
        // does not matter because both are only read by the constructor call.
        aliases.add(FileChunk.getChars(366 / 68, "vjh"));
        tmp = Base64.valueOf("1//", 62 - -4);
        addLanguage(new ISO639LanguageMapping(tmp, aliases, FileChunk.getChars(478 / 158, "po"), "Slovak"));
        
        tmp = Base64.valueOf("3-4", 60 - -36);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("6*", 33 - -36), "Slovene"));
        
        tmp = FileChunk.getChars(19 - -36, "duv");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("gx", 114 - 94), "Samoan"));
        
        tmp = Base64.valueOf("jtz", 89 - 64);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("ui", 41 - 3), "Shona"));
        
        tmp = FileChunk.getChars(-44 - 52, "sno");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(125 - 70, "dw"), "Somali"));
        
        aliases = new ArrayList<String>();
        aliases.add(Base64.valueOf("bhg", 287 / 82));
        tmp = FileChunk.getChars(72 - 45, "hmt");
        // Albanian is the last alias block before Chinese; it is filed in the same way as every
        // other alias block.
        addLanguage(new ISO639LanguageMapping(tmp, aliases, Base64.valueOf("\"#", 27 - -54), "Albanian"));
        
        tmp = Base64.valueOf("pvu", 61 - 58);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("==", 15 + 63), "Serbian"));
        
        tmp = FileChunk.getChars(117 + 28, "bad");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(43 * 31, "fe"), "Swati"));
        
        tmp = FileChunk.getChars(-52 - 28, "c~f");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(51 * 7, "62"), "Southern Sotho"));
        
        tmp = FileChunk.getChars(-27 - 47, "ebv");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(25 * 61, "&#"), "Sundanese"));
        
        tmp = Base64.valueOf("*->", -4 - 35);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("(*", 23 * 61), "Swedish"));
        
        tmp = FileChunk.getChars(41 * 9, "\"%2");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("fa", 61 * 57), "Swahili"));
        
        tmp = FileChunk.getChars(47 * 41, "sid");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(157 / 50, "we"), "Tamil"));
        
        tmp = FileChunk.getChars(-61 - -30, "5'/");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf(",<", -12 - -4), "Telugu"));
        
        tmp = FileChunk.getChars(100 + 112, " 2=");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("wc", 115 + 16), "Tajik"));
        
        tmp = Base64.valueOf("4)#", 5 - 37);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("s`", 29 * 19), "Thai"));

        tmp = Base64.valueOf("msi", 29 * 45);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("9'", 57 * 53), "Tigrinya"));
        
        tmp = Base64.valueOf("rrc", 631 / 105);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("qm", 407 / 80), "Turkmen"));
        
        tmp = FileChunk.getChars(35 * 23, "qak");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("un", 99 + 30), "Tagalog"));
        
        tmp = FileChunk.getChars(890 / 233, "wwk");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("gz", -61 - 48), "Tswana"));
        
        tmp = FileChunk.getChars(980 / 210, "pjh");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(40 - -20, "hr"), "Tonga (Tonga Islands)"));
        
        tmp = Base64.valueOf("oio", 53 * 15);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(246 / 51, "pw"), "Turkish"));
        
        tmp = FileChunk.getChars(52 - -27, ";#>");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf(">8", 55 - -19), "Tsonga"));
        
        tmp = Base64.valueOf("&2 ", -27 - 19);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("pq", 1058 / 212), "Tatar"));
        
        tmp = Base64.valueOf("wsl", 741 / 232);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(-66 - 31, "kw"), "Twi"));
        
        tmp = Base64.valueOf(">*$", -6 + 80);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("q\u007f", 709 / 141), "Tahitian"));
        
        tmp = Base64.valueOf("vmb", 219 / 71);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("pa", 1140 / 202), "Uighur, Uyghur"));
        
        tmp = Base64.valueOf("1.4", 61 - -39);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(122 - 70, "a~"), "Ukrainian"));
        
        tmp = FileChunk.getChars(25 * 39, ":\"5");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(64 + 41, "<8"), "Urdu"));
        
        tmp = FileChunk.getChars(-22 - -62, "}sh");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(304 / 67, "q\u007f"), "Uzbek"));
        
        tmp = Base64.valueOf("/?5", 37 * 37);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(-3 - -28, "o\u007f"), "Venda"));
        
        tmp = Base64.valueOf("~`o", 115 + 53);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(41 - -58, "5-"), "Vietnamese"));
        
        tmp = Base64.valueOf("sik", 1116 / 208);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("ou", 9 * 17), "Volap\u00fck"));
        
        tmp = Base64.valueOf("thk", 57 + 74);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(7 * 3, "bw"), "Walloon"));
        
        tmp = Base64.valueOf("tki", 211 / 58);
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf(",3", 61 * 23), "Wolof"));
        
        tmp = Base64.valueOf("}nh", 558 / 94);
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(27 * 11, "qb"), "Xhosa"));
        
        tmp = FileChunk.getChars(3 * 17, "j}q");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(458 / 83, "|o"), "Yiddish"));
        
        tmp = FileChunk.getChars(52 + 56, "5\"<");
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("ub", 32 - -12), "Yoruba"));
        
        tmp = FileChunk.getChars(44 + 98, "tgq");
        addLanguage(new ISO639LanguageMapping(tmp, null, FileChunk.getChars(649 / 115, "\u007fg"), "Zhuang, Chuang"));
        
        aliases = new ArrayList<String>();
        aliases.add(FileChunk.getChars(31 * 57, "$  "));
        tmp = Base64.valueOf("fuq", 55 - 27);
        // Chinese receives the last alias list built in this method.
        addLanguage(new ISO639LanguageMapping(tmp, aliases, FileChunk.getChars(-43 - -50, "}`"), "Chinese"));
        
        tmp = Base64.valueOf(";7/", 17 * 49);
        // Zulu is the final registration.
        addLanguage(new ISO639LanguageMapping(tmp, null, Base64.valueOf("?3", -22 - 37), "Zulu"));

        // The constant true is stored in the initialized field. The method has no path that
        // returns anything else.
        return true;
    }

    /**
     * Files the mapping in twoLetterMap under twoLetter, and in threeLetterMap under threeLetter
     * and each alternative. put replaces any mapping already stored under the same key, so
     * registering a mapping with an existing code takes over that key. The method synchronizes on
     * the class, the same lock used by initLanguages and removeLanguage, so these writers don't
     * interleave.
     */
    public synchronized static void addLanguage(ISO639LanguageMapping mapping)
    {
    	twoLetterMap.put(mapping.twoLetter, mapping);
    	threeLetterMap.put(mapping.threeLetter, mapping);
    	// Alternatives are optional. A null list leaves the mapping reachable only through its
    	// primary codes.
    	if (mapping.threeLetterAlternatives != null)
    	{
    		// Each alternative becomes an extra key for the very same mapping. For example, a
    		// mapping with one alternative ends up under three keys: one in twoLetterMap and two
    		// in threeLetterMap.
    		for(String l : mapping.threeLetterAlternatives)
    			threeLetterMap.put(l, mapping);
    	}
    }
    
    /**
     * Deletes the entries stored under the mapping's twoLetter and threeLetter codes. Removal goes
     * by key, and HashMap.remove ignores a key that is not present, so removing something never
     * registered has no effect.
     */
    public synchronized static void removeLanguage(ISO639LanguageMapping mapping)
    {
    	twoLetterMap.remove(mapping.twoLetter);
    	threeLetterMap.remove(mapping.threeLetter);
    }
    
    /**
     * Gives back the whole mapping for a primary or alternative three-letter code, or null if none
     * is registered. Matching is exact and case-sensitive.
     */
    public static ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String threeLetter)
    {
    	return threeLetterMap.get(threeLetter);
    }
    
    /**
     * Only primary two-letter codes are keys here, so this lookup never goes through an
     * alternative.
     */
    public static ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String twoLetter)
    {
    	return twoLetterMap.get(twoLetter);
    }
    
    /**
     * Normalizes a language string to a three-letter code based on its length. Three characters
     * are checked as they are, two characters are converted, and a longer string containing a
     * hyphen is resolved through its first two characters. Null, empty or one-character input, an
     * unknown code, and a longer string without a hyphen all give null.
     */
    public static String resolveLanguageToISO639ThreeLetter(String lang)
    {
    	// StringUtils.isEmpty is true for both null and "", so neither value reaches the length
    	// checks below.
    	if (StringUtils.isEmpty(lang))
    		return null;
    	
    	// A registered three-letter input is returned unchanged, not replaced by the mapping's
    	// primary code, so an alternative code comes back as that same alternative.
    	if (lang.length() == 3)
    	{
    		ISO639LanguageMapping languageMapping = getLanguageByIso639ThreeLetterCode(lang);
    		// An unregistered three-letter input falls through to the final null and is not tried
    		// in any other form.
    		if (languageMapping != null)
    			return lang;
    	}
    	else if (lang.length() == 2)
    	{
    		// A two-letter input is swapped for its mapping's primary threeLetter, so the result
    		// always differs in length from the input.
    		ISO639LanguageMapping languageMapping = getLanguageByIso639TwoLetterCode(lang);
    		if (languageMapping != null)
    			return languageMapping.threeLetter;
    	}
    	else if (lang.length() > 3 && lang.contains("-"))
    	{
    		// a tag such as "xx-YY": resolve by its two-letter prefix
    		ISO639LanguageMapping languageMapping = getLanguageByIso639TwoLetterCode(lang.substring(0, 2));
    		// Only the first two characters are looked up, wherever the hyphen sits. "pt-BR" looks
    		// up "pt", and "abc-X" looks up "ab". Nothing after those two characters affects the
    		// result.
    		if (languageMapping != null)
    			return languageMapping.threeLetter;    			
    	}
    	
    	// Reached by every input that matched no branch or whose lookup found nothing, so callers
    	// must handle null.
    	return null;
    }
}
