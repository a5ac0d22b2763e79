// Stand-in for the plugs' SDK: the power a plug draws now.
package cn.com.broadlink.blnetworkdataparse;

/** power in W x 1000. */
public class BLSP2CurrentPower {
	public int power;
}
