/*
 * Listener with a load callback and an unload callback, each given a ModuleItem.
 */
package com.lanteza.wms.module;

public interface IModuleNotify
{
	public void onModuleLoad(ModuleItem mi);
	public void onModuleUnload(ModuleItem mi);
}
