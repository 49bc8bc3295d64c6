/*
 * Implemented by pool threads that ThreadPoolExecutorReinit clears after each task.
 */
package com.lanteza.wms.vhost;

public interface IWorkerThreadClear
{
	public void clear();
}
