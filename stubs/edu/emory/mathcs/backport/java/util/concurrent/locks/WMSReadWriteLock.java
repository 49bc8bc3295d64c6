// Stands in for the maker's addition to backport-util-concurrent: the server's read/write lock type.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReadWriteLock;

public interface WMSReadWriteLock extends ReadWriteLock
{
}
