// Stand-in for the plugs' SDK: a plug's state as its refresh answer tells it.
package cn.com.broadlink.blnetworkdataparse;

import java.util.ArrayList;

/** switchState 1 = on; antiTheftTimeInfo is the first anti-theft entry, null when there is none. */
public class EfergySPInfo {
	public int switchState;
	public byte[] deviceName;
	public int deviceLock;
	public AntiTheftTimeInfo antiTheftTimeInfo;
	public ArrayList<BLSP2PeriodicTaskInfo> periodicTaskList;
	public ArrayList<BLSP2TimerTaskInfo> timerTaskList;
}
