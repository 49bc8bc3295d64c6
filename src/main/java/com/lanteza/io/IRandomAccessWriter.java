/*
 * Empty marker interface; it declares no methods for implementers to supply.
 */
package com.lanteza.io;

public interface IRandomAccessWriter
{
}
