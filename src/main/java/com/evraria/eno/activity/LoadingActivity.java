/*
 * Shows the loading screen at startup while the shared network unit is created or restarted, the
 * devices saved in the database are loaded into the shared device list and registered with that
 * unit, and the default icons are copied out of the assets. Two java.util.Timer tasks set the
 * order of the work: the device load runs after 1.5 s and the move to the next screen after 4 s,
 * each on its own timer's thread. Destroying the screen cancels both timers.
 */
package com.evraria.eno.activity;

import android.content.Intent;
import android.os.Bundle;

import cn.com.broadlink.blnetworkunit.ScanDevice;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.evraria.eno.common.FileUtils;
import com.evraria.eno.common.Settings;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.db.data.dao.ManageDeviceDao;

import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends BaseActivity {

	private Timer mQueryDeviceTimer, mToActivityTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_layout);
		if (EnoApplaction.mBlNetworkUnit == null) {// 如果全局唯一网络单元对象不存在，则创建
			mApplication.initBLNetWork();// 初始化局域网以及局域云模块
		} else {
			EnoApplaction.mBlNetworkUnit.networkRestart();// 如果网络单元模块存在，则调用网络重连
		}
		mQueryDeviceTimer = new Timer();
		// Runs once after 1500 ms, and the navigation timer below fires at 4000 ms, so device
		// loading begins well before the screen changes.
		mQueryDeviceTimer.schedule(new TimerTask() {
			public void run() {
				querAllDevice();// 查询所有设备并添加到局域网云模块
			}
		}, 1500);
		mToActivityTimer = new Timer();
		mToActivityTimer.schedule(new TimerTask() {
			public void run() {
				toActivity();//跳转到相应的界面
			}
		}, 4000);
		mApplication.startGetTimeDiff();
		new CheckDefaultIconThread().start();
	}

	/**
	 * Clears EnoApplaction.allDeviceList and refills it from the database, then copies each stored
	 * device into a ScanDevice and adds it to the network unit. If the query throws after the
	 * clear, the list stays empty and no device is added; the exception is only printed.
	 */
	private void querAllDevice() {
		EnoApplaction.mBlNetworkUnit.probeRestart();// 调用重扫描接口
		try {
			ManageDeviceDao manageDeviceDao = new ManageDeviceDao(getHelper());
			EnoApplaction.allDeviceList.clear();
			EnoApplaction.allDeviceList.addAll(manageDeviceDao.queryAllDevices());
			for (ManageDevice manageDevice : EnoApplaction.allDeviceList) {
				ScanDevice scanDevice = new ScanDevice();
				scanDevice.deviceName = manageDevice.getDeviceName();
				scanDevice.deviceType = manageDevice.getDeviceType();
				scanDevice.id = manageDevice.getTerminalId();
				scanDevice.lock = manageDevice.getDeviceLock();
				scanDevice.mac = manageDevice.getDeviceMac();
				scanDevice.password = manageDevice.getDevicePassword();
				scanDevice.publicKey = manageDevice.getPublicKey();
				scanDevice.subDevice = (short) manageDevice.getSubDevice();
				EnoApplaction.mBlNetworkUnit.addDevice(scanDevice);// 将数据库中的设备添加到局域网云模块
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * putLoadFirst is called only on the guide branch; finish takes the loading screen off the
	 * back stack.
	 */
	private void toActivity() {
		Intent intent = new Intent();
		if (mApplication.mAppStartUnit.loadFirst()) {// 首次启动进入引导页
			intent.setClass(this, UserGuideActivity.class);
			mApplication.mAppStartUnit.putLoadFirst();
		} else {
			intent.setClass(this, HomePageActivity.class);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Cancelling stops tasks that have not fired yet, so a screen closed before 4 s does not still
	 * reload devices or open the next screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen recreated, e.g. on rotation, starts its own timers.
		mQueryDeviceTimer.cancel();
		mToActivityTimer.cancel();
	}

	/**
	 * Leaving out the super call keeps the back key from finishing this screen.
	 */
	@Override
	public void onBackPressed() {
		// 加载过程中屏蔽返回键
	}

	class CheckDefaultIconThread extends Thread {
		/**
		 * Runs on its own thread so the asset copy does not hold up onCreate.
		 */
		public void run() {
			super.run();
			FileUtils.copyAssetFolderToSd(LoadingActivity.this, "defaultIcon",
					Settings.DEVICE_ALL_ICON_PATH);
		}
	}

}
