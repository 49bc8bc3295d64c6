package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * VerimatrixStreamToResourceMapper class: This class maps a stream name to the Verimatrix resource used for encrypting the media stream. It loads a
 * map file with the stream name and its start time, position count and stream index, and reloads it when the file changes.
 */

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
    protected String mapPath = null;
    protected IApplicationInstance appInstance = null;
    protected Object lock = new Object();
    protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
    protected long mapFileLastModDate = -1L;
    protected long mapFileLastSize = -1L;
    protected String delimiter = "";

    /**
     * Holds one entry of the map file
     */
    class ResourceHolder
    {
        String streamName = null;
        long startTime = -1L;
        long positionCount = -1L;
        int streamIndex = -1;
    }

    /**
     * Parses the properties of one map file entry
     * 
     * @param propsStr
     * @return the parsed entry
     */
    public ResourceHolder parseResource(String propsStr)
    {
        ResourceHolder resourceHolder = new ResourceHolder();
        String propsStrTrim = propsStr.trim();
        if (propsStrTrim.startsWith(""))
            propsStrTrim = propsStrTrim.substring(1);
        if (propsStrTrim.endsWith(""))
            propsStrTrim = propsStrTrim.substring(0, propsStrTrim.length() - 1);

        String[] nameValuePairs = propsStrTrim.split("");
        for (int i = 0; i < nameValuePairs.length; i++)
        {
            String nameValuePair = nameValuePairs[i].trim();
            if (nameValuePair.length() <= 0)
                continue;

            int equalOffset = nameValuePair.indexOf("");
            if (equalOffset < 0)
                continue;

            String name = nameValuePair.substring(0, equalOffset).trim();
            String value = nameValuePair.substring(equalOffset + 1).trim();

            if (name.equalsIgnoreCase(FileChunk.getChars(-54 - -5, "")))
            {
                long v = -1;
                try
                {
                    v = Long.parseLong(value);
                }
                catch (Exception e)
                {
                }
                resourceHolder.startTime = v;
            }
            else if (name.equalsIgnoreCase(Base64.valueOf("", 47 * 25)))
            {
                long v = -1;
                try
                {
                    v = Long.parseLong(value);
                }
                catch (Exception e)
                {
                }
                resourceHolder.positionCount = v;
            }
            else if (name.equalsIgnoreCase(FileChunk.getChars(42 - 40, "")))
            {
                long v = -1;
                try
                {
                    v = Long.parseLong(value);
                }
                catch (Exception e)
                {
                }
                resourceHolder.streamIndex = (int) v;
            }
        }

        return resourceHolder;

    }

    public void loadMapFile()
    {
        Map<String, ResourceHolder> holderMap = new HashMap<String, ResourceHolder>();
        long mapFileLastModDateLoaded = -1;
        long mapFileLastSizeLoaded = -1;
        boolean fileLoaded = false;
        BufferedReader br = null;
        try
        {
            File f = new File(mapPath);
            if (!f.exists())
            {
                WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.getChars(113 - 39, "") + mapPath + Base64.valueOf("", -10 - 6));
            }
            else
            {
                br = new BufferedReader(new FileReader(f));
                String line = null;
                while ((line = br.readLine()) != null)
                {
                    line = line.trim();
                    if (line.startsWith("") || line.length() == 0)
                        continue;

                    String streamName = null;
                    String propsStr = null;

                    int delimitOffset = line.indexOf(delimiter);
                    if (delimitOffset >= 0)
                    {
                        streamName = line.substring(0, delimitOffset).trim();
                        propsStr = line.substring(delimitOffset + 1).trim();
                    }

                    if (streamName == null || propsStr == null)
                        continue;

                    ResourceHolder resourceHolder = parseResource(propsStr);
                    resourceHolder.streamName = streamName;

                    if (resourceHolder.startTime > 0)
                        holderMap.put(streamName, resourceHolder);
                    else
                        WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.valueOf("", 33 + 62) + streamName);

                }

                br.close();
                br = null;

                mapFileLastModDateLoaded = f.lastModified();
                mapFileLastSizeLoaded = f.length();
                fileLoaded = true;

            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(FileChunk.getChars(7 - 26, "") + e.toString());
            e.printStackTrace();
        }
        try
        {
            if (br != null)
                br.close();
            br = null;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.valueOf("", 79 - 43) + e.toString());
        }

        if (fileLoaded)
        {
            int size = 0;
            synchronized (lock)
            {
                map.clear();
                map.putAll(holderMap);
                if (mapFileLastModDateLoaded > 0)
                {
                    mapFileLastModDate = mapFileLastModDateLoaded;
                    mapFileLastSize = mapFileLastSizeLoaded;
                }
                size = map.size();
            }

            WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(FileChunk.getChars(91 + 81, "") + size);
        }
    }

    public boolean mapFileChanged()
    {
        long fileLastModDate = -1;
        long fileLastSize = -1;
        try
        {
            File f = new File(mapPath);
            if (f.exists())
            {
                fileLastModDate = f.lastModified();
                fileLastSize = f.length();
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(Base64.valueOf("", 1393 / 210) + e.toString());
        }
        if ((fileLastModDate > 0 && fileLastModDate != mapFileLastModDate) || (fileLastSize > 0 && fileLastSize != mapFileLastSize))
            return true;
        return false;
    }


    /**
     * Stores the application instance and loads the map file.
     * 
     * @param appInstance
     */
    public void init(IApplicationInstance appInstance)
    {
        this.appInstance = appInstance;
        loadMapFile();
    }
    
    /**
     * Set the delimiter between the stream name and its properties in the map file.
     * 
     * @param delimiter
     */
    public void setDelimiter(String delimiter)
    {
        this.delimiter = delimiter;
    }

    /**
     * Get the path for the mapping file.
     * 
     * @return String of file path.
     */
    public String getMapPath()
    {
        return mapPath;
    }

    /**
     * Set the file path for the mapping file to be used.
     * 
     * @param mapPath
     */
    public void setMapPath(String mapPath)
    {
        this.mapPath = mapPath;
    }

    /**
     * streamToResource method returns the mapping of the stream from the mapping file. The HTTP session is not used.
     * 
     * @param streamName
     * @param httpSession
     * @return VerimatrixResourceToStream
	 * @see VerimatrixResourceToStream
     * @see HTTPStreamerSessionCupertino
     */
    public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
    {
        return streamToResource(streamName);
    }

    /**
     * streamToResource method returns the mapping of the stream from the mapping file. The packetizer is not used.
     * 
     * @param streamName
     * @param liveStreamPacketizer
     * @return VerimatrixResourceToStream
     * @see VerimatrixResourceToStream
     * @see ILiveStreamPacketizer
     */
    public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
    {
        return streamToResource(streamName);
    }

    /**
     * streamToResource method returns the mapping of the stream from the mapping file, reloading the file if it changed.
     * 
     * @param streamName
     * @return VerimatrixResourceToStream, or null if the stream is not mapped
     */
    public VerimatrixResourceToStream streamToResource(String streamName)
    {
        if (mapFileChanged())
            loadMapFile();

        ResourceHolder v = null;
        synchronized (lock)
        {
            v = map.get(streamName);
        }

        VerimatrixResourceToStream result = null;
        if (v != null)
        {
            result = new VerimatrixResourceToStream();
            result.streamName = v.streamName;
            ((VerimatrixResource) result).resourceId = v.startTime;
            if (v.positionCount >= 0)
                result.positionCount = v.positionCount;
            if (v.streamIndex >= 0)
                result.streamIndex = v.streamIndex;
        }
        
        return result;

    }

}
