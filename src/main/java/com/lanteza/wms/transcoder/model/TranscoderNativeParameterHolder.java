/*
 * Describes one native transcoder parameter by name, group, description and native type, adding
 * these to the inherited value fields, and turns text into typed values. toParamValue(String)
 * copies this holder and then parses the text according to dataType into a long, a double or an
 * array of either. It marks the result's dataType as 0 when parsing fails or when an array has
 * more elements than allowed. toParamValue(boolean) builds a bare value that carries the setting
 * index and, optionally, the type and length.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
   	public String variableName = null;
   	public String groupName = null;
   	public String description = null;
   	public String nativeType = null;
    

   	/**
   	 * The inherited fields are copied first, so the array references end up shared between the two
   	 * objects, as in the base deepCopy.
   	 */
   	public void deepCopy(TranscoderNativeParameterHolder co)
   	{
   		super.deepCopy(co);
   		co.variableName = this.variableName;
   		co.groupName = this.groupName;
   		co.description = this.description;
   		co.nativeType = this.nativeType;
   	}
   	
    public long parseLongValue(String vStr) throws Exception
    {
    	// A value with the prefix is read as hexadecimal after skipping its first two characters,
    	// so a prefix followed by "ff" gives 255. Any other value is read as decimal. A malformed
    	// value throws NumberFormatException, which the callers catch.
    	if (vStr.startsWith(Base64.valueOf("", 79 - 76)))
    	{
    		return Long.parseLong(vStr.substring(2),16);
    	}
    	
    	return Long.parseLong(vStr);
    }
    
    public TranscoderNativeParameterValue toParamValue(String value)
    {
    	// declared as the base type, so only the base fields are copied
    	TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterHolder();
    	
    	this.deepCopy(paramValue);
    	
    	paramValue.settingIndex = this.settingIndex;
    	paramValue.dataType = this.dataType;
    	paramValue.dataArrLength = this.dataArrLength;

    	String v = value.trim();
    	
    	switch(this.dataType)
    	{
    		// A scalar always gets dataArrLength 0. If parsing fails, a warning is logged and the
    		// result is marked as type 0, meaning unknown.
    		case TranscoderNativeParameterValue.PARAMETERTYPE_LONG:
    		{
            	try
            	{
            		paramValue.dataArrLength = 0;
            		paramValue.lValue = this.parseLongValue(v);
            	}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.getChars(-17 - 7, "")+this.groupName+""+this.variableName+FileChunk.getChars(58 - 50, "")+v);
            		paramValue.dataType = 0;
            	}
            	break;
    		}
    		case TranscoderNativeParameterValue.PARAMETERTYPE_LONGARRAY:
    		{
    			// Blank pieces are skipped. A piece that fails to parse is logged and dropped
    			// without failing the whole value, so pieces "1", "x" and "3" give [1, 3].
    			v = v.replace("", "");
    			
    			String[] vryStr = v.split("");
    			List<Long> vryLen = new ArrayList<Long>();
    			
            	for(int i = 0; i < vryStr.length; i++)
            	{
            		String vS = vryStr[i].trim();
            		if (vS.length() > 0)
            		{
            			try
            			{
            				long l = parseLongValue(vS);
            				vryLen.add(new Long(l));
            			}
			        	catch(Exception e)
			        	{
		            		WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.getChars(63 * 53, "")+this.groupName+""+this.variableName+FileChunk.getChars(11 * 27, "")+v);
			        	}
            		}
            		
            	}
            	// this.dataArrLength is the maximum element count. With a limit of 4, five parsed
            	// values mark the result as unknown, while two values give an array of length 2.
            	// If nothing parses, the copied array and length are left unchanged.
            	if (vryLen.size() > this.dataArrLength)
            	{
            		WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.getChars(900 / 206, "")+this.groupName+""+this.variableName+Base64.valueOf("", 3 * 61)+vryLen.size()+Base64.valueOf("", 34 - 13)+this.dataArrLength);
            		paramValue.dataType = 0;
            	}
            	else if (vryLen.size() > 0)
            	{
            		int len = vryLen.size();
            		paramValue.dataArrLength = len;
            		paramValue.larValue = new long[len];

            		for(int i = 0; i < len; i++)
            			paramValue.larValue[i] = vryLen.get(i);
            	}
            	break;
    		}
    		// Works like the long case, but parses with Double.parseDouble and has no hexadecimal
    		// form.
    		case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE:
    		{
            	try
            	{
            		paramValue.dataArrLength = 0;
            		paramValue.dValue = Double.parseDouble(v);
            	}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.getChars(57 * 21, "")+this.groupName+""+this.variableName+Base64.valueOf("", 46 + 19)+v);
            		paramValue.dataType = 0;
            	}
            	break;
    		}
    		// Splitting, skipping of bad pieces and the length limit follow the same rules as the
    		// long array case.
    		case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLEARRAY:
    		{
    			v = v.replace("", "");
    			
    			String[] vryStr = v.split("");
    			List<Double> vryLen = new ArrayList<Double>();
    			
            	for(int i = 0; i < vryStr.length; i++)
            	{
            		String vS = vryStr[i].trim();
            		if (vS.length() > 0)
            		{
        	        	try
        	        	{
	        	        		double d = Double.parseDouble(vS);
	        	        		vryLen.add(new Double(d));
	        	        	}
	        	        	catch(Exception e)
	        	        	{
	        	        		WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.getChars(98 + 57, "")+this.groupName+""+this.variableName+FileChunk.getChars(23 * 37, "")+v);
	        	        	}
            		}
            	}
            	if (vryLen.size() > this.dataArrLength)
            	{
            		WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.valueOf("", 1140 / 245)+this.groupName+""+this.variableName+FileChunk.getChars(3 * 33, "")+vryLen.size()+FileChunk.getChars(14 - -38, "")+this.dataArrLength);
            		paramValue.dataType = 0;
            	}
            	else if (vryLen.size() > 0)
            	{
            		int len = vryLen.size();
            		paramValue.dataArrLength = len;
            		paramValue.darValue = new double[len];

            		for(int i = 0; i < len; i++)
            			paramValue.darValue[i] = vryLen.get(i);
            	}
            	break;
    		}
    	}
    	
    	return paramValue;
    }

    /**
     * With tvf true, only settingIndex is set, so dataType stays unknown and dataArrLength stays
     * 0. With tvf false, the type and length are added as well. No value fields are copied in
     * either case.
     */
    public TranscoderNativeParameterValue toParamValue(boolean tvf)
    {
    	TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterValue();
    	paramValue.settingIndex = this.settingIndex;
    	
    	if (!tvf)
    	{
    		paramValue.dataType = this.dataType;
        	paramValue.dataArrLength = this.dataArrLength;
    	}
    	
    	return paramValue;
    }

	public String getVariableName()
    {
    	return variableName;
    }


    public void setVariableName(String variableName)
    {
    	this.variableName = variableName;
    }


    public String getGroupName()
    {
    	return groupName;
    }


    public void setGroupName(String groupName)
    {
    	this.groupName = groupName;
    }


    public String getDescription()
    {
    	return description;
    }


    public void setDescription(String description)
    {
    	this.description = description;
    }


	public String getNativeType()
    {
    	return nativeType;
    }


	public void setNativeType(String nativeType)
    {
    	this.nativeType = nativeType;
    }
    
   
}
