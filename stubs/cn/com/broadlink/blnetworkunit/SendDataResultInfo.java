// Stand-in for the plugs' SDK: the answer of one command sent to a plug.
package cn.com.broadlink.blnetworkunit;

/** A plug's answer: resultCode 0 = success, nonzero = the plug refused (see SimulatedPlugs.ERR_*). */
public class SendDataResultInfo {
	public int resultCode;
	public byte[] data;

	public int getResultCode() {
		return resultCode;
	}
}
