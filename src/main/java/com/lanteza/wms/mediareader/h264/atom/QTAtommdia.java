/*
 * Extends the atom record with media-level values: timescale, duration, language code, a subtype
 * string and a link to a minf atom. Both constructors copy the four base fields and set subType to
 * a fixed string, which setSubType can replace. getMinfType forwards to the linked minf atom and
 * returns a fixed fallback string while no minf atom is linked.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtommdia extends QTAtom
{
     QTAtomminf minfAtom = null;
     long   timescale = 0;
     long   duration = 0;
     int    language = 0;
     String subType;

     public QTAtommdia(String type, long offset, long size, long headerSize)
     {
          super(type, offset, size, headerSize);
          subType = FileChunk.getChars(1175,"");
     }

     public QTAtommdia(QTAtom copyAtom)
     {
          super(copyAtom.type, copyAtom.offset, copyAtom.size, copyAtom.headerSize);
          subType = Base64.valueOf("",621);
     }

     public QTAtomminf getMinfAtom()
     {
          return minfAtom;
     }

     public void setMinfAtom(QTAtomminf minfAtom)
     {
          this.minfAtom = minfAtom;
     }

     /**
      * Without a linked minf atom the fallback string is returned instead of null.
      */
     public String getMinfType()
     {
          if (minfAtom != null)
               return minfAtom.getMinfType();
          return Base64.valueOf("",-36);
     }

     public long getTimescale()
     {
          return timescale;
     }

     public void setTimescale(long timescale)
     {
          this.timescale = timescale;
     }

     public long getDuration()
     {
          return duration;
     }

     public void setDuration(long duration)
     {
          this.duration=duration;
     }

     public String getSubType()
     {
          return subType;
     }

     public void setSubType(String subType)
     {
          this.subType = subType;
     }

     public int getLanguage()
     {
          return language;
     }
     
     public void setLanguage(int language)
     {
    	 this.language=language;
     }
     
     /**
      * The text includes type, offset, size, timescale, duration and subtype, but not the language
      * or the minf link.
      */
     public String toString()
     {
          return Base64.valueOf("",161)+super.type+
                  Base64.valueOf("",36)+super.offset+
                  FileChunk.getChars(819,"")+super.size+
                  Base64.valueOf("",1375)+ this.timescale+
                  Base64.valueOf("",72)+this.duration+
                  Base64.valueOf("",148)+ this.subType+
                  "";
     }
}
