package com.lanteza.wms.logging;

/**
 * The log categories and events that a log layout may include or exclude. Their names come to the
 * log calls as hidden strings; the files hold no list of them, so none is named here.
 */
public class WMSLoggerIDs
{
	/**
	 * Both are shared zero-length arrays.
	 */
	public static final String[] CAT_ALL = new String[0];
	public static final String[] EVT_ALL = new String[0];
}
