/*
 * Wraps the base encryption-info lookup with logging. It builds a message from the chunk duration,
 * stream name, chunk counter and locator, then delegates to DvrBaseEncryptionInfoDelegate. The
 * result is logged in a form chosen by its concrete type. The base result is returned unchanged
 * whatever happens while logging.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate
{

    private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

    @Override
    public IDvrEncryptionInfo getEncryptionInfo(int chunkDuration, int chunkCounter, DvrManifestEntry chunkLocator, IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStorage)
    {
        // The message is built once before the lookup, so every branch uses the same prefix,
        // including the failure branch.
        String logMessage = String.format(FileChunk.getChars(102 - 66, ""), chunkDuration, streamStorage.getStreamName(), chunkCounter, chunkLocator);
        IDvrEncryptionInfo result = super.getEncryptionInfo(chunkDuration, chunkCounter, chunkLocator, appCtx, streamStorage);
        try
        {
            // A null result gets its own line. Cupertino, PlayReady and MPEG-DASH info are tested
            // in that order, and any other type is logged with its encryption type.
            if (result == null)
            {
                WMSLoggerFactory.getLogger(logClass).info(logMessage + FileChunk.getChars(6 + 56, ""));
            }
            else if (result instanceof CupertinoEncInfo)
            {
                CupertinoEncInfo encInfo = (CupertinoEncInfo) result;
                // Cupertino and MPEG-DASH info also log isValid(), while PlayReady info logs only
                // the object itself.
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", -45 - -10), logMessage,
                        encInfo.isValid(), encInfo));
            }
            else if (result instanceof PlayReadyKeyInfo)
            {
                PlayReadyKeyInfo encInfo = (PlayReadyKeyInfo) result;
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 55 * 21), logMessage, encInfo));
            }
            else if (result instanceof MPEGDashEncInfo)
            {
                MPEGDashEncInfo encInfo = (MPEGDashEncInfo) result;
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 43 - -41), logMessage, encInfo.isValid(),
                        encInfo));
            }
            else
            {
                WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(126 + 88, ""), logMessage, result.getEncryptionType(),
                        result));
            }
        }
        catch (Exception e)
        {
            // Exceptions thrown while formatting or logging are reported here with the result.
            // They never stop the result from being returned to the caller.
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 25 * 35), logMessage, e.getMessage(), result));
            e.printStackTrace();
        }
        return result;
    }

}
