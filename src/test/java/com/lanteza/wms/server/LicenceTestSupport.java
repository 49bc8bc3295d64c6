package com.lanteza.wms.server;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.request.RTMPRequestAdapter;

public class LicenceTestSupport
{
	/**
	 * The check throws a LicensingException whose message is a hidden string read through RTMPRequestAdapter.fN; with
	 * the emptied string table fN fails first (NumberFormatException), inside the check.
	 */
	public static void assertRefusedInLicenceCheck(Exception e, Class<?> checkingClass)
	{
		if (e instanceof LicensingException)
			return;
		assertTrue(e.toString(), e instanceof NumberFormatException);
		boolean inReader = false;
		boolean inCheck = false;
		// Frames run from the innermost call outward, so the constructor frame only counts when an
		// fN frame came earlier in the walk, that is when fN ran inside that constructor.
		for (StackTraceElement frame : e.getStackTrace())
		{
			if (frame.getClassName().equals(RTMPRequestAdapter.class.getName()) && frame.getMethodName().equals("fN"))
				inReader = true;
			if (frame.getClassName().equals(checkingClass.getName()) && frame.getMethodName().equals("<init>"))
				inCheck = inReader;
		}
		assertTrue(inCheck);
	}
}
