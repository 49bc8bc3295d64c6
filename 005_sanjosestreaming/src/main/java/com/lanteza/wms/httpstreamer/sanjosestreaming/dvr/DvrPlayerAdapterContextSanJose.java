package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	String stringSettingOne = FileChunk.getChars(61 * 11, "");
	String stringSettingTwo = Base64.valueOf("", -50 - -55);
	String stringSettingThree = Base64.valueOf("", 899 / 209);
	String stringSettingFour = FileChunk.getChars(-103 + 268, "");
	String stringSettingFive = FileChunk.getChars(-63 - 7, "");
	int intSettingOne = 1000;
	int intSettingTwo = 50;
	public DvrPlayerAdapterContextSanJose(WMSProperties properties, IHTTPStreamerApplicationContext appContext) {
		// defaults above are overridden by the matching properties, when any are set
		if(properties != null && !properties.isEmpty()) {
			stringSettingFour = properties.getPropertyStr(Base64.valueOf("", 47 * 43), stringSettingFour);
			stringSettingOne = properties.getPropertyStr(Base64.valueOf("", -265 - -424), stringSettingOne);
			stringSettingTwo = properties.getPropertyStr(FileChunk.getChars(27 * 57, ""), stringSettingTwo);
			stringSettingThree = properties.getPropertyStr(Base64.valueOf("", 37 * 33), stringSettingThree);
			stringSettingFive = properties.getPropertyStr(Base64.valueOf("", 101 / 31), stringSettingFive);
			intSettingTwo = properties.getPropertyInt(Base64.valueOf("", -34 - -38), intSettingTwo);
			intSettingOne = properties.getPropertyInt(FileChunk.getChars(82 + 287, ""), intSettingOne);
		}
	}

}
