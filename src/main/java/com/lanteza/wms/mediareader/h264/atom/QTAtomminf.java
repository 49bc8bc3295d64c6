/*
 * Extends the atom record with a minf type string and a link to a sample-table atom. Both
 * constructors set minfType to a fixed string and leave stblAtom null until setStblAtom links it,
 * so readers of getStblAtom must handle null.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;

public class QTAtomminf extends QTAtom
{
     String minfType;
     QTAtomstbl stblAtom;

     public QTAtomminf(String type, long offset,long size,long headerSize)
     {
          super(type, offset, size, headerSize);
          minfType = Base64.valueOf("",637);
          stblAtom = null;
     }

     public QTAtomminf(QTAtom copyAtom)
     {
          super(copyAtom.type, copyAtom.offset, copyAtom.size, copyAtom.headerSize);
          minfType = Base64.valueOf("",5);
          stblAtom = null;
     }

     public String getMinfType()
     {
          return minfType;
     }

     public void setMinfType(String minfType)
     {
          this.minfType=minfType;
     }

     public QTAtomstbl getStblAtom()
     {
          return stblAtom;
     }

     public void setStblAtom(QTAtomstbl stblAtom)
     {
          this.stblAtom=stblAtom;
     }
}
