/*
 * Sets up the full MBR playlist alignment from its stream stores, taking the application's DVR
 * properties, gap sizes, debug flags and the time scale used for alignment. The resolver does the
 * actual alignment work, with DvrMbrAlignmentManager calling createAlignment once after
 * construction and recalculateAlignment running updateAlignment on a fresh resolver.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignment> logClass = DvrMbrPlaylistAlignment.class;

	public DvrMbrPlaylistAlignment(List<Long> playlistIndexes, List<IDvrStreamStore> streamStores)
	{
		super(playlistIndexes, streamStores);

		IApplicationInstance appInstance = null;
		for (IDvrStreamStore streamStore : streamStores)
		{
			// The application instance comes from the first store that returns one; the loop keeps
			// going to check every store for video.
			if (appInstance == null)
			{
				appInstance = streamStore.getAppInstance();
			}

			// A single store without video switches the whole alignment to the audio content type.
			if (!streamStore.hasVideo())
			{
				alignmentType = IVHost.CONTENTTYPE_AUDIO;
			}
		}

		if (appInstance != null)
		{
			WMSProperties appProps = appInstance.getDvrProperties();
			// DVR properties are copied in before the reads below, so they override the inherited
			// default values.
			properties.putAll(appProps);
		}

		minimumPacketTimeGapSize = properties.getPropertyInt(FileChunk.getChars(30, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.valueOf("",3339), minimumUtcTimeGapSize);

		// The resolution debug flag defaults to doDebug as it stands before the next line changes
		// it, so the order of these two reads matters.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.valueOf("",26), doDebug);
		doDebug = properties.getPropertyBoolean(Base64.valueOf("",5), doDebug);

		boolean alignByUtcOnly = false;
		alignByUtcOnly = properties.getPropertyBoolean(FileChunk.getChars(6, ""), alignByUtcOnly);
		if (alignByUtcOnly)
		{
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			// Without the UTC-only property, DvrMbrUtils chooses the time scale from the stores
			// themselves.
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(streamStores);
		}
	}

	/**
	 * Creates a new resolver on each call and runs updateAlignment rather than createAlignment on
	 * this already built alignment.
	 */
	public void recalculateAlignment()
	{
		DvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(this);
		resolver.updateAlignment();
	}
}
