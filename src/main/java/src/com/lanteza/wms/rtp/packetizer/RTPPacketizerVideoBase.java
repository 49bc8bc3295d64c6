/*
 * Sets the base-class type tag for video packetizers in its constructor.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	public RTPPacketizerVideoBase()
	{
		baseType = Base64.valueOf("", 322/77);
	}

}
