/*
 * Decides whether a license may be counted, given its counter and a key.
 */
package com.lanteza.wms.client;

public interface ILicenseValidator
{
	public boolean validateLicense(LicenseCounter counter, LicenseHolder license, byte[] key);
}
