/*
 * Parses a byte array of size-prefixed atoms into a tree. Each atom starts with a 4-byte length,
 * which includes the header, followed by a 4-byte type. Types accepted by containsChildren are
 * parsed again as containers, and all others keep the bytes after the header as their payload. The
 * read position pp is an instance field shared by the recursive calls, so one instance must not
 * parse two inputs at the same time. bytesToAtoms gathers all top-level atoms under an
 * EmptyAtomHolder, while bytesToAtom returns only the last top-level atom.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class AtomBytesToTree
{
    /**
     * Current read offset into the input, reset at the start of each public parse.
     */
    private int pp = 0;

    public IAtom bytesToAtoms(byte[] inputBytes)
    {
        EmptyAtomHolder emptyAtom = new EmptyAtomHolder();
        byte[] input = inputBytes;
        int inputLen = input.length;
        pp = 0;
        parseChildren(emptyAtom, input, inputLen);
        return emptyAtom;
    }

    private final void parseChildren(IAtom parentAtom, byte[] input, int inputLen)
    {
        int endPP;
        int startPP;
        int len;
        byte[] data;
        // inputLen is the end offset of the region being parsed, not always the array length; for
        // a container it is the container's end.
        while (pp < inputLen)
        {
            startPP = pp;
            // Fewer than 8 bytes left cannot hold a header, so the rest of the region is skipped.
            if (inputLen - pp < 8)
            {
                pp = inputLen;
                break;
            }
            len = BufferUtils.byteArrayToInt(input, pp, 4);
            // A length below the header size or past the region's end stops this region; e.g. at
            // pp 100 with an end of 120, a length of 30 is rejected.
            if (len < 8 || len > inputLen - pp)
            {
                pp = inputLen;
                break;
            }

            pp += 4;
            String type = BufferUtils.byteArrayToString(input, pp, 4);
            pp += 4;

            IAtom atom = new Atom(type);

            if (parentAtom != null)
                parentAtom.addAtom(atom);

            if (containsChildren(type))
            {
                // Children are parsed up to this atom's end; e.g. an atom at offset 16 with length
                // 40 has its children in bytes 24 to 55.
                endPP = startPP + len;
                parseChildren(atom, input, endPP);
            }
            else
            {
                // payload excludes the 8-byte size and type header
                int dataLen = len - 8;
                if (dataLen > 0)
                {
                    data = new byte[dataLen];
                    System.arraycopy(input, pp, data, 0, dataLen);
                    atom.setData(data);
                }

            }

            // Moves on by the declared length whatever the child parse consumed, so every atom is
            // skipped exactly, even a malformed container.
            pp = startPP + len;
        }

    }

    /**
     * Types whose payload is itself a run of atoms; every other type is a leaf.
     */
    public boolean containsChildren(String type)
    {
        if (FileChunk.getChars(303 / 44, "").equals(type))
            return true;

        if (FileChunk.getChars(-47 - -17, "61%#").equals(type))
            return true;

        if (Base64.valueOf("30/7", 65 + 29).equals(type))
            return true;

        if (Base64.valueOf("&!5>", -7 - 7).equals(type))
            return true;

        if (FileChunk.getChars(27 * 23, " *&1").equals(type))
            return true;

        if (FileChunk.getChars(133 / 43, "").equals(type))
            return true;

        if (Base64.valueOf("cagl", 17 * 55).equals(type))
            return true;

        if (FileChunk.getChars(53 - 49, "").equals(type))
            return true;

        return false;
    }

    public IAtom bytesToAtom(byte[] inputBytes)
    {
        byte[] input = inputBytes;
        int inputLen = input.length;
        pp = 0;
        // parseAtom walks every top-level atom but keeps only the last one built, and returns null
        // if none could be read.
        return parseAtom(input, inputLen);
    }

    private final IAtom parseAtom(byte[] input, int inputLen)
    {
        int startPP;
        int len;
        byte[] data = null;
        IAtom atom = null;

        while (pp < inputLen)
        {
            startPP = pp;
            if (inputLen - pp < 8)
            {
                pp = inputLen;
                break;
            }
            len = BufferUtils.byteArrayToInt(input, pp, 4);
            if (len < 8 || len > inputLen - pp)
            {
                pp = inputLen;
                break;
            }
            pp += 4;
            String type = BufferUtils.byteArrayToString(input, pp, 4);
            pp += 4;
            atom = new Atom(type);

            if (containsChildren(type))
            {
                parseChildren(atom, input, startPP + len);
            }
            else
            {
                // An atom of length 8 has no payload, so its data stays null.
                int dataLen = len - 8;
                if (dataLen > 0)
                {
                    data = new byte[dataLen];
                    System.arraycopy(input, pp, data, 0, dataLen);
                    atom.setData(data);
                }
            }

            pp = startPP + len;
        }

        return atom;
    }
}
