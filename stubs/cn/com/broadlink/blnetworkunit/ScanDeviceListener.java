// Stand-in for the plugs' SDK: callback for plugs that a scan finds.
package cn.com.broadlink.blnetworkunit;

/** Called on a background thread for each joined plug a scan finds. */
public interface ScanDeviceListener {
	void deviceFound(ScanDevice device);
}
