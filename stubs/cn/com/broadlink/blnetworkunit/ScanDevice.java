// Stand-in for the plugs' SDK: a plug found by a scan on the local network.
package cn.com.broadlink.blnetworkunit;

/** mac is 12 lower-case hex digits without separators, e.g. "02a1b2c3d401". */
public class ScanDevice {
	public String mac;
	public String deviceName;
	public short deviceType;
	public int id;
	public int lock;
	public int password;
	public byte[] publicKey;
	public short subDevice;
}
