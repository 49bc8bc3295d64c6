/*
 * Holds one typed transcoder parameter value. dataType selects which of the long, long array,
 * double, double array or string fields is meaningful, and dataArrLength gives the element count
 * for the array types. dataTypeToString and valueToString render the type and the current value as
 * text, and deepCopy copies every field into another instance.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderNativeParameterValue
{
	/**
	 * Type codes stored in dataType. Parsers set code 0 when the text cannot be turned into a
	 * value.
	 */
	public final static int PARAMETERTYPE_UNKNOWN = 0;
	public final static int PARAMETERTYPE_LONG = 1;
	public final static int PARAMETERTYPE_LONGARRAY = 2;
	public final static int PARAMETERTYPE_DOUBLE = 3;
	public final static int PARAMETERTYPE_DOUBLEARRAY = 4;
	public final static int PARAMETERTYPE_STRING = 5;
	
	public int dataType = PARAMETERTYPE_UNKNOWN;
	/**
	 * Element count for the array types. The scalar parsers set it to 0.
	 */
	public int dataArrLength = 0;
	public int settingIndex = 0;
	
	public long lValue = 0;
	public long[] larValue = null;
	public double dValue = 0;
	public double[] darValue = null;
	public String strValue = null;
	

	/**
	 * The labels for the array types include dataArrLength, and any unrecognised code falls to the
	 * default label.
	 */
	public String dataTypeToString()
	{
		switch(dataType)
		{
			case PARAMETERTYPE_LONG:
				return FileChunk.getChars(-27 - 43, "");	
			case PARAMETERTYPE_LONGARRAY:
				return FileChunk.getChars(1704 / 250, "")+dataArrLength+"";
			case PARAMETERTYPE_DOUBLE:
				return FileChunk.getChars(-26 - 2, "");	
			case PARAMETERTYPE_DOUBLEARRAY:
				return FileChunk.getChars(-40 - 40, "")+dataArrLength+"";
			case PARAMETERTYPE_STRING:
				return FileChunk.getChars(111 + 98, "");
			default:
				return Base64.valueOf("", 23 * 15);	
		}
	}

	public String valueToString()
	{
		switch(dataType)
		{
			case PARAMETERTYPE_LONG:
				return lValue+"";
			// Elements are joined in array order. A null array returns fixed text instead of an
			// empty string.
			case PARAMETERTYPE_LONGARRAY:
				if (larValue != null)
				{
					String lRet = "";
					for(int i = 0; i < larValue.length; i++)
					{
						if (i > 0) lRet += "";
						lRet += larValue[i];
					}
					return lRet;
				}
				return Base64.valueOf("", 11 * 21);
			case PARAMETERTYPE_DOUBLE:
				return dValue+"";
			case PARAMETERTYPE_DOUBLEARRAY:
				if (darValue != null)
				{
					String dRet = "";
					for(int i = 0; i < darValue.length; i++)
					{
						if (i > 0) dRet += "";
						dRet += darValue[i];
					}
					return dRet;
				}
				return FileChunk.getChars(45 * 3, "");
			case PARAMETERTYPE_STRING:
				// Returns null when no string has been set.
				return strValue;
			default:
				return Base64.valueOf("", 30 - -55);	
		}
	}

    /**
     * The arrays are copied by reference, so changing an element through either object is visible
     * in both.
     */
    public void deepCopy(TranscoderNativeParameterValue copy)
    {
    	copy.dataType = this.dataType;
    	copy.dataArrLength = this.dataArrLength;
    	copy.settingIndex = this.settingIndex;

    	copy.lValue = this.lValue;
    	copy.larValue = this.larValue;
    	copy.dValue = this.dValue;
    	copy.darValue = this.darValue;
    	copy.strValue = this.strValue;
    }
    
    public int getDataType()
    {
    	return dataType;
    }
    public void setDataType(int dataType)
    {
    	this.dataType = dataType;
    }
    public int getDataArrLength()
    {
    	return dataArrLength;
    }
    public void setDataArrLength(int dataArrLength)
    {
    	this.dataArrLength = dataArrLength;
    }
    public int getSettingIndex()
    {
    	return settingIndex;
    }
    public void setSettingIndex(int settingIndex)
    {
    	this.settingIndex = settingIndex;
    }
   
   
    
}
