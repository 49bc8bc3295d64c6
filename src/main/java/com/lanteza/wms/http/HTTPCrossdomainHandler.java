/*
 * Serves a crossdomain policy document over HTTP: isCrossdomainRequest spots the request by a
 * marker in one header, and handleCrossdomainRequest writes the policy text into the response. The
 * text comes from a file whose path starts as a default, can be replaced by setProperties and has
 * its placeholders filled in from the virtual host on first use. File contents are cached and
 * reread at most every CROSSDOMAIN_READ_FREQUENCY milliseconds, with built-in text used when no
 * file has ever been read. Call setVHost and setProperties before the first request so the path is
 * final before it is resolved.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler {

    /**
     * Milliseconds that handleCrossdomainRequest waits before it rereads the policy file.
     */
    public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;
    private IVHost vhost = null;
    private String crossdomainPath = FileChunk.getChars(35 * 47, "");
    /**
     * Set once placeholders in crossdomainPath have been expanded, so later calls reuse the
     * expanded path.
     */
    private boolean pathResolved = false;
    /**
     * Time in milliseconds of the last read attempt on an existing file; -1 until then, which is
     * harmless because the cache is still null.
     */
    private long lastReadTime = -1;
    /**
     * Cached policy text; null until a read succeeds or the built-in text is assembled.
     */
    private String crossdomainContent = null;
    private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;

    public void setVHost(IVHost vhost) {
        this.vhost = vhost;
    }

    /**
     * Expands the vhost name and home path into crossdomainPath on the first call that has a
     * vhost. Without a vhost the path is used raw and left unresolved, so a later call after
     * setVHost still expands it.
     */
    public File getCrossdomainFile() {
        if (!pathResolved && vhost != null) {
            Map<String, String> replace = new HashMap<String, String>();
            replace.put(FileChunk.getChars(60 - -64, ""), vhost.getName());
            replace.put(Base64.valueOf("", 49 * 13), vhost.getHomePath());
            crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, replace);
            pathResolved = true;
        }
        return new File(crossdomainPath);
    }

    public void setProperties(WMSProperties props) {
        if (props != null) {
            // Keeps the current path as the default. A path set after getCrossdomainFile has run
            // is never expanded, because pathResolved stays true.
            crossdomainPath = props.getPropertyStr(Base64.valueOf("", 54 - 16), crossdomainPath);
        }
    }

    /**
     * Checks a request header for the marker of a crossdomain request.
     */
    public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req) {
        // A missing header is treated as empty, so the request then counts as not crossdomain.
        String headerValue = req.getHeader(Base64.valueOf("", -29 - 17));
        if (headerValue == null) {
            headerValue = "";
        }
        if (headerValue.indexOf(FileChunk.getChars(305 / 73, "")) >= 0) {
            return true;
        }
        return false;
    }

    public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse res) {
        long lastMod = System.currentTimeMillis();
        // The file is reread when nothing is cached or the cache is stale: read at 1000 ms, a
        // request at 9000 ms uses the cache, while one at 12000 ms (11000 > 10000) rereads.
        if (crossdomainContent == null
                || (lastMod - lastReadTime) > CROSSDOMAIN_READ_FREQUENCY) {
            File crossdomainFile = getCrossdomainFile();
            if (crossdomainFile.exists()) {
                BufferedReader br = null;
                try {
                    StringBuffer crossdomainStr = new StringBuffer();
                    br = new BufferedReader(new FileReader(crossdomainFile));
                    String strLine = null;
                    while ((strLine = br.readLine()) != null) {
                        crossdomainStr.append(strLine + "\n");
                    }
                    // The cache is replaced only after the whole file is read; each line gets a
                    // "\n", so line endings become LF and the text ends with one.
                    crossdomainContent = crossdomainStr.toString();
                } catch (Exception e) {
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (Exception e) {
                        }
                    }
                }
                // Set even when the read threw, so a failing file is not retried for another read
                // interval while any older cached text keeps being served.
                lastReadTime = lastMod;
            }
        }
        // Built-in text, used only when no file has been read; once set it stays cached like file
        // content.
        if (crossdomainContent == null) {
            crossdomainContent = "";
            crossdomainContent += Base64.valueOf("", 753 / 136);
            crossdomainContent += FileChunk.getChars(533 / 82, "");
            crossdomainContent += Base64.valueOf("", 53 - 58);
            crossdomainContent += Base64.valueOf("", 66 - 43);
        }

        // Returns false only for empty text; no headers are set and nothing is written.
        if(crossdomainContent.length() == 0)
        	return false;
        
        try {
            res.setHeader(FileChunk.getChars(-65 - 59, ""), "");
            res.setHeader(Base64.valueOf("", -66 - -56), "");
            res.setHeader(FileChunk.getChars(123 + 7, ""), "");
            // getBytes uses the platform default charset.
            res.getOutputStream().write(crossdomainContent.getBytes());
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(Base64.valueOf("", 76 - 12)+e.toString());
        }
        // Returns true even when writing failed, since that failure is only logged.
        return true;
    }

    public int getReadFrequency() {
        return readFrequency;
    }

    public void setReadFrequency(int readFrequnecy) {
        this.readFrequency = readFrequnecy;
    }

}
