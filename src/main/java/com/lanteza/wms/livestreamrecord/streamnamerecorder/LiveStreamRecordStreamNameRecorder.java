/*
 * Tracks which stream names each application instance wants recorded. Through
 * ILiveStreamRecordStreamNameRecorderActionNotify it reports when each name gains, changes or
 * loses its publishing stream. Registering a name creates a per-instance holder that hears stream
 * creation and every stream's publish and unpublish events, and those events for registered names
 * update the bound stream and fire start, switch or stop callbacks. The holder map and all name
 * entries change only under one shared lock, and each callback runs after that lock is released.
 * Unregistering an instance's last name drops its holder and detaches its listeners.
 */
package com.lanteza.wms.livestreamrecord.streamnamerecorder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.vhost.IVHost;

public class LiveStreamRecordStreamNameRecorder
{
	/**
	 * Per-name state: the caller's opaque value, and the stream now publishing under that name, or
	 * null while none is bound.
	 */
	class StreamNameHolder
	{
		Object opaque = null;
		IMediaStream stream = null;
	}

	/**
	 * One exists per application instance with registered names. It is both the instance's media
	 * stream listener and the client listener on each of its streams, so it hears every publish
	 * and unpublish.
	 */
	class AppInstanceHolder implements IMediaStreamNotify, IMediaStreamActionNotify
	{
		IApplicationInstance appInstance = null;
		Map<String, StreamNameHolder> streamNames = new HashMap<String, StreamNameHolder>();

		AppInstanceHolder(IApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		/**
		 * Streams created after the holder exists get the listener here, so their publish events
		 * reach startStream.
		 */
		public void onMediaStreamCreate(IMediaStream stream)
		{
			stream.addClientListener(this);
		}

		public void onMediaStreamDestroy(IMediaStream stream)
		{
			stream.removeClientListener(this);
		}

		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{
		}

		public void onPause(IMediaStream stream, boolean isPause, double location)
		{
		}

		public void onSeek(IMediaStream stream, double location)
		{
		}

		public void onStop(IMediaStream stream)
		{
		}

		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			// Events for names that were never registered are ignored inside startStream and
			// stopStream.
			startStream(this, stream, streamName);
		}

		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			stopStream(this, stream, streamName);
		}
	}

	private IVHost vhost = null;
	/**
	 * May stay null; bindings are then still tracked, but no callbacks are made.
	 */
	private ILiveStreamRecordStreamNameRecorderActionNotify actionNotify = null;
	private Map<IApplicationInstance, AppInstanceHolder> appInstances = new HashMap<IApplicationInstance, AppInstanceHolder>();
	/**
	 * Guards appInstances, each holder's streamNames map and the fields of every name entry.
	 */
	private Object lock = new Object();

	public void init(IVHost vhost, ILiveStreamRecordStreamNameRecorderActionNotify actionNotify)
	{
		this.vhost = vhost;
		this.actionNotify = actionNotify;
	}

	/**
	 * Callers must already hold lock. With create set, a new holder is registered as the
	 * instance's media stream listener and added as client listener to every stream that already
	 * exists, because those streams will never pass through onMediaStreamCreate.
	 */
	private AppInstanceHolder getAppInstanceHolder(IApplicationInstance appInstance, boolean create)
	{
		AppInstanceHolder holder = appInstances.get(appInstance);
		if (holder == null && create)
		{
			holder = new AppInstanceHolder(appInstance);
			appInstances.put(appInstance, holder);
			appInstance.addMediaStreamListener(holder);
			for (IMediaStream stream : appInstance.getStreams().getStreams())
				stream.addClientListener(holder);
		}
		return holder;
	}

	public void registerStreamName(IApplicationInstance appInstance, String streamName, Object opaque)
	{
		IMediaStream stream = null;
		synchronized(lock)
		{
			AppInstanceHolder holder = getAppInstanceHolder(appInstance, true);
			StreamNameHolder nameHolder = holder.streamNames.get(streamName);
			if (nameHolder == null)
			{
				nameHolder = new StreamNameHolder();
				holder.streamNames.put(streamName, nameHolder);
			}
			// Registering a name again only replaces its opaque value; a stream that is already
			// bound is kept and no callback fires.
			nameHolder.opaque = opaque;

			// If the name is already publishing when it is registered, the existing stream is
			// bound at once, so recording starts without waiting for a new publish event.
			if (nameHolder.stream == null && appInstance.getPublishStreamNames().contains(streamName))
			{
				stream = appInstance.getStreams().getStream(streamName);
				nameHolder.stream = stream;
			}
		}

		// The callback runs after the lock is released, so slow callback work does not hold up
		// other threads using this recorder.
		if (stream != null && actionNotify != null)
			actionNotify.onStartRecord(appInstance, stream, streamName, opaque);
	}

	public void unregisterStreamName(IApplicationInstance appInstance, String streamName)
	{
		StreamNameHolder nameHolder = null;
		synchronized(lock)
		{
			AppInstanceHolder holder = getAppInstanceHolder(appInstance, false);
			if (holder == null)
				return;
			nameHolder = holder.streamNames.remove(streamName);
			// Once no names remain, the holder is dropped and its listeners are removed from the
			// instance and every current stream, so the next registration builds a fresh holder.
			if (holder.streamNames.isEmpty())
			{
				appInstances.remove(appInstance);
				appInstance.removeMediaStreamListener(holder);
				for (IMediaStream stream : appInstance.getStreams().getStreams())
					stream.removeClientListener(holder);
			}
		}

		if (nameHolder != null && nameHolder.stream != null && actionNotify != null)
			actionNotify.onStopRecord(appInstance, nameHolder.stream, streamName, nameHolder.opaque);
	}

	public Object getStreamOpaque(IApplicationInstance appInstance, String streamName)
	{
		synchronized(lock)
		{
			AppInstanceHolder holder = getAppInstanceHolder(appInstance, false);
			if (holder == null)
				return null;
			StreamNameHolder nameHolder = holder.streamNames.get(streamName);
			return nameHolder == null ? null : nameHolder.opaque;
		}
	}

	/**
	 * Returns a new map filled under the lock, so the caller can iterate it while registrations
	 * change.
	 */
	public Map<String, Object> getStreamOpaques(IApplicationInstance appInstance)
	{
		Map<String, Object> ret = new HashMap<String, Object>();
		synchronized(lock)
		{
			AppInstanceHolder holder = getAppInstanceHolder(appInstance, false);
			if (holder != null)
			{
				Iterator<Map.Entry<String, StreamNameHolder>> iter = holder.streamNames.entrySet().iterator();
				while(iter.hasNext())
				{
					Map.Entry<String, StreamNameHolder> entry = iter.next();
					ret.put(entry.getKey(), entry.getValue().opaque);
				}
			}
		}
		return ret;
	}

	private void startStream(AppInstanceHolder holder, IMediaStream stream, String streamName)
	{
		IMediaStream oldStream = null;
		Object opaque = null;
		synchronized(lock)
		{
			StreamNameHolder nameHolder = holder.streamNames.get(streamName);
			// Nothing happens for an unregistered name or when the bound stream publishes again.
			// Example: with S1 bound, S2 publishing the name gives onSwitchRecord(S1, S2); with
			// nothing bound, it gives onStartRecord.
			if (nameHolder == null || nameHolder.stream == stream)
				return;
			oldStream = nameHolder.stream;
			nameHolder.stream = stream;
			opaque = nameHolder.opaque;
		}

		// The binding above has already been updated, even when no callback listener is set.
		if (actionNotify == null)
			return;
		if (oldStream != null)
			actionNotify.onSwitchRecord(holder.appInstance, oldStream, stream, streamName, opaque);
		else
			actionNotify.onStartRecord(holder.appInstance, stream, streamName, opaque);
	}

	private void stopStream(AppInstanceHolder holder, IMediaStream stream, String streamName)
	{
		Object opaque = null;
		synchronized(lock)
		{
			StreamNameHolder nameHolder = holder.streamNames.get(streamName);
			// Only the bound stream can clear the binding: after a switch from S1 to S2, S1
			// unpublishing is ignored. The name stays registered for its next publish.
			if (nameHolder == null || nameHolder.stream != stream)
				return;
			nameHolder.stream = null;
			opaque = nameHolder.opaque;
		}

		if (actionNotify != null)
			actionNotify.onStopRecord(holder.appInstance, stream, streamName, opaque);
	}
}
