/*
 * Collects one response before encoding: a status code, a protocol string, a header map, a body
 * stream, and flags that tell RtmpResponseEncoder whether to write the header, the body and a
 * forced length. The header map and the body stream are both created on first use. The body comes
 * from the named virtual host's output stream when that host exists. Listeners registered here are
 * called with this message by notifyResponseStart and notifyResponseStop.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage {
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";
	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;

	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream body = null;
	private int responseCode = 200;
	private boolean responseCodeSet = false;

	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vhostName = "";
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean sendBody = true;
	private String protocolStr = Base64.valueOf("", -2 - -57);
	private boolean addCRLF = false;
	/**
	 * -1 means no forced length, so the encoder uses the body length.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;

	public RtmpResponseMessage(String vhostname) {
		this.vhostName = vhostname;
	}

	/**
	 * Estimates header size by counting characters: protocol plus a space, code plus a space,
	 * status text plus CRLF, 2 extra for each key and each non-null value, a length line when a
	 * body exists and is sent, and 4 more. For example, an 8-character protocol with code 200
	 * starts at 9 + 4. Headers not yet created count nothing, and the counts match bytes only for
	 * single-byte characters.
	 */
	public int getHeaderSize() {
		int size = 0;

		size += protocolStr.length() + 1;
		size += String.valueOf(responseCode).length() + 1;
		size += HTTPUtils.statusCodeToStr(responseCode).length() + 2;

		if (headers != null) {
			Set<String> hkeys = headers.keySet();
			for (String key : hkeys) {
				if (key == null)
					continue;
				size += key.length() + 2;
				String value = headers.get(key);
				if (value == null)
					continue;
				size += value.length() + 2;
			}
		}
		if (sendBody && body != null) {
			size += Base64.valueOf("", 897 / 175).length() + String.valueOf(body.size()).length() + 2;
		}
		size += 4;
		return size;
	}

	public void addResponseListener(IResponseListener listener) {
		synchronized (responseListeners) {
			responseListeners.add(listener);
		}
	}

	public void removeResponseListener(IResponseListener listener) {
		synchronized (responseListeners) {
			responseListeners.remove(listener);
		}
	}

	/**
	 * Listeners are copied under the lock and called outside it, so a callback can add or remove
	 * listeners without blocking or disturbing the loop.
	 */
	public void notifyResponseStart() {
		ArrayList<IResponseListener> listeners;
		synchronized (responseListeners) {
			listeners = new ArrayList<IResponseListener>(responseListeners);
		}
		for (IResponseListener listener : listeners) {
			listener.onResponseWriteStart(this);
		}
	}

	public void notifyResponseStop() {
		ArrayList<IResponseListener> listeners;
		synchronized (responseListeners) {
			listeners = new ArrayList<IResponseListener>(responseListeners);
		}
		for (IResponseListener listener : listeners) {
			listener.onResponseWriteStop(this);
		}
	}

	/**
	 * Each header initializer acts only while the map is null, so whichever runs first fixes the
	 * defaults. setHeader, removeHeader, getHeaders and setContentType all call this one, and
	 * after that initHeadersHTTP and initHeadersMinimal have no effect.
	 */
	private final void initDefaultHeaders() {
		if (headers == null) {
			headers = new HashMap<String, String>();
			headers.put(FileChunk.getChars(5 * 43, ""), "no-cache");
			headers.put(Base64.valueOf("", 56 + 22), "Keep-Alive");
			headers.put(Base64.valueOf("", 29 * 51), "FlashCom/3.5.7");
			headers.put(Base64.valueOf("", 1372 / 242), "application/x-fcs");
		}
	}

	public void initHeadersHTTP() {
		if (headers == null) {
			headers = new HashMap<String, String>();
			headers.put(FileChunk.getChars(9 * 21, ""), "no-cache");
			headers.put(FileChunk.getChars(70 + 105, ""), "Keep-Alive");
			headers.put(FileChunk.getChars(479 / 102, ""), "FlashCom/3.5.7");
			headers.put(Base64.valueOf("", 82 + 25), "text/html");
		}
	}

	public void initHeadersMinimal() {
		if (headers == null) {
			headers = new HashMap<String, String>();
			headers.put(FileChunk.getChars(77 + 13, ""), "FlashCom/3.5.7");
		}
	}

	/**
	 * Created once and reused until clearBody. When no host is registered under vhostName, a local
	 * stream is created instead.
	 */
	private final IFasterByteArrayOutputStream getOrCreateBody() {
		if (body == null) {
			VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
			if (vhost == null) {
				body = new FasterByteArrayOutputStream(10 * 1024);
			} else
				body = vhost.getOutputStream();
		}
		return body;
	}

	public void setHeader(String key, String value) {
		initDefaultHeaders();
		headers.put(key, value);
	}

	public void removeHeader(String key) {
		initDefaultHeaders();
		headers.remove(key);
	}

	public Map<String, String> getHeaders() {
		initDefaultHeaders();
		return headers;
	}

	public void setContentType(String contentType) {
		initDefaultHeaders();
		headers.put(FileChunk.getChars(79 + 78, ""), contentType);
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
		responseCodeSet = true;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public OutputStream getOutputStream() {
		return getOrCreateBody();
	}

	/**
	 * Unlike getOutputStream, these accessors never create the body; getBodyList returns a new
	 * empty list when none exists.
	 */
	public ByteBuffer getBody() {
		return body == null ? null : body.toByteBuffer();
	}

	public List<ByteBuffer> getBodyList() {
		return body == null ? new ArrayList<ByteBuffer>() : body.getBuffers();
	}

	/**
	 * Resets the stream and drops it, so the next getOutputStream obtains a fresh one.
	 */
	public void clearBody() {
		if (body != null) {
			body.reset();
		}
		body = null;
	}

	public int getBodyLength() {
		return body == null ? 0 : body.size();
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public int getContentLength() {
		return body == null ? 0 : body.size();
	}

	/**
	 * True once a body stream exists or setResponseCode has been called; the default 200 alone
	 * does not count.
	 */
	public boolean isResponseValid() {
		return body != null ? true : responseCodeSet ? true : false;
	}

	public IClient getClient() {
		return client;
	}

	public void setClient(IClient client) {
		this.client = client;
	}

	public boolean isDidClose() {
		return didClose;
	}

	public void setDidClose(boolean didClose) {
		this.didClose = didClose;
	}

	/**
	 * Logs an error when getContentLength and getBodyLength differ, and also logs a dump of the
	 * body bytes if a body exists.
	 */
	public void checkContentLength() {
		if (getContentLength() != getBodyLength()) {
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class)
					.error(Base64.valueOf("", 3 - 31) + getContentLength() + "" + getBodyLength());
			if (body != null) {
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class)
						.info(FileChunk.getChars(509 / 117, "") + DebugUtils.formatBytes(body.toByteArray()));
			}
		}
	}

	public boolean isImmediateIdle() {
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle) {
		this.immediateIdle = immediateIdle;
	}

	/**
	 * When false, the encoder copies no body, and its length line shows 0 unless a length is
	 * forced.
	 */
	public boolean isSendBody() {
		return sendBody;
	}

	public void setSendBody(boolean sendBody) {
		this.sendBody = sendBody;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10() {
		// A null protocol string gives false.
		return protocolStr == null ? false : protocolStr.equals(Base64.valueOf("", 20 - 48));
	}

	public boolean isAddCRLF() {
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF) {
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength() {
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength) {
		this.forcedContentLength = forcedContentLength;
	}

	public boolean isSendHeader() {
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader) {
		this.sendHeader = sendHeader;
	}

}
