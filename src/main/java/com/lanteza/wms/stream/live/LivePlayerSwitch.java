/*
 * Records one name switch of a live player: the new and old name and the transition value, all
 * fixed at construction. It also has public progress fields that start at -1, 0 or false and are
 * open to direct assignment.
 */
package com.lanteza.wms.stream.live;

public class LivePlayerSwitch
{
	protected String name = null;
	protected String oldName = null;
	protected int playerTransition = 0;

	public int switchMode = -1;
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String oldName, int playerTransition)
	{
		this.name = name;
		this.oldName = oldName;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
