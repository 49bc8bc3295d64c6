/*
 * Three mutable public static fields shared process-wide: a string-keyed map and two strings, both
 * initially empty.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public abstract class MediaStreamBase
{
	public static Map<String, Object> sinfo = new HashMap<String, Object>();
	public static String p = "";
	public static String serverName = "";
}
