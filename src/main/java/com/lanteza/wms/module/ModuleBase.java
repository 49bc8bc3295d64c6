/*
 * Provides static helpers that modules use to read typed arguments from an incoming AMF argument
 * list, to reach a client's application instance, application and virtual host, and to queue
 * replies on the client. Command arguments are indexed from 3, and callback arguments from 1. Each
 * typed getter checks the list size and the entry's AMF type before it casts, and otherwise falls
 * back to a default. The sendResult overloads read a callback id at index 1 and queue a
 * ResponseFunction only when that id is positive, while the status-error senders queue one without
 * checking any id. invokePrevious hands the same request to the application instance's
 * ModuleFunctions, using the method name at index 0.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

abstract public class ModuleBase
{
	// / Static methods for parsing command RequestFunction calls
	public static final int PARAMMETHODNAME = 0;
	/**
	 * Command argument indexes start at 3, so PARAM1 is the first entry after slots 0 to 2;
	 * getParamCount subtracts the same 3.
	 */
	public static final int PARAM1 = 3;
	public static final int PARAM2 = 4;
	public static final int PARAM3 = 5;
	public static final int PARAM4 = 6;
	public static final int PARAM5 = 7;
	public static final int PARAM6 = 8;
	public static final int PARAM7 = 9;
	public static final int PARAM8 = 10;
	public static final int PARAM9 = 11;
	public static final int PARAM10 = 12;

	/**
	 * Callback argument indexes start at 1, and index 1 is also the callback id that isSendResult
	 * and the sendResult overloads read.
	 */
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;

	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;

	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;
	public static final int PLAYTRANSITION_UNKNOWN = 14;

	public static final String PLAYTRANSITIONSTR_APPEND = "";
	public static final String PLAYTRANSITIONSTR_RESET = "";
	public static final String PLAYTRANSITIONSTR_STOP = "";
	public static final String PLAYTRANSITIONSTR_SWAP = "";
	public static final String PLAYTRANSITIONSTR_SWITCH = "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "";

	/**
	 * Counts the entries after the three leading slots. A list of size 5 gives 2, and a list
	 * shorter than 3 gives a negative count.
	 */
	protected static int getParamCount(AMFDataList params)
	{
		return params.size() - 3;
	}

	/**
	 * Counts the entries after slot 0, so a list of size 4 gives 3.
	 */
	protected static int getCallbackParamCount(AMFDataList params)
	{
		return params.size() - 1;
	}

	/**
	 * Returns 5 both when the index is past the end and when the stored entry is null, so callers
	 * cannot tell those two cases apart from a real type code.
	 */
	protected static int getParamType(AMFDataList params, int paramIndex)
	{
		AMFData param = null;

		if (params.size() > paramIndex)
		{
			param = params.get(paramIndex);
		}
		else
		{
			return 5;
		}

		if (param != null)
			return param.getType();
		else
			return 5;
	}

	/**
	 * An index past the end gives null, and no type check is made on the entry.
	 */
	protected static AMFData getParam(AMFDataList params, int paramIndex)
	{
		AMFData param = null;

		if (params.size() > paramIndex)
		{
			param = params.get(paramIndex);
		}

		return param;
	}

	/**
	 * Only an index past the end gives null; an entry of any other AMF type makes the unchecked
	 * cast throw ClassCastException.
	 */
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList params, int paramIndex)
	{
		AMFDataMixedArray data = null;

		if (params.size() > paramIndex)
		{
			data = (AMFDataMixedArray) params.get(paramIndex);
		}

		return data;
	}
	
	/**
	 * Same as getParamMixedArray, but the entry is cast to AMFDataObj.
	 */
	protected static AMFDataObj getParamObj(AMFDataList params, int paramIndex)
	{
		AMFDataObj data = null;

		if (params.size() > paramIndex)
		{
			data = (AMFDataObj) params.get(paramIndex);
		}

		return data;
	}

	protected static String getParamString(AMFDataList params, int paramIndex)
	{
		return getParamString(params, paramIndex, null);
	}
	
	/**
	 * A string entry returns its value. An entry of type code 5 returns null even when a default
	 * was given. Any other type, or an index past the end, returns the default.
	 */
	protected static String getParamString(AMFDataList params, int paramIndex, String defaultValue)
	{
		String value = defaultValue;

		if (params.size() > paramIndex)
		{
			AMFData param = params.get(paramIndex);
			if (param.getType() == AMFData.DATA_TYPE_STRING)
			{
				value = (String) param.getValue();
			}
			else if(param.getType() == 5)
			{
				value = null;
			}
		}

		return value;
	}

	/**
	 * Only a date-typed entry is returned, and every other case gives null, since there is no
	 * default overload.
	 */
	protected static Date getParamDate(AMFDataList params, int paramIndex)
	{
		Date value = null;

		if (params.size() > paramIndex)
		{
			AMFData param = params.get(paramIndex);
			if (param.getType() == AMFData.DATA_TYPE_DATE)
			{
				value = (Date) param.getValue();
			}
		}

		return value;
	}

	protected static int getParamInt(AMFDataList params, int paramIndex)
	{
		return getParamInt(params, paramIndex, 0);
	}

	/**
	 * AMF numbers are held as Double, so intValue truncates toward zero: 3.9 becomes 3 and -3.9
	 * becomes -3. Entries that are not numbers, and indexes past the end, return the default.
	 */
	protected static int getParamInt(AMFDataList params, int paramIndex, int defaultValue)
	{
		int value = defaultValue;

		if (params.size() > paramIndex)
		{
			AMFData param = params.get(paramIndex);
			if (param.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				value = ((Double) param.getValue()).intValue();
			}
		}

		return value;
	}

	protected static double getParamDouble(AMFDataList params, int paramIndex)
	{
		return getParamDouble(params, paramIndex, 0);
	}

	/**
	 * The stored Double is unboxed as is, with no rounding.
	 */
	protected static double getParamDouble(AMFDataList params, int paramIndex, double defaultValue)
	{
		double value = defaultValue;

		if (params.size() > paramIndex)
		{
			AMFData param = params.get(paramIndex);
			if (param.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				value = (Double) param.getValue();
			}
		}

		return value;
	}

	protected static long getParamLong(AMFDataList params, int paramIndex)
	{
		return getParamLong(params, paramIndex, 0);
	}

	/**
	 * Truncates the way getParamInt does, but keeps the range of a long.
	 */
	protected static long getParamLong(AMFDataList params, int paramIndex, long defaultValue)
	{
		long value = defaultValue;

		if (params.size() > paramIndex)
		{
			AMFData param = params.get(paramIndex);
			if (param.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				value = ((Double) param.getValue()).longValue();
			}
		}

		return value;
	}

	protected static boolean getParamBoolean(AMFDataList params, int paramIndex)
	{
		return getParamBoolean(params, paramIndex, false);
	}

	/**
	 * A boolean entry is used directly. A string entry is true only if it matches one of two fixed
	 * strings, ignoring case, and false otherwise, so the default applies only to other types and
	 * missing indexes.
	 */
	protected static boolean getParamBoolean(AMFDataList params, int paramIndex, boolean defaultValue)
	{
		boolean value = defaultValue;
		if (params.size() > paramIndex)
		{
			AMFData param = params.get(paramIndex);
			if (param.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				value = (Boolean) param.getValue();
			}
			else if (param.getType() == AMFData.DATA_TYPE_STRING)
			{
				String s = (String) param.getValue();

				value = (s.compareToIgnoreCase(FileChunk.getChars(-1 - 44, "")) == 0 || s.compareToIgnoreCase(FileChunk.getChars(23 * 23, "")) == 0);
			}
		}

		return value;
	}

	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}

	protected static IApplication getApplication(IClient client)
	{
		return getAppInstance(client).getApplication();
	}

	/**
	 * The entry at index 1 must be an AMF number, because the cast to Double is unchecked.
	 * Positive ids give true, and zero or negative ids give false.
	 */
	protected static boolean isSendResult(AMFDataList params)
	{
		double callbackId = (Double) params.get(CALLBACK_PARAM1).getValue();
		if (callbackId > 0)
			return true;
		else
			return false;
	}

	protected static IVHost getVHost(IClient client)
	{
		return getApplication(client).getVHost();
	}

	/**
	 * Builds a reply bound to the callback id, wraps the string as its single body item and
	 * appends it to the client's response queue. Returns whether a reply was queued.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, String resultValue)
	{
		double callbackId = (Double) params.get(CALLBACK_PARAM1).getValue();
		if (callbackId > 0)
		{
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(FileChunk.getChars(539 / 155, ""), callbackId);
			resp.addBody(new AMFDataItem(resultValue));
			client.getRespFunctions().add(resp);
			return true;
		}
		return false;
	}

	/**
	 * Same steps as the string overload, with a boolean body.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, boolean resultValue)
	{
		double callbackId = (Double) params.get(CALLBACK_PARAM1).getValue();
		if (callbackId > 0)
		{
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(Base64.valueOf("", 464 / 117), callbackId);
			resp.addBody(new AMFDataItem(resultValue));
			client.getRespFunctions().add(resp);
			return true;
		}
		return false;
	}

	/**
	 * Widens to double so the value is sent through the double overload as an AMF number.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, int resultValue)
	{
		return sendResult(client, params, (double) resultValue);
	}

	protected static boolean sendResult(IClient client, AMFDataList params, double resultValue)
	{
		double callbackId = (Double) params.get(CALLBACK_PARAM1).getValue();
		if (callbackId > 0)
		{
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(Base64.valueOf("", 1461 / 209), callbackId);
			resp.addBody(new AMFDataItem(resultValue));
			client.getRespFunctions().add(resp);
			return true;
		}
		return false;
	}

	/**
	 * The given AMF value becomes the body as it is, without being wrapped in an AMFDataItem.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, AMFData resultValue)
	{
		double callbackId = (Double) params.get(CALLBACK_PARAM1).getValue();
		if (callbackId > 0)
		{
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(Base64.valueOf("", 568 / 145), callbackId);
			resp.addBody(resultValue);
			client.getRespFunctions().add(resp);
			return true;
		}
		return false;
	}

	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}

	/**
	 * For a source id of 0 or less, null is returned without looking in the application instance's
	 * stream list.
	 */
	protected static IMediaStream getStream(IClient client, RequestFunction function)
	{
		int src = function.getSrc();
		if (src > 0)
			return getAppInstance(client).getStreams().getStream(client, src);

		return null;
	}

	/**
	 * If the client, its application instance or its ModuleFunctions is null, the call does
	 * nothing. Otherwise the method name at index 0 and thisModule are passed to
	 * ModuleFunctions.invokePrevious together with the unchanged request.
	 */
	protected static void invokePrevious(Object thisModule, IClient client, RequestFunction function, AMFDataList params)
	{
		if (client != null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance != null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				if (modFunctions != null)
				{
					String methodName = params.getString(PARAMMETHODNAME);
					modFunctions.invokePrevious(methodName, thisModule, client, function, params);
				}
			}
		}
	}

	/**
	 * Passes this instance as the module, for callers that are not static.
	 */
	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList params)
	{
		invokePrevious(this, client, function, params);
	}

	/**
	 * Queues a status message with callback id 0, so it is not tied to any pending call. The
	 * message has four named fields: a fixed value, the given level, the given code and the client
	 * id. Any exception is logged, not thrown.
	 */
	protected static void sendClientOnStatusError(IClient client, String messageLevel, String messageCode)
	{
		try
		{
			ResponseFunction resp = null;
			AMFDataObj respObj = null;

			resp = new ResponseFunction(client);
			resp.createDefaultMessage(FileChunk.getChars(8 + 21, ""), 0);

			respObj = null;
			respObj = new AMFDataObj();
			respObj.put(Base64.valueOf("", 838 / 150), new AMFDataItem(FileChunk.getChars(1 - -39, "")));
			respObj.put(FileChunk.getChars(310 / 64, ""), new AMFDataItem(messageLevel));
			respObj.put(FileChunk.getChars(1096 / 253, ""), new AMFDataItem(messageCode));
			// The client id is widened to double because AMF numbers are doubles.
			respObj.put(FileChunk.getChars(720 / 157, ""), new AMFDataItem((double) client.getClientId()));
			resp.addBody(respObj);

			client.getRespFunctions().add(resp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(24 + 27, "") + e.toString());
		}

	}
	
	/**
	 * Unlike sendClientOnStatusError, this builds the reply from the stream's own response object,
	 * tags it with the stream's source id and queues it on the stream's client.
	 */
	protected static void sendStreamOnStatusError(IMediaStream stream,String messageLevel, String messageCode) {

		// These reads happen before the try block, so any exception they throw is not caught by
		// the handler below.
		String streamName = stream.getName();
		IClient client = stream.getClient();

		try
		{
			ResponseFunction resp = null;
			AMFDataObj respObj = null;

			resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			resp.createDefaultMessage(FileChunk.getChars(107 - 83, ""), 0);
			resp.setSrc(stream.getSrc());

			respObj = null;
			respObj = new AMFDataObj();
			respObj.put(Base64.valueOf("", 984 / 220), new AMFDataItem(Base64.valueOf("", 33 * 43)));
			respObj.put(FileChunk.getChars(29 * 11, ""), new AMFDataItem(messageLevel));
			respObj.put(Base64.valueOf("", -60 - 9), new AMFDataItem(messageCode));
			respObj.put(FileChunk.getChars(642 / 185, ""), new AMFDataItem((double) client.getClientId()));
			resp.addBody(respObj);

			client.getRespFunctions().add(resp);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 32 - 11) + e.toString());
		}
		
	}

}
