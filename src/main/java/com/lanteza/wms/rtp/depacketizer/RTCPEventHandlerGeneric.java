/*
 * Turns RTCP SDES items into an AMF data message and writes it into the track's media stream. When
 * the track's RTP stream is set to send SDES events, every item is copied into an AMF mixed array,
 * placed after a constant string item in an AMF list, serialized, and written as one data packet.
 * The packet is stamped with the larger of the stream's current audio and video timecodes. The
 * handler is registered as a listener on an RTCPHandler, which calls onSDES once per SDES chunk.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify {
    private IRTPTimecodeProvider timecodeProvider = null;

    public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider) {
        this.timecodeProvider = timecodeProvider;
    }

    /**
     * Called once per SDES chunk; the map holds item names already numbered by the RTCP handler,
     * so repeated item types arrive as separate keys.
     */
    public void onSDES(RTPTrack track, long ssrc, Map<String, String> itemMap) {
        try {
            if (track.getRTPStream().isSendSDESEvents()) {
                AMFDataMixedArray map = new AMFDataMixedArray();
                for (String key : itemMap.keySet())
                    map.put(key, new AMFDataItem(itemMap.get(key)));
                AMFDataList list = new AMFDataList();
                // The constant string comes first and the item map second, so a receiver reads the
                // list as a name followed by its arguments.
                list.add(new AMFDataItem(FileChunk.getChars(55 * 63, "")));
                list.add(map);
                byte[] amfdata = list.serialize();
                IMediaStream stream = track.getRTPStream().getStream();
                if (stream != null && amfdata != null)
                    synchronized (track.getRTPStream().getStreamLock()) {
                        long timecode = Math.max(stream.getAudioTC(), stream
                                .getVideoTC());
                        // If neither audio nor video has produced a positive timecode yet, the
                        // event is dropped rather than sent at time zero.
                        if (timecode > 0L) {
                            stream.setDataType(IVHost.CONTENTTYPE_DATA);
                            stream.setDataTC(timecode, true);
                            stream.setDataSize(amfdata.length);
                            stream.startDataPacket();
                            stream.addDataData(amfdata, 0, amfdata.length);
                        }
                    }
            }
        } catch (Exception ex) {
            // Errors are logged and swallowed, so a failing event does not abort the RTCP
            // handler's listener loop or the rest of its packet parsing.
            WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(
                    FileChunk.getChars(114, "") + ex.toString());
            ex.printStackTrace();
        }
    }
}
