/*
 * Root holder for a parsed tree with no payload of its own; its length is just the sum of its
 * children's lengths, with no header added.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class EmptyAtomHolder extends AtomBase
{
    public EmptyAtomHolder()
    {
        super(FileChunk.getChars(-57 - -62, ""));
    }

    @Override
    public byte[] getData()
    {
        return null;
    }

    @Override
    public int getDataLen()
    {
        return 0;
    }

    public int getAtomLength()
    {
        return super.getChildrenAtomLength();
    }
}
