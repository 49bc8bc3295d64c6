/*
 * Sets up the simple multi-bitrate playlist alignment over a list of stream stores and hands
 * recalculation to DvrMbrSimpleAlignmentResolver. After the base constructor runs, the stores
 * choose the alignment type and supply the application's DVR properties. Gap sizes, debug flags
 * and the time scale are then read from the merged properties: UTC time when forced, otherwise
 * DvrMbrUtils picks from the stores.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{

	public DvrMbrSimplePlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> streamStoreList)
	{
		super(bitRates, streamStoreList);

		IApplicationInstance appInstance = null;

		for (IDvrStreamStore store : streamStoreList)
		{
			// The application instance is taken from the first store that provides one.
			if (appInstance == null)
				appInstance = store.getAppInstance();
			// A single store without video switches the whole alignment to audio.
			if (!store.hasVideo())
				alignmentType = IVHost.CONTENTTYPE_AUDIO;
		}

		if (appInstance != null)
		{
			WMSProperties ap = appInstance.getDvrProperties();
			// Merged before the reads below so the application's DVR settings can supply their
			// values.
			properties.putAll(ap);
		}

		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.valueOf("", 672 / 214), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.valueOf("", -25 - -37), minimumUtcTimeGapSize);

		// Read before doDebug is reloaded, so its fallback is the doDebug value the base class
		// set, not the configured one.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.valueOf("", 1394 / 218), doDebug);
		doDebug = properties.getPropertyBoolean(Base64.valueOf("", 113 - 68), doDebug);

		boolean forceUTC = properties.getPropertyBoolean(Base64.valueOf("", -29 - 53), false);
		if (forceUTC)
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(streamStoreList);
	}

	@Override
	public void recalculateAlignment()
	{
		// A fresh resolver per call, so its logging flags are reread from the current properties.
		DvrMbrSimpleAlignmentResolver alignResolver = new DvrMbrSimpleAlignmentResolver(this);
		alignResolver.updateAlignment();
	}

}
