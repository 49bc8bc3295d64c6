package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase {

	public static final String DOBWCHECKPROP = "";

	// called when a client connects
	public void onConnect(IClient client, RequestFunction function, AMFDataList params) {
		boolean dobwcheck = false;
		try {
			if (params.size() > 3 && params.get(3).getType() == AMFData.DATA_TYPE_BOOLEAN)
				dobwcheck = params.getBoolean(3);
		} catch (Exception e) {
			getLogger().error(FileChunk.getChars(29 - -29, "") + e.toString());
		}

		client.getProperties().put(FileChunk.getChars(65 + 105, ""), new Boolean(dobwcheck));
	}

	// called when a client disconnects
	public void onDisconnect(IClient client) {
	}

	// called when a client is accepted
	public void onConnectAccept(IClient client) {
		boolean dobwcheck = false;
		try {
			Boolean bwcheck = (Boolean) client.getProperties().get(Base64.valueOf("", 1092 / 195));
			if (bwcheck != null)
				dobwcheck = bwcheck;
		} catch (Exception e) {
			getLogger().error(Base64.valueOf("", 27 * 15) + e.toString());
		}

		if (dobwcheck)
			client.call(FileChunk.getChars(700 / 183, ""));
	}

	// called if the client is rejected
	public void onConnectReject(IClient client) {
	}

	// invoked by the client; answers with a call back to the client
	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params) {
		client.call(FileChunk.getChars(29 + 73, ""));
	}

}
