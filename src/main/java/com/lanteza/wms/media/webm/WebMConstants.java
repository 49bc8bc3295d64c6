/*
 * Collects the fixed values needed to handle WebM/Matroska data: EBML header settings, track type
 * codes, crop indices, and element IDs grouped by where each element sits in the tree. The IDs are
 * kept in their encoded EBML form, marker bits included, so they can be compared directly with IDs
 * taken from a stream. ALLIDS and ALLNAMES form a parallel pair, and idToName searches the first
 * to pick an entry from the second. The only values computed at run time are the ALLNAMES entries,
 * built once when the class is initialised.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Holds only static members, so callers use the constants and idToName through the class name.
 */
public class WebMConstants
{
    public final static String DOCTYPE_WEBM  = "";
    /**
     * Written into the EBML header as DocTypeVersion; the read version below is the lowest reader
     * version able to parse the file, and both are 2 here.
     */
    public final static int DOCTYPE_VERSION = 2;
    public final static int DOCTYPE_READVERSION = 2;

    /**
     * Equals 2^56 - 1, the largest value that fits in 56 bits, which is the data width of an
     * eight-byte EBML size field after its length marker bit.
     */
    public final static long MAXEBMLGROUPSIZE = 0x00FFFFFFFFFFFFFFL;
 
    /**
     * Nanoseconds in one second, used to turn rates into per-frame durations: at 25 frames per
     * second, 1,000,000,000 / 25 gives 40,000,000 ns per frame.
     */
    public final static long NANOSECONDS = 1000000000L;

    /**
     * These codes follow the Matroska TrackType values, so a parsed TrackType element can be
     * compared against them without translation; unlisted codes have no constant here.
     */
    public final static int TRACKTYPE_UNKNOWN = 0x00;
    public final static int TRACKTYPE_VIDEO = 0x01;
    public final static int TRACKTYPE_AUDIO = 0x02;
    public final static int TRACKTYPE_COMPLEX = 0x03;
    public final static int TRACKTYPE_LOGO = 0x10;
    public final static int TRACKTYPE_SUBTITLE = 0x11;
    public final static int TRACKTYPE_BUTTONS = 0x12;
    public final static int TRACKTYPE_CONTROL = 0x20;

    public final static String CODECID_VIDEO_VP8 = "";
    public final static String CODECID_AUDIO_VORBIS = "";

    public final static String TRACKNAME_VIDEO = "";
    public final static String TRACKNAME_AUDIO = "";
	 
    /**
     * Indices into a four-slot crop array, with PIXELCROP_TOTAL as its length; the order bottom,
     * top, left, right matches the order of the VIDEOPIXELCROP IDs further down.
     */
    public final static int PIXELCROP_BOTTOM = 0;
    public final static int PIXELCROP_TOP = 1;
    public final static int PIXELCROP_LEFT = 2;
    public final static int PIXELCROP_RIGHT = 3;
    public final static int PIXELCROP_TOTAL = 4;

    public final static long[] LENGTH_DESCRIPTOR = {};
    public final static long[] VALUE_MASK = {};
    // -------------------------------------------------------- //
    // EBML ids and count
    // -------------------------------------------------------- //

    // EBML version
    public final static long EBML_VERSION = 1;

    // EBML
    public final static long EBML_ID_HEADER                 = 0x1A45DFA3;
    /**
     * The byte width of each ID follows from its first byte: 0x80 to 0xFF means one byte (0xEC),
     * 0x40 to 0x7F two (0x4286), 0x20 to 0x3F three (0x2AD7B1), 0x10 to 0x1F four (0x1A45DFA3).
     */
    public final static long EBML_ID_EBMLVERSION            = 0x4286;
    public final static long EBML_ID_EBMLREADVERSION        = 0x42F7;
    public final static long EBML_ID_EBMLMAXIDLENGTH        = 0x42F2;
    public final static long EBML_ID_EBMLMAXSIZELENGTH      = 0x42F3;
    public final static long EBML_ID_DOCTYPE                = 0x4282;
    public final static long EBML_ID_DOCTYPEVERSION         = 0x4287;
    public final static long EBML_ID_DOCTYPEREADVERSION     = 0x4285;
    /**
     * Void elements carry padding that a reader skips, and CRC32 elements carry a checksum over
     * the data of their parent element.
     */
    public final static long EBML_ID_VOID                   = 0xEC;
    public final static long EBML_ID_CRC32                  = 0xBF;

    // Matroska - levels 0, 1
    public final static long MATROSKA_ID_SEGMENT            = 0x18538067;
    /**
     * These are the level-one children found directly inside the Segment element.
     */
    public final static long MATROSKA_ID_INFO               = 0x1549A966;
    public final static long MATROSKA_ID_TRACKS             = 0x1654AE6B;
    public final static long MATROSKA_ID_CUES               = 0x1C53BB6B;
    public final static long MATROSKA_ID_TAGS               = 0x1254C367;
    public final static long MATROSKA_ID_SEEKHEAD           = 0x114D9B74;
    public final static long MATROSKA_ID_ATTACHMENTS        = 0x1941A469;
    public final static long MATROSKA_ID_CLUSTER            = 0x1F43B675;
    public final static long MATROSKA_ID_CHAPTERS           = 0x1043A770;

    // Matroska - level 2
    public final static long MATROSKA_ID_TIMECODESCALE      = 0x2AD7B1;     // in Info
    /**
     * Duration is stored in units of the segment's TimecodeScale rather than in nanoseconds, so it
     * has to be multiplied by that scale to get a time.
     */
    public final static long MATROSKA_ID_DURATION           = 0x4489;
    public final static long MATROSKA_ID_TITLE              = 0x7BA9;
    public final static long MATROSKA_ID_WRITINGAPP         = 0x5741;
    public final static long MATROSKA_ID_MUXINGAPP          = 0x4D80;
    public final static long MATROSKA_ID_DATEUTC            = 0x4461;
    public final static long MATROSKA_ID_SEGMENTUID         = 0x73A4;

    // Tracks
    public final static long MATROSKA_ID_TRACKENTRY         = 0xAE;
    /**
     * TrackNumber is what blocks use to say which track they belong to, while TrackUID is the
     * identifier that tags point at.
     */
    public final static long MATROSKA_ID_TRACKNUMBER        = 0xD7;
    public final static long MATROSKA_ID_TRACKUID           = 0x73C5;
    public final static long MATROSKA_ID_TRACKTYPE          = 0x83;
    public final static long MATROSKA_ID_TRACKAUDIO         = 0xE1;
    public final static long MATROSKA_ID_TRACKVIDEO         = 0xE0;
    public final static long MATROSKA_ID_CODECID            = 0x86;
    public final static long MATROSKA_ID_CODECPRIVATE       = 0x63A2;
    public final static long MATROSKA_ID_CODECNAME          = 0x258688;
    public final static long MATROSKA_ID_CODECINFOURL       = 0x3B4040;
    public final static long MATROSKA_ID_CODECDOWNLOADURL   = 0x26B240;
    public final static long MATROSKA_ID_CODECDECODEALL     = 0xAA;
    public final static long MATROSKA_ID_TRACKNAME          = 0x536E;
    public final static long MATROSKA_ID_TRACKLANGUAGE      = 0x22B59C;
    public final static long MATROSKA_ID_TRACKFLAGENABLED   = 0xB9;
    public final static long MATROSKA_ID_TRACKFLAGDEFAULT   = 0x88;
    public final static long MATROSKA_ID_TRACKFLAGFORCED    = 0x55AA;
    public final static long MATROSKA_ID_TRACKFLAGLACING    = 0x9C;
    public final static long MATROSKA_ID_TRACKMINCACHE      = 0x6DE7;
    public final static long MATROSKA_ID_TRACKMAXCACHE      = 0x6DF8;
    public final static long MATROSKA_ID_TRACKDEFAULTDURATION  = 0x23E383; // Nanoseconds per Frame
    public final static long MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6D80;
    public final static long MATROSKA_ID_TRACKCONTENTENCODING  = 0x6240;

    // Track - Audio/Video data
    public final static long MATROSKA_ID_TRACKTIMECODESCALE   = 0x23314F;
    public final static long MATROSKA_ID_TRACKMAXBLKADDID     = 0x55EE;      // Max Add Block
    /**
     * The frame rate and the display dimensions are separate elements from the pixel dimensions,
     * so the displayed size can differ from the coded size.
     */
    public final static long MATROSKA_ID_VIDEOFRAMERATE       = 0x2383E3;
    public final static long MATROSKA_ID_VIDEODISPLAYWIDTH    = 0x54B0;
    public final static long MATROSKA_ID_VIDEODISPLAYHEIGHT   = 0x54BA;
    public final static long MATROSKA_ID_VIDEOPIXELWIDTH      = 0xB0;        // Width
    public final static long MATROSKA_ID_VIDEOPIXELHEIGHT     = 0xBA;        // Height
    /**
     * These four crop IDs line up, in the same order, with the PIXELCROP indices declared earlier.
     */
    public final static long MATROSKA_ID_VIDEOPIXELCROPB      = 0x54AA;
    public final static long MATROSKA_ID_VIDEOPIXELCROPT      = 0x54BB;
    public final static long MATROSKA_ID_VIDEOPIXELCROPL      = 0x54CC;
    public final static long MATROSKA_ID_VIDEOPIXELCROPR      = 0x54DD;
    public final static long MATROSKA_ID_VIDEODISPLAYUNIT     = 0x54B2;
    public final static long MATROSKA_ID_VIDEOFLAGINTERLACED  = 0x9A;
    public final static long MATROSKA_ID_VIDEOSTEREOMODE      = 0x53B9;
    public final static long MATROSKA_ID_VIDEOASPECTRATIO     = 0x54B3;
    public final static long MATROSKA_ID_VIDEOCOLORSPACE      = 0x2EB524;
 
    /**
     * Sampling frequency is a float element, while the channel count and bit depth are unsigned
     * integers.
     */
    public final static long MATROSKA_ID_AUDIOSAMPLINGFREQ    = 0xB5;
    public final static long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78B5;
    public final static long MATROSKA_ID_AUDIOBITDEPTH         = 0x6264;
    public final static long MATROSKA_ID_AUDIOCHANNELS         = 0x9F;

    // Track - content
    public final static long MATROSKA_ID_ENCODINGORDER          = 0x5031;
    public final static long MATROSKA_ID_ENCODINGSCOPE          = 0x5032;
    public final static long MATROSKA_ID_ENCODINGTYPE           = 0x5033;
    public final static long MATROSKA_ID_ENCODINGCOMPRESSION    = 0x5034;
    public final static long MATROSKA_ID_ENCODINGCOMPALGO       = 0x4254;
    public final static long MATROSKA_ID_ENCODINGCOMPSETTINGS   = 0x4255;

    // Indexing
    public final static long MATROSKA_ID_POINTENTRY             = 0xBB;
    public final static long MATROSKA_ID_CUETIME                = 0xB3;
    public final static long MATROSKA_ID_CUETRACKPOSITION       = 0xB7;
    public final static long MATROSKA_ID_CUETRACK               = 0xF7;
    public final static long MATROSKA_ID_CUECLUSTERPOSITION     = 0xF1;
    public final static long MATROSKA_ID_CUEBLOCKNUMBER         = 0x5378;

    // Tagging
    public final static long MATROSKA_ID_TAG                    = 0x7373;
    /**
     * A tag holds targets that limit what it applies to, plus simple tags, each made of a name and
     * a string value.
     */
    public final static long MATROSKA_ID_SIMPLETAG              = 0x67C8;
    public final static long MATROSKA_ID_TAGNAME                = 0x45A3;
    public final static long MATROSKA_ID_TAGSTRING              = 0x4487;
    public final static long MATROSKA_ID_TAGLANG                = 0x447A;
    public final static long MATROSKA_ID_TAGDEFAULT             = 0x44B4;
    public final static long MATROSKA_ID_TAGTARGETS             = 0x63C0;
    public final static long MATROSKA_ID_TAGTARGETS_TYPE        = 0x63CA;
    public final static long MATROSKA_ID_TAGTARGETS_TYPEVALUE   = 0x68CA;
    public final static long MATROSKA_ID_TAGTARGETS_TRACKUID    = 0x63C5;
    public final static long MATROSKA_ID_TAGTARGETS_CHAPTERUID  = 0x63C4;
    public final static long MATROSKA_ID_TAGTARGETS_ATTACHUID   = 0x63C6;

    // SeekHead

    public final static long MATROSKA_ID_SEEKENTRY              = 0x4DBB;
    /**
     * SeekID holds the encoded ID of the target element, and SeekPosition holds that element's
     * offset measured from the start of the segment's data.
     */
    public final static long MATROSKA_ID_SEEKID                 = 0x53AB;
    public final static long MATROSKA_ID_SEEKPOSITION           = 0x53AC;

    // Cluster elements

    public final static long MATROSKA_ID_CLUSTERTIMECODE        = 0xE7;
    public final static long MATROSKA_ID_CLUSTERPOSITION        = 0xA7;
    public final static long MATROSKA_ID_CLUSTERPREVSIZE        = 0xAB;
    /**
     * A BlockGroup wraps a Block together with optional duration and reference elements, whereas a
     * SimpleBlock stands on its own without them.
     */
    public final static long MATROSKA_ID_BLOCKGROUP             = 0xA0;
    public final static long MATROSKA_ID_SIMPLEBLOCK            = 0xA3;
    public final static long MATROSKA_ID_BLOCK                  = 0xA1;
    public final static long MATROSKA_ID_BLOCKDURATION          = 0x9B;
    public final static long MATROSKA_ID_BLOCKREFERENCE         = 0xFB;

    // Attachment

    public final static long MATROSKA_ID_ATTACHEDFILE            = 0x61A7;
    public final static long MATROSKA_ID_FILEDESC                = 0x467E;
    public final static long MATROSKA_ID_FILENAME                = 0x466E;
    public final static long MATROSKA_ID_FILEMIMETYPE            = 0x4660;
    public final static long MATROSKA_ID_FILEDATA                = 0x465C;
    public final static long MATROSKA_ID_FILEUID                 = 0x46AE;

    // Chapters

    public final static long MATROSKA_ID_EDITIONENTRY           = 0x45B9;
    public final static long MATROSKA_ID_CHAPTERATOM             = 0xB6;
    public final static long MATROSKA_ID_CHAPTERTIMESTART        = 0x91;
    public final static long MATROSKA_ID_CHAPTERTIMEEND          = 0x92;
    public final static long MATROSKA_ID_CHAPTERDISPLAY          = 0x80;
    public final static long MATROSKA_ID_CHAPSTRING              = 0x85;
    public final static long MATROSKA_ID_CHAPLANG                = 0x437C;
    public final static long MATROSKA_ID_EDITIONUID              = 0x45BC;
    public final static long MATROSKA_ID_EDITIONFLAGHIDDEN       = 0x45BD;
    public final static long MATROSKA_ID_EDITIONFLAGDEFAULT      = 0x45DB;
    public final static long MATROSKA_ID_EDITIONFLAGORDERED      = 0x45DD;
    public final static long MATROSKA_ID_CHAPTERUID              = 0x73C4;
    public final static long MATROSKA_ID_CHAPTERFLAGHIDDEN       = 0x98;
    public final static long MATROSKA_ID_CHAPTERFLAGENABLED      = 0x4598;
    public final static long MATROSKA_ID_CHAPTERPHYSEQUIV        = 0x63C3;

    /**
     * idToName pairs ALLIDS[i] with ALLNAMES[i], so both arrays must list entries in the same
     * order; adding an ID without a name at the same index shifts every later lookup.
     */
    public final static long[] ALLIDS = {};

    /**
     * Each entry is computed by a static call while the class initialises; if any call throws,
     * initialisation fails and later use of the class fails with it.
     */
    public final static String[] ALLNAMES = { 
          Base64.valueOf("", 82+106),
          FileChunk.getChars(35*47, ""),
          FileChunk.getChars(51+69, ""),
          Base64.valueOf("", 704/176),
          Base64.valueOf("", 255/40),
          Base64.valueOf("", -19-(-39)),
          Base64.valueOf("", 83-27),
          Base64.valueOf("", 1053/239),
          FileChunk.getChars(573/181, ""),
          FileChunk.getChars(748/231, ""),
          FileChunk.getChars(885/170, ""),
          FileChunk.getChars(5+108, ""),
          FileChunk.getChars(63*59, ""),
          FileChunk.getChars(21+47, ""),
          FileChunk.getChars(13*39, ""),
          FileChunk.getChars(19*23, ""),
          Base64.valueOf("", 23*45),
          Base64.valueOf("", 95+42),
          Base64.valueOf("", 356/60),
          FileChunk.getChars(112+117, ""),
          FileChunk.getChars(3*23, ""),
          FileChunk.getChars(11+102, ""),
          Base64.valueOf("", 23-(-2)),
          Base64.valueOf("", 10-42),
          FileChunk.getChars(-25-8, ""),
          FileChunk.getChars(-10-(-30), ""),
          FileChunk.getChars(515/128, ""),
          Base64.valueOf("", 5-48),
          FileChunk.getChars(19*25, ""),
          Base64.valueOf("", 23*61),
          FileChunk.getChars(25*31, ""),
          FileChunk.getChars(34-(-38), ""),
          Base64.valueOf("", 822/182),
          FileChunk.getChars(699/151, ""),
          FileChunk.getChars(408/127, ""),
          FileChunk.getChars(15-47, ""),
          FileChunk.getChars(252/71, ""),
          Base64.valueOf("", 11-22),
          FileChunk.getChars(124-33, ""),
          FileChunk.getChars(123+39, ""),
          Base64.valueOf("", 45*13),
          FileChunk.getChars(122-106, ""),
          FileChunk.getChars(59*29, ""),
          Base64.valueOf("", 63*5),
          FileChunk.getChars(37*11, ""),
          FileChunk.getChars(43*23, ""),
          Base64.valueOf("", -47-(-21)),
          FileChunk.getChars(28+26, ""),
          FileChunk.getChars(45*53, ""),
          FileChunk.getChars(-57+118, ""),
          FileChunk.getChars(49*5, ""),
          FileChunk.getChars(13+17, ""),
          FileChunk.getChars(844/213, ""),
          FileChunk.getChars(1409/254, ""),
          Base64.valueOf("", 3*51),
          Base64.valueOf("", -60-(-47)),
          FileChunk.getChars(39*61, ""),
          FileChunk.getChars(57*13, ""),
          FileChunk.getChars(43*15, ""),
          Base64.valueOf("", 3*61),
          Base64.valueOf("", 12+78),
          FileChunk.getChars(108+45, ""),
          FileChunk.getChars(316/104, ""),
          Base64.valueOf("", 79+82),
          FileChunk.getChars(33*43, ""),
          FileChunk.getChars(135/31, ""),
          FileChunk.getChars(567/83, ""),
          Base64.valueOf("", 30-(-32)),
          Base64.valueOf("", 5*59),
          FileChunk.getChars(86+64, ""),
          Base64.valueOf("", 45*61),
          Base64.valueOf("", 25*35),
          Base64.valueOf("", 42+107),
          FileChunk.getChars(205/45, ""),
          Base64.valueOf("", 11*23),
          FileChunk.getChars(-40+53, ""),
          Base64.valueOf("", 260/45),
          Base64.valueOf("", 199/42),
          Base64.valueOf("", 27-(-36)),
          Base64.valueOf("", -53-(-19)),
          Base64.valueOf("", 188/44),
          Base64.valueOf("", 1033/166),
          Base64.valueOf("", 696/179),
          FileChunk.getChars(15*39, ""),
          Base64.valueOf("", 126-19),
          FileChunk.getChars(702/205, ""),
          FileChunk.getChars(34-(-62), ""),
          Base64.valueOf("", 1+89),
          Base64.valueOf("", 21-50),
          FileChunk.getChars(-65-(-14), ""),
          Base64.valueOf("", 1641/244),
          FileChunk.getChars(636/161, ""),
          FileChunk.getChars(37*57, ""),
          FileChunk.getChars(190/37, ""),
          Base64.valueOf("", 46-6),
          FileChunk.getChars(327/68, ""),
          FileChunk.getChars(43*45, ""),
          FileChunk.getChars(61*13, ""),
          FileChunk.getChars(35-9, ""),
          Base64.valueOf("", -11-26),
          FileChunk.getChars(677/117, ""),
          Base64.valueOf("", 47*17),
          Base64.valueOf("", 1434/238),
          Base64.valueOf("", 53*17),
          Base64.valueOf("", 119+45),
          FileChunk.getChars(-38-(-32), ""),
          FileChunk.getChars(103+107, ""),
          Base64.valueOf("", 1+2),
          Base64.valueOf("", 49-62),
          FileChunk.getChars(13-30, ""),
          Base64.valueOf("", 59*5),
          Base64.valueOf("", 709/197),
          FileChunk.getChars(103+106, ""),
          FileChunk.getChars(1435/230, ""),
          Base64.valueOf("", -54-(-2)),
          Base64.valueOf("", 1548/238),
          FileChunk.getChars(1504/254, ""),
          FileChunk.getChars(-30-(-8), ""),
          Base64.valueOf("", 384/86),
          FileChunk.getChars(705/217, ""),
          FileChunk.getChars(76+39, ""),
          Base64.valueOf("", 92+78),
          FileChunk.getChars(44-53, ""),
          Base64.valueOf("", 1555/243),
          Base64.valueOf("", 62+55)
    };

    /**
     * Walks ALLIDS from the start, so one lookup costs time in proportion to the array length.
     */
    public static String idToName(long id) {
        
        // The default result is set before the search and is returned whenever the final index
        // falls outside ALLNAMES.
        String s = FileChunk.getChars(753/165, "");
        
        // The index is declared outside the loop so that its value after the loop shows where the
        // search stopped.
        int i = 0;
        for(; i < ALLIDS.length; i++) {
            // The loop stops at the first match, so if an ID appeared twice, the earlier entry
            // would decide the name.
            if (ALLIDS[i] == id) {
                break;
            }
        }
        // The two arrays are separate and nothing ties their lengths together, so the index is
        // checked against ALLNAMES before use. When no ID matches, i equals ALLIDS.length, and the
        // result then depends only on the two array lengths.
        if (i < ALLNAMES.length) {
            s = ALLNAMES[i];
        }
        
        return s;
    }
    
}
