// Stand-in for the plugs' SDK: one schedule (periodic task) of a plug.
package cn.com.broadlink.blnetworkdataparse;

/**
 * Times are in the plug's clock; an hour or minute out of range (e.g. 30:62) means that half is
 * off. weeks: Sunday first, 1 = that day; no day set = one-shot, whose halves set onTimeDone /
 * offTimeDone to 1 once run. enable 1 = on.
 */
public class BLSP2PeriodicTaskInfo {
	public int onHour;
	public int onMin;
	public int offHour;
	public int offMin;
	public int[] weeks = new int[7];
	public int enable;
	public int onTimeDone;
	public int offTimeDone;
}
