// Stand-in for the plugs' SDK: one day of a plug's meter.
package cn.com.broadlink.blnetworkdataparse;

/**
 * Energy in kWh x 100000: peak = 08:00-22:00, low = the rest of the day, stanby = while switched
 * off; onTime in minutes.
 */
public class BLSP2EnergyInfo {
	public int peakEnergy;
	public int lowEnergy;
	public int stanbyEnergy;
	public int onTime;
}
