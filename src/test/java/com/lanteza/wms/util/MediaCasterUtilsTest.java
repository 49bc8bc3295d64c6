package com.lanteza.wms.util;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.vhost.VHost;

import org.junit.Test;
import org.w3c.dom.Element;

public class MediaCasterUtilsTest
{
	/** Media caster entries the item loader gives null for are passed over; the loop goes on to the next entry. */
	@Test
	public void entriesWithoutNameOrClassArePassedOver() throws Exception
	{
		Element root = ConfigListTestSupport.twoItemList();
		VHost vhost = new VHost("mediaCasterUtilsTest");
		assertFalse(ConfigListTestSupport.logsNullPointer(() -> MediaCasterUtils.loadMediaCasterList(root, "/Root/List/Item", vhost)));
	}
}
