/*
 * Converts an array of plain Java values into AMF values, one element at a time, so callers can
 * pass ordinary objects where AMF data is expected. Each element goes through a chain of type
 * checks and is wrapped in an AMFDataItem, or passed through if it is already AMF data. Anything
 * not matched falls back to its toString text. If one element fails, the error is logged and that
 * slot gets a fixed placeholder item, so the rest of the array is still converted.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

public class AMFUtils
{
	public static AMFData[] convertParams(Object[] params)
	{
		AMFData[] amfParams = null;
		
		// A null or empty input returns null rather than an empty array, so callers must check the
		// result for null.
		if (params != null && params.length > 0)
		{
			amfParams = new AMFData[params.length];
			for(int i=0;i<params.length;i++)
			{
				Object p = params[i];
				
				try
				{
					// Order matters: the specific boxed types are tested before the generic Number
					// case. Float is widened to double and Short and Byte to int, so only other
					// Number subclasses (such as BigDecimal) reach the doubleValue fallback.
					if(p==null)
						amfParams[i]=new AMFDataItem();
					else if(p instanceof Double)
						amfParams[i]=new AMFDataItem(((Double)p).doubleValue());
					else if(p instanceof Float)
						amfParams[i]=new AMFDataItem(((Float)p).doubleValue());
					else if(p instanceof Long)
						amfParams[i]=new AMFDataItem(((Long)p).longValue());
					else if(p instanceof Integer)
						amfParams[i]=new AMFDataItem(((Integer)p).intValue());
					else if(p instanceof Short)
						amfParams[i]=new AMFDataItem(((Short)p).intValue());
					else if(p instanceof Byte)
						amfParams[i]=new AMFDataItem(((Byte)p).intValue());
					else if(p instanceof Number)
						amfParams[i]=new AMFDataItem(((Number)p).doubleValue());
					else if(p instanceof Date)
						amfParams[i]=new AMFDataItem((Date)p);
					else if(p instanceof Boolean)
						amfParams[i]=new AMFDataItem(((Boolean)p).booleanValue());
					else if(p instanceof String)
						amfParams[i]=new AMFDataItem((String)p);
					else if(p instanceof StringBuffer)
						amfParams[i]=new AMFDataItem(((StringBuffer)p).toString());
					else if(p instanceof byte[])
						amfParams[i]=new AMFDataItem((byte[])p);
					else if(p instanceof ByteBuffer)
						amfParams[i]=new AMFDataItem(Arrays.copyOfRange(((ByteBuffer)p).array(), ((ByteBuffer)p).arrayOffset()+((ByteBuffer)p).position(), ((ByteBuffer)p).arrayOffset()+((ByteBuffer)p).limit()));
					else if(p instanceof AMFData
							|| p instanceof AMFDataMixedArray
							|| p instanceof AMFDataArray
							|| p instanceof AMFDataItem
							|| p instanceof AMFDataList
							|| p instanceof AMFDataObj) {
						// Values that are already AMF data are reused as they are, not wrapped
						// again.
						amfParams[i] = (AMFData)p;
					}
					else	// default to the string format of the value
						amfParams[i]=new AMFDataItem((p).toString());
				}
				catch(Exception e)
				{
					// The failing element still gets a placeholder item, so its slot in the result
					// array is never left empty.
					amfParams[i]=new AMFDataItem(FileChunk.getChars(391, "bz{ey"));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(FileChunk.getChars(33, "bmmr`tsXhxja~4/")+p.getClass().getName()+FileChunk.getChars(1505, "ax")+e.toString());
				}
			}
		}
		return amfParams;
	}

}
