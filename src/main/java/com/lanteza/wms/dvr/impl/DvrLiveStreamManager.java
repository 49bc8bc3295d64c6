/*
 * Manages a live DVR stream on top of DvrStreamManagerBase. init runs the base setup and, when the
 * base reports storage, loads archived recordings through a loader built from the configured
 * loader class. The same hasStorage flag decides whether each new stream store is a recordable
 * store or a repeater store.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{

    private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;

    @Override
    public void init(String appName, String sessionId, IApplicationInstance appInstance, LiveStreamPacketizerItem streamPacketizer)
    {
        // hasStorage is read only after the base init has run, so the base call must stay first.
        super.init(appName, sessionId, appInstance, streamPacketizer);
        if (super.hasStorage)
        {
            loadRecordings();
        }
    }

    public void loadRecordings()
    {
        // This guard covers direct callers: without storage there is nothing to load, so the
        // method only logs a warning with the context string.
        if (!super.hasStorage)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-63 - 22, ""), FileChunk.getChars(-25 - -14, ""), getContextStr()));
            return;
        }

        IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, super.dvrRecordingsLoaderClass);
        // The factory can return null, and in that case no recordings are loaded.
        if (loader != null)
        {
            loader.loadArchivedRecordings();
        }
    }

    /**
     * Stores that can be recorded are used only when storage is available; otherwise streams are
     * just repeated.
     */
    protected IDvrStreamStore constructStreamStore(String name)
    {
        IDvrStreamStore result;
        if (super.hasStorage)
        {
            result = new DvrRecordableStreamStore(this, name);
        }
        else
        {
            result = new DvrRepeaterStreamStore(this, name);
        }
        return result;
    }

    @Override
    public String toString()
    {
        return String.format(Base64.valueOf("", 49 * 37)
        , Base64.valueOf("", -2 - 33), super.streamName, this.streamingStore, this.recordingStore, this.hasStorage, this.isRepeater, this.isRecorder, this.streams, this.nextVersion);
    }
    
}
