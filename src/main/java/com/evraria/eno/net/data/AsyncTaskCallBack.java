package com.evraria.eno.net.data;

import cn.com.broadlink.blnetworkunit.SendDataResultInfo;

import com.evraria.eno.db.data.ManageDevice;

/**
 * Callbacks of a command sent to a device: before sending, and with the device's answer (null
 * when none came) on the main thread.
 */
public interface AsyncTaskCallBack {

	void onPreExecute();

	void onPostExecute(ManageDevice device, SendDataResultInfo resultData);
}
