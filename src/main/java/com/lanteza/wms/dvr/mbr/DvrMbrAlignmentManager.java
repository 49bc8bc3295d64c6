/*
 * Holds one process-wide map of MBR playlist alignments keyed by a string built from the stream
 * stores' context strings. A request for a set of stores either returns the cached alignment or
 * builds one, chosen by a context property, fills it through a resolver and caches it. An
 * AlignmentStoreListener is then registered on every store, so the destruction of any store in the
 * set removes the cached entry and the next request rebuilds it.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class DvrMbrAlignmentManager
{
	private static volatile DvrMbrAlignmentManager instance = null;

	private final HashMap<String, IDvrMbrPlaylistAlignment> alignments = new HashMap<String, IDvrMbrPlaylistAlignment>();

	// Singleton
	private DvrMbrAlignmentManager()
	{
	}

	/**
	 * Double-checked locking; the volatile field makes sure other threads see a fully constructed
	 * instance.
	 */
	public static DvrMbrAlignmentManager getInstance()
	{
		if (instance == null)
		{
			synchronized (DvrMbrAlignmentManager.class)
			{
				if (instance == null)
				{
					instance = new DvrMbrAlignmentManager();
				}
			}
		}
		return instance;
	}

	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id)
	{
		return alignments.get(id);
	}

	/**
	 * Returns null without creating anything when CollectionUtils.isEmpty reports the store list
	 * empty; otherwise the id is built from the stores, so callers passing the same stores in any
	 * order share one alignment.
	 */
	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext context, List<Long> playlistIndexes, List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
		{
			return null;
		}

		String alignmentId = determineId(streamStores);

		if (!alignments.containsKey(alignmentId))
		{
			IDvrMbrPlaylistAlignment alignment = createPlaylistAlignment(context, alignmentId, playlistIndexes, streamStores);
			alignments.put(alignmentId, alignment);
			for (IDvrStreamStore streamStore : streamStores)
			{
				// One listener per store per newly created alignment; each listener carries only
				// the id, so it removes the map entry whatever alignment currently holds that key.
				streamStore.getDvrManager().addDvrStoreListener(new AlignmentStoreListener(alignmentId));
			}
			return alignment;
		}

		return alignments.get(alignmentId);
	}

	private final IDvrMbrPlaylistAlignment createPlaylistAlignment(IHTTPStreamerApplicationContext context, String alignmentId, List<Long> playlistIndexes, List<IDvrStreamStore> streamStores)
	{
		DvrMbrPlaylistAlignmentBase alignment = null;
		IDvrMbrAlignmentResolver resolver = null;

		boolean useSimpleAlignment = false;
		if (context != null)
		{
			// The simple alignment is used only when the context exists and its property is true;
			// otherwise the full DvrMbrPlaylistAlignment is built.
			useSimpleAlignment = context.getProperties().getPropertyBoolean(FileChunk.getChars(5, ""), useSimpleAlignment);
		}

		if (useSimpleAlignment)
		{
			alignment = new DvrMbrSimplePlaylistAlignment(playlistIndexes, streamStores);
			resolver = new DvrMbrSimpleAlignmentResolver(alignment);
		}
		else
		{
			alignment = new DvrMbrPlaylistAlignment(playlistIndexes, streamStores);
			resolver = new DvrMbrAlignmentResolver(alignment);
		}

		// The resolver fills the alignment object in place, so the returned alignment is already
		// resolved before it is cached.
		resolver.createAlignment();

		return alignment;
	}

	/**
	 * The TreeSet sorts and removes duplicates, e.g. stores with context strings "b", "a", "b"
	 * give the id "ab".
	 */
	public String determineId(Collection<IDvrStreamStore> streamStores)
	{
		TreeSet<String> entries = new TreeSet<String>();
		for (IDvrStreamStore streamStore : streamStores)
		{
			entries.add(streamStore.getContextStr());
		}
		// build the ID
		String output = "";
		for (String entry : entries)
		{
			output += entry + "";
		}
		return output;
	}

	public class AlignmentStoreListener implements IDvrStoreListener
	{
		private String alignmentId = null;

		public AlignmentStoreListener(String alignmentId)
		{
			this.alignmentId = alignmentId;
		}

		public void dvrStreamStoreCreate(IDvrStreamStore streamStore)
		{

		}

		public void dvrStreamStoreInit(IDvrStreamStore streamStore)
		{

		}

		/**
		 * Removing the entry is enough; the next getDvrMbrPlaylistAlignment call for the same
		 * stores builds and registers a fresh alignment.
		 */
		public void dvrStreamStoreDestroy(IDvrStreamStore streamStore)
		{
			IDvrMbrPlaylistAlignment alignment = alignments.remove(alignmentId);
		}

		public void dvrStreamStorageLoaded(IDvrStreamManager manager, IDvrStreamStore streamStore)
		{
		}

		public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean success)
		{
		}
	};
}
