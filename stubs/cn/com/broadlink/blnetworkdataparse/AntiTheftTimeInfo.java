// Stand-in for the plugs' SDK: one anti-theft entry of a plug.
package cn.com.broadlink.blnetworkdataparse;

/**
 * Between start and end (plug clock; an end not after the start runs into the next day) the plug
 * switches on runTime times. weeks: Sunday first, none set = one-shot. enable: bit 0 = on, bit 1 =
 * the one-shot has already run.
 */
public class AntiTheftTimeInfo {
	public int startHour;
	public int startMin;
	public int endHour;
	public int endtMin;
	public int runTime;
	public int[] weeks = new int[7];
	public int enable;
}
