// Stand-in for the plugs' SDK: one countdown timer of a plug.
package cn.com.broadlink.blnetworkdataparse;

/** Switches on at onTime when onEnable is 1, off at offTime when offEnable is 1 (plug clock). */
public class BLSP2TimerTaskInfo {
	public int onEnable;
	public int offEnable;
	public BLSP2TimeInfo onTime = new BLSP2TimeInfo();
	public BLSP2TimeInfo offTime = new BLSP2TimeInfo();
}
