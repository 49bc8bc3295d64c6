/*
 * Turns an RtmpResponseMessage into bytes for MINA's demultiplexing encoder: a status line, header
 * lines, an optional length line and a blank line, then the body buffers. encode reads the
 * connection's RtmpSessionInfo. SSL sessions go to encodeExpand, which fills one auto-expanding
 * buffer. Other sessions get the header in a separate buffer, placed ahead of the body buffers,
 * and everything is copied into one fixed-size buffer. Both paths build the header with
 * outputHeader.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder
implements MessageEncoder
{
    private static final Set messageTypes;
    /**
     * CR LF, which ends the status line, each header line and the whole header block.
     */
    private static final byte[] crlf;
    
    static {
        final Set<Class<RtmpResponseMessage>> s = (Set<Class<RtmpResponseMessage>>)new HashSet<Class<RtmpResponseMessage>>();
        s.add(RtmpResponseMessage.class);
        messageTypes = (Set)Collections.unmodifiableSet(s);
        crlf = new byte[] { 13, 10 };
    }
    
    /**
     * Returns out's position after writing, which equals the header byte count when out started
     * empty. A null out gets a private auto-expanding buffer, so only the count comes back. When
     * sendHeader is off it returns 0 and writes nothing. Exceptions are printed and the partial
     * position is returned.
     */
    public static int outputHeader(final RtmpResponseMessage rtmpResponse, ByteBuffer out) {
        if (out == null) {
            out = ByteBuffer.allocate(1024);
            out.setAutoExpand(true);
        }
        if (!rtmpResponse.isSendHeader()) {
            return 0;
        }
        try {
			final CharsetEncoder charsetEncoder = CharsetUtil.getDefaultCharset().newEncoder();
            out.putString(rtmpResponse.getProtocolStr() + " ", charsetEncoder);
            out.putString(String.valueOf(rtmpResponse.getResponseCode()), charsetEncoder);
            final String statusCodeStr = HTTPUtils.statusCodeToStr(rtmpResponse.getResponseCode());
            out.putString(" " + statusCodeStr, charsetEncoder);
            out.put(RtmpResponseEncoder.crlf);
            final Map<String, String> headers = rtmpResponse.getHeaders();
            final Set<Map.Entry<String, String>> entrySet = headers.entrySet();
            // Header lines follow the map's iteration order, which is unspecified for the HashMap
            // the message creates.
            for (final Map.Entry<String, String> entry : entrySet) {
                out.putString(entry.getKey(), charsetEncoder);
                out.putString(FileChunk.getChars(43 * 51, ""), charsetEncoder);
                out.putString(entry.getValue(), charsetEncoder);
                out.put(RtmpResponseEncoder.crlf);
            }
            long contentLength = 0L;
            boolean useForcedContentLength = false;
            if (rtmpResponse.isSendBody()) {
                contentLength = rtmpResponse.getBodyLength();
            }
            final long forcedContentLength = rtmpResponse.getForcedContentLength();
            if (forcedContentLength >= 0L) {
                useForcedContentLength = true;
                contentLength = forcedContentLength;
            }
            // A length taken from the body is always written, even 0; a forced length is written
            // only when above 0. For example, forced -1 with sendBody off writes 0, forced 0
            // writes no length line, and forced 500 writes 500 whatever the body holds.
            if ((!useForcedContentLength && contentLength >= 0L) || (useForcedContentLength && contentLength > 0L)) {
                out.putString(FileChunk.getChars(28 + 52, ""), charsetEncoder);
                final String clStr = String.valueOf(contentLength);
                out.putString(clStr, charsetEncoder);
                out.put(RtmpResponseEncoder.crlf);
            }
            out.put(RtmpResponseEncoder.crlf);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return out.position();
    }
    
    /**
     * SSL path: the buffer starts at body length plus 1024 and grows as needed. Even after an
     * exception, whatever was copied is flipped and written.
     */
    public void encodeExpand(final IoSession session, final Object message, final ProtocolEncoderOutput out) throws Exception {
        final RtmpResponseMessage rtmpResponse = (RtmpResponseMessage)message;
        final ByteBuffer outSize = ByteBuffer.allocate(rtmpResponse.getContentLength() + 1024);
        outSize.setAutoExpand(true);
        try {
            outputHeader(rtmpResponse, outSize);
            int chk = 0;
            if (rtmpResponse.isSendBody()) {
                final List<ByteBuffer> bufList = rtmpResponse.getBodyList();
                // Each body buffer is copied from its position to its limit, and its position
                // advances.
                for (final ByteBuffer bb : bufList) {
                    chk += outSize.limit() - outSize.position();
                    outSize.put(bb);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        outSize.flip();
        out.write(outSize);
    }
    
    
    /**
     * The session attribute must hold an RtmpSessionInfo before responses are encoded; without
     * one, the isSSL call throws outside the try block.
     */
    public void encode(final IoSession session, final Object message, final ProtocolEncoderOutput out) throws Exception {
        final RtmpSessionInfo sessInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(31 * 35, ""));
        if (sessInfo.isSSL()) {
            encodeExpand(session, message, out);
            return;
        }
		try {
			final RtmpResponseMessage rtmpResponse = (RtmpResponseMessage) message;
			final ByteBuffer bbHeader = ByteBuffer.allocate(1024);
			bbHeader.setAutoExpand(true);
			final int headerSize = outputHeader(rtmpResponse, bbHeader);
			final int bodySize = rtmpResponse.getContentLength();
			final int totalSize = bodySize + headerSize;
			bbHeader.flip();
			final List<ByteBuffer> bufList = rtmpResponse.getBodyList();
			// Without sendBody only the header is copied. With sendHeader the header is inserted
			// first, so it precedes the body.
			if (!rtmpResponse.isSendBody()) {
				bufList.clear();
			}
			if (rtmpResponse.isSendHeader()) {
				bufList.add(0, bbHeader);
			}
			// Non-expanding heap buffer sized to header plus body length. The copied buffers must
			// fit, so the header count and getContentLength must match what the list holds.
			final ByteBuffer bbDummy = ByteBuffer.allocate(totalSize, false);
			for (final ByteBuffer bb : bufList)
				bbDummy.put(bb);
			bbDummy.flip();
			out.write(bbDummy);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * MINA's demultiplexing codec routes only RtmpResponseMessage instances to this encoder.
     */
    public Set getMessageTypes() {
        return RtmpResponseEncoder.messageTypes;
    }
}
