// Stand-in for the plugs' SDK: a plug's firmware versions.
package cn.com.broadlink.blnetworkdataparse;

/** autoUpdate 0 = on, 1 = off. */
public class V2VersionInfo {
	public int localVersion;
	public int remoteVersion;
	public int autoUpdate;
}
