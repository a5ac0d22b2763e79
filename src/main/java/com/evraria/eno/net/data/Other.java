package com.evraria.eno.net.data;

/**
 * Small string checks.
 */
public class Other {

	/** True for null or a blank string. */
	public static boolean isNull(String value) {
		return value == null || value.trim().length() == 0;
	}
}
