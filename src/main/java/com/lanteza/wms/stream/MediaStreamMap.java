/*
 * Keeps the registry of media streams for one application instance, together with the state
 * attached to them: published names, name groups, live packetizers, DVR recorders and license
 * holders. Each stream is stored under a 64-bit key whose high 32 bits hold the owning client or
 * net-connection id and whose low bits hold the stream id. The getNextStreamIndex methods reserve
 * a key by storing a null placeholder, the getStream methods with create set fill that key, and
 * destroyStream removes it along with its licenses. streamLock guards the stream and license maps
 * and streamNamesLock guards names and name groups, while packetizers, recorders and listeners are
 * guarded by synchronizing on their own collections. Lifecycle events go to module hooks and
 * registered listeners, and status or data messages are queued on the clients that are playing.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
	private static final Class<MediaStreamMap> logClass = MediaStreamMap.class;
	
	public static final int MAXSTREAMINDEX = 65536;
	/**
	 * Keys combine the stream id with the owner id shifted left 32 bits; for example, client 5
	 * with stream 3 gives 5 × 2^32 + 3 = 21474836483. A null value marks an index that
	 * getNextStreamIndex has reserved but no stream has filled yet.
	 */
	protected Map<Long,IMediaStream> streams = new HashMap<Long,IMediaStream>();
	/**
	 * Maps a published name to the stream that currently holds it. setStreamName overwrites any
	 * earlier entry, so the last caller wins. Guarded by streamNamesLock.
	 */
	protected Map<String,IMediaStream> streamNames = new HashMap<String,IMediaStream>();
	/**
	 * Per-stream license holders, keyed by stream key and then by license type. Guarded by
	 * streamLock and handed to releaseLicenses when destroyStream drops the stream key.
	 */
	protected Map<Long,Map<Integer,LicenseHolder>> streamLicenses = new HashMap<Long,Map<Integer,LicenseHolder>>();
	/**
	 * The same per-type holders for packetizers, keyed by the packetizer object itself and
	 * released in removeLiveStreamPacketizer.
	 */
	protected Map<ILiveStreamPacketizer,Map<Integer,LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer,Map<Integer,LicenseHolder>>();

	/**
	 * Reverse index from a stream name to every group that lists it. It stays null until
	 * initNameGroups runs on the first add or remove, so the readers below check it for null.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	/**
	 * All registered name groups, searched linearly by hash string, id or name. Created lazily
	 * like streamNameToGroup.
	 */
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next id to hand to a name group. It starts at 1 and is only ever incremented, so a removed
	 * group's id is not handed out again.
	 */
	protected long nameGroupId = 1L;

	/**
	 * Guards streams, streamLicenses and packetizerLicenses, which lets destroyStream remove a
	 * stream and its licenses in one step.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames, nameGroups, streamNameToGroup and nameGroupId.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();

	/**
	 * When null, stream creation and destruction skip the module hooks and listener notifications.
	 */
	protected IApplicationInstance appInstance = null;

	/**
	 * Guarded by its own monitor; the notify methods copy it before calling out.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();

	/**
	 * Counter for owner-less stream indexes; getNextStreamIndex() keeps only its low 16 bits.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();

	/**
	 * Keyed by buildPacketizerKey. The map itself is the monitor, and getLiveStreamPacketizerLock
	 * hands the same object to outside callers.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * Keyed by buildDvrRecorderKey and synchronized on itself, in the same way as
	 * liveStreamPacketizers.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
	
	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Exposes streamLock so outside code can coordinate with the stream and license maps held
	 * here.
	 */
	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}

	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}

	/**
	 * Returns a snapshot of the published names taken under the read lock. It stays null only if
	 * the copy threw.
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> list = null;
		streamNamesLock.readLock().lock();
		try
		{

			list = new ArrayList<String>(streamNames.keySet());

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					FileChunk.getChars(53 * 53, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return list;
	}
	
	/**
	 * Returns a copy of every filled stream. Keys reserved by getNextStreamIndex hold null and are
	 * stripped out before the copy is returned.
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> list = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			list.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(
					Base64.valueOf("", 36 + 39) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		// Walks backward so that remove(i) does not shift entries that have not been checked yet.
		for(int i = list.size() -1; i >= 0; i--)
		{
			if (list.get(i) == null)
				list.remove(i);
		}

		return list;
	}
	
	/**
	 * Passes create as false, so this overload never creates a stream.
	 */
	public IMediaStream getStream(IClient client, int streamid)
	{
		return getStream(client, streamid, false);
	}
	
	/**
	 * Looks up by the bare stream id with no owner bits, which is the same key space that
	 * getNextStreamIndex() and removeStream(int) use. If the id is absent, a stream of the given
	 * type is created and stored.
	 */
	public IMediaStream getStreamClientless(int streamid, String streamType)
	{
		IMediaStream stream = null;
		
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamid));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", 564 / 132) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		// Checking and inserting use separate lock acquisitions; the put replaces any null
		// placeholder reserved for this id.
		if (stream == null)
		{
			stream = MediaStreamFactory.createStream(streamType, this, streamid);

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamid), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(57 * 63, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// Module hooks fire first and listeners second, and both are skipped when there is no
			// application instance.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}

		return stream;
	}

	/**
	 * Finds, and optionally creates, the stream with the given id for a client. The key adds the
	 * client id shifted into the high 32 bits; a null client leaves just the bare id.
	 */
	public IMediaStream getStream(IClient client, int streamid, boolean create)
	{
		IMediaStream stream = null;
		long streamIdlong = streamid;
		if (client != null)
			streamIdlong += ((long) client.getClientId()) << 32;
		
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamIdlong));

			// When create is false, the result is taken from the client's own stream cache for
			// that key and replaces the shared-map lookup. The cache's monitor is held while it is
			// read.
			if (!create)
			{
				Map streamCache = ((Client) client).getStreamCache();
				synchronized (streamCache)
				{
					stream = (IMediaStream) streamCache.get(new Long(streamIdlong));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(32 + 38, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		if (stream == null && create)
		{
			// The default type applies unless the client reports a stream type of its own.
			String streamType = Base64.valueOf("", 1382 / 199);
			String clientStreamType = client != null ? client.getStreamType() : null;
			if (clientStreamType != null)
				streamType = clientStreamType;
			
			stream = MediaStreamFactory.createStream(streamType, this, streamid);

			streamLock.writeLock().lock();
			try
			{
				// This overwrites any null placeholder that getNextStreamIndex(IClient) reserved
				// for the same key.
				streams.put(new Long(streamIdlong), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(127 + 20, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			// Client settings are copied onto the new stream before it is registered. It is then
			// cached under the same key so that removeStream(IClient, int) can evict it.
			if (client != null)
			{
				stream.setBufferTime(client.getBufferTime());
				stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
				((Client)client).registerStream(stream);
				stream.setClient(client);
				
				Map streamCache = ((Client) client).getStreamCache();
				synchronized (streamCache)
				{
					streamCache.put(new Long(streamIdlong), stream);
				}
			}

			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}

		return stream;
	}

	public IMediaStream getStream(INetConnection nc, int streamid)
	{
		return getStream(nc, streamid, false);
	}

	/**
	 * Net-connection variant. The key's high bits come from the connection id, and when creating,
	 * the stream type comes from the connection.
	 */
	public IMediaStream getStream(INetConnection nc, int streamid, boolean create)
	{
		IMediaStream stream = null;
		long streamIdlong = streamid;
		if (nc != null)
			streamIdlong += ((long) nc.getNetConnectionId()) << 32;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamIdlong));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(116 + 72, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}


		if (stream == null && create)
		{
			if (nc != null)
			{
				String streamType = FileChunk.getChars(268 / 44, "");
				String clientStreamType = nc.getStreamType();
				if (clientStreamType != null)
					streamType = clientStreamType;
				
				stream = MediaStreamFactory.createStream(streamType, this, streamid);
			}
			else
			{
				// With no connection, the stream class is loaded reflectively from a configured
				// name. Exceptions from loading are swallowed here.
				try
				{
					String classname = Base64.valueOf("", 712 / 220);
					Class cl = Class.forName(classname);
					if (cl != null)
					{
						stream = (IMediaStream) cl.newInstance();
					}
				}
				catch (Exception e)
				{
					
				}
				stream.setSrc(streamid);				
			}
			
			

			streamLock.writeLock().lock();
			try
			{

				streams.put(new Long(streamIdlong), stream);
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", 119 - 76) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// This path calls only the module onStreamCreate hook; it does not call
			// notifyMediaStreamCreate for the registered listeners.
			if (nc != null)
				nc.registerStream(stream);

			if (appInstance != null)
				appInstance.getModFunctions().onStreamCreate(stream);
		}

		return stream;
	}

	/**
	 * Returns whatever stream setStreamName last stored under the name, or null.
	 */
	public IMediaStream getStream(String name)
	{
		IMediaStream stream = null;
	
		streamNamesLock.readLock().lock();
		try
		{
			stream = streamNames.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(43 - 26, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return stream;
	}

	/**
	 * Replaces any previous holder of the name without checking it.
	 */
	public void setStreamName(IMediaStream stream, String name)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.put(name, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", -29 - 21) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
	
	/**
	 * Removes the name no matter which stream holds it; the two-argument overload removes it only
	 * for the current holder.
	 */
	public void clearStreamName(String name)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", 57 * 35) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Rebuilds a stream's map key from its src and its client id. A stream without a client maps
	 * to its bare src, so src 7 gives 7.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long streamIndex = stream.getSrc();
		IClient client = stream.getClient();
		if (client != null)
			streamIndex += ((long) client.getClientId()) << 32;
		return streamIndex;
	}
	
	/**
	 * Removes the name only if it still points to a stream with the same key. A stream that lost
	 * the name to a newer publisher therefore cannot erase the newer entry.
	 */
	public void clearStreamName(String name, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream istream = streamNames.get(name);
			if (istream != null)
			{
				if (streamToIndex(stream) == streamToIndex(istream))
					streamNames.remove(name);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", -37 - 7) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
	
	/**
	 * Probes ids upward from 1 under this connection's high bits and reserves the first free one.
	 * For example, with 1 and 2 taken it returns 3.
	 */
	public int getNextStreamIndex(INetConnection nc)
	{
		int streamId = 0;

		boolean found = false;
		while (!found)
		{
			streamId++;

			long streamIdlong = streamId;
			streamIdlong += ((long) nc.getNetConnectionId()) << 32;
			Long streamIdLong = new Long(streamIdlong);

			// A cheap check under the read lock skips occupied ids without taking the write lock.
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(streamIdLong))
					streamIdLong = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(14 + 28, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (streamIdLong != null)
			{

				// Checks again under the write lock because another thread may have claimed the id
				// in between. Putting null reserves the id, so the same index is never returned
				// twice.
				streamLock.writeLock().lock();
				try
				{

					if (streams.containsKey(streamIdLong))
						streamIdLong = null;
					else
						streams.put(streamIdLong, null);

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", 11 - -49) + e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}

				if (streamIdLong != null)
					found = true;

			}
		}
		return streamId;
	}

	/**
	 * The same probe-and-reserve loop, keyed by the client id instead of the connection id.
	 */
	public int getNextStreamIndex(IClient client)
	{
		int streamId = 0;

		boolean found = false;
		while (!found)
		{
			streamId++;

			long streamIdlong = streamId;
			streamIdlong += ((long) client.getClientId()) << 32;
			Long streamIdLong = new Long(streamIdlong);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(streamIdLong))
					streamIdLong = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(39 - 21, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (streamIdLong != null)
			{

				streamLock.writeLock().lock();
				try
				{

					if (streams.containsKey(streamIdLong))
						streamIdLong = null;
					else
						streams.put(streamIdLong, null);

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(105 - 45, "") + e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}

				if (streamIdLong != null)
					found = true;

			}
		}

		return streamId;
	}
	
	/**
	 * Allocates owner-less ids from the shared counter rather than probing from 1. The mask keeps
	 * values from 1 to 65535: after 65535 the counter gives 65536 & 0xFFFF = 0, which is skipped,
	 * and the next id is 1.
	 */
	public int getNextStreamIndex()
	{
		int streamId = 0;

		boolean found = false;
		while (!found)
		{
			streamId = (int) (0x000000000000FFFFL & nextStreamId.incrementAndGet());

			if (streamId == 0)
				continue;
			
			long streamIdlong = streamId;
			Long streamIdLong = new Long(streamIdlong);

			streamLock.readLock().lock();
			try
			{
				// Ids still in use from an earlier pass are skipped by the same read-then-write
				// double check used in the other overloads.
				if (streams.containsKey(streamIdLong))
					streamIdLong = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(8 + 89, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (streamIdLong != null)
			{

				streamLock.writeLock().lock();
				try
				{

					if (streams.containsKey(streamIdLong))
						streamIdLong = null;
					else
						streams.put(streamIdLong, null);

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(-58 - -11, "") + e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}

				if (streamIdLong != null)
					found = true;

			}
		}
		
		return streamId;
	}


	/**
	 * The count includes reserved null placeholders, so it can be larger than getStreams().size().
	 */
	public int getCount()
	{
		int count = 0;

		streamLock.readLock().lock();
		try
		{
			count = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", 387 / 83) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Rebuilds the connection-scoped key and hands it to destroyStream, which does all of the
	 * cleanup.
	 */
	public void removeStream(INetConnection nc, int streamid)
	{
		long streamIdlong = streamid;
		streamIdlong += ((long) nc.getNetConnectionId()) << 32;
		destroyStream(streamIdlong, FileChunk.getChars(41 * 27, ""));
	}
	
	/**
	 * Evicts the stream from the client's cache first, so later non-create lookups through
	 * getStream(IClient, int) stop finding it.
	 */
	public void removeStream(IClient client, int streamid)
	{
		long streamIdlong = streamid;
		streamIdlong += ((long)client.getClientId()) << 32;

		Map streamCache = ((Client)client).getStreamCache();
		synchronized(streamCache)
		{
			streamCache.remove(new Long(streamIdlong));
		}
		
		destroyStream(streamIdlong, FileChunk.getChars(27 + 119, ""));
	}
	
	public void removeStream(int streamid)
	{
		long streamIdlong = streamid;
		destroyStream(streamIdlong, Base64.valueOf("", 17 + 106));
	}

	/**
	 * Shuts down and removes one stream key; the msg argument only labels the warning logged when
	 * the key is empty.
	 */
	private final void destroyStream(long streamid, String msg)
	{
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try
		{

			stream = streams.get(new Long(streamid));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", 75 + 51) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream != null)
		{
			// Hooks and listeners run before shutdown, so they see the stream before it stops.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}
			
			stream.shutdown();
		}
		else
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.valueOf("", 47 * 19) + msg + FileChunk.getChars(11 * 29, "") + streamid);

		Map licenses = null;
		Long streamidlong = new Long(streamid);
		// The stream and its licenses leave under one write lock. Because addLicense checks the
		// stream under the same lock, no new holder can attach after this point.
		streamLock.writeLock().lock();
		try
		{
			streams.remove(streamidlong);
			licenses = streamLicenses.remove(streamidlong);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(455 / 72, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Licenses are released after the lock is dropped, so the license-counter work does not
		// hold up stream lookups.
		if (licenses != null)
			releaseLicenses(licenses);

		// Takes the stream out of the owning client's registered, play and publish lists and
		// unregisters it from its net connection.
		if (stream != null)
		{
			Client client = (Client) stream.getClient();
			if (client != null)
			{
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}

			INetConnection nc = stream.getNetConnection();
			if (nc != null)
				nc.unregisterStream(stream);
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, Base64.valueOf("", -40 - -14), "", 200, stream.getSrc()+"");
		}
	}

	/**
	 * Falls back to a fixed string when there is no application instance.
	 */
	public String getAppName()
	{
		return appInstance != null ? appInstance.getApplication().getName() : FileChunk.getChars(33 * 35, "");
	}

	public String getAppInstanceName()
	{
		return appInstance != null ? appInstance.getName() : Base64.valueOf("", 39 * 29);
	}

	public IVHost getVHost()
	{
		return appInstance != null ? appInstance.getVHost() : null;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Sends the unpublish notice only when this stream is still the one registered under its name,
	 * by comparing the two keys from streamToIndex.
	 */
	public void notifyPlayUnpublish(IMediaStream stream)
	{
		Boolean notify = false;

		String streamName = stream.getName();
		IMediaStream istream = null;
		streamNamesLock.readLock().lock();
		try
		{
			istream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(109 - 18, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		if (istream != null)
		{
			notify = streamToIndex(istream) == streamToIndex(stream);
		}

		if (notify)
		{
			notifyPlayUnpublish(streamName);
		}
	}

	/**
	 * Takes a snapshot of the streams under the read lock and filters it outside the lock.
	 * Reserved null entries are skipped, and only play streams whose name matches exactly are
	 * kept.
	 */
	private final List<IMediaStream> getPlayStreams(String streamName)
	{
		List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
		
		List<IMediaStream> tempStreams = new ArrayList<IMediaStream>();

		streamLock.readLock().lock();
		try
		{
			tempStreams.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", 41 * 21) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		for (IMediaStream stream : tempStreams)
		{
			if (stream != null)
			{
				if (stream.isPlay())
				{
					if (stream.getName().equals(streamName))
					{
						playStreams.add(stream);
					}
				}
			}
		}
		
		tempStreams.clear();
		tempStreams = null;
		
		return playStreams;
	}
	
	public void notifyPlayUnpublish(String streamName)
	{
		// loop over all active streams and check if any client should be
		// notified
		List<IMediaStream> streamList = getPlayStreams(streamName);
		for (IMediaStream stream : streamList)
		{
			// The player is reset even when the client is missing or disconnected.
			IMediaStreamPlay streamPlay = stream.getPlayer();
			if(streamPlay != null)
				streamPlay.resetNoLookup();
			
			IClient client = stream.getClient();
			if (client == null)
				continue;

			// The client id is sent as an AMF number, which is why it is widened to double.
			double csid = client.getClientId();
			// The status message is appended to the client's response queue, not written directly,
			// and only connected clients get one.
			if (client.isConnected())
			{
				ResponseFunction resp = new ResponseFunction(client, stream.getRespAMFDataObj());
				resp.createDefaultMessage(Base64.valueOf("", 181 / 37), 0.0);
				resp.setSrc(stream.getSrc());
				
				String message = Base64.valueOf("", 120 - 59);
				AMFDataObj statusObj = null;
				statusObj = new AMFDataObj();
				statusObj.put(FileChunk.getChars(-45 - 50, ""), new AMFDataItem(FileChunk.getChars(47 + 20, "")));
				statusObj.put(FileChunk.getChars(118 - 24, ""), new AMFDataItem(message));
				statusObj.put(FileChunk.getChars(9 * 3, ""), new AMFDataItem(streamName + FileChunk.getChars(-24 + 34, "")));
				statusObj.put(FileChunk.getChars(947 / 189, ""), new AMFDataItem(csid));
				resp.addBody(statusObj);
				((Client) client).getRespFunctions().add(resp);
			}
		}
	}

	/**
	 * Returns the lowest object encoding among clients playing this stream's name, using -1 as the
	 * "none seen yet" marker. For example, players reporting 3 and 0 give 0, and with no players
	 * the result also falls back to 0.
	 */
	public int broadcastGetObjectEncoding(IMediaStream stream)
	{
		int objectEncoding = -1;

		List<IMediaStream> streamList = getPlayStreams(stream.getName());
		for (IMediaStream playStream : streamList)
		{
			IClient playClient = playStream.getClient();
			if (playClient == null)
				continue;

			int clientEncoding = playClient.getObjectEncoding();

			if (objectEncoding == -1)
			{
				objectEncoding = clientEncoding;
			}
			else
			{
				if (clientEncoding < objectEncoding)
				{
					objectEncoding = clientEncoding;
				}
			}
		}

		if (objectEncoding == -1)
		{
			objectEncoding = 0;
		}

		return objectEncoding;
	}

	/**
	 * Queues a copy of a data message for every connected player of the publishing stream's name,
	 * stamped with that player's src and the given timestamp.
	 */
	public void broadcasePlayMessage(IMediaStream stream, long ts, ByteBuffer inBuff, int msgType)
	{
		List<IMediaStream> streamList = getPlayStreams(stream.getName());
		for (IMediaStream playStream : streamList)
		{
			IClient playClient = playStream.getClient();

			if (playClient == null || !playClient.isConnected())
				continue;

			ResponseFunction f = new ResponseFunction(playClient, playStream.getRespAMFDataObj());
			f.createBroadcastMessage(inBuff);
			f.setSrc(playStream.getSrc());
			f.setTimecode(ts);
			// RTMP data message: 18 for AMF0, 15 for AMF3
			f.setType(msgType == 0 ? IVHost.CONTENTTYPE_DATA : 15);

			Client cli = (Client) playClient;
			cli.getRespFunctions().add(f);
		}
	}

	/**
	 * Resets every player of the newly published name with reset(true), then queues a status
	 * message on each connected client. The message details carry the publishing stream's name.
	 */
	public void notifyPlayPublish(IMediaStream stream)
	{
		List<IMediaStream> streamList = getPlayStreams(stream.getName());
		for (IMediaStream playStream : streamList)
		{
			IMediaStreamPlay streamPlay = playStream.getPlayer();
			if(streamPlay != null)
				streamPlay.reset(true);

			IClient playClient = playStream.getClient();
			if (playClient == null)
				continue;

			double csid = playClient.getClientId();
			if (playClient.isConnected())
			{
				ResponseFunction resp = new ResponseFunction(playClient, playStream.getRespAMFDataObj());
				resp.createDefaultMessage(FileChunk.getChars(-43 - -24, ""), 0.0);
				resp.setSrc(playStream.getSrc());

				String message = FileChunk.getChars(992 / 180, "");
				AMFDataObj statusObj = null;
				statusObj = new AMFDataObj();
				statusObj.put(Base64.valueOf("", 29 * 57), new AMFDataItem(FileChunk.getChars(-40 - -42, "")));
				statusObj.put(FileChunk.getChars(-18 - -52, ""), new AMFDataItem(message));
				statusObj.put(Base64.valueOf("", 93 - 33), new AMFDataItem(stream.getName() + FileChunk.getChars(562 / 157, "")));
				statusObj.put(Base64.valueOf("", 125 + 43), new AMFDataItem(csid));
				resp.addBody(statusObj);
				((Client) playClient).getRespFunctions().add(resp);
			}
		}
	}
	
	public void addMediaStreamListener(IMediaStreamNotify callback)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.add(callback);
		}
	}

	public void removeMediaStreamListener(IMediaStreamNotify callback)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.remove(callback);
		}
	}
	
	/**
	 * The listener list is copied under its monitor so that callbacks run without holding it and
	 * may add or remove listeners.
	 */
	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> mediaStreamListenersCopy = null;
		synchronized(mediaStreamListeners)
		{
			mediaStreamListenersCopy = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}

		for(IMediaStreamNotify callback : mediaStreamListenersCopy)
			callback.onMediaStreamCreate(stream);
	}

	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> mediaStreamListenersCopy = null;
		synchronized(mediaStreamListeners)
		{
			mediaStreamListenersCopy = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}

		for(IMediaStreamNotify callback : mediaStreamListenersCopy)
			callback.onMediaStreamDestroy(stream);
	}
	
	
	/**
	 * The packetizer name comes first and the stream name last, so every packetizer key for one
	 * stream shares the suffix that findPacketizerKeys matches on.
	 */
	private final String buildPacketizerKey(String streamName, String packetizerName)
	{
		return packetizerName + "" + streamName;
	}

	/**
	 * Takes a snapshot of the keys under the map's monitor and then keeps those ending in the
	 * stream name.
	 */
	private final List<String> findPacketizerKeys(String streamName)
	{
		List<String> keyList = new ArrayList<String>();		
		List<String> tempList = new ArrayList<String>();
		synchronized (liveStreamPacketizers)
		{
			tempList.addAll(liveStreamPacketizers.keySet());
		}	
		
		String streamNamePart = "" + streamName;

		for(String key : tempList)
		{
			if(key.endsWith(streamNamePart))
			{
				keyList.add(key);
			}
		}
		
		return keyList;
	}

	/**
	 * For each matching key, the text before the separator is taken as the packetizer name and
	 * passed to the two-argument removal.
	 */
	public void removeLiveStreamPacketizer(String streamName)
	{
		List<String> keyList = findPacketizerKeys(streamName);
		
		for(String key : keyList)
		{
			int namePos = key.indexOf("");
			String packetizerName;
			if (namePos < 0)
				continue;

			packetizerName = key.substring(0, namePos);
			removeLiveStreamPacketizer(streamName, packetizerName);
		}				
	}
		
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		String packetizerKey = null;
		ILiveStreamPacketizer liveStreamPacketizer = null;

		packetizerKey = buildPacketizerKey(streamName, packetizerName);
		synchronized (liveStreamPacketizers)
		{
			// Removing the entry under the monitor means that only one caller gets the packetizer
			// back and shuts it down.
			liveStreamPacketizer = liveStreamPacketizers.remove(packetizerKey);
		}

		if (liveStreamPacketizer != null)
		{
			// Listeners are told before shutdown. Ids from the shared generator are returned only
			// when positive, matching the ids that getLiveStreamPacketizer assigns.
			appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
			liveStreamPacketizer.shutdown();
			
			int streamPacketizerID = liveStreamPacketizer.getLiveStreamPacketizerId();
			if (streamPacketizerID > 0)
				Server.getInstance().getClientIdGenerator().releaseId(streamPacketizerID);						
			
			Map licenses = null;
			// Packetizer licenses share streamLock with stream licenses and are released after the
			// lock is dropped.
			streamLock.writeLock().lock();
			try
			{
				licenses = packetizerLicenses.remove(liveStreamPacketizer);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(51 * 63, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (licenses != null)
				releaseLicenses(licenses);
						
			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 210 / 33) + appInstance.getApplication().getName()+ "" + appInstance.getName() + "" + streamName + FileChunk.getChars(63 * 7, "") + packetizerName);			
		}

		return liveStreamPacketizer;
	}

	public Object getLiveStreamPacketizerLock()
	{
		return this.liveStreamPacketizers;
	}
	
	/**
	 * Returns the packetizer for this stream and packetizer name, optionally building it from the
	 * vhost's packetizer definition. Any failure during creation is logged and null is returned.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean createIfNotFound)
	{
		String packetizerKey = null;
		boolean isNew = false;
		ILiveStreamPacketizer liveStreamPacketizer = null;
		LiveStreamPacketizerItem packetizerItem = null;
		IApplicationInstance appInstance = this.getAppInstance();

		packetizerKey = buildPacketizerKey(streamName, packetizerName);					

		synchronized (liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.get(packetizerKey);
		}

		if (liveStreamPacketizer == null && createIfNotFound)
		{
			try
			{
				packetizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(513 / 168, "") + packetizerName + "" + streamName);
				}
				else
				{
					String packetizerClassName = packetizerItem.getBaseClass();
					Class<?> packetizerClass = Class.forName(packetizerClassName);
					if (packetizerClass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 1 + 99) + packetizerName + "" + streamName + FileChunk.getChars(50 + 2, "") + packetizerClassName);
					}
					else
					{
						// The instance and its id are created outside the monitor. The map is
						// checked again inside it, and a losing racer adopts the winner's
						// packetizer and returns its own id.
						liveStreamPacketizer = (ILiveStreamPacketizer) packetizerClass.newInstance();
						int liveStreamPacketizerID = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (liveStreamPacketizers)
						{
							ILiveStreamPacketizer existingPacketizer = liveStreamPacketizers.get(packetizerKey);
							if (existingPacketizer == null)
							{
								liveStreamPacketizers.put(packetizerKey, liveStreamPacketizer);
								liveStreamPacketizer.setLiveStreamPacketizerId(liveStreamPacketizerID);
								isNew = true;
							}
							else
							{
								liveStreamPacketizer = existingPacketizer;
								Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerID);
							}
						}

					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(-2 - 15, "") + packetizerName + "" + streamName + Base64.valueOf("", 17 + 40) + e.toString());
			}
		}

		// Only the thread that inserted the packetizer initializes it, outside the monitor: create
		// notice first, then init, then the init notice.
		if (isNew && liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
			liveStreamPacketizer.init(streamName, packetizerName, appInstance, packetizerItem);			
			appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
			
			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 39 - -24) + packetizerName + "" + streamName);			
		}

		return liveStreamPacketizer;
	}	
	
	/**
	 * Callers hold the names write lock; this lazily creates both group structures.
	 */
	private final void initNameGroups()
	{
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}
	
	/**
	 * Groups count as the same when their toHashString values are equal, found by linear search.
	 */
	private final MediaStreamMapGroup findNameGroup(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup foundGroup = null;
		
		if (nameGroups != null)
		{
			String groupHash = group.toHashString();
			for(MediaStreamMapGroup mapGroup : nameGroups)
			{
				if (groupHash.equals(mapGroup.toHashString()))
				{
					foundGroup = mapGroup;
					break;
				}
			}
		}
		
		return foundGroup; 
	}

	private final MediaStreamMapGroup findNameGroupById(int id)
	{
		MediaStreamMapGroup foundGroup = null;
		
		if (nameGroups != null)
		{
			for(MediaStreamMapGroup mapGroup : nameGroups)
			{
				if (id == mapGroup.getId())
				{
					foundGroup = mapGroup;
					break;
				}
			}
		}
		
		return foundGroup;
	}
	
	/**
	 * Returns the current counter and advances it under the names write lock, so concurrent
	 * callers get distinct ids; starting from 1, the first two calls return 1 and 2.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup addGroup)
	{
		long newId = -1;
		
		streamNamesLock.writeLock().lock();
		try
		{
			newId = nameGroupId;
			nameGroupId++;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", -6 - 15) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return newId;
	}
	
	/**
	 * Registers a group, replacing any group with an equal hash string. The group passed in is
	 * returned, not the one it replaced.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup addGroup)
	{
		MediaStreamMapGroup foundGroup = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			this.initNameGroups();
			foundGroup = this.findNameGroup(addGroup);
			if (foundGroup != null)
			{
				unindexNameGroup(foundGroup);
			}
			
			foundGroup = addGroup;
			
			// A negative id means unassigned, and the group takes the next value from the shared
			// counter.
			if (addGroup.getId() < 0)
			{
				addGroup.setId(this.nameGroupId);
				this.nameGroupId++;
			}
			
			nameGroups.add(addGroup);
			// Indexes each of the group's names; for example, a group with names a and b makes a
			// map to {group} and b map to {group}.
			for(String name : addGroup.getNames())
			{
				Set<MediaStreamMapGroup> namesets = streamNameToGroup.get(name);
				if (namesets == null)
				{
					namesets = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(name, namesets);
				}
				namesets.add(addGroup);
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(29 - 59, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return foundGroup;		
	}

	/**
	 * Callers hold the names write lock. Empty name sets are pruned so that getNameGroups(String)
	 * returns null for names left in no group.
	 */
	private final void unindexNameGroup(MediaStreamMapGroup unindexGroup)
	{
		nameGroups.remove(unindexGroup);
		for(String name : unindexGroup.getNames())
		{
			Set<MediaStreamMapGroup> namesets = streamNameToGroup.get(name);
			if (namesets == null)
				continue;
			namesets.remove(unindexGroup);
			if (namesets.size() <= 0)
				streamNameToGroup.remove(name);
		}
	}
	
	/**
	 * Both removal overloads return the group that was unindexed, or null when nothing matched.
	 */
	public MediaStreamMapGroup removeNameGroup(int groupId)
	{
		MediaStreamMapGroup foundGroup = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			this.initNameGroups();

			foundGroup = findNameGroupById(groupId);
			
			if (foundGroup != null)
			{
				unindexNameGroup(foundGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(27 * 51, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return foundGroup;		
	}
	
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup rmvGroup)
	{
		MediaStreamMapGroup foundGroup = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			this.initNameGroups();

			foundGroup = findNameGroup(rmvGroup);
			
			if (foundGroup != null)
			{
				unindexNameGroup(foundGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", -10 - -7) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return foundGroup;		
	}
	
	/**
	 * Returns a copy of the groups, or null if no group has ever been added or removed.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> list = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				list = new HashSet<MediaStreamMapGroup>();
				list.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(161 / 46, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return list;
	}
	
	/**
	 * Returns the first group whose name equals the argument; a null argument throws inside the
	 * try and is logged.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup foundGroup = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				for(MediaStreamMapGroup nameGroup : nameGroups)
				{
					if (groupName.equals(nameGroup.getName()))
					{
						foundGroup = nameGroup;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(53 - 9, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return foundGroup;
	}
	
	/**
	 * Returns a copy of the groups that contain the name, or null when it belongs to none.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String name)
	{
		Set<MediaStreamMapGroup> list = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> namesets = streamNameToGroup.get(name);
				if (namesets != null)
				{
					list = new HashSet<MediaStreamMapGroup>();
					list.addAll(namesets);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", 82 + 26) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return list;
	}

	/**
	 * Merges, through addNamesToSet, the names of every group containing this name into one set,
	 * so names shared by overlapping groups appear once. Returns null when the name is in no
	 * group.
	 */
	public Set<String> getNameGroupStreamNames(String name)
	{
		Set<String> list = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> namesets = streamNameToGroup.get(name);
				if (namesets != null)
				{
					if (list == null)
						list = new HashSet<String>();
					for(MediaStreamMapGroup namegroup : namesets)
					{
						namegroup.addNamesToSet(list);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(117 - 34, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return list;
	}
	
	/**
	 * Uses the same recorder-then-stream layout as packetizer keys, so findDvrRecorderKeys can
	 * match on the stream-name suffix.
	 */
	private final String buildDvrRecorderKey(String streamName, String dvrRecorderName)
	{
		return dvrRecorderName + "" + streamName;
	}

	/**
	 * Returns the recorder for this stream and recorder name, optionally built from the vhost's
	 * recorder definition. It follows the same race handling as getLiveStreamPacketizer;
	 * streamContext only labels the log lines.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String dvrRecorderName, boolean createIfNotFound)
	{
		String packetizerKey = null;
		boolean isNew = false;
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
		DvrRecorderItem recorderItem = null;
		IApplicationInstance appInstance = this.getAppInstance();
		String appInstanceName = dvrRecorderName + "";
		if (appInstance != null)
			appInstanceName = appInstance.getContextStr() + "";
		String streamContext = appInstanceName + streamName;
		
		packetizerKey = buildDvrRecorderKey(streamName, dvrRecorderName);					

		synchronized (dvrRecorders)
		{
			liveStreamDvrRecorder = dvrRecorders.get(packetizerKey);
		}

		if (liveStreamDvrRecorder == null && createIfNotFound)
		{
			try
			{
				recorderItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(dvrRecorderName);
				if (recorderItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 47 * 59) + streamContext);
				}
				else
				{
					String packetizerClassName = recorderItem.getBaseClass();
					Class<?> packetizerClass = Class.forName(packetizerClassName);
					if (packetizerClass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 884 / 254) + streamContext + Base64.valueOf("", 34 - 59) + packetizerClassName);
					}
					else
					{
						// A losing racer adopts the recorder already in the map and returns the id
						// it allocated to the generator.
						liveStreamDvrRecorder = (ILiveStreamDvrRecorder) packetizerClass.newInstance();
						
						int recorderId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (dvrRecorders)
						{
							ILiveStreamDvrRecorder existingPacketizer = dvrRecorders.get(packetizerKey);
							if (existingPacketizer == null)
							{
								dvrRecorders.put(packetizerKey, liveStreamDvrRecorder);
								liveStreamDvrRecorder.setDvrRecorderId(recorderId);
								isNew = true;
							}
							else
							{
								liveStreamDvrRecorder = existingPacketizer;
								Server.getInstance().getClientIdGenerator().releaseId(recorderId);
							}
						}

					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 47 - 54) + streamContext + Base64.valueOf("", 33 * 25) + e.toString());
			}
		}

		// Only the inserting thread initializes the recorder, outside the monitor, between the
		// create and init notices.
		if (isNew && liveStreamDvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
			liveStreamDvrRecorder.init(streamName, dvrRecorderName, appInstance, recorderItem);			
			appInstance.notifyLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
			
			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 458 / 91) + streamContext);			
		}

		return liveStreamDvrRecorder;
	}	

	/**
	 * Keys are snapshotted under the monitor and then filtered by stream-name suffix outside it.
	 */
	private final List<String> findDvrRecorderKeys(String streamName)
	{
		List<String> keyList = new ArrayList<String>();		
		List<String> tempList = new ArrayList<String>();
		synchronized (dvrRecorders)
		{
			tempList.addAll(dvrRecorders.keySet());
		}	
		
		String streamNamePart = "" + streamName;

		for(String key : tempList)
		{
			if(key.endsWith(streamNamePart))
			{
				keyList.add(key);
			}
		}
		
		return keyList;
	}

	/**
	 * Removes every recorder attached to the stream, recovering each recorder name from the text
	 * before the key's separator.
	 */
	public void removeDvrRecorder(String streamName)
	{
		List<String> keyList = findDvrRecorderKeys(streamName);
		
		for(String key : keyList)
		{
			int namePos = key.indexOf("");
			String packetizerName;
			if (namePos < 0)
				continue;

			packetizerName = key.substring(0, namePos);
			removeDvrRecorder(streamName, packetizerName);
		}				
	}
	
	/**
	 * The entry is removed under the monitor so that only one caller shuts the recorder down. The
	 * notice comes before shutdown and the log line after.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String dvrRecorderName)
	{
		String packetizerKey = null;
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;

		packetizerKey = buildDvrRecorderKey(streamName, dvrRecorderName);
		synchronized (dvrRecorders)
		{
			liveStreamDvrRecorder = dvrRecorders.remove(packetizerKey);
		}

		if (liveStreamDvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
			liveStreamDvrRecorder.shutdown();
			
			String appInstanceName = dvrRecorderName + "";
			if (appInstance != null)
				appInstanceName = appInstance.getContextStr() + "";
			String streamContext = appInstanceName + streamName;

			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 933 / 138) + streamContext + Base64.valueOf("", 97 - 11) + packetizerKey);			
		}

		return liveStreamDvrRecorder;
	}

	/**
	 * Returns a snapshot copy, so callers can iterate it without holding the map's monitor.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> liveStreamDvrRecorders = new ArrayList<ILiveStreamDvrRecorder>();
		
		try
		{
			synchronized (dvrRecorders)
			{
				liveStreamDvrRecorders.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(809 / 191, "") + e.toString());
		}

		return liveStreamDvrRecorders;
	}
	
	/**
	 * Disconnects each stored holder from the application's counter for its license type. Holders
	 * that are null are skipped, and an exception for one type is logged without stopping the
	 * others.
	 */
	private final void releaseLicenses(Map<Integer,LicenseHolder> licenses)
	{
		for(Integer i : licenses.keySet())
		{
			int licenseType = i.intValue();
			LicenseHolder holder = licenses.get(i);
			if (holder == null)
				continue;
			
			try
			{
				// Two BigInteger values read from MediaStreamBase.sinfo supply the byte arrays
				// that are combined with ModuleConnect.lc below.
				BigInteger e = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(25 * 47, ""));
				BigInteger id = (BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", 497 / 89));
				byte[] ebytes = e.toByteArray();
				byte[] idbytes = id.toByteArray();

				byte lcCheck[] = null;
				int x;

				// lcCheck is a copy of ModuleConnect.lc with each byte XORed against ebytes,
				// starting at offset 11 and wrapping modulo its length.
				lcCheck = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcCheck, 0, ModuleConnect.lc.length);

				for(x=0; x<lcCheck.length; x++)
				{
					lcCheck[x] = (byte) (lcCheck[x] ^ (ebytes[((x + 11) % ebytes.length)]));
				}

				byte lcTmp[] = null;
				
				// The server counter for the same license type is locked while the app counter is
				// changed, which serializes this with addLicense.
				synchronized (Server.getInstance().getLicenseCounter(licenseType))
				{
					((ApplicationInstance) appInstance).getLicenseCounter(licenseType).disconnect(holder, lcCheck);
				}

				// Rebuilds a second array from lc after the counter call and compares it byte by
				// byte with lcCheck. On the first difference it logs the intermediate bytes and
				// lengths and ends the process with System.exit(1).
				lcTmp = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcTmp, 0, ModuleConnect.lc.length);

				for (int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
				{
					byte z1 = lcTmp[i2];
					lcTmp[i2] = (byte) (lcTmp[i2] ^ (ebytes[((i2 + 11) % ebytes.length)]));
					byte z2 = lcTmp[i2];
					lcTmp[i2] = (byte) (lcTmp[i2] ^ (idbytes[((i2 + 8) % idbytes.length)]));
					byte z3 = lcTmp[i2];
					if (lcCheck[i2] != lcTmp[i2])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 1101 / 198) + i2 + Base64.valueOf("", 31 * 11) + lcCheck[i2] + FileChunk.getChars(733 / 156, "") + lcTmp[i2] + Base64.valueOf("", 1484 / 248) + z1 + "" + z2 + "" + z3 + "" + FileChunk.getChars(45 * 15, "") + ebytes.length + "" + idbytes.length + Base64.valueOf("", -40 - 36) + lcCheck.length + "" + ModuleConnect.lc.length + "" + lcTmp.length + "");
						System.exit(1);
					}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", 240 / 54) + e.toString());
			}
		}
	}
	
	/**
	 * Attaches one license holder per type to a registered stream and counts it against the
	 * application's counter. Returns null when the stream key is absent, for example after
	 * destroyStream.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int licenseType)
	{
		LicenseHolder licenseHolder = null;
		boolean addLicense = false;
		long streamid = streamToIndex(stream);
		
		Long streamIdLong = new Long(streamid);
		Integer licenseKey = new Integer(licenseType);
		
		streamLock.writeLock().lock();
		try
		{
			IMediaStream tstream = streams.get(streamIdLong);
			if (tstream != null)
			{
				Map licenses = streamLicenses.get(streamIdLong);
				if (licenses == null)
				{
					licenses = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(streamIdLong, licenses);
				}		
				
				// A holder is created only once per stream and type. A repeated call returns the
				// existing holder without counting it again, because addLicense stays false.
				licenseHolder = (LicenseHolder) licenses.get(licenseKey);
				if (licenseHolder == null)
				{
					licenseHolder = new LicenseHolder();
					licenses.put(licenseKey, licenseHolder);
					addLicense = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(-60 - -58, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Counting happens after streamLock is released, so the license counters are never called
		// while the stream map is locked.
		if (licenseHolder != null && addLicense)
		{
			try
			{
				BigInteger e = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(43 * 25, ""));
				BigInteger id = (BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", 464 / 87));
				byte[] ebytes = e.toByteArray();
				byte[] idbytes = id.toByteArray();

				byte lcTmp[] = null;
				byte lcCheck[] = null;
				int x;

				// lcTmp is a plain copy of lc, while lcCheck gets the same offset-11 XOR used in
				// releaseLicenses.
				lcTmp = new byte[ModuleConnect.lc.length];
				lcCheck = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcTmp, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, lcCheck, 0, ModuleConnect.lc.length);

				for(x=0; x<lcCheck.length; x++)
				{
					lcCheck[x] = (byte) (lcCheck[x] ^ (ebytes[((x + 11) % ebytes.length)]));
				}

				boolean validateLicense = false;
				LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(licenseType);
				LicenseCounter appLicenseCounter = ((ApplicationInstance) appInstance).getLicenseCounter(licenseType);				
				
				// Need to synchronize on the server license counter
				synchronized(serverLicenseCounter)
				{
					// The holder is validated and then either accepted or rejected while the
					// server counter's monitor is held. It is returned in both cases, so callers
					// see the outcome through the holder.
					validateLicense = appLicenseCounter.validateNewConnection(licenseHolder, lcTmp);

					if (validateLicense)
						appLicenseCounter.acceptConnection(licenseHolder, lcCheck);
					else
						appLicenseCounter.rejectConnection(licenseHolder, 0, lcCheck);
				}

				// After counting, lc is rebuilt through four alternating XOR passes and compared
				// with lcTmp; any differing byte is logged and ends the process.
				if (lcTmp != null)
				{
					byte lcTmp2[] = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, lcTmp2, 0, ModuleConnect.lc.length);
					for (int i = 0; i < lcTmp2.length; i++)
					{
						lcTmp2[i] = (byte) (lcTmp2[i] ^ (idbytes[((i + 3) % idbytes.length)]));
						lcTmp2[i] = (byte) (lcTmp2[i] ^ (ebytes[((i + 8) % ebytes.length)]));
						lcTmp2[i] = (byte) (lcTmp2[i] ^ (idbytes[((i + 2) % idbytes.length)]));
						lcTmp2[i] = (byte) (lcTmp2[i] ^ (ebytes[((i + 1) % ebytes.length)]));
						if (lcTmp2[i] != lcTmp[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 57 * 31) + lcTmp[i] + "" + lcTmp2[i]);
							System.exit(1);
						}
					}
				}
				// lcCheck is compared with lc XORed at offsets 11 and 8; on a mismatch the
				// intermediate bytes are logged and the process exits.
				if (lcCheck != null)
				{
					byte lcTmp3[] = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, lcTmp3, 0, ModuleConnect.lc.length);
					for (int i = 0; i < lcTmp3.length; i++)
					{
						byte z1 = lcTmp3[i];
						lcTmp3[i] = (byte) (lcTmp3[i] ^ (ebytes[((i + 11) % ebytes.length)]));
						byte z2 = lcTmp3[i];
						lcTmp3[i] = (byte) (lcTmp3[i] ^ (idbytes[((i + 8) % idbytes.length)]));
						byte z3 = lcTmp3[i];
						if (lcCheck[i] != lcTmp3[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 57 + 120) + i + Base64.valueOf("", 36 + 111) + lcCheck[i] + FileChunk.getChars(13 * 11, "") + lcTmp3[i] + Base64.valueOf("", 49 - 44) + z1 + "" + z2 + "" + z3 + "" + Base64.valueOf("", 45 * 7) + ebytes.length + "" + idbytes.length + Base64.valueOf("", -36 - 44) + lcCheck.length + "" + ModuleConnect.lc.length + "" + lcTmp3.length + "");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(16 - -53, "") + e.toString());
			}
		}
		
		return licenseHolder;
	}		
		
	/**
	 * Packetizer variant: holders are keyed by the packetizer object, and there is no registration
	 * check, so a holder map is created for any packetizer passed in. The counting and byte checks
	 * then match the stream overload.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer stream, int licenseType)
	{
		LicenseHolder licenseHolder = null;
		boolean addLicense = false;
				
		Integer licenseKey = new Integer(licenseType);
		
		streamLock.writeLock().lock();
		try
		{
			Map licenses = packetizerLicenses.get(stream);
			if (licenses == null)
			{
				licenses = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(stream, licenses);
			}		
		
			licenseHolder = (LicenseHolder) licenses.get(licenseKey);
			if (licenseHolder == null)
			{
				licenseHolder = new LicenseHolder();
				licenses.put(licenseKey, licenseHolder);
				addLicense = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(6 - 58, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		if (licenseHolder != null && addLicense)
		{
			try
			{
				BigInteger e = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(1207 / 178, ""));
				BigInteger id = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(550 / 97, ""));
				byte[] ebytes = e.toByteArray();
				byte[] idbytes = id.toByteArray();

				byte lcTmp[] = null;
				byte lcCheck[] = null;
				int x;

				lcTmp = new byte[ModuleConnect.lc.length];
				lcCheck = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcTmp, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, lcCheck, 0, ModuleConnect.lc.length);
				for(x=0; x<lcCheck.length; x++)
				{
					lcCheck[x] = (byte) (lcCheck[x] ^ (ebytes[((x + 11) % ebytes.length)]));
				}

				boolean validateLicense = false;
				LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(licenseType);
				LicenseCounter appLicenseCounter = ((ApplicationInstance) appInstance).getLicenseCounter(licenseType);				

				// Need to synchronize on the server license counter
				synchronized(serverLicenseCounter)
				{
					validateLicense = appLicenseCounter.validateNewConnection(licenseHolder, lcTmp);

					if (validateLicense)
						appLicenseCounter.acceptConnection(licenseHolder, lcCheck);
					else
						appLicenseCounter.rejectConnection(licenseHolder, 0, lcCheck);
				}
				if (lcTmp != null)
				{
					byte lcTmp2[] = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, lcTmp2, 0, ModuleConnect.lc.length);
					for (int i = 0; i < lcTmp2.length; i++)
					{
						lcTmp2[i] = (byte) (lcTmp2[i] ^ (idbytes[((i + 3) % idbytes.length)]));
						lcTmp2[i] = (byte) (lcTmp2[i] ^ (ebytes[((i + 8) % ebytes.length)]));
						lcTmp2[i] = (byte) (lcTmp2[i] ^ (idbytes[((i + 2) % idbytes.length)]));
						lcTmp2[i] = (byte) (lcTmp2[i] ^ (ebytes[((i + 1) % ebytes.length)]));
						if (lcTmp2[i] != lcTmp[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 40 - 33) + lcTmp[i] + "" + lcTmp2[i]);
							System.exit(1);
						}
					}
				}
				if (lcCheck != null)
				{
					byte lcTmp3[] = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, lcTmp3, 0, ModuleConnect.lc.length);
					for (int i = 0; i < lcTmp3.length; i++)
					{
						byte z1 = lcTmp3[i];
						lcTmp3[i] = (byte) (lcTmp3[i] ^ (ebytes[((i + 11) % ebytes.length)]));
						byte z2 = lcTmp3[i];
						lcTmp3[i] = (byte) (lcTmp3[i] ^ (idbytes[((i + 8) % idbytes.length)]));
						byte z3 = lcTmp3[i];
						if (lcCheck[i] != lcTmp3[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 537 / 105) + i + Base64.valueOf("", 849 / 169) + lcCheck[i] + FileChunk.getChars(13 * 27, "") + lcTmp3[i] + Base64.valueOf("", 312 / 57) + z1 + "" + z2 + "" + z3 + "" + FileChunk.getChars(-56 - 37, "") + ebytes.length + "" + idbytes.length + FileChunk.getChars(103 - 96, "") + lcCheck.length + "" + ModuleConnect.lc.length + "" + lcTmp3.length + "");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(412 / 68, "") + e.toString());
			}
		}
		
		return licenseHolder;		
	}	
}
