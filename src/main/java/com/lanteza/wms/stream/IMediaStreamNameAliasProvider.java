/*
 * Resolves a requested name to another name within an application instance, separately for play
 * requests and for stream sources.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaStreamNameAliasProvider
{
	public String resolvePlayAlias(IApplicationInstance appInstance, String name);

	public String resolveStreamAlias(IApplicationInstance appInstance, String name);
}
