// Stands in for Mina's CharsetUtil, which the served Mina 1.1.7 no longer holds: the platform's default charset.
package org.apache.mina.util;

import java.nio.charset.Charset;

public class CharsetUtil
{
	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}
}
