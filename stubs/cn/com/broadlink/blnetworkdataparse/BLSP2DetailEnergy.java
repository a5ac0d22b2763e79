// Stand-in for the plugs' SDK: a plug's last 24 hours.
package cn.com.broadlink.blnetworkdataparse;

/**
 * 288 five-minute samples of the mean power in W x 1000, oldest first; the last one is the
 * five-minute slot of the plug's clock that holds now (averaged over its part so far).
 */
public class BLSP2DetailEnergy {
	public int[] energy = new int[288];
}
