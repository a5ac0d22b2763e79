package com.evraria.eno.net.data;

import android.os.AsyncTask;

import cn.com.broadlink.blnetworkunit.BLNetworkUnit;
import cn.com.broadlink.blnetworkunit.SendDataResultInfo;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.db.data.ManageDevice;

/**
 * Sends a command to a device through the network unit off the main thread and reports the
 * answer to a callback on the main thread.
 */
public class NewModuleNetUnit {

	private int mSendCount = 3;

	private int mTimeOut = 3;

	/** Sets the send's two timing arguments (the network unit's third and fourth int). */
	public void setTimeOut(int sendCount, int timeOut) {
		mSendCount = sendCount;
		mTimeOut = timeOut;
	}

	public void sendData(ManageDevice device, byte[] data, AsyncTaskCallBack callBack) {
		new SendDataTask(device, data, callBack, mSendCount, mTimeOut).execute();
	}

	private static class SendDataTask extends AsyncTask<Void, Void, SendDataResultInfo> {

		private final ManageDevice mDevice;

		private final byte[] mData;

		private final AsyncTaskCallBack mCallBack;

		private final int mSendCount;

		private final int mTimeOut;

		SendDataTask(ManageDevice device, byte[] data, AsyncTaskCallBack callBack, int sendCount, int timeOut) {
			mDevice = device;
			mData = data;
			mCallBack = callBack;
			mSendCount = sendCount;
			mTimeOut = timeOut;
		}

		@Override
		protected void onPreExecute() {
			mCallBack.onPreExecute();
		}

		@Override
		protected SendDataResultInfo doInBackground(Void... params) {
			BLNetworkUnit networkUnit = EnoApplaction.mBlNetworkUnit;
			// The unit is gone once the app is closing: no answer.
			if (networkUnit == null) {
				return null;
			}
			return networkUnit.sendData(mDevice.getDeviceMac(), mData, 1, mSendCount, mTimeOut);
		}

		@Override
		protected void onPostExecute(SendDataResultInfo result) {
			mCallBack.onPostExecute(mDevice, result);
		}
	}
}
