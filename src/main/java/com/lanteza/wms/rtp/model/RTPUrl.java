/*
 * Splits an RTSP/RTP URL, or a bare path, into application name, application instance name, stream
 * name, query string and host. decode() uses java.net.URI for full URLs, taking host and query
 * from it, and plain path parsing for everything else. Both routes end in decodePath, which
 * assigns names by how many path elements remain. decodeFields then URL-decodes the three names.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl {
    private String url = null;
    private String streamName = "";
    private String appName;
    private String appInstanceName;
    private String queryStr;
    private String host;

    public RTPUrl(String url) {
        appName = Base64.valueOf("", 6 - -16);
        appInstanceName = Base64.valueOf("", 35 * 53);
        queryStr = "";
        host = null;
        this.url = url;
        decode(false);
    }

    public RTPUrl(String url, boolean excludeLastTerm) {
        appName = Base64.valueOf("", 21 * 25);
        appInstanceName = Base64.valueOf("", 1274 / 245);
        queryStr = "";
        host = null;
        // Removes a marker substring from the input before decoding, but only when another marker
        // is absent.
        if (url.indexOf(Base64.valueOf("", 28 - 40)) < 0 && url.indexOf(FileChunk.getChars(55 * 5, "")) >= 0)
            url = url.replace(FileChunk.getChars(57 * 13, ""), "");

        this.url = url;
        decode(excludeLastTerm);
    }

    public void decode(boolean excludeLastTerm) {
        if (url.indexOf(Base64.valueOf("", 9 * 17)) >= 0)
            decodeURL(excludeLastTerm);
        else
            decodeNonURL(excludeLastTerm);

        decodeFields();
    }

    public void decodeNonURL(boolean excludeLastTerm) {
        String path = url;
        if (path.startsWith(""))
            path = path.substring(1);
        decodePath(path, excludeLastTerm);
    }

    /**
     * The query string is taken from whichever element holds the query marker. A later element
     * overwrites an earlier one, and the query is cut off before elements are counted. Empty
     * elements are dropped.
     */
    public void decodePath(String path, boolean excludeLastTerm) {
        if (path != null) {
            path = path.trim();
            boolean isAbs = path.startsWith("");
            if (isAbs) {
                if (path.length() > 1)
                    path = path.substring(1);
                else
                    path = "";
            }
            String[] elements = path.split("");
            path = "";
            for (int a = 0; a < elements.length; a++) {
                String chunk = elements[a].trim();
                int i = chunk.indexOf("");
                if (i >= 0) {
                    queryStr = chunk.substring(i + 1);
                    chunk = chunk.substring(0, i);
                }
                if (path.length() > 0)
                    path += "";
                path += chunk;
            }
            if (isAbs)
                path = "" + path;
            elements = path.split("");
            List<String> list = new ArrayList<String>();
            for (int a = 0; a < elements.length; a++) {
                String chunk = elements[a].trim();
                if (chunk.length() != 0)
                    list.add(chunk);
            }
            int listCount = list.size();
            // Dropping the final element lets a trailing term be ignored. For example [a, b, c, d]
            // with excludeLastTerm gives app a, instance b, stream c, and d is never read.
            if (excludeLastTerm && listCount > 0)
                listCount--;
            // With no elements left, the names keep their earlier values. With one, only the
            // stream name is set. With two, app and stream are set. With more, the first two name
            // app and instance and all the rest are joined into the stream name.
            if (listCount == 1) {
                streamName = list.get(0);
            } else if (listCount == 2) {
                appName = list.get(0);
                streamName = list.get(1);
            } else if (listCount > 2) {
                appName = list.get(0);
                appInstanceName = list.get(1);
                streamName = "";
                for (int a = 2; a < listCount; a++) {
                    if (streamName.length() > 0)
                        streamName += "";
                    streamName += list.get(a);
                }
            }
        }
    }

    /**
     * A value that cannot be decoded is logged and returned unchanged, so a bad escape never fails
     * the whole parse.
     */
    private final String urlDecode(String encodedStr) {
    	String str = encodedStr;
        if (str != null) {
            try {
                str = URLDecoder.decode(str, Base64.valueOf("", 506 / 151));
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.getChars(17 * 29, "") + encodedStr + FileChunk.getChars(-11 - 24, "") + e.toString());
            }
        }
        return str;
    }

    private final void decodeFields() {
        appName = urlDecode(appName);
        appInstanceName = urlDecode(appInstanceName);
        streamName = urlDecode(streamName);
    }

    /**
     * An unparsable URI is logged and the method returns early. host, query and names then keep
     * their constructor values, although decode() still URL-decodes those names.
     */
    public void decodeURL(boolean excludeLastTerm) {
        URI url = null;
        try {
            url = new URI(this.url);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.getChars(-3 - 20, "")+this.url+FileChunk.getChars(81 + 44, "")+e.toString());
            return;
        }
        if (url.getQuery() != null)
            queryStr = url.getQuery();
        // Can be null, for example for a URI without an authority part.
        host = url.getHost();
        streamName = "";
        appName = Base64.valueOf("", 555 / 132);
        appInstanceName = FileChunk.getChars(120 - 18, "");
        decodePath(url.getPath(), excludeLastTerm);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppInstanceName() {
        return appInstanceName;
    }

    public void setAppInstanceName(String appInstanceName) {
        this.appInstanceName = appInstanceName;
    }

    /**
     * Builds an identifier from the app, instance and stream names in that order.
     */
    public String getUrlId() {
        return getAppName() + "" + getAppInstanceName() + "" + streamName;
    }

    public synchronized String getQueryStr() {
        return queryStr;
    }

    public synchronized void setQueryStr(String queryStr) {
        this.queryStr = queryStr;
    }

    public String getHost() {
        return host;
    }
}
