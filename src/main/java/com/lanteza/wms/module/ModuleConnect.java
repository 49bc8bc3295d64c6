/*
 * Handles a client's connect request: it copies fields of the connect object onto the client,
 * resolves the application and instance named by the first segments of the connection URL, and
 * queues either an accept or a reject reply on the client's response list. Application lookup,
 * connection-counter validation and the later accept or reject bookkeeping each run under the
 * virtual host's application write lock. Byte arrays built from lc and the BigIntegers in
 * MediaStreamBase.sinfo are compared at two points, and any mismatch logs an error and ends the
 * JVM. The nested tables hold strings and int arrays read through the static getters, and
 * serializeInt writes integers as 7-bit groups.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleConnect extends ModuleBase {
    /**
     * Global switch read on every successful connect; when false, the extra capabilities object is
     * not placed in body slot 2 of the accept reply.
     */
    public static boolean sendCapabilities = true;
    /**
     * Global switch read on every successful connect; when false, the mixed array that carries
     * serverVersion is left out of the accept reply.
     */
    public static boolean sendVersionArray = true;
    /**
     * Seed bytes for every key stream in this class: each stream starts as a copy of lc, and every
     * XOR and compare loop runs for exactly lc.length steps.
     */
    public static final byte[] lc = {};
    public static final byte[] keyBytes = {};

    /**
     * Returns the row of IntTables.intTableGrid at tableIndex directly, without copying, so a
     * caller that writes into the result changes the shared table; an index outside the grid
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int[] getS2(int tableIndex) {
        return IntTables.intTableGrid[tableIndex];
    }

    /**
     * Returns the shared SecondaryStringTable.strings array itself, so changes made through the
     * result are seen by every other reader.
     */
    public static String[] getK2() {
        return SecondaryStringTable.strings;
    }

    /**
     * Plain index into StringTable.strings; the first call loads the nested class, which builds
     * the whole table at that point.
     */
    public static String getN(int index) {
        return StringTable.strings[index];
    }

    /**
     * Offsets into the same table by 26, so getNS(0) returns the same entry as getN(26) and
     * getNS(3) the same as getN(29).
     */
    public static String getNS(int index) {
        return getN(26 + index);
    }

    /**
     * Plain index into SecondaryStringTable.altStrings, a separate array from the one getK2
     * returns.
     */
    public static String getP2(int index) {
        return SecondaryStringTable.altStrings[index];
    }

    /**
     * Writes value as big-endian 7-bit groups, setting the top bit on every byte except the last;
     * zero writes one 0 byte, negative values write nothing, and any IOException from the stream
     * is swallowed.
     */
    public static void serializeInt(DataOutputStream dataOutputStream, int value) {
        try {
            // Zero needs its own branch because the value > 0 test below would otherwise write
            // nothing for it.
            if (value == 0) {
                dataOutputStream.write(0);
            } else if (value > 0) {
                // Four-byte case, for values above 2097151 (2^21 - 1). The shifts give groups
                // value>>21, >>14, >>7 and the low 7 bits; because the value is first shifted left
                // by 3, only its low 28 bits survive, so values at or above 2^28 lose their top
                // bits.
                if (value > 2097151) {
                    // Shifting left by 3 and then right by one step per byte lines each 7-bit
                    // group up under the same masks; the & 127 drops any sign bits that the
                    // arithmetic right shifts carry in.
                    value <<= 3;
                    dataOutputStream.write(value >> 24 & 127 | 128);
                    value >>= 1;
                    dataOutputStream.write(value >> 16 & 127 | 128);
                    value >>= 1;
                    dataOutputStream.write(value >> 8 & 127 | 128);
                    dataOutputStream.write(value >> 1 & 127);
                } else if (value > 16383) {
                    value <<= 2;
                    dataOutputStream.write(value >> 16 & 127 | 128);
                    value >>= 1;
                    dataOutputStream.write(value >> 8 & 127 | 128);
                    dataOutputStream.write(value >> 1 & 127);
                } else if (value > 127) {
                    value <<= 1;
                    dataOutputStream.write(value >> 8 & 127 | 128);
                    dataOutputStream.write(value >> 1 & 127);
                } else {
                    dataOutputStream.write(value & 127);
                }
            }
        } catch (Exception exception) {
            // empty catch block
        }
    }

    public static final String LIVEREPEATERSWFURL = "";
    public static final String CONNECT_PROPERTY_PREFIX = "";

    /**
     * Entry point for a connect call. params must hold a Double at index 1, the transaction id,
     * and may hold the connect object at index 2. The call must run on a VHostWorkerThread, since
     * the current thread is cast to that type to clear its context. Every reply is appended to the
     * client's ResponseFunctions rather than sent here.
     */
    public static void connect(IVHost host, IClient iclient, RequestFunction function, AMFDataList params) {
        int chunksize;
        String appName;
        Client client = (Client) iclient;
        ResponseFunctions rfuncs = client.getRespFunctions();
        // The transaction id is echoed in whichever reply is built below so the client can match
        // it to this call; a missing or non-Double entry throws before any reply is queued.
        double transactionId = ((Double) params.get(1).getValue()).doubleValue();
        String appInstanceName = "";
        IApplication app = null;
        IApplicationInstance appInst = null;
        // Stays true unless the application instance's connection counter refuses the client; a
        // false value picks status 413 further down.
        boolean allowConnection = true;
        appName = "";
        String queryStr = "";
        // Starts from the client's current send chunk size, so it changes only if the connect
        // object names a new size or the Flash version check raises it.
        chunksize = client.getSendChunkSize();
        // Default referrer value. It is replaced only when the connect object carries a referrer
        // entry, and the accept path compares it with a fixed string to decide whether to add one
        // more field.
        String referrerDefaultStr = Base64.valueOf("", 1521 / 219);
        // Without a third parameter there is no connect object, so appName stays empty, app stays
        // null, and the call ends in the 404 reject path.
        if (params.size() >= 3) {
            int begin;
            String uri;
            String tcUrl;
            AMFData flashVer;
            AMFDataObj connectObj = (AMFDataObj) params.get(2);
            // The object is parsed only when it reports type 3; otherwise none of its fields reach
            // the client and the application is never looked up.
            if (connectObj.getType() == 3) {
                // Virtual-host listeners are notified before any field is read, so they see the
                // raw parameters.
                VHostSingleton.notifyVHostClientConnect(host, iclient, function, params);
                tcUrl = Base64.valueOf("", -21 - -23);
                // Each optional field is copied onto the client only when the key exists, so
                // absent fields leave the client's earlier values unchanged.
                if (connectObj.containsKey(FileChunk.getChars(76 + 22, ""))) {
                    tcUrl = (String) connectObj.get(Base64.valueOf("", 40 - 28)).getValue();
                }
                if (connectObj.containsKey(Base64.valueOf("", 3 + 12))) {
                    flashVer = connectObj.get(Base64.valueOf("", 602 / 97));
                    client.setFlashVer((String) flashVer.getValue());
                }
                if (connectObj.containsKey(FileChunk.getChars(55 * 37, ""))) {
                    uri = (String) connectObj.get(FileChunk.getChars(19 * 7, "")).getValue();
                    // The uri is cut at the first occurrence of the separator literal, so anything
                    // after it is dropped before setUri.
                    begin = uri.indexOf("");
                    if (begin >= 0) {
                        uri = uri.substring(0, begin);
                    }
                    client.setUri(uri);
                }
                if (connectObj.containsKey(FileChunk.getChars(37 * 35, ""))) {
                    referrerDefaultStr = (String) connectObj.get(Base64.valueOf("", 32 - -41)).getValue();
                    // A present but null referrer is replaced with a fallback string, so
                    // setReferrer never receives null from this branch.
                    if (referrerDefaultStr == null)
                        referrerDefaultStr = FileChunk.getChars(33 * 25, "");
                    client.setReferrer(referrerDefaultStr);
                }
                if (connectObj.containsKey(Base64.valueOf("", -51 - -55))) {
                    uri = (String) connectObj.get(FileChunk.getChars(911 / 172, "")).getValue();
                    if (uri == null)
                        uri = FileChunk.getChars(533 / 124, "");
                    client.setPageUrl(uri);
                }
                if (connectObj.containsKey(FileChunk.getChars(7 + 101, ""))) {
                    // The encoding must arrive as a Double; if the stored value is null,
                    // doubleValue throws, the error is logged and dval stays 0.0. Math.round then
                    // gives the int encoding, so 3.0 becomes 3.
                    Double ovalue = (Double) connectObj.get(Base64.valueOf("", 46 - -42)).getValue();
                    double dval = 0.0;
                    try {
                        dval = ovalue.doubleValue();
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(-28 - -33, "")
                                + ovalue + FileChunk.getChars(7 * 55, "") + e.toString());
                    }
                    client.setObjectEncoding((int) Math.round(dval));
                }
                // Defaults to 0 and is written to the client even when the key is absent or the
                // cast fails, so a client never keeps an earlier capabilities value through a
                // fresh connect.
                int lrCapabilities = 0;
                if (connectObj.containsKey(FileChunk.getChars(27 - -15, ""))) {
                    try {
                        lrCapabilities = ((Double) connectObj.get(FileChunk.getChars(27 * 5, "")).getValue()).intValue();
                    } catch (Exception e) {
                    }
                }
                client.setLiveRepeaterCapabilities(lrCapabilities);

                // Splits the value read into tcUrl at the first separator: the text after it
                // becomes queryStr and the text before it is kept for the path split.
                begin = tcUrl.indexOf("");
                if (begin >= 0) {
                    queryStr = tcUrl.substring(begin + 1);
                    tcUrl = tcUrl.substring(0, begin);
                }

                // The first segment names the application and the second the instance; a missing
                // second segment selects the default instance through an empty name.
                String[] tc = tcUrl.split("");

                appName = tc[0].trim();
                if (tc.length > 1)
                    appInstanceName = tc[1].trim();
                else
                    appInstanceName = "";

                // Segments after the second are joined with the separator literal into the query
                // string, but only when no explicit query was found above; blank segments are
                // skipped, so segments app, inst, x, blank, y give x and y joined.
                if (tc.length > 2 && queryStr.length() == 0) {
                    for (int i = 2; i < tc.length; i++) {
                        String tmpDir = tc[i].trim();
                        if (tmpDir.length() > 0) {
                            if (queryStr.length() > 0)
                                queryStr += "";
                            queryStr += tmpDir;
                        }
                    }
                }

                WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.getChars(-49 - 49, "") + queryStr);
                client.setQueryStr(queryStr);
                // tmpSendKeyStream stays null unless an application is found, and that null is
                // what skips the byte comparison after the lock.
                byte[] tmpSendKeyStream = null;
                byte[] sendKeyStream = new byte[lc.length];
                System.arraycopy(lc, 0, sendKeyStream, 0, lc.length);

                // Lookup, instance creation, client.init and counter validation happen under one
                // write lock, so connects that share this host's lock cannot interleave those
                // steps; the finally block always releases it.
                WMSReadWriteLock appTableLock = host.getApplicationLock();
                appTableLock.writeLock().lock();
                try {
                    app = host.getApplication(appName);
                    boolean success = true;
                    if (app != null) {
                        tmpSendKeyStream = sendKeyStream;
                        // Fetching the instance comes before client.init, which binds the client
                        // to it, and validation comes after, since it reads the client's
                        // connection holder.
                        appInst = app.getAppInstance(appInstanceName);
                        client.init(appInst);
                        // The counter's answer becomes allowConnection. The same array held in
                        // tmpSendKeyStream is passed here, and the check after the lock compares
                        // its contents once the call returns.
                        success = appInst.getConnectionCounter().validateNewConnection(client.getConnectionHolder(), tmpSendKeyStream);
                        allowConnection = success;
                    } else {
                        // An unknown application only logs a warning; app stays null, which forces
                        // status 404 later.
                        WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.valueOf("", 69 + 61)
                                + appName + Base64.valueOf("", 30 - 43));
                    }
                } catch (Exception e) {
                    // Any exception here is logged and swallowed, so app, appInst and
                    // allowConnection keep whatever values they had reached when it was thrown.
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", 1011 / 205) + e.toString());
                } finally {
                    appTableLock.writeLock().unlock();
                }

                // Runs only when an application was found. A fresh copy of lc is XORed at each
                // index i with bytes of sb and sa taken cyclically at offsets i+3, i+8, i+2 and
                // i+1, and must equal the array passed to validateNewConnection. The first
                // mismatch logs both bytes and calls System.exit(1).
                if (tmpSendKeyStream != null) {
                    byte[] tmpSendKeyStream2 = new byte[lc.length];
                    System.arraycopy(lc, 0, tmpSendKeyStream2, 0, lc.length);

                    BigInteger sa = (BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", 934 / 217));
                    BigInteger sb = (BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", 391 / 60));
                    // toByteArray gives the big-endian two's-complement bytes; the modulo on each
                    // index wraps reads around, so a 5-byte sa_b read at i = 4 with offset 8 uses
                    // sa_b[12 % 5], which is sa_b[2].
                    byte[] sa_b = sa.toByteArray();
                    byte[] sb_b = sb.toByteArray();

                    for (int i = 0; i < lc.length; i += 1) {
                        tmpSendKeyStream2[i] ^= sb_b[(i + 3) % sb_b.length];
                        tmpSendKeyStream2[i] ^= sa_b[(i + 8) % sa_b.length];
                        tmpSendKeyStream2[i] ^= sb_b[(i + 2) % sb_b.length];
                        tmpSendKeyStream2[i] ^= sa_b[(i + 1) % sa_b.length];
                        if (tmpSendKeyStream2[i] != tmpSendKeyStream[i]) {
                            WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 21 * 29)
                                    + tmpSendKeyStream[i] + "" + tmpSendKeyStream2[i]);
                            System.exit(1);
                        }
                    }
                }

                ((VHostWorkerThread) Thread.currentThread()).clearContext();
                // Copies every scalar entry of the connect object (types 0, 1, 2 and 5) into the
                // client's properties under a fixed prefix; other types are only logged.
                WMSProperties connProps = client.getProperties();
                List<String> keyList = connectObj.getKeys();
                for (String key : keyList) {
                    AMFData arg2 = connectObj.get(key);

                    if (arg2 == null) {
                        continue;
                    }
                    switch (arg2.getType()) {
                        case 0:
                        case 1:
                        case 2:
                        case 5: {
                            AMFDataItem argv = (AMFDataItem) arg2;
                            connProps.setProperty(FileChunk.getChars(1105 / 185, "") + key, argv.getValue());
                            // One key, matched without regard to case, also sets the send chunk
                            // size, but only when its int value is from 0 to 8388607 (2^23 - 1);
                            // out-of-range values are still stored as properties but leave the
                            // chunk size unchanged.
                            if (key.equalsIgnoreCase(FileChunk.getChars(-63 - -28, ""))) {
                                int temp = argv.intValue();
                                if (temp >= 0 && temp <= 8388607) {
                                    chunksize = temp;
                                    client.setSendChunkSize(chunksize);
                                    WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.valueOf("", 11 * 29) + chunksize);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // Logged for every key, including the non-scalar ones the switch skips.
                    getLogger().debug(FileChunk.getChars(23 + 125, "") + key + "" + connectObj.get(key));
                }
            }
            // This info log sits outside the type check, so it is written with code 100 whenever a
            // third parameter exists, even if that parameter was not parsed.
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.getChars(-40 - -52, ""), "", 100, client.getIp());
        }

        // When the client's Flash version passes testFlashVersion, a chunk size below 4096 is
        // raised to 4096; for example a size of 128 set above becomes 4096.
        if (client.testFlashVersion(new int[]{}) >= 0) {
            if (chunksize < 4096) {
                chunksize = 4096;
                client.setSendChunkSize(chunksize);
            }
        }

        // This raw-bytes response is queued before the connect result, so it leaves first on both
        // the accept and the reject path.
        byte[] bytes = new byte[0];
        ResponseFunction responseWindowAck = new ResponseFunction(client);
        responseWindowAck.addBytes(bytes);
        rfuncs.add(responseWindowAck);

        // Key stream handed to acceptConnection or rejectConnection and later to verifyKeyStream:
        // a copy of lc with each byte XORed with sc's byte at index (i + 11) wrapped by its
        // length.
        byte[] sendKeyStream = new byte[lc.length];
        System.arraycopy(lc, 0, sendKeyStream, 0, lc.length);

        BigInteger sc = (BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", 35 - 8));
        final byte[] sc_b = sc.toByteArray();
        for (int i = 0; i < sendKeyStream.length; i++) {
            sendKeyStream[i] ^= sc_b[(i + 11) % sc_b.length];
        }

        ModuleFunctions modFunctions = null;
        // Instance hooks run only when both the application and its instance were resolved. The
        // referrer check can clear acceptance, and onConnect runs before the accept decision, so
        // whatever it sets on the client counts toward that decision.
        if (app != null && appInst != null) {
            String[] allowedDomains = appInst.getAllowDomains();
            if (allowedDomains != null)
                client.setAcceptConnection(SecurityUtils.checkReferrer(client.getReferrer(), client.getIp(), allowedDomains));
            modFunctions = appInst.getModFunctions();
            modFunctions.onConnect(client, function, params);
        }

        // Computed once and reused both in the version array and in the capabilities object of the
        // accept reply.
        String serverVersion = FileChunk.getChars(55 * 5, "");

        // The reply is a rejection when there is no application, the counter refused the client,
        // or acceptance was cleared by the referrer check or a hook.
        if (!allowConnection || !client.isAcceptConnection() || app == null) {
            int statusCode;
            // Status codes are chosen in priority order: 404 for no application beats 413 for a
            // counter refusal, which beats 302 for a redirect, and 401 covers every other refusal.
            if (app == null) {
                statusCode = 404;
            } else if (!allowConnection) {
                statusCode = 413;
            } else if (client.isAcceptConnectionExIsRedirect()) {
                statusCode = 302;
            } else {
                statusCode = 401;
            }

            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null,
                    FileChunk.getChars(-66 + 106, ""), "", statusCode, client.getIp());
            ResponseFunction responseRejected = new ResponseFunction(client);
            // Connect replies are forced to AMF0, whatever object encoding the client asked for.
            responseRejected.setForceAMF0(true);
            responseRejected.createDefaultMessage(FileChunk.getChars(37 * 63, ""), transactionId);

            AMFDataObj connectObj = new AMFDataObj();
            connectObj.put(FileChunk.getChars(-18 + 79, ""), new AMFDataItem(Base64.valueOf("", 27 * 21)));
            connectObj.put(FileChunk.getChars(-47 - 57, ""), new AMFDataItem(Base64.valueOf("", 17 * 11)));
            // A description set on the client replaces the built-in message; otherwise the message
            // follows the same priority as the status code, and the application-missing text
            // includes appName.
            if (client.getAcceptConnectionDescription() != null) {
                connectObj.put(FileChunk.getChars(107 + 51, ""), new AMFDataItem(client.getAcceptConnectionDescription()));
            } else {
                if (app == null) {
                    connectObj.put(Base64.valueOf("", 59 - 28), new AMFDataItem(FileChunk.getChars(400 / 97, "") + appName + Base64.valueOf("", 29 - -33)));
                } else if (!allowConnection) {
                    connectObj.put(FileChunk.getChars(678 / 100, ""), new AMFDataItem(FileChunk.getChars(895 / 206, "")));
                } else {
                    connectObj.put(Base64.valueOf("", 47 - 8), new AMFDataItem(FileChunk.getChars(45 + 66, "")));
                }
            }
            if (client.getAcceptConnectionObj() != null) {
                connectObj.put(Base64.valueOf("", 53 * 3), client.getAcceptConnectionObj());
            }
            if (client.getAcceptConnectionExObj() != null) {
                connectObj.put(Base64.valueOf("", 29 + 55), client.getAcceptConnectionExObj());
            }
            // The encoding is echoed only when positive, so a client that sent none or sent 0 gets
            // no encoding field in a rejection.
            if (client.getObjectEncoding() > 0) {
                connectObj.put(Base64.valueOf("", 104 + 69), new AMFDataItem(client.getObjectEncoding()));
            }
            // The client id is sent as a double here, while the accept reply passes it as an int.
            connectObj.put(Base64.valueOf("", 12 + 85), new AMFDataItem((double) client.getClientId()));

            // Extra attributes are put last, so an attribute with the same key as a built-in field
            // replaces that field; entries with a null key or value are skipped.
            Map<String, AMFData> acceptConnectionAttributes = client.getAcceptConnectionAttributes();
            Set<String> keys = acceptConnectionAttributes.keySet();
            for (String key : keys) {
                AMFData amfData = acceptConnectionAttributes.get(key);
                if (key != null && amfData != null) {
                    connectObj.put(key, amfData);
                }
            }
            responseRejected.addBody(connectObj);
            rfuncs.add(responseRejected);

            // A second raw-bytes response follows the rejection reply in the queue.
            byte[] message = new byte[0];
            ResponseFunction respFunc = new ResponseFunction(client);
            respFunc.addBytes(message);
            rfuncs.add(respFunc);

            // Counter bookkeeping and the reject hooks run only when an application was found. The
            // counter is told whether the refusal came from itself (0) or from elsewhere (1),
            // under the same write lock used at validation.
            if (app != null) {
                WMSReadWriteLock appTableLock = host.getApplicationLock();
                appTableLock.writeLock().lock();
                try {
                    appInst.getConnectionCounter().rejectConnection(client.getConnectionHolder(), allowConnection ? 1 : 0, sendKeyStream);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", 10 + 97) + e.toString());
                } finally {
                    appTableLock.writeLock().unlock();
                }

                // Hooks run after the lock is released, with modFunctions taken from the instance
                // before the decision.
                modFunctions.onConnectReject(client);
                ((ApplicationInstance) appInst).notifyClientReject(client);
            }
        } else {
            // The client is marked connected before the accept reply is built and before any hook
            // runs.
            client.setIsConnected(true);
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null,
                    Base64.valueOf("", -28 - -52), "", 200, client.getIp());
            ResponseFunction responseSuccess = new ResponseFunction(client);
            responseSuccess.setForceAMF0(true);
            responseSuccess.createDefaultMessage(FileChunk.getChars(75 + 23, ""), transactionId);

            // Read once here and always included in the accept reply, even when it is 0, unlike
            // the reject path.
            int objectEncoding = client.getObjectEncoding();

            AMFDataObj connectObj = new AMFDataObj();
            connectObj.put(FileChunk.getChars(119 + 40, ""), new AMFDataItem(FileChunk.getChars(-26 - -56, "")));
            connectObj.put(FileChunk.getChars(451 / 67, ""), new AMFDataItem(FileChunk.getChars(13 * 11, "")));

            // A description set on the client replaces the default message, as in the reject path.
            if (client.getAcceptConnectionDescription() != null) {
                connectObj.put(Base64.valueOf("", 37 - -1), new AMFDataItem(client.getAcceptConnectionDescription()));
            } else {
                connectObj.put(FileChunk.getChars(24 + 114, ""), new AMFDataItem(Base64.valueOf("", 75 - 18)));
            }
            if (sendVersionArray) {
                AMFDataMixedArray verObj = new AMFDataMixedArray();
                verObj.put(Base64.valueOf("", 25 * 21), new AMFDataItem(serverVersion));
                connectObj.put(Base64.valueOf("", -9 - 6), verObj);
            }
            connectObj.put(Base64.valueOf("", -43 - -44), new AMFDataItem(client.getClientId()));
            if (client.getAcceptConnectionObj() != null) {
                connectObj.put(Base64.valueOf("", 35 * 39), client.getAcceptConnectionObj());
            }
            if (client.getAcceptConnectionExObj() != null) {
                connectObj.put(Base64.valueOf("", 110 - 64), client.getAcceptConnectionExObj());
            }
            connectObj.put(Base64.valueOf("", 645 / 196), new AMFDataItem(objectEncoding));

            // When the referrer was left at its default or equals the fixed string, one extra
            // field with value 1 is added.
            if (referrerDefaultStr.equals(FileChunk.getChars(780 / 118, "")))
                connectObj.put(Base64.valueOf("", 19 * 41), new AMFDataItem(1));

            // Extra attributes are put after the built-in fields, so matching keys override them,
            // as in the reject path.
            Map<String, AMFData> acceptConnectionAttributes = client.getAcceptConnectionAttributes();
            Set<String> keys = acceptConnectionAttributes.keySet();
            for (String key : keys) {
                AMFData amfData = acceptConnectionAttributes.get(key);
                if (key != null && amfData != null) {
                    connectObj.put(key, amfData);
                }
            }
            responseSuccess.addBody(connectObj);
            // The capabilities object goes into body slot 2 rather than being appended, and
            // carries the server version with a fixed prefix plus the fixed numbers 31 and 1.
            if (sendCapabilities) {
                AMFDataObj spm = new AMFDataObj();
                spm.put(FileChunk.getChars(23 * 33, ""), new AMFDataItem(FileChunk.getChars(55 * 45, "") + serverVersion));
                spm.put(FileChunk.getChars(70 + 112, ""), new AMFDataItem((double) 31));
                spm.put(Base64.valueOf("", 18 - 3), new AMFDataItem((double) 1));
                responseSuccess.setBody(2, spm);
            }
            rfuncs.add(responseSuccess);

            // The counter records the acceptance under the write lock, then the module hooks and
            // the instance listeners run outside it, in that order.
            if (app != null) {
                WMSReadWriteLock appTableLock = host.getApplicationLock();
                appTableLock.writeLock().lock();
                try {
                    appInst.getConnectionCounter().acceptConnection(client.getConnectionHolder(), sendKeyStream);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(107 - 5, "") + e.toString());
                } finally {
                    appTableLock.writeLock().unlock();
                }
                modFunctions.onConnectAccept(client);
                ((ApplicationInstance) appInst).notifyClientAccept(client);
            }
        }

        // Runs for every found application, accepted or rejected, after all replies are queued.
        if (app != null)
            verifyKeyStream(sendKeyStream);
    }

    /**
     * Rebuilds a key stream from lc by XORing each byte with sa at (i + 11) and then sb at (i +
     * 8), both wrapped by their lengths, and compares it byte by byte with expectedKeyStream. The
     * first mismatch logs the index, both bytes, the intermediate values and every array length,
     * then calls System.exit(1). expectedKeyStream must be at least lc.length long, or the compare
     * throws.
     */
    private static void verifyKeyStream(byte[] expectedKeyStream) {
        byte[] recv = new byte[lc.length];
        System.arraycopy(lc, 0, recv, 0, lc.length);

        BigInteger sa = (BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", 26 + 109));
        BigInteger sb = (BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", 830 / 139));
        byte[] sa_b = sa.toByteArray();
        byte[] sb_b = sb.toByteArray();

        for (int i = 0; i < lc.length; i++) {
            // old, tmp2 and tmp1 hold the byte before, between and after the two XORs, only so the
            // error log can show each stage.
            byte old = recv[i];
            byte tmp2 = recv[i] ^= sa_b[(i + 11) % sa_b.length];
            byte tmp1 = recv[i] ^= sb_b[(i + 8) % sb_b.length];
            if (expectedKeyStream[i] != recv[i]) {
                WMSLoggerFactory.getLogger(null).error(
                        FileChunk.getChars(1019 / 238, "") + i + Base64.valueOf("", 47 * 3) + expectedKeyStream[i]
                        + Base64.valueOf("", 5 - -28) + recv[i] + Base64.valueOf("", 57 * 35) + old + "" + tmp2 + ""
                        + tmp1 + "" + FileChunk.getChars(-9 - 19, "") + sa_b.length + "" + sb_b.length
                        + Base64.valueOf("", 114 - 4) + expectedKeyStream.length + "" + lc.length + "" + recv.length + "");
                System.exit(1);
            }
        }
    }

    /**
     * The table is built when the nested class is first used, which is on the first getN or getNS
     * call, by calling Base64.valueOf or FileChunk.getChars once per entry.
     */
    static final class StringTable {
        /**
         * Entries are read by position through getN and, from index 26 on, through getNS, so
         * reordering or inserting entries shifts what those callers get.
         */
        static String[] strings = {Base64.valueOf("", 59 - 24),
                FileChunk.getChars(1142 / 183, ""),
                Base64.valueOf("", 819 / 162),
                FileChunk.getChars(37 * 29, ""),
                Base64.valueOf("", 93 + 41),
                Base64.valueOf("", 19 * 47),
                FileChunk.getChars(122 - 2, ""),
                FileChunk.getChars(45 * 63, ""),
                Base64.valueOf("",
                15 * 21), Base64.valueOf("", 88 - 74),
                Base64.valueOf("", 25 * 25),
                Base64.valueOf("", 356 / 64),
                FileChunk.getChars(837 / 246, ""),
                Base64.valueOf("", 719 / 124),
                FileChunk.getChars(717 / 215, ""),
                Base64.valueOf("",
                41 * 7), Base64.valueOf("", 17 * 53),
                Base64.valueOf("",
                33 - -38), Base64.valueOf("", 434 / 88),
                Base64.valueOf("", 737 / 124),
                FileChunk.getChars(95 + 79, ""),
                FileChunk.getChars(-10 - 15,
                ""),
                Base64.valueOf("", 77 + 44),
                Base64.valueOf("", 23 * 59),
                FileChunk.getChars(531 / 138, ""),
                FileChunk.getChars(-1 + 8, ""),
                FileChunk.getChars(35 - 19,
                ""),
                FileChunk.getChars(1370 / 216,
                ""),
                FileChunk.getChars(-52 + 74, ""),
                FileChunk.getChars(281 / 75, ""),
                FileChunk.getChars(19 + 13, ""),
                Base64.valueOf("", 124 - 3),
                Base64.valueOf("", 38 - 6), Base64.valueOf("", 83 - 46),
                FileChunk.getChars(-37 - 62, ""), FileChunk.getChars(476 / 101, ""),
                FileChunk.getChars(36 - -25,
                ""),
                FileChunk.getChars(1407 / 215, ""), FileChunk.getChars(576 / 97, ""),
                Base64.valueOf("", 268 / 53), Base64.valueOf("", 53 * 47),
                Base64.valueOf("", 107 + 80),
                Base64.valueOf("", 75 - 69), FileChunk.getChars(17 * 33, ""),
                FileChunk.getChars(414 / 91, ""), Base64.valueOf("", 268 / 66),
                Base64.valueOf("", 25 - 14),
                FileChunk.getChars(422 / 107, ""),
                FileChunk.getChars(244 / 41, ""),
                FileChunk.getChars(33 * 15, ""),
                FileChunk.getChars(15 * 5,
                ""),
                FileChunk.getChars(55 - 9, ""), Base64.valueOf("", -11 - -43),
                Base64.valueOf("", 970 / 215),
                Base64.valueOf("", -41 - 53), Base64.valueOf("", 931 / 191),
                Base64.valueOf("", 621 / 93), Base64.valueOf("", 913 / 185),
                Base64.valueOf("", 49 * 11), FileChunk.getChars(50 - 8, ""),
                Base64.valueOf("", 47 * 59),
                Base64.valueOf("", 81 - 14),
                Base64.valueOf("", 23 * 55), Base64.valueOf("", 45 * 53),
                Base64.valueOf("", 174 / 44),
                FileChunk.getChars(-65 - -63,
                ""),
                Base64.valueOf("",
                26 + 73),
                Base64.valueOf("",
                -31 - 23),
                FileChunk.getChars(101 + 6,
                ""),
                Base64.valueOf("",
                44 + 40),
                FileChunk.getChars(106 - 47,
                ""),
                FileChunk.getChars(651 / 110,
                ""),
                Base64.valueOf("",
                120 - 40), Base64.valueOf("", -17 + 85), FileChunk.getChars(37 * 11, ""),
                Base64.valueOf("", 1472 / 229), FileChunk.getChars(61 + 76, ""),
                Base64.valueOf("",
                96 + 37),
                FileChunk.getChars(756 / 135,
                ""),
                Base64.valueOf("",
                26 - -9),
                Base64.valueOf("", 88 + 43),
                Base64.valueOf("",
                947 / 193), FileChunk.getChars(92 + 19, ""), FileChunk.getChars(357 / 59, ""),
                FileChunk.getChars(37 * 57, ""), FileChunk.getChars(49 * 3, ""),
                Base64.valueOf("",
                63 * 5),
                Base64.valueOf("",
                -24 - -4),
                FileChunk.getChars(63 - 61,
                ""),
                Base64.valueOf("",
                5 * 31), Base64.valueOf("", 15 - -23), Base64.valueOf("", 43 * 9),
                FileChunk.getChars(22 + 99, ""), FileChunk.getChars(33 - 20, ""), Base64.valueOf("", 35 - 37),
                FileChunk.getChars(-33 - -6,
                ""),
                Base64.valueOf("", 833 / 245),
                Base64.valueOf("",
                735 / 124),
                Base64.valueOf("",
                49 * 23),
                Base64.valueOf("",
                123 - 72), Base64.valueOf("", 37 * 35),
                FileChunk.getChars(-50 - 15, ""),
                FileChunk.getChars(55 * 55, ""),
                Base64.valueOf("", 172 / 36),
                FileChunk.getChars(86 + 67,
                ""),
                FileChunk.getChars(1208 / 222, ""),
                FileChunk.getChars(-15 + 40, ""),
                Base64.valueOf("",
                86 - 42),
                Base64.valueOf("",
                41 - -47), FileChunk.getChars(7 + 114, ""),
                FileChunk.getChars(9 * 39,
                ""),
                FileChunk.getChars(17 * 9, ""),
                FileChunk.getChars(29 - -8,
                ""),
                FileChunk.getChars(469 / 93, ""),
                FileChunk.getChars(33 * 43, ""),
                FileChunk.getChars(11 - 20, ""),
                FileChunk.getChars(37 + 62, ""),
                FileChunk.getChars(-57 - 31, ""),
                Base64.valueOf("", 45 * 3),
                Base64.valueOf("", -47 - -61),
                FileChunk.getChars(13 * 43, ""),
                Base64.valueOf("",
                784 / 158), FileChunk.getChars(-32 - 51, ""),
                FileChunk.getChars(13 - 17, ""),
                FileChunk.getChars(646 / 149, ""),
                Base64.valueOf("", 993 / 224),
                Base64.valueOf("", -10 - 26),
                Base64.valueOf("", 23 * 63), Base64.valueOf("", 786 / 226),
                Base64.valueOf("", 42 + 113), Base64.valueOf("", 51 * 43),
                FileChunk.getChars(-24 - -14, ""),
                FileChunk.getChars(29 * 39,
                ""),
                FileChunk.getChars(47 - 3, ""),
                Base64.valueOf("", 42 - -16),
                Base64.valueOf("", 701 / 120),
                FileChunk.getChars(8 + 106, ""),
                FileChunk.getChars(41 * 51, ""),
                FileChunk.getChars(13 + 124, ""),
                FileChunk.getChars(-48 - -51, ""), Base64.valueOf("", 32 - -11),
                FileChunk.getChars(15 * 9, ""), FileChunk.getChars(468 / 104, ""),
                FileChunk.getChars(20 - 10, ""),
                FileChunk.getChars(-60 - 25, ""),
                FileChunk.getChars(57 + 22,
                ""),
                Base64.valueOf("",
                35 * 53), FileChunk.getChars(60 - 7, ""),
                Base64.valueOf("",
                41 * 39),
                Base64.valueOf("",
                116 - 32),
                FileChunk.getChars(-38 - -45,
                ""),
                FileChunk.getChars(1494 / 230, ""),
                Base64.valueOf("", 41 * 59),
                Base64.valueOf("", 72 - 58),
                Base64.valueOf("", 98 - 49),
                Base64.valueOf("", 33 * 57),
                Base64.valueOf("", 35 * 17),
                FileChunk.getChars(723 / 140, ""),
                FileChunk.getChars(-18 - -2,
                ""),
                Base64.valueOf("",
                -63 - -2),
                FileChunk.getChars(11 * 7,
                ""),
                FileChunk.getChars(60 + 48,
                ""),
                FileChunk.getChars(747 / 247, ""),
                FileChunk.getChars(23 - -33,
                ""),
                Base64.valueOf("", 742 / 196),
                Base64.valueOf("", 58 - -55),
                FileChunk.getChars(9 * 7,
                ""),
                FileChunk.getChars(754 / 137, ""),
                FileChunk.getChars(2 + 12, ""),
                FileChunk.getChars(13 - 55,
                ""),
                FileChunk.getChars(7 + 67,
                ""),
                FileChunk.getChars(41 * 57,
                ""),
                Base64.valueOf("", -19 - -30), Base64.valueOf("", 19 * 21),
                Base64.valueOf("", 40 - 6), FileChunk.getChars(274 / 60, ""),
                FileChunk.getChars(-40 - 41, ""),
                Base64.valueOf("", 37 * 19)};
    }

    /**
     * Holds two independent arrays, built on first use of the class: strings, returned whole by
     * getK2, and altStrings, read by index through getP2.
     */
    static final class SecondaryStringTable {
        /**
         * Returned as the same array object on each getK2 call, so entry order here is what
         * callers index into.
         */
        static String[] strings = {FileChunk.getChars(74 + 38, ""),
                Base64.valueOf("", 16 + 81), FileChunk.getChars(44 - -27, ""),
                Base64.valueOf("", 49 * 63), FileChunk.getChars(11 - 5, ""),
                FileChunk.getChars(34 - 27, ""),
                Base64.valueOf("", 338 / 111), FileChunk.getChars(8 - -43, ""),
                FileChunk.getChars(8 + 14, ""), Base64.valueOf("", -58 - 63),
                Base64.valueOf("", 774 / 234), Base64.valueOf("", 29 * 23),
                FileChunk.getChars(68 - 31, ""),
                FileChunk.getChars(7 * 13, ""), Base64.valueOf("", 127 + 42),
                FileChunk.getChars(5 * 43, ""), FileChunk.getChars(1688 / 245, ""),
                Base64.valueOf("", 512 / 127),
                FileChunk.getChars(1065 / 155, ""),
                FileChunk.getChars(60 + 30, ""), Base64.valueOf("", 25 * 31),
                FileChunk.getChars(21 - -19, ""), FileChunk.getChars(69 + 94, ""),
                FileChunk.getChars(31 * 37, ""), Base64.valueOf("", 105 - 1),
                FileChunk.getChars(2 - -19, ""), FileChunk.getChars(1107 / 230, ""),
                FileChunk.getChars(43 * 33, ""),
                Base64.valueOf("", -52 - 16), FileChunk.getChars(451 / 67, ""),
                Base64.valueOf("", 7 - 6), FileChunk.getChars(1361 / 230, ""),
                Base64.valueOf("", 886 / 149), Base64.valueOf("", -6 - 25),
                FileChunk.getChars(45 - -13, ""), FileChunk.getChars(5 * 17, ""),
                FileChunk.getChars(451 / 108, ""), Base64.valueOf("", 5 + 45),
                Base64.valueOf("", 86 - 8), Base64.valueOf("", 5 * 47),
                Base64.valueOf("", 829 / 239), FileChunk.getChars(9 - -26, ""),
                FileChunk.getChars(1213 / 208, ""), Base64.valueOf("", 120 - 89),
                Base64.valueOf("", -26 - 29), Base64.valueOf("", 23 - -62),
                Base64.valueOf("", 49 + 49), Base64.valueOf("", 750 / 134),
                FileChunk.getChars(25 * 25, ""),
                FileChunk.getChars(19 * 25, ""),
                FileChunk.getChars(50 - -18, ""), Base64.valueOf("", 41 * 57),
                FileChunk.getChars(9 * 11, ""), Base64.valueOf("", 15 * 63),
                Base64.valueOf("", 51 * 17), FileChunk.getChars(-4 - 8, ""),
                FileChunk.getChars(243 / 74, ""), Base64.valueOf("", 58 + 52),
                FileChunk.getChars(51 - -18, ""), FileChunk.getChars(-35 - 46, ""),
                FileChunk.getChars(350 / 68, ""), Base64.valueOf("", 11 * 27),
                Base64.valueOf("", 322 / 68), Base64.valueOf("", 12 - 46),
                FileChunk.getChars(23 - -46, ""), FileChunk.getChars(-6 + 121, ""),
                FileChunk.getChars(817 / 206, ""),
                FileChunk.getChars(1703 / 248, ""), Base64.valueOf("", 45 * 61),
                Base64.valueOf("", -10 - -27), Base64.valueOf("", 20 - -56),
                FileChunk.getChars(39 * 5, ""), Base64.valueOf("", 799 / 210),
                FileChunk.getChars(-54 - 6, ""), FileChunk.getChars(47 - 8, ""),
                Base64.valueOf("", 3 - -25), FileChunk.getChars(82 - 18, ""),
                FileChunk.getChars(-6 - -44, ""), FileChunk.getChars(29 * 9, ""),
                Base64.valueOf("", 1498 / 226), FileChunk.getChars(61 - -64, ""),
                FileChunk.getChars(93 - 2, ""), Base64.valueOf("", 41 * 59),
                FileChunk.getChars(-32 - -17, ""), Base64.valueOf("", 1 + 4),
                Base64.valueOf("", 37 - 20), FileChunk.getChars(70 + 64, ""),
                FileChunk.getChars(4 + 48, ""),
                FileChunk.getChars(75 + 72, ""),
                Base64.valueOf("", 33 * 47), Base64.valueOf("", 850 / 191),
                FileChunk.getChars(864 / 198, ""), Base64.valueOf("", 116 - 84),
                Base64.valueOf("", 63 * 59),
                FileChunk.getChars(61 - 49, ""),
                FileChunk.getChars(545 / 98, ""), FileChunk.getChars(963 / 190, ""),
                Base64.valueOf("", 30 - 2), FileChunk.getChars(115 - 1, ""),
                Base64.valueOf("", 31 * 35)};
        /**
         * Read only through getP2, by position, so its order matters to those callers as it does
         * for the other tables.
         */
        static String[] altStrings = {Base64.valueOf("", 3 * 35),
                Base64.valueOf("", 41 * 43),
                Base64.valueOf("", 75 + 18), FileChunk.getChars(-2 - -57, ""),
                Base64.valueOf("", 53 - 23),
                Base64.valueOf("", 27 * 23),
                Base64.valueOf("", 62 + 30),
                Base64.valueOf("", 25 * 49),
                Base64.valueOf("", 107 + 25), FileChunk.getChars(17 * 31, ""),
                Base64.valueOf("",
                -25 + 86),
                FileChunk.getChars(18 + 108,
                ""),
                Base64.valueOf("", 55 * 3), Base64.valueOf("", 53 * 7),
                FileChunk.getChars(55 * 23, ""),
                Base64.valueOf("", 91 + 103),
                Base64.valueOf("", 35 * 17),
                Base64.valueOf("", -61 - -23),
                FileChunk.getChars(279 / 62, ""), Base64.valueOf("", 62 + 1),
                Base64.valueOf("", -31 - 12),
                Base64.valueOf("", 61 + 110), Base64.valueOf("", 28 + 28),
                Base64.valueOf("", 863 / 134),
                FileChunk.getChars(45 + 52, ""),
                Base64.valueOf("", 40 - -14),
                Base64.valueOf("", 37 + 75),
                Base64.valueOf("", 211 / 44),
                FileChunk.getChars(8 - 51, ""),
                FileChunk.getChars(58 + 7, ""),
                Base64.valueOf("", 39 * 5),
                FileChunk.getChars(24 - 30, ""), FileChunk.getChars(-48 - 42, ""),
                FileChunk.getChars(11 * 59, ""),
                FileChunk.getChars(-2 - 13, ""),
                Base64.valueOf("", 745 / 165), FileChunk.getChars(5 * 23, ""),
                FileChunk.getChars(822 / 127, ""), FileChunk.getChars(10 + 38, ""),
                FileChunk.getChars(887 / 143, ""),
                Base64.valueOf("", 17 * 7),
                FileChunk.getChars(532 / 161, ""), FileChunk.getChars(6 + 123, ""),
                Base64.valueOf("", 49 - 23), Base64.valueOf("", 1036 / 172),
                FileChunk.getChars(1260 / 224, ""), Base64.valueOf("", 3 + 123),
                Base64.valueOf("", 16 + 24), FileChunk.getChars(9 * 55, ""),
                FileChunk.getChars(86 + 33, ""),
                FileChunk.getChars(35 - -34, ""),
                Base64.valueOf("", 322 / 64), Base64.valueOf("", 51 - 37),
                Base64.valueOf("", 11 * 29), FileChunk.getChars(3 * 53, ""),
                Base64.valueOf("", 45 + 65),
                FileChunk.getChars(49 * 35, ""),
                Base64.valueOf("", 7 * 33),
                FileChunk.getChars(6 - 13, ""),
                FileChunk.getChars(793 / 170, ""), Base64.valueOf("", 65 + 74),
                FileChunk.getChars(56 - -52, ""),
                Base64.valueOf("", 1294 / 190),
                FileChunk.getChars(35 * 57, ""),
                Base64.valueOf("", 61 - 53), FileChunk.getChars(37 * 31, ""),
                FileChunk.getChars(41 * 61, ""),
                FileChunk.getChars(19 * 49, ""),
                FileChunk.getChars(64 + 3, ""),
                Base64.valueOf("", 37 * 47),
                Base64.valueOf("", 69 + 8),
                Base64.valueOf("", 11 * 45), Base64.valueOf("", 757 / 120),
                FileChunk.getChars(3 * 27, ""),
                FileChunk.getChars(15 - -42, ""),
                Base64.valueOf("", -3 - -59), Base64.valueOf("", 650 / 133),
                Base64.valueOf("", 58 + 18),
                FileChunk.getChars(354 / 89, ""), Base64.valueOf("", 45 * 61),
                Base64.valueOf("", 45 * 59),
                FileChunk.getChars(32 + 107, ""),
                Base64.valueOf("", 63 + 44),
                FileChunk.getChars(841 / 216, ""), FileChunk.getChars(319 / 67, ""),
                Base64.valueOf("", 7 * 9),
                FileChunk.getChars(21 * 41, ""),
                FileChunk.getChars(78 - 68, ""), Base64.valueOf("", 62 + 83),
                Base64.valueOf("", 38 + 99),
                Base64.valueOf("", 49 * 43),
                FileChunk.getChars(56 + 68, ""),
                FileChunk.getChars(-9 - 8, ""),
                FileChunk.getChars(46 - 34, ""), Base64.valueOf("", 84 + 55),
                FileChunk.getChars(124 - 61, ""),
                Base64.valueOf("", 54 + 72), FileChunk.getChars(477 / 89, ""),
                Base64.valueOf("", 1041 / 223), Base64.valueOf("", 71 - 41)};
    }

    /**
     * Static int arrays; only intTableGrid is reached through the shown code, via getS2.
     */
    static final class IntTables {
        /**
         * These per-letter arrays are mutable static fields, so code elsewhere in the package can
         * replace or fill them.
         */
        static int[] intTableA = {};
        static int[] intTableB = {};
        static int[] intTableC = {};
        static int[] intTableD = {};
        static int[] intTableE = {};
        static int[] intTableF = {};
        static int[] intTableG = {};
        static int[] intTableH = {};
        static int[] intTableI = {};
        static int[] intTableJ = {};
        static int[] intTableK = {};
        static int[] intTableL = {};
        static int[] intTableM = {};
        static int[] intTableN = {};
        static int[] intTableO = {};
        static int[] intTableP = {};
        static int[] intTableQ = {};
        static int[] intTableR = {};
        static int[] intTableS = {};
        static int[] intTableT = {};
        static int[] intTableU = {};
        static int[] intTableV = {};
        static int[] intTableW = {};
        static int[] intTableX = {};
        static int[] intTableY = {};
        static int[] intTableZ = {};
        static int[] intTableUnderscore = {};
        static int[] intTableAA = {};
        static int[] intTableAB = {};
        static int[] intTableAC = {};
        static int[] intTableAD = {};
        static int[] intTableAE = {};
        static int[] intTableAF = {};
        static int[] intTableAG = {};
        static int[] intTableAH = {};
        static int[] intTableAI = {};
        static int[] intTableAJ = {};
        static int[] intTableAK = {};
        static int[] intTableAL = {};
        static int[] intTableAM = {};
        static int[] intTableAN = {};
        static int[] intTableAO = {};
        static int[] intTableAP = {};
        static int[] intTableAQ = {};
        static int[] intTableAR = {};
        static int[] intTableAS = {};
        static int[] intTableAT = {};
        static int[] intTableAU = {};
        static int[] intTableAV = {};
        static int[] intTableAW = {};
        /**
         * Each row of this grid is what getS2 returns; rows are shared, not copied, so a write
         * through a returned row changes the grid for all readers.
         */
        static int[][] intTableGrid = {};
    }
}
