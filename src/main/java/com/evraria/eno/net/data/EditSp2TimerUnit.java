/*
 * Encodes the periodic and countdown task lists into one command payload with BLNetworkDataParse.
 * It then passes that payload, the device and the caller's callback to NewModuleNetUnit.sendData.
 */
package com.evraria.eno.net.data;

import cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse;
import cn.com.broadlink.blnetworkdataparse.BLSP2PeriodicTaskInfo;
import cn.com.broadlink.blnetworkdataparse.BLSP2TimerTaskInfo;

import com.evraria.eno.db.data.ManageDevice;

import java.util.ArrayList;

/**
 * Writes a device's schedules and countdown timers, both lists in one command.
 */
public class EditSp2TimerUnit {

	public void editTimerTask(ManageDevice device, ArrayList<BLSP2PeriodicTaskInfo> periodicTaskList,
			ArrayList<BLSP2TimerTaskInfo> timerTaskList, AsyncTaskCallBack callBack) {
		byte[] data = new BLNetworkDataParse().BLSP2SetTimerTaskBytes(periodicTaskList, timerTaskList);
		new NewModuleNetUnit().sendData(device, data, callBack);
	}
}
