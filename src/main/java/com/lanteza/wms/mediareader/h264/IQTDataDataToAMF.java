package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

// turns the payload of a data track sample into an AMF data packet
public interface IQTDataDataToAMF
{
	/**
	 * Returning null keeps the raw sample bytes as the packet payload.
	 */
	public byte[] dataDataToAMF(long sample, QTAtomtrak dataTrackAtom, byte[] buffer, int offset, int length);
}
