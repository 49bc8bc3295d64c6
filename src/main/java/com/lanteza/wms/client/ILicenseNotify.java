/*
 * A listener for a counted license being accepted, rejected with a reason code, or disconnected,
 * each given a start date and a nanosecond time.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder license, Date timeStarted, long timeNano);
	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder license, int rejectReason, Date timeStarted, long timeNano);
	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder license, boolean rejected, Date timeStarted, long timeNano);
}
