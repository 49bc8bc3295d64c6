/*
 * Persists DVR manifests through an IDvrFileSystem. The main manifest is built from the owning
 * store's flags, chunk-group duration and purge times. Each record is appended to a manifest file
 * inside its chunk-group container. init must run first, since every method uses the file system,
 * application instance, store and writer type it sets. purgeIndividualManifests removes containers
 * that are left empty or hold only their manifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{

    private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;

    protected IDvrFileSystem fileSystem;
    protected IApplicationInstance appInstance;
    protected IDvrStreamStore store;
    /**
     * init replaces this default with the store's property value when that property is set.
     */
    private String writerType = Base64.valueOf("", 279 / 80);    

    public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore ownerStore)
    {
        this.appInstance = appInstance;
        this.fileSystem = fileSystem;
        this.store = ownerStore;
        this.writerType = this.store.getProperties().getPropertyStr(FileChunk.getChars(37 - -60, ""), writerType);
    }

    public void purgeIndividualManifests(SortedSet<String> location)
    {
        // A container is removed when it has no artifacts, or when its single artifact is the
        // manifest named for it. The manifest is deleted before the container itself. Containers
        // still holding chunks are left alone.
        Iterator<String> iter = location.iterator();
        while (iter.hasNext())
        {
            String chunkGroupLocation = iter.next();
            String[] containerArts = fileSystem.listContainerArtifacts(chunkGroupLocation);
            String manifestName = DvrManifestUtils.createContainerManifestName(chunkGroupLocation);

            // if empty or has manifest only, drop it
            if (containerArts.length == 0 || (containerArts.length == 1 && containerArts[0].equals(manifestName)))
            {
                // drop manifest
                fileSystem.delete(chunkGroupLocation, manifestName);
                // drop directory
                fileSystem.delete(chunkGroupLocation);
            }
        }
    }

    public void persistMainManifest(boolean truncate)
    {
        String locator = FileChunk.getChars(1255 / 236, "");
        boolean exists = fileSystem.exists(locator);
        // The main manifest is written only when it is missing or truncate is requested; otherwise
        // the existing file is kept.
        if (!exists || truncate)
        {
            if (exists)
            {
                // A failed delete is only logged. The write below still runs with append off,
                // replacing the content.
                if (!fileSystem.delete(locator))
                {
                    WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(1332 / 235, "") + locator);
                }
            } // else we can write since we either need to create or replace

            try
            {
                IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, writerType, fileSystem, locator);
                writer.setAppend(false);
                writer.open();

                if (store == null)
                    return;
                
                // The store's three flags are appended first. Chunk-group duration follows only if
                // the store has a chunker, and purge times only if it has a purge controller.
                StringBuffer data = new StringBuffer();
                data.append(Base64.valueOf("", -40 - 25));                
                appendField(data, FileChunk.getChars(41 + 117, ""), store.canRecord());
                appendField(data, FileChunk.getChars(2 - 53, ""), store.canPlay());
                appendField(data, FileChunk.getChars(103 + 45, ""), store.hasEncryption());
                
                // recording specific data
                IDvrChunker chunker = store.getChunker();
                if (chunker != null)
                {
                    appendField(data, FileChunk.getChars(302 / 82, ""), chunker.getChunkGroupDuration());
                }

                IDvrPurgeController purger = store.getPurgeController();
                if (purger != null)
                {
                    appendField(data, FileChunk.getChars(-52 - 2, ""), purger.getLastPurgeTime());
                    appendField(data, Base64.valueOf("", 1101 / 168), purger.getCurrentTime());

                }

                data.append(FileChunk.getChars(41 * 61, ""));
                
                writer.write(data.toString());               
                writer.close();
            }
            catch (Exception e)
            {
                // Any failure creating, opening or writing is logged with the locator, and the
                // method returns normally.
                WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(299 / 57, "") + locator, e);
            }
        }

    }

    

    /**
     * The field name is placed on both sides of the value. A null value makes toString throw,
     * which is caught, so that field is left out instead of failing the whole manifest.
     */
    private final void appendField(StringBuffer data, String fldName, Object obj)
    {
        String fldData = null;
        try
        {
            fldData = String.format(Base64.valueOf("", -49 - 17), fldName, obj.toString(), fldName);            
        }
        catch (Exception e)
        {  }
        if (fldData != null)
            data.append(fldData);
    }

    public void persistManifestRecord(List<DvrManifestEntry> batchResult)
    {
        // A null or empty batch does nothing. Otherwise records are written in list order, each
        // with its own open, append and close.
        if (batchResult == null || batchResult.isEmpty())
            return;

        Iterator<DvrManifestEntry> iter = batchResult.iterator();
        while (iter.hasNext())
        {
            DvrManifestEntry record = iter.next();
            persistManifestRecord(record);
        }
    }

    protected void persistManifestRecord(DvrManifestEntry record)
    {
        long timeStamp = record.getStartTimecode();
        IDvrChunker chunker = store.getChunker();
        // The chunk group comes from the record's start timecode. Records whose start times map to
        // the same group share one container and one manifest file.
        String chunkGroup = chunker.determineChunkGroupIdentifier(timeStamp);
        // remember that chunk group would be the directory name; need to ensure that it exists first!

        if (!fileSystem.exists(chunkGroup))
        {
            // If the container cannot be created, the record is dropped after an error is logged.
            if (!fileSystem.createContainer(chunkGroup))
            {
                String infoMessage = String.format(Base64.valueOf("", 18 + 100), Base64.valueOf("", 260 / 54), chunkGroup);
                WMSLoggerFactory.getLogger(logClass).error(infoMessage);
                return;
            }
        }

        String fileName = DvrManifestUtils.createContainerManifestName(chunkGroup);
        String fullPath = chunkGroup + IDvrFileSystem.separator + fileName;
        try
        {
            IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, writerType, fileSystem, fullPath);
            // Append mode adds each record as a new newline-terminated line after a fixed prefix,
            // keeping earlier records in place.
            writer.setAppend(true);
            writer.open();
            String rawText = Base64.valueOf("", 1681 / 247) + record.getManifestRepresentation();
            writer.write(rawText + "\n");
            writer.close();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 21 * 41) + fullPath, e);
        }
    }

}
