/*
 * Holds one reflected method together with the object it should be called on, and calls it through
 * a family of overloaded invoke methods. Each overload packs its arguments into an Object array in
 * the order the reflected method expects and passes them to Method.invoke. If the call throws an
 * Exception, it is caught and logged along with the function name and the innermost stack frame of
 * the real cause, then printed to standard error. Callers never see that exception. The method and
 * target are fixed at construction and are not changed anywhere in the class.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

/**
 * Binds a reflected method to a receiver so that one handler can be called by many different
 * callers with different argument shapes, without each caller doing its own reflection and error
 * handling.
 */
public class ModuleFunction {
	/**
	 * The class the method was looked up on, kept as given; no invoke overload reads it.
	 */
	Class moduleClass = null;
	/**
	 * The reflected method called by every overload, so its parameter list must match the argument
	 * array that the chosen overload builds.
	 */
	Method method = null;
	/**
	 * Used only in error log lines, to say which handler failed.
	 */
	String functionName = null;
	/**
	 * Receiver for every overload except the first; if the method is static, Method.invoke ignores
	 * it.
	 */
	Object target = null;

	/**
	 * Stores the four values as given, with no checks, so a null method only shows up as a logged
	 * NullPointerException on the first invoke.
	 */
	public ModuleFunction(Class clazz, Method method, String functionName, Object target) {
		this.moduleClass = clazz;
		this.method = method;
		this.functionName = functionName;
		this.target = target;

	}

	/**
	 * Unlike the other overloads, this one calls the method on the resultObject argument rather
	 * than on the stored target, and passes client, function and params as the three arguments.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object resultObject) {
		try {
			// The argument array must match the reflected parameters in count and order, for
			// example (IClient, RequestFunction, AMFDataList). A mismatch raises
			// IllegalArgumentException, which is caught below like any other failure.
			method.invoke(resultObject, new Object[] { client, function, params });
		}
		catch (Exception e) {
			// Method.invoke wraps anything the called method throws in InvocationTargetException,
			// and getCause unwraps it to the handler's own exception. Reflection failures such as
			// IllegalAccessException usually have no cause, so the exception itself is used
			// instead.
			Throwable t = e.getCause() != null ? e.getCause() : e;

			// Starts from a fixed string from FileChunk.getChars, which is kept only when the
			// cause has no stack frames to report.
			String lastUserCode = FileChunk.getChars(47 - 57, "#9375,2");
			StackTraceElement[] stack = t.getStackTrace();
			// Frame zero is where the throwable was created, so it points at the innermost failing
			// line, often inside the handler's code. getFileName may be null, which is printed as
			// "null", and getLineNumber can be negative when the line is unknown or native.
			if (stack != null && stack.length > 0) {
				lastUserCode = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			}

			// The message joins fixed text pieces, the function name, the cause's toString and the
			// frame text. Logging is the only outcome, and the caller returns normally.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.valueOf("lhqgbo#", 45 * 57) + functionName + Base64.valueOf("-?&", 747 / 158) + t.toString() + Base64.valueOf("?&", 1143 / 212) + lastUserCode);
			// Writes the full trace to System.err as well as sending the one-line log entry above.
			t.printStackTrace();
		}
	}

	/**
	 * Same flow as the overload above, but the receiver is the stored target.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params) {
		try {
			method.invoke(target, new Object[] { client, function, params });
		}
		catch (Exception e) {
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lastUserCode = Base64.valueOf("%?9=;\"8", 20 + 92);
			StackTraceElement[] stack = t.getStackTrace();
			if (stack != null && stack.length > 0) {
				lastUserCode = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(298 / 63, "mkphcl\"") + functionName + Base64.valueOf("-?&", 34 + 2) + t.toString() + Base64.valueOf("ql", -53 - -32) + lastUserCode);
			t.printStackTrace();
		}
	}

	/**
	 * Passes the action string first, so the reflected method needs four parameters starting with
	 * a String.
	 */
	public void invoke(String action, IClient client, RequestFunction function, AMFDataList params) {
		try {
			method.invoke(target, new Object[] { action, client, function, params });
		}
		catch (Exception e) {
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lastUserCode = Base64.valueOf("vjnhh\u007fg", 222 / 70);
			StackTraceElement[] stack = t.getStackTrace();
			if (stack != null && stack.length > 0) {
				lastUserCode = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(37 - -62, "**3),-a") + functionName + Base64.valueOf("*>%", 469 / 128) + t.toString() + Base64.valueOf(":!", 14 - -18) + lastUserCode);
			t.printStackTrace();
		}
	}

	/**
	 * Sends one event object as the only argument. It is wrapped in an explicit array so that it
	 * cannot be spread out as varargs, even when the event is itself an array.
	 */
	public void invoke(Object event) {
		try {
			method.invoke(target, new Object[] { event });
		}
		catch (Exception e) {
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lastUserCode = FileChunk.getChars(428 / 70, "sicge|b");
			StackTraceElement[] stack = t.getStackTrace();
			if (stack != null && stack.length > 0) {
				lastUserCode = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(7 * 53, "::#9<=q") + functionName + FileChunk.getChars(580 / 175, "*>%") + t.toString() + Base64.valueOf("9$", 992 / 253) + lastUserCode);
			t.printStackTrace();
		}
	}

	/**
	 * Calls the handler with an application instance, a URI and PlayReady key information, and
	 * discards any return value.
	 */
	public void invoke(IApplicationInstance appInstance, String uri, PlayReadyKeyInfo playReadyKeyInfo) {
		try {
			method.invoke(target, new Object[] { appInstance, uri, playReadyKeyInfo });
		}
		catch (Exception e) {
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lastUserCode = Base64.valueOf("cyswulr", 62 - 8);
			StackTraceElement[] stack = t.getStackTrace();
			if (stack != null && stack.length > 0) {
				lastUserCode = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(-4 - 41, "::#9<=q") + functionName + FileChunk.getChars(70 + 22, "ug~") + t.toString() + FileChunk.getChars(-29 - -38, "3*") + lastUserCode);
			t.printStackTrace();
		}
	}

	/**
	 * Two-argument form for a Smooth Streaming session plus its PlayReady key information.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer smoothStreamer, PlayReadyKeyInfo playReadyKeyInfo) {
		try {
			method.invoke(target, new Object[] { smoothStreamer, playReadyKeyInfo });
		}
		catch (Exception e) {
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lastUserCode = FileChunk.getChars(111 + 90, "<$ \"\"9!");
			StackTraceElement[] stack = t.getStackTrace();
			if (stack != null && stack.length > 0) {
				lastUserCode = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(7 * 55, "hluknc/") + functionName + FileChunk.getChars(63 * 19, "$4/") + t.toString() + Base64.valueOf("<'", 1360 / 202) + lastUserCode);
			t.printStackTrace();
		}
	}

	/**
	 * Passes five values in the order packetizer, file name, encryption info, start timecode,
	 * duration.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String fileName, CupertinoEncInfo encInfo, long startTimecode, int duration) {
		try {
			// startTimecode and duration are boxed to Long and Integer here. Method.invoke unboxes
			// them for primitive long and int parameters, but an int parameter will not accept the
			// Long.
			method.invoke(target, new Object[] { liveStreamPacketizer, fileName, encInfo, startTimecode, duration });
		}
		catch (Exception e) {
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lastUserCode = Base64.valueOf("z~z||c{", 35 * 5);
			StackTraceElement[] stack = t.getStackTrace();
			if (stack != null && stack.length > 0) {
				lastUserCode = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.valueOf("|xawr\u007f3", 75 + 106) + functionName + FileChunk.getChars(309 / 56, ",<'") + t.toString() + Base64.valueOf("za", 61 - -35) + lastUserCode);
			t.printStackTrace();
		}
	}

	/**
	 * Request and response are passed after the San Jose session, in that order.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSanJoseSession, IHTTPRequest req, IHTTPResponse resp) {
		try {
			method.invoke(target, new Object[] { httpSanJoseSession, req, resp });
		}
		catch (Exception e) {
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lastUserCode = Base64.valueOf("!;=97.4", 2 - 14);
			StackTraceElement[] stack = t.getStackTrace();
			if (stack != null && stack.length > 0) {
				lastUserCode = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.valueOf(" $=#&+g", 57 * 49) + functionName + Base64.valueOf(":.5", 39 * 21) + t.toString() + Base64.valueOf("wn", 5 * 41) + lastUserCode);
			t.printStackTrace();
		}
	}

	/**
	 * The byte array travels as a single array element, so the handler receives the same array
	 * reference and any changes it makes are visible to the caller.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSanJoseSession, byte data[]) {
		try {
			method.invoke(target, new Object[] { httpSanJoseSession, data });
		}
		catch (Exception e) {
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lastUserCode = FileChunk.getChars(88 + 5, "(04..5-");
			StackTraceElement[] stack = t.getStackTrace();
			if (stack != null && stack.length > 0) {
				lastUserCode = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(519 / 116, "mkphcl\"") + functionName + Base64.valueOf("-?&", 882 / 194) + t.toString() + Base64.valueOf("50", -16 - -63) + lastUserCode);
			t.printStackTrace();
		}
	}

	/**
	 * Same argument layout as the San Jose request overload, but with a Cupertino session first.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPRequest req, IHTTPResponse resp) {
		try {
			method.invoke(target, new Object[] { httpCupertinoSession, req, resp });
		}
		catch (Exception e) {
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lastUserCode = FileChunk.getChars(111 - 18, "(04..5-");
			StackTraceElement[] stack = t.getStackTrace();
			if (stack != null && stack.length > 0) {
				lastUserCode = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.valueOf("ushpkd*", 110 + 46) + functionName + Base64.valueOf("0 ;", 9 * 17) + t.toString() + FileChunk.getChars(1056 / 156, "<'") + lastUserCode);
			t.printStackTrace();
		}
	}

	/**
	 * Cupertino counterpart of the session plus byte data overload.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpCupertinoSession, byte data[]) {
		try {
			method.invoke(target, new Object[] { httpCupertinoSession, data });
		}
		catch (Exception e) {
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lastUserCode = Base64.valueOf("*.*,,3+", 54 + 41);
			StackTraceElement[] stack = t.getStackTrace();
			if (stack != null && stack.length > 0) {
				lastUserCode = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.valueOf("22+14%i", 32 + 59) + functionName + Base64.valueOf("#1,", 61 + 109) + t.toString() + Base64.valueOf(",7", -29 + 83) + lastUserCode);
			t.printStackTrace();
		}
	}

	/**
	 * Four arguments: the session, request, response, then key bytes as one element.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPRequest req, IHTTPResponse resp, byte keyData[]) {
		try {
			method.invoke(target, new Object[] { httpCupertinoSession, req, resp, keyData });
		}
		catch (Exception e) {
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lastUserCode = Base64.valueOf("vjnhh\u007fg", 305 / 80);
			StackTraceElement[] stack = t.getStackTrace();
			if (stack != null && stack.length > 0) {
				lastUserCode = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(787 / 162, "mkphcl\"") + functionName + FileChunk.getChars(51 * 47, "td\u007f") + t.toString() + FileChunk.getChars(-40 - 53, "9$") + lastUserCode);
			t.printStackTrace();
		}
	}

	/**
	 * newChunksOnly is an int and is boxed to Integer, so the handler's fifth parameter must be
	 * int or Integer, not boolean.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long timecode, int newChunksOnly) {
		try {
			// Argument order here is session, index, encryption info, timecode, newChunksOnly, and
			// it must match the reflected parameter list exactly.
			method.invoke(target, new Object[] { httpCupertinoSession, index, encInfo, timecode, newChunksOnly });
		}
		catch (Exception e) {
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lastUserCode = Base64.valueOf("nrvppwo", -61 - 40);
			StackTraceElement[] stack = t.getStackTrace();
			if (stack != null && stack.length > 0) {
				lastUserCode = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(-38 - -56, "{}bz}r0") + functionName + FileChunk.getChars(78 + 85, "*>%") + t.toString() + Base64.valueOf("\u007ff", 45 * 25) + lastUserCode);
			t.printStackTrace();
		}
	}

	/**
	 * Catches only Exception, like every overload in the class, so an Error thrown by the handler
	 * still propagates to the caller.
	 */
	public void invoke(IApplicationInstance appInstance, String uri, byte drmProperties[]) {
		try {
			method.invoke(target, new Object[] { appInstance, uri, drmProperties });
		}
		catch (Exception e) {
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lastUserCode = FileChunk.getChars(1547 / 251, "sicge|b");
			StackTraceElement[] stack = t.getStackTrace();
			if (stack != null && stack.length > 0) {
				lastUserCode = stack[0].getClassName() + "." + stack[0].getMethodName() + "(" + stack[0].getFileName() + ":" + stack[0].getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(36 - -47, "::#9<=q") + functionName + FileChunk.getChars(29 - 20, " 0+") + t.toString() + FileChunk.getChars(51 - 12, "=(") + lastUserCode);
			t.printStackTrace();
		}
	}
}
