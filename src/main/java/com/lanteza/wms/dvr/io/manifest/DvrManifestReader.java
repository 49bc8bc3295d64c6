/*
 * Rebuilds the in-memory DVR manifest from storage. It loads the primary manifest first and then,
 * for each container the file system lists, parses that container's entry holders. Each holder
 * becomes a typed manifest entry chosen by its type, and each container's entries are added as one
 * batch. Afterwards it may purge old entries, depending on two primary-manifest properties. Set
 * the verification flag before calling loadManifestFromFileSystem, and read the results through
 * the getters after it returns.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader
{
	
	private static final Class<DvrManifestReader> loggerClass = DvrManifestReader.class;

	
	private IDvrFileSystem fileSystem = null;
    private IApplicationInstance appInstance = null;

    /**
     * Each load replaces this object, so a reference taken from getManifest before a load still
     * points to the old manifest.
     */
    private IDvrManifest manifest = new DvrInternalManifest();
    private DvrManifestHolder mainManifest = null;

    
    /**
     * When true, metadata and chunk entries whose artifact file is missing are left out of the
     * manifest.
     */
    private boolean verifyArtifactExists = true;  
    
    public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
    {
    	this.fileSystem = fileSystem;
    	this.appInstance = appInstance;
    }
    

    public IDvrManifest getManifest()
    {
    	return this.manifest;
    }

    public DvrManifestHolder getMainManifestInfo()
    {
    	return this.mainManifest;
    }

    public void setVerifyArtifactExistenceOnLoad(boolean state)
    {
    	verifyArtifactExists = state;
    }
    
    /**
     * Returns true only when the primary manifest was found and no exception escaped. After an
     * exception the manifest may hold the batches added so far, and false is returned.
     */
    public boolean loadManifestFromFileSystem()
    {
    	boolean rval = false;
    	
    	manifest = new DvrInternalManifest();

    	mainManifest = null;
    	try
    	{
    		DvrPrimaryManifestParser mainManifestParser = new DvrPrimaryManifestParser(appInstance, fileSystem);
    		mainManifest = mainManifestParser.retrieveManifest();
    		if (mainManifest != null)
    		{
    			DvrManifestContainerParser parser = new DvrManifestContainerParser(appInstance, fileSystem);
    			String[] allcontainers = fileSystem.listContainers();
    			// A null or empty container list still returns true, with an empty manifest.
    			if (allcontainers != null && allcontainers.length > 0)
    			{
		    		for (int i=0; i < allcontainers.length; i++)
		    		{
		    			String containerName = allcontainers[i];
		    			
		    			List<DvrEntryHolder> holderList = parser.retrieveContainerManifest(containerName);
		    			if (holderList != null)
		    			{
		    				List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		    				for (DvrEntryHolder holder : holderList)
		    				{
		    					DvrManifestEntry entry = null;
		    					MediaCodecInfoAudio mediaInfoAudio = null;
		    					MediaCodecInfoVideo mediaInfoVideo = null;
		    							    					
		    					// Type 0 builds a metadata entry, the audio, video and data
		    					// content types build chunk entries, 999 builds a codec entry and
		    					// 998 builds a time-map entry. Any other type is logged and
		    					// skipped.
		    					switch (holder.type)
		    					{
		    						case 0:		    				
		    							if (verifyArtifactExists)
		    							{
		    								// This break only leaves the switch, so entry stays
		    								// null and the check below drops the holder.
		    								if (doesArtifactExist(containerName, holder.path) == false)
				    						{
				    							break;
				    						}
		    							}
		    							DvrChunkArtifact artifact0 = new DvrChunkArtifact(containerName, holder.path, holder.size);
		    							byte[] metaBuff0 = Base64.decode(holder.metadata);
		    							entry = new DvrManifestOnMetadataEntry(holder.index, holder.start, holder.packetTime, holder.utcTime, artifact0, metaBuff0);
		    							break;
		    							
		    						case IVHost.CONTENTTYPE_AUDIO:
		    						case IVHost.CONTENTTYPE_VIDEO:
		    						case IVHost.CONTENTTYPE_DATA:
		    							if (verifyArtifactExists)
		    							{
		    								if (doesArtifactExist(containerName, holder.path) == false)
			    							{
			    						        break;
			    							}
		    							}
		    							DvrChunkArtifact artifact = new DvrChunkArtifact(containerName, holder.path, holder.size);
		    							entry = new DvrManifestChunkEntry(holder.type, holder.index, holder.start, holder.stop, holder.packetTime, holder.utcTime, artifact);
		    							// Encryption info is attached only when the holder has the
		    							// attribute.
		    							if (holder.encBase64 != null)
		    							{
		    								DvrEncryptionInfoHolder encholder = new DvrEncryptionInfoHolder();
		    								encholder.deserializeBase64(holder.encBase64);
		    								((DvrManifestChunkEntry)entry).setEncryptions(encholder);
		    							}
		    							break;
		    						case 999:
		    							byte[] audioCodecBuff = Base64.decode(holder.audioCodec);
		    							// A codec object is built only from a non-empty buffer;
		    							// otherwise null is passed for that side.
		    							if (audioCodecBuff != null && audioCodecBuff.length > 0)
		    							{
		    								mediaInfoAudio = new MediaCodecInfoAudio();
		    								mediaInfoAudio.deserialize(audioCodecBuff, 0, audioCodecBuff.length);
		    							}
						
		    							byte[] videoCodecBuff = Base64.decode(holder.videoCodec);
		    							if (videoCodecBuff != null && videoCodecBuff.length > 0)
		    							{
		    								mediaInfoVideo = new MediaCodecInfoVideo();
		    								mediaInfoVideo.deserialize(videoCodecBuff, 0, videoCodecBuff.length);
		    							}
		    							
		    							entry = new DvrManifestCodecEntry(holder.index, holder.start, holder.packetTime, holder.utcTime, mediaInfoAudio, mediaInfoVideo);
		    							break;
		    						case 998:
		    							TimeMapRecord timeMapRecord = new TimeMapRecord(holder.dvrTime, holder.packetTime, holder.utcTime, holder.name);
		    							entry = new DvrManifestTimeMapEntry(holder.index, holder.chunkIndex, holder.start, holder.packetTime, holder.utcTime, timeMapRecord);
		    							break;
		    						default:
		    							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 54)+holder);
		    							break;
		    					}
		    					
		    		    		
		    					if (entry != null)
		    					{
		    						entryList.add(entry);
		    					}
		    				}
		    				
		    				// Containers are added in the order listContainers returns them, one
		    				// batch each.
		    				manifest.addToManifest(entryList);
		    			}
		    			
		    		}
    			}
		    	
		    	// now we need to time out the manifest based on nPurgeIntervalSeconds
		    	
				long nPurgeIntervalSeconds = mainManifest.getPropertyLong(Base64.valueOf("", 2205), 0);
				// Purging runs only when both values are positive and differ by more than 10000.
				// For example, 3600 and 20000 differ by 16400, so entries selected by
				// getEntriesToPurge(3600) are removed, while 3600 and 5000 differ by 1400, so
				// nothing is purged.
				if (nPurgeIntervalSeconds > 0)
				{
					long nPurgeThresholdSeconds = mainManifest.getPropertyLong(Base64.valueOf("", 3), 0);
					if (nPurgeThresholdSeconds > 0)
					{
						long nDiff = Math.abs(nPurgeThresholdSeconds - nPurgeIntervalSeconds);
						if (nDiff > 10000)
						{
							DvrManifestEntryRangeGroup removeList = this.manifest.getEntriesToPurge(nPurgeIntervalSeconds);
							this.manifest.purgeEntries(removeList);
						}
					}					
				}
				
		    	
		    	rval = true;
    		}
		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(33*15, ""), Base64.valueOf("", 97)), e);
			e.printStackTrace();
        }

		return rval;
    }

	
    /**
     * Returns false when no file system is set, so with verification on, every metadata and chunk
     * entry is dropped.
     */
    protected boolean doesArtifactExist(String containerId, String artifactPath)
    {
    	boolean bRet = false;
    	if (fileSystem != null)
    	{
    		bRet = fileSystem.exists(containerId, artifactPath);
    	}
    	
    	return bRet;
    }
    
}
