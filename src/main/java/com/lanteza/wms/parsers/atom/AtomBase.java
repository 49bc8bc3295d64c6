/*
 * Base for a tree of atoms: each has a type string as its id, an optional byte payload and an
 * ordered list of child atoms. Lookup and removal search only direct children by id, can also
 * require the payload to start with given bytes, and act only on the first match. The total size
 * of the children is the sum of each child's getAtomLength, which subclasses supply.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
    private String type;
    private List<IAtom> children;
    private byte[] payload;

    public AtomBase(String type)
    {
        children = new ArrayList<IAtom>();
        this.type = type;
    }

    @Override
    public String getId()
    {
        return type;

    }

    @Override
    public byte[] getData()
    {
        return payload;
    }

    @Override
    public int getDataLen()
    {
        // A null payload counts as length zero.
        return payload == null ? 0 : payload.length;
    }

    @Override
    public void setData(byte[] data)
    {
        // Stores the array as given; passing null clears the payload.
        payload = data;
    }

    @Override
    public int getChildrenAtomLength()
    {
        int len = 0;
        // Sums each direct child's full length; whether nested children count depends on each
        // child's getAtomLength.
        for (IAtom atom : children)
        {
            len += atom.getAtomLength();
        }
        return len;
    }

    @Override
    public List<IAtom> getAtoms()
    {
        // Returns the live list, so changes made by a caller change this atom.
        return children;
    }

    @Override
    public void addAtom(IAtom atom)
    {
        children.add(atom);
    }

    @Override
    public IAtom getAtom(String id)
    {
        for (IAtom atom : children)
        {
            // Returns the first child whose id matches, or null if none does.
            if (id.equals(atom.getId()))
                return atom;
        }

        return null;
    }

    @Override
    public IAtom getAtom(String id, byte[] startsWith)
    {
        // A null prefix matches nothing, while an empty prefix falls back to matching by id alone.
        if (startsWith == null)
            return null;
        int len = startsWith.length;
        if (len == 0)
            return getAtom(id);

        for (IAtom atom : children)
        {
            if (id.equals(atom.getId()))
            {
                // The payload must be at least as long as the prefix before it is compared; e.g. a
                // 4-byte prefix skips a child with a 3-byte payload.
                if (len <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), startsWith))
                    return atom;
            }
        }

        return null;
    }

    @Override
    public void removeAtom(String id)
    {
        // Only the first matching child is removed; later children with the same id stay.
        int index = -1;
        for (int i = 0; i < children.size(); i++)
        {
            if (id.equals(children.get(i).getId()))
            {
                index = i;
                break;
            }
        }
        if (index != -1)
            children.remove(index);
    }

    @Override
    public void removeAtom(String id, byte[] startsWith)
    {
        // Uses the same null and empty prefix rules as getAtom with a prefix.
        if (startsWith == null)
            return;
        int len = startsWith.length;
        if (len == 0)
        {
            removeAtom(id);
            return;
        }

        int index = -1;
        for (int i = 0; i < children.size(); i++)
        {
            IAtom atom = children.get(i);
            if (id.equals(atom.getId()))
            {
                if (len <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), startsWith))
                {
                    index = i;
                    break;
                }
            }
        }

        if (index != -1)
            children.remove(index);
    }

    @Override
    public String toString()
    {
        // The format takes the id, the payload length and a short hex preview.
        return String.format(FileChunk.getChars(33 - 6, ""), getId(), getDataLen(), getDebugAtomBytes(payload));
    }

    protected String getDebugAtomBytes(byte[] data)
    {
        String result = "";
        // The preview covers at most the first 16 bytes, with line breaks removed so it stays on
        // one line.
        if (data != null)
            result = DebugUtils.formatBytes(data, 0, Math.min(data.length, 16)).replaceAll("\n", "");
        return result;
    }

}
