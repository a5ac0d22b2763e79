package com.evraria.eno.data;

/**
 * The app's latest version as the version file gives it (read by Gson).
 */
public class UpdateInfo {

	private int version;

	private String updates;

	private String url;

	public int getVersion() {
		return version;
	}

	public String getUpdates() {
		return updates;
	}

	public String getUrl() {
		return url;
	}
}
