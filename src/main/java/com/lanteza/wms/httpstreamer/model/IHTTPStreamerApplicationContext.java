/*
 * Declares a per-application streamer context, initialized with an application instance and
 * streamer item, exposing properties, the instance, a repeater media caster definition, a stream
 * type string and two on/off checks.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);

	public WMSProperties getProperties();

	public IApplicationInstance getAppInstance();

	public MediaCasterItem getRepeaterMediaCasterDef();

	public String getStreamTypeStr();

	public boolean isStreamDomainProtectionActive();

	public boolean isHTTPOriginOn();
}
