/*
 * Holds a single sequence number and formats it as text for display.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class MfhdData
{
    public int sequence;

    public MfhdData(int sequence)
    {
        this.sequence = sequence;
    }

    public String toString()
    {
        return String.format(Base64.valueOf("", 956 / 230), sequence);
    }
}
