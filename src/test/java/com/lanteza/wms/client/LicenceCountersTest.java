package com.lanteza.wms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import org.junit.Test;

// the counters as ModuleConnect and MediaStreamMap call them; with no licence data loaded they refuse
public class LicenceCountersTest
{
	@Test
	public void countersRefuseWithoutLicenceData()
	{
		// precondition: no licence entry is loaded under this key; with one loaded, the calls
		// below would not refuse
		assertFalse(MediaStreamBase.sinfo.containsKey(""));
		Server.getInstance().getClientIdGenerator().init(Server.getInstance().getProperties());
		VHost vhost = (VHost) VHostSingleton.getInstance("licencetest", true);
		Client client = (Client) vhost.getClient(-1, true);

		// a connection accepted on an application's counter
		ConnectionCounter connections = new ConnectionCounter();
		try
		{
			connections.acceptConnection(client.getConnectionHolder(), ModuleConnect.keyBytes.clone());
			fail();
		}
		catch (NullPointerException e)
		{
		}
		// the refused accept counted nothing: current and total both stay at zero
		assertEquals(0, connections.getCurrent());
		assertEquals(0, connections.getTotalAccepted());

		// a licence asked of the virtual host's counter: its validator reads the licence data
		LicenseHolder license = new LicenseHolder();
		try
		{
			vhost.getLicenseCounter(0).validateNewConnection(license, ModuleConnect.keyBytes.clone());
			fail();
		}
		catch (NullPointerException e)
		{
		}
		// a refused validation adds nothing to the virtual host's counter and leaves the holder
		// invalid
		assertEquals(0, vhost.getLicenseCounter(0).getTotalAccepted());
		assertFalse(license.isValid());
	}
}
