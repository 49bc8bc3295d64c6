package com.lanteza.wms.util;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.vhost.VHost;

import org.junit.Test;
import org.w3c.dom.Element;

public class DvrUtilsTest
{
	/** Recorder and store entries the item loaders give null for are passed over; the loop goes on to the next entry. */
	@Test
	public void entriesWithoutNameOrClassArePassedOver() throws Exception
	{
		Element root = ConfigListTestSupport.twoItemList();
		VHost vhost = new VHost("dvrUtilsTest");
		assertFalse(ConfigListTestSupport.logsNullPointer(() -> {
			DvrUtils.loadDvrRecorderList(root, "/Root/List/Item", vhost);
			DvrUtils.loadDVRStoreList(root, "/Root/List/Item", vhost);
		}));
	}
}
