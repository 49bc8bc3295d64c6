package com.lanteza.wms.rtp.depacketizer;

/**
 * Marker interface with no methods.
 */
public interface ITranscode
{
}
