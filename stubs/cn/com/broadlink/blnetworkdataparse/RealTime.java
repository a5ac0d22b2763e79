// Stand-in for the plugs' SDK: the plug's current on-period.
package cn.com.broadlink.blnetworkdataparse;

/**
 * openTime: when the plug was switched on (plug clock), year 0 when it is off; energy used since
 * then in kWh x 100000.
 */
public class RealTime {
	public BLSP2TimeInfo openTime = new BLSP2TimeInfo();
	public int energy;
}
