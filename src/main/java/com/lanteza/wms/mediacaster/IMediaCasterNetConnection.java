/*
 * Empty marker interface that declares no methods of its own.
 */
package com.lanteza.wms.mediacaster;

public interface IMediaCasterNetConnection
{
}
