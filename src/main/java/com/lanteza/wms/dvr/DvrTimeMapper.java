package com.lanteza.wms.dvr;

/**
 * Maps the packet time of the recorded stream to DVR time. Until a mapping is set, the first packet time asked for
 * is mapped to the next DVR time.
 */
public class DvrTimeMapper
{
	private long nextDvrTime = 0;
	private long dvrTime = -1;
	private long packetTime = -1;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.nextDvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.nextDvrTime = nextDvrTime;
		this.dvrTime = -1;
		this.packetTime = -1;
	}

	public synchronized long getDvrTime(long packetTime)
	{
		// A negative packet time means no mapping yet, so the first call anchors at nextDvrTime.
		if (this.packetTime < 0)
			setMapping(nextDvrTime, packetTime);

		// Offset from the anchor, e.g. mapping DVR 5000 to packet 2000 gives packet 2300 -> DVR
		// 5300.
		return this.dvrTime + (packetTime - this.packetTime);
	}

	public synchronized long getDvrTime()
	{
		if (packetTime < 0)
			return nextDvrTime;
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}
}
