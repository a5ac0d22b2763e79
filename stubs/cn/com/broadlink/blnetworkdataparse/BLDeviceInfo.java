// Stand-in for the plugs' SDK: name and lock to store on a plug.
package cn.com.broadlink.blnetworkdataparse;

/** deviceName as UTF-8 bytes; deviceLock 1 = locked (invisible), 0 = not. */
public class BLDeviceInfo {
	public byte[] deviceName;
	public int deviceLock;
}
