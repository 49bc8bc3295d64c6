/*
 * Wraps one AMF packet together with its timing, codec, key-frame and encryption data, or acts as
 * a group of child holders. A group forms on the first addHolder call. The first child supplies
 * the packet, timecodes and metadata; each later child stretches the duration to its own end. Only
 * children that are not codec config add to the packet count and data length. getFirstPacket and
 * getLastPacket walk down nested groups to a leaf packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
    private AMFPacket packet = null;
    private AMFPacket metaDataPacket = null;
    private List<DvrPacketHolder> holders = null;
    /**
     * Timecodes use -1 to mean not set.
     */
    private long packetTimecode = -1;
    private long packetTimecode90 = -1;
    private long utcTimecode = -1;
    private int duration = 0;
    private int codec = 0;
    private int type = 0;
    private boolean codecConfig = false;
    private boolean key = false;
    private int packetCount = 0;
    private int dataLen = 0;
    private IMediaCodecInfo codecInfo = null;
    private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

    public DvrPacketHolder() {

    }

    /**
     * A codec-config packet adds no data length and keeps duration 0; any other packet sets
     * dataLen from its size and takes duration from the packet's own timecode.
     */
    public DvrPacketHolder(AMFPacket packet, int type, int codecId, boolean isCodecConfig, long packetTimecode, long packetTimecode90) {
        this.packet = packet;
        this.type = type;
        this.codec = codecId;
        this.codecConfig = isCodecConfig;
        this.packetTimecode = packetTimecode;
        this.packetTimecode90 = packetTimecode90;
        if(packet != null && !codecConfig) {
            dataLen+=computeDataLen(packet);
            duration = (int)packet.getTimecode();
        }

    }

    /**
     * AAC audio is counted 5 bytes larger than its packet size, e.g. a 200-byte AAC packet counts
     * as 205; all other packets count at their plain size.
     */
    private final int computeDataLen(AMFPacket packet) {
        int len = packet.getSize();
        // audio packet (8) carrying AAC (10)
        if(packet.getType() == IVHost.CONTENTTYPE_AUDIO && FLVUtils.getAudioCodec(packet) == IVHost.CODEC_AUDIO_AAC)
            len += 5;
        return len;
    }

    public AMFPacket getPacket() {
        return packet;
    }

    public void setPacketTimecode(long packetTimecode) {
        this.packetTimecode = packetTimecode;
    }

    public long getPacketTimecode() {
        return packetTimecode;
    }

    public void setPacketTimecode90(long packetTimecode90) {
        this.packetTimecode90 = packetTimecode90;
    }

    public long getPacketTimecode90() {
        return packetTimecode90;
    }

    public void setUtcTimecode(long utcTimecode) {
        this.utcTimecode = utcTimecode;
    }

    public long getUtcTimecode() {
        return utcTimecode;
    }

    /**
     * packetCount grows only here, so a single-packet holder reports 0 even though it carries a
     * packet.
     */
    public void addHolder(DvrPacketHolder holder) {
        if(holders == null) {
            holders = new ArrayList<DvrPacketHolder>();
        }
        holders.add(holder);
        if(!holder.isCodecConfig()) {
            packetCount++;
            // A child that is not codec config must carry a packet, because computeDataLen reads
            // its size.
            dataLen+=computeDataLen(holder.getPacket());
        }

        // Only the packet, timecodes and metadata come from the first child; codec, type, key and
        // codec-config flags stay as this holder set them.
        if(holders.size() == 1) {
            this.packet = holder.packet;
            this.packetTimecode = holder.packetTimecode;
            this.packetTimecode90 = holder.packetTimecode90;
            this.metaDataPacket = holder.metaDataPacket;
        }
        else if(holders.size() > 1) {
            // Duration runs from the group's timecode to the end of the newest child, e.g. a group
            // at 1000 with a child at 1066 lasting 33 gives 99.
            this.duration = (int)(holder.packetTimecode - packetTimecode + holder.duration);
        }
    }

    /**
     * holders is created only by addHolder, so a group always has at least one child.
     */
    public boolean isGroup() {
        return holders != null;
    }

    public List<DvrPacketHolder> getHolders(){
        return holders;
    }
    public int getPacketCount() {
        return packetCount;
    }

    public int getCodec() {
        return codec;
    }
    public void setCodec(int codec) {
        this.codec = codec;
    }

    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }

    public boolean isCodecConfig() {
        return codecConfig;
    }

    public void setCodecConfig(boolean codecConfig) {
        this.codecConfig = codecConfig;
    }

    public boolean isKey() {
        return key;
    }

    public void setKey(boolean isKey) {
        this.key = isKey;
    }

    public int getDuration() {
        return duration;
    }

    public int getDataLen() {
        return dataLen;
    }

    public void setDataLen(int dataLen) {
        this.dataLen = dataLen;
    }

    public IMediaCodecInfo getCodecInfo() {
        return codecInfo;
    }

    public void setCodecInfo(IMediaCodecInfo codecInfo) {
        this.codecInfo = codecInfo;
    }

    public AMFPacket getMetaDataPacket() {
        return metaDataPacket;
    }

    public void setMetaDataPacket(AMFPacket metaDataPacket) {
        this.metaDataPacket = metaDataPacket;
    }

    /**
     * Because a group list is never empty, taking the last element is always valid, and the
     * recursion ends at a leaf.
     */
    public static AMFPacket getLastPacket(DvrPacketHolder dvrPacketHolder) {
        AMFPacket packet = null;
        if(dvrPacketHolder.isGroup()) {
            List<DvrPacketHolder> packetHolderList = dvrPacketHolder.getHolders();
            packet = getLastPacket(packetHolderList.get(packetHolderList.size() - 1));
        }
        else
            packet = dvrPacketHolder.getPacket();
        return packet;
    }

    public static AMFPacket getFirstPacket(DvrPacketHolder dvrPacketHolder) {
        AMFPacket packet = null;
        if(dvrPacketHolder.isGroup()) {
            List<DvrPacketHolder> packetHolderList = dvrPacketHolder.getHolders();
            // The first child is used at each level until a leaf is reached.
            packet = getFirstPacket(packetHolderList.get(0));
        }
        else
            packet = dvrPacketHolder.getPacket();
        return packet;
    }



    /**
     * If the encryption holder is null it is created first, so these adders always have a target.
     */
    public void addEncryption(IDvrEncryptionInfo encryptionInfo) {
        if(this.encryptions == null)
            this.encryptions = new DvrEncryptionInfoHolder();
        encryptions.addEncryption(encryptionInfo);
    }

    public void addEncryptions(List<IDvrEncryptionInfo> encryptionInfos) {
        if(this.encryptions == null)
            this.encryptions = new DvrEncryptionInfoHolder();
        encryptions.addEncryptions(encryptionInfos);
    }

    public DvrEncryptionInfoHolder getEncryptions() {
        return encryptions;
    }

    @Override
    public String toString() {
        // Each flag adds its label only when it is set.
        String strKeyInfo = String.format(FileChunk.getChars(38 - -37, ""), key ? Base64.valueOf("", 9-62) : "", codecConfig ? FileChunk.getChars(57*39, "") : "");

        String typeName = "";
        if(type == IVHost.CONTENTTYPE_AUDIO)
            typeName = "";
        else if(type == IVHost.CONTENTTYPE_VIDEO)
            typeName = "";
        else
            typeName = "";
        // encryptions is never null here, since it starts set and is only ever replaced with a new
        // holder.
        return String.format(Base64.valueOf("", 55*27), typeName, packetTimecode, utcTimecode, duration, strKeyInfo, codec, packetCount, dataLen, encryptions.size(), packet);
    }
}
