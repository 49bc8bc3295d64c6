package com.lanteza.wms.performance;

import java.util.HashMap;

/** The performance tests by name. */
public class PerformanceTestList extends HashMap<String, PerformanceTest>
{
	/**
	 * Set because HashMap is Serializable.
	 */
	private static final long serialVersionUID = 1L;
}
