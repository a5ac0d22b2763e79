/*
 * Holds two integer constants that identify device types.
 */
package com.evraria.eno.data;

public class DeviceType {

	public static final int NEO_POWER = 0x2716;

	public static final int NEO = 0x2717;
}
