/*
 * Listener told when IdleWorkersUtil creates or destroys an idle worker.
 */
package com.lanteza.wms.util;

public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil util);

	public void onIdleWorkerDestroy(IdleWorkerUtil util);
}
