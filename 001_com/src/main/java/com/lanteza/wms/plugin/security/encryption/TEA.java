package com.lanteza.wms.plugin.security.encryption;

/** The plugin's name for the XXTEA cipher of com.lanteza.wms.security.encryption.TEA. */
public class TEA
{
	public static String decrypt(String encryptedHex, String key)
	{
		return com.lanteza.wms.security.encryption.TEA.decrypt(encryptedHex, key);
	}
}
