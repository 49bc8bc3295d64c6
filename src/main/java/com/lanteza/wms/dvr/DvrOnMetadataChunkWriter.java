/*
 * Builds an MP4 atom that carries an AMF metadata packet's bytes in a caller-supplied buffer. The
 * atom body is the identifier bytes, a version byte of 1, three zero flag bytes, a four-byte
 * payload length, and then the payload. getFragmentSize gives the buffer space to reserve before
 * the write.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter
{
    public static final String METADATA_INFO_GUID = "";
    /**
     * The identifier is decoded from its hex string once, when the class loads.
     */
    public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.valueOf("", 4 + 106));

    public static int getFragmentSize(AMFPacket metaData)
    {
        // The size is a fixed 40 bytes plus the payload length; a 100-byte payload gives 140, and
        // a null packet or null data gives 40.
        int size = 8;
        size += 32;
        if(metaData != null && metaData.getData() != null)
            size += metaData.getData().length;

        return size;
    }

    public static int writeAtomUUIDMetadataInfo(byte[] data, int position, MP4FragmentWriterContext fwtx, AMFPacket metaDataPacket)
    {
        // The body is written at the offset startAtom returns, and headerSize tracks how far the
        // body has grown from there.
        int atomOffset = startAtom( data, position, fwtx );

        int length = 0;
        int headerSize = 0;

        System.arraycopy(METADATA_INFO_GUID_BYTES, 0, data, atomOffset + headerSize, METADATA_INFO_GUID_BYTES.length);
        headerSize += METADATA_INFO_GUID_BYTES.length;

        // version and flags
        data[atomOffset+headerSize] = 1;
        headerSize+=1;
        BufferUtils.intToByteArray( 0, data, atomOffset + headerSize, 3 );	    headerSize+=3;

        byte[] jsonBytes = null;
        if(metaDataPacket != null)
        {
            jsonBytes = metaDataPacket.getData();
            if(jsonBytes != null)
                length = jsonBytes.length;
        }

        // The length field is written even when it is zero, so a missing packet still yields a
        // complete header with no payload.
        BufferUtils.intToByteArray( length, data, atomOffset + headerSize, 4 );
        headerSize += 4;

        if(length > 0 && jsonBytes != null)
        {
            System.arraycopy(jsonBytes, 0, data, atomOffset + headerSize, length);
            headerSize += length;
        }

        // position ends just past the payload; stopAtom gets atomOffset to close the atom, and the
        // caller resumes writing at the returned position.
        position = atomOffset + headerSize;
        stopAtom( data, position, fwtx, Base64.valueOf("", 5 * 47), atomOffset );

        return position;
    }
}
