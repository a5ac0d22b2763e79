package com.evraria.eno.net.data;

/**
 * One firmware version of the version list (read by Gson).
 */
public class VersionInfo {

	private String version;

	public String getVersion() {
		return version;
	}
}
