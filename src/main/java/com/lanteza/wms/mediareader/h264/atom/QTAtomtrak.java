/*
 * Models one track atom: it holds the track's mdia, udta and tkhd child atoms, its edit list
 * entries and a time-sorted map of PlayReady sample indexes. getPlayReadySampleInfo picks the
 * index at or just below a requested sample time and walks its per-sample encryption records from
 * the file to read that sample's IV and subsample layout. It keeps a cursor of the last time and
 * file position so that calls for consecutive sample times continue from there without searching
 * again. getLanguageStr turns the mdia language value into a string, either by unpacking three
 * letters or by a table lookup.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
    /**
     * Lookup table used by getLanguageStr for language values of 0x8a or below, indexed directly
     * by that value; entries that are the empty string give an empty result.
     */
    static String[] languageCodes = { Base64.valueOf("", 20 - -22), FileChunk.getChars(-50 - 35, ""), Base64.valueOf("", 521 / 118), FileChunk.getChars(7 * 11, ""), FileChunk.getChars(11 * 5, ""), Base64.valueOf("", 321 / 48),
            FileChunk.getChars(39 * 13, ""), FileChunk.getChars(-5 - -14, ""), Base64.valueOf("", 17 * 43), Base64.valueOf("", 31 * 17), FileChunk.getChars(49 * 15, ""), Base64.valueOf("", 487 / 115),
            Base64.valueOf("", 42 - 61), Base64.valueOf("", 657 / 211), Base64.valueOf("", 55 * 45), Base64.valueOf("", 658 / 170), Base64.valueOf("", 28 + 47), FileChunk.getChars(23 * 25, ""),
            FileChunk.getChars(45 - 36, ""), FileChunk.getChars(41 + 14, ""), Base64.valueOf("", 43 - 29), FileChunk.getChars(353 / 74, ""), FileChunk.getChars(-18 - 16, ""), FileChunk.getChars(-20 - -41, ""),
            FileChunk.getChars(54 + 66, ""), FileChunk.getChars(1124 / 223, ""), Base64.valueOf("", 560 / 139), Base64.valueOf("", -48 - 39), FileChunk.getChars(-32 - 62, ""), "",
            Base64.valueOf("", -65 - 44), "", Base64.valueOf("", 239 / 52), Base64.valueOf("", 595 / 147), "", Base64.valueOf("", 82 - 7), Base64.valueOf("", 13 * 27), Base64.valueOf("", 49 - -17),
            FileChunk.getChars(61 + 86, ""), FileChunk.getChars(400 / 68, ""), FileChunk.getChars(64 - 43, ""), Base64.valueOf("", 697 / 199), Base64.valueOf("", 670 / 101), FileChunk.getChars(1229 / 181, ""),
            FileChunk.getChars(31 * 31, ""), FileChunk.getChars(31 * 9, ""), Base64.valueOf("", -27 - -12), Base64.valueOf("", -46 - -15), FileChunk.getChars(-19 - -26, ""), FileChunk.getChars(11 * 53, ""),
            Base64.valueOf("", 49 - -40), FileChunk.getChars(59 - 36, ""), Base64.valueOf("", -43 - -62), FileChunk.getChars(-46 - -7, ""), FileChunk.getChars(88 + 83, ""), FileChunk.getChars(116 - 17, ""),
            Base64.valueOf("", 104 + 14), FileChunk.getChars(55 * 53, ""), "", FileChunk.getChars(711 / 222, ""), FileChunk.getChars(106 + 112, ""), FileChunk.getChars(27 * 33, ""),
            FileChunk.getChars(463 / 119, ""), FileChunk.getChars(50 - -17, ""), Base64.valueOf("", 100 - 22), FileChunk.getChars(1296 / 225, ""), Base64.valueOf("", 51 + 34), FileChunk.getChars(2 + 104, ""),
            Base64.valueOf("", 53 - 20), FileChunk.getChars(-23 - -63, ""), Base64.valueOf("", -14 - -58), FileChunk.getChars(60 + 5, ""), Base64.valueOf("", 596 / 161), Base64.valueOf("", 39 * 49),
            Base64.valueOf("", 304 / 101), Base64.valueOf("", 63 - -12), "", Base64.valueOf("", 56 + 102), FileChunk.getChars(27 * 47, ""), FileChunk.getChars(46 - 32, ""), FileChunk.getChars(25 * 59, ""),
            FileChunk.getChars(11 * 35, ""), Base64.valueOf("", 7 - 57), Base64.valueOf("", 29 * 15), Base64.valueOf("", 2 + 78), FileChunk.getChars(113 - 21, ""), FileChunk.getChars(7 * 13, ""),
            FileChunk.getChars(724 / 110, ""), FileChunk.getChars(7 * 45, ""), FileChunk.getChars(9 * 39, ""), "", FileChunk.getChars(60 - 7, ""), "", Base64.valueOf("", 81 + 90), Base64.valueOf("", 3 * 41), "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", FileChunk.getChars(7 * 31, ""), FileChunk.getChars(79 + 109, ""),
            FileChunk.getChars(-36 - 55, ""), FileChunk.getChars(9 * 33, ""), FileChunk.getChars(50 - -30, ""), Base64.valueOf("", -61 - -18), FileChunk.getChars(46 - -43, ""), FileChunk.getChars(13 * 53, ""),
            Base64.valueOf("", 55 * 29), FileChunk.getChars(-48 - -43, ""), FileChunk.getChars(7 * 17, "") };

    private QTAtommdia mdiaAtom = null;

    private QTAtomudta udtaAtom = null;

    private QTAtomtkhd tkhdAtom = null;

    /**
     * Keyed by the sample time at which each index starts; the sorted map lets tailMap and headMap
     * find the index at or just below a requested time.
     */
    private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();

    // locally assigned track id
    private int trackId = 0;

    // locally assigned track index
    private int trackIndex = 0;

    /**
     * Filled one entry at a time through addEditListEntry, in call order.
     */
    private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();

    public QTAtomtrak(String a, long b, long c, long d)
    {
        super(a, b, c, d);
    }

    // copy the atom fields of an existing QTAtom
    public QTAtomtrak(QTAtom src)
    {
        super(src.type, src.offset, src.size, src.headerSize);
    }

    public QTAtommdia getMdiaAtom()
    {
        return mdiaAtom;
    }

    public void setMdiaAtom(QTAtommdia mdiaAtom)
    {
        this.mdiaAtom = mdiaAtom;
    }

    public void addEditListEntry(QTEditListEntry e)
    {
        editListEntries.add(e);
    }

    public String getMinfType()
    {
        if (mdiaAtom != null)
        {
            return mdiaAtom.getMinfType();
        }
        // Fallback type string returned when no mdia atom has been set, so isVideo and isAudio
        // test against this value instead.
        return Base64.valueOf("", 162 / 33);
    }

    public QTAtomudta getUdtaAtom()
    {
        return udtaAtom;
    }

    public void setUdtaAtom(QTAtomudta udtaAtom)
    {
        this.udtaAtom = udtaAtom;
    }

    public boolean isVideo()
    {
        return (java.util.Arrays.asList(QTAtommoov.MINFTYPES_VIDEO).contains(getMinfType()));
    }

    public boolean isAudio()
    {
        return (java.util.Arrays.asList(QTAtommoov.MINFTYPES_AUDIO).contains(getMinfType()));
    }

    public QTAtomtkhd getTkhdAtom()
    {
        return tkhdAtom;
    }

    public void setTkhdAtom(QTAtomtkhd tkhdAtom)
    {
        this.tkhdAtom = tkhdAtom;
    }

    /**
     * Reads the id from the tkhd atom rather than from the trackId field, and returns -1 when no
     * tkhd atom is set.
     */
    public long getTrackId()
    {
        if (tkhdAtom != null)
            return tkhdAtom.getTrackId();
        return -1;
    }

    public void setTrackId(int trackId)
    {
        this.trackId = trackId;
    }

    public int getTrackIndex()
    {
        return trackIndex;
    }

    public void setTrackIndex(int trackIndex)
    {
        this.trackIndex = trackIndex;
    }

    public void addPlayReadyIndex(long sampleTime, PlayReadySampleIndex index)
    {
        if (playReadyIndexes == null)
            playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
        // A second index with the same sample time replaces the first.
        playReadyIndexes.put(new Long(sampleTime), index);
    }

    /**
     * cachedSampleTime is the sample time whose encryption record starts at cachedFilePos inside
     * cachedIndex; -1 and null mean no cursor is held and the next lookup must search the map.
     */
    private long cachedSampleTime = -1;

    private long cachedFilePos = -1;

    private PlayReadySampleIndex cachedIndex = null;

    private final void resetCache()
    {
        cachedSampleTime = -1;
        cachedFilePos = -1;
        cachedIndex = null;
    }

    public boolean isPlayReadySampleInfo()
    {
        if (playReadyIndexes == null)
            return false;
        if (playReadyIndexes.size() <= 0)
            return false;
        return true;
    }

    /**
     * Returns the IV and subsample layout for sampleTime, or null when no index exists. It returns
     * null from the warning path below as well.
     */
    public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader, long sampleTime)
    {
        if (playReadyIndexes == null)
            return null;
        if (playReadyIndexes.size() <= 0)
            return null;

        PlayReadySampleInfo info = null;
        try
        {
            // Reused for the 2-byte subsample counts and sizes and for the 4-byte encrypted sizes.
            byte[] buf = new byte[4];

            long destSampleTime = -1;
            PlayReadySampleIndex destIndex = null;
            // When sampleTime equals the cursor, the search and walk are skipped and the record is
            // read straight from cachedFilePos.
            if (sampleTime != cachedSampleTime)
            {
                SortedMap<Long, PlayReadySampleIndex> map;

                // if a index exists for the current sample time then seek to it
                map = playReadyIndexes.tailMap(new Long(sampleTime));
                if (map.size() > 0 && map.firstKey().longValue() == sampleTime)
                {
                    destSampleTime = map.firstKey();
                    destIndex = map.get(map.firstKey());
                }
                else
                {
                    // else choose the next lowest index and seek to it
                    map = playReadyIndexes.headMap(new Long(sampleTime));
                    // No index starts exactly at sampleTime, so the closest earlier index is used
                    // and walked forward.
                    if (map.size() > 0)
                    {
                        destSampleTime = map.lastKey();
                        destIndex = map.get(map.lastKey());
                    }
                    else
                    {
                        // sampleTime precedes every key, so the earliest index is used.
                        destSampleTime = playReadyIndexes.firstKey();
                        destIndex = playReadyIndexes.get(playReadyIndexes.firstKey());
                    }
                }

                if (destIndex != null)
                {
                    cachedSampleTime = destSampleTime;
                    cachedIndex = destIndex;
                    cachedFilePos = cachedIndex.getFilePos();

                    // seek to index and advance until the passed in sample time is reached
                    int flags = cachedIndex.getFlags();
                    int ivSize = cachedIndex.getIvSize();
                    reader.seek(cachedFilePos);

                    long offset = 0;
                    // Each record is ivSize IV bytes, then, when flag 0x02 is set, a 2-byte
                    // subsample count and 6 bytes per subsample (2 clear plus 4 encrypted). With
                    // ivSize 8 and a count of 2, one record spans 8+2+12 = 22 bytes. The loop
                    // skips one record per sample time until the cursor reaches sampleTime.
                    while (cachedSampleTime != sampleTime)
                    {
                        offset += ivSize;

                        reader.seek(cachedFilePos + offset);

                        if ((flags & 0x02) == 0x02)
                        {
                            reader.read(buf, 0, 2);
                            offset += 2;
                            offset += BufferUtils.byteArrayToInt(buf, 0, 2) * 6;
                        }

                        // reset reader position
                        reader.seek(cachedFilePos + offset);

                        // don't go beyond the end of available boxes
                        if (reader.getFilePointer() >= cachedIndex.getFilePos() + cachedIndex.getSize())
                            break;

                        cachedSampleTime++;
                    }

                    // save the position to resume from
                    cachedFilePos += offset;
                }
            }

            // Reads the record in the same layout that the walk above skipped.
            if (sampleTime == cachedSampleTime)
            {
                info = new PlayReadySampleInfo();
                info.algorithmID = cachedIndex.getAlgorithmID();
                info.isLocalKeyId = cachedIndex.isLocalKeyId();
                info.ivSize = cachedIndex.getIvSize();
                info.keyID = cachedIndex.getKeyID();
                info.iv = new byte[info.ivSize];

                reader.seek(cachedFilePos);
                reader.read(info.iv, 0, info.iv.length);

                if ((cachedIndex.getFlags() & 0x02) == 0x02)
                {
                    reader.read(buf, 0, 2);
                    int subSampleCount = BufferUtils.byteArrayToInt(buf, 0, 2);
                    if (subSampleCount > 0)
                    {
                        info.subSample = new PlayReadySubSampleInfo[subSampleCount];

                        for (int i = 0; i < subSampleCount; i++)
                        {
                            info.subSample[i] = new PlayReadySubSampleInfo();
                            reader.read(buf, 0, 2);
                            info.subSample[i].bytesClear = BufferUtils.byteArrayToInt(buf, 0, 2);
                            reader.read(buf, 0, 4);
                            info.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(buf, 0, 4);
                        }
                    }
                }

                // After the read, the file pointer sits just past this record. At or past the end
                // of the index's data the cursor is dropped, so the next call searches the map
                // again. Otherwise it advances to sampleTime+1, so a sequential reader pays no
                // search cost.
                if (reader.getFilePointer() >= cachedIndex.getFilePos() + cachedIndex.getSize())
                {
                    // clear to get next index
                    resetCache();
                }
                else
                {
                    // try to get the next sequential sample
                    cachedFilePos = reader.getFilePointer();
                    cachedSampleTime++;
                }
            }
            else
            {
                // The walk could not reach sampleTime. The cursor is cleared and null is returned.
                WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.valueOf("", 33 + 8) + sampleTime + FileChunk.getChars(535 / 90, ""));
                resetCache();
            }
        }
        catch (Exception e)
        {
            // The exception is logged and whatever info was built so far is returned. That is null
            // if the failure came before the object was created, and a partly filled object
            // otherwise.
            WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.valueOf("", 1199 / 218) + e.toString());
            e.printStackTrace();
        }

        return info;
    }

    public String getLanguageStr()
    {
        String langStr = "";
        int lang = 0;

        // Requires an mdia atom. getMdiaAtom is dereferenced without a null check.
        lang = getMdiaAtom().getLanguage(); // packed 16 bit language code
        // Values above 0x8a are read as three 5-bit letters, each offset by 0x60 and filled from
        // the last character backwards. For 0x15C7, the low 5 bits give 7, so 0x67 'g'; the next 5
        // bits give 14, so 0x6E 'n'; the top bits give 5, so 0x65 'e'. The result is "eng".
        if (lang > 0x8a)
        {
            // ISO bitmapped "packed" version
            byte cc[] = new byte[3];
            for (int i = (cc.length - 1); i >= 0; i--)
            {
                cc[i] = (byte) (0x60 + (lang & 0x1f));
                lang >>= 5;
            }

            langStr = new String(cc);
        }
        else
        {
            // Values beyond the table leave the empty string.
            if (lang < languageCodes.length)
                langStr = languageCodes[lang];
        }

        return langStr;
    }

}
