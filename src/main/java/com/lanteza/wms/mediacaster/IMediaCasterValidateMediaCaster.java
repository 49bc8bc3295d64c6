/*
 * Hooks around a validation pass over an application's media casters: a start call, a boolean
 * verdict per caster, a stop call, and a boolean reset decision.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaCasterValidateMediaCaster
{
	public void onValidateMediaCastersStart(IApplicationInstance appInstance);

	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);

	public void onValidateMediaCastersStop(IApplicationInstance appInstance);

	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
}
