/*
 * Declares the resolver that builds a multi-bitrate alignment and later updates it, with a flag
 * for logging to the system log.
 */
package com.lanteza.wms.dvr.mbr;

public interface IDvrMbrAlignmentResolver
{
	public boolean isLogToSystem();

	public void createAlignment();

	public void updateAlignment();
}
