/*
 * Null-tolerant array checks in which a null array counts as empty and has length zero, so callers
 * need no separate null test.
 */
package com.lanteza.util;

public class ArrayUtils {

	public static boolean isEmpty(byte [] array) {
		return array==null || array.length==0;
	}	
	
	public static boolean isEmpty(short [] array) {
		return array==null || array.length==0;
	}
	
	public static boolean isEmpty(Object [] array) {
		return array==null || array.length==0;
	}
	
	public static int length(byte [] array) {
		return array==null ? 0 : array.length;
	}
}
