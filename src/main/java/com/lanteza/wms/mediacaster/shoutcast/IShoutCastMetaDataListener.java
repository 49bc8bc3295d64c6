/*
 * Empty marker interface that declares no methods of its own.
 */
package com.lanteza.wms.mediacaster.shoutcast;

public interface IShoutCastMetaDataListener
{
}
