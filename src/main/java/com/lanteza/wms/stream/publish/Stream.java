/*
 * Publishes one named stream from a queue of playlist items through a Publisher, using a
 * background daemon thread. Calls to play append items and start the thread on the first call. The
 * thread's run loop opens a provider for the current item and calls its play each poll until it
 * returns false, then moves to the next item. The playlist, its index and the current provider are
 * shared between callers and the thread under lock. closeAndWait stops and joins the thread before
 * closing the provider and unpublishing.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

// a live stream that the server publishes from a playlist of files and live streams
public class Stream implements Runnable
{
	class StreamItem
	{
		String name = null;
		int start = 0;
		int length = -1;

		StreamItem(String name, int start, int length)
		{
			this.name = name;
			this.start = start;
			this.length = length;
		}
	}

	/**
	 * Milliseconds the play thread sleeps between polls of the current provider.
	 */
	private static final long PLAYINTERVAL = 50;

	private String name = null;
	private Publisher publisher = null;
	private List<StreamItem> playlist = new ArrayList<StreamItem>();
	private int playlistIndex = 0;
	private IPublishingProvider provider = null;
	private boolean repeat = false;
	private int timeOffsetBetweenItems = 0;
	private boolean sendOnMetadata = false;
	/**
	 * Timecode where the next provider starts. After each item it becomes the publisher's highest
	 * timecode plus the gap, e.g. 60000 + 500 = 60500.
	 */
	private long timeOffset = 0;
	private Thread playThread = null;
	/**
	 * Volatile because run reads it outside the lock.
	 */
	private volatile boolean running = false;
	private Object lock = new Object();

	private Stream(Publisher publisher, String name)
	{
		this.publisher = publisher;
		this.name = name;
	}

	// the application name may hold the application instance name after a slash
	public static Stream createInstance(IVHost vhost, String applicationName, String name)
	{
		String appName = applicationName;
		String appInstanceName = "";
		// For example "live/room1" gives application "live" and instance "room1". With no slash
		// the instance name is empty.
		int pos = applicationName.indexOf('/');
		if (pos >= 0)
		{
			appName = applicationName.substring(0, pos);
			appInstanceName = applicationName.substring(pos + 1);
		}

		IApplication application = vhost.getApplication(appName);
		// Gives null when the application or its instance is missing, so callers must check before
		// use.
		if (application == null)
			return null;
		IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
		if (appInstance == null)
			return null;

		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.createStream();
		publisher.publish(name);
		return new Stream(publisher, name);
	}

	public String getName()
	{
		return name;
	}

	public Publisher getPublisher()
	{
		return publisher;
	}

	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
	}

	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	// start in seconds: -2 live or file, -1 live only, 0 and above a file from there; length in seconds, -1 all
	public boolean play(String itemName, int start, int length, boolean reset)
	{
		synchronized (lock)
		{
			// Closing the current provider makes run open the new first item on its next poll.
			if (reset)
			{
				playlist.clear();
				playlistIndex = 0;
				closeProvider();
			}
			playlist.add(new StreamItem(itemName, start, length));

			// Only the first call starts a thread. Later calls just append to the playlist the
			// thread already walks.
			if (playThread == null)
			{
				running = true;
				playThread = new Thread(this, "Stream-" + name);
				playThread.setDaemon(true);
				playThread.start();
			}
		}
		return true;
	}

	public void closeAndWait()
	{
		Thread thread = null;
		synchronized (lock)
		{
			// Clearing running ends the loop after its current poll. The join runs outside the
			// lock because run takes the same lock on every poll.
			running = false;
			thread = playThread;
		}
		if (thread != null)
		{
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
			}
		}
		synchronized (lock)
		{
			closeProvider();
			playThread = null;
		}
		publisher.unpublish();
		publisher.close();
	}

	public void run()
	{
		while (running)
		{
			try
			{
				synchronized (lock)
				{
					if (provider == null)
						provider = openNextProvider();

					// A provider returning false has finished its item. The next item's timeline
					// continues after this item's last timecode.
					if (provider != null && !provider.play(publisher))
					{
						closeProvider();
						timeOffset = publisher.getMaxTimecode() + timeOffsetBetweenItems;
						playlistIndex++;
					}
				}
				// Sleeping outside the lock lets play and closeAndWait take it between polls.
				Thread.sleep(PLAYINTERVAL);
			}
			catch (InterruptedException e)
			{
				break;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Stream.class).error("Stream.run[" + name + "]: " + e.toString());
			}
		}
	}

	private IPublishingProvider openNextProvider()
	{
		// Past the end with repeat off, it returns null on every poll, so the thread idles until
		// play appends more. With repeat on, it wraps to the first item.
		if (playlistIndex >= playlist.size())
		{
			if (!repeat || playlist.size() == 0)
				return null;
			playlistIndex = 0;
		}

		StreamItem item = playlist.get(playlistIndex);
		// An item counts as live when the application instance currently has a stream of that
		// name.
		boolean isLive = publisher.getAppInstance().getStreams().getStream(item.name) != null;
		PublishingProviderBase newProvider = null;
		// Start -1 needs a live stream and yields null while none exists, so the same item is
		// tried again each poll. Start -2 on a name with no live stream falls through to a file
		// from the beginning.
		if (item.start == -1 || (item.start == -2 && isLive))
		{
			if (!isLive)
				return null;
			newProvider = new PublishingProviderLive(publisher, timeOffset, item.name);
		}
		else
		{
			PublishingProviderMediaReader fileProvider = new PublishingProviderMediaReader(publisher, timeOffset, item.name);
			// Start 0 reads from the top. Start 30 seeks to 30000 ms.
			if (item.start > 0)
				fileProvider.seek(item.start * 1000L);
			newProvider = fileProvider;
		}

		newProvider.setSendOnMetadata(sendOnMetadata);
		// The cast needs each chosen provider class to implement IPublishingProvider.
		IPublishingProvider newPlayProvider = (IPublishingProvider)newProvider;
		// Length 10 sets a 10000 ms duration. Length -1 sets no duration.
		if (item.length >= 0)
			newPlayProvider.setDuration(item.length * 1000L);
		newPlayProvider.setRealTimeStartTime(System.currentTimeMillis());
		return newPlayProvider;
	}

	private void closeProvider()
	{
		if (provider != null)
			provider.close();
		// Clearing it makes the next poll open the next item.
		provider = null;
	}
}
