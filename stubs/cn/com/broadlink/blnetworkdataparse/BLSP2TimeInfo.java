// Stand-in for the plugs' SDK: a date and time of the plug's clock.
package cn.com.broadlink.blnetworkdataparse;

/** month 1-12; year 0 means no time. */
public class BLSP2TimeInfo {
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;
}
