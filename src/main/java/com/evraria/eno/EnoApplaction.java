package com.evraria.eno;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.com.broadlink.blnetworkdataparse.AntiTheftTimeList;
import cn.com.broadlink.blnetworkunit.BLNetworkUnit;
import cn.com.broadlink.blnetworkunit.ScanDevice;
import cn.com.broadlink.blnetworkunit.ScanDeviceListener;

import com.evraria.eno.common.AppStartUnit;
import com.evraria.eno.common.CheckSerDataUnit;
import com.evraria.eno.common.Constants;
import com.evraria.eno.common.Settings;
import com.evraria.eno.db.DatabaseHelper;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.db.data.dao.ManageDeviceDao;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The application: holds the state the screens share (network unit, device list, the device being
 * controlled, the plugs' clock difference) and sets up the storage paths.
 */
public class EnoApplaction extends Application {

	/** The plugs' clock minus the phone's, in ms. */
	public static long mTimeDiff;

	public static ManageDevice mControlDevice;

	public static BLNetworkUnit mBlNetworkUnit;

	public static AntiTheftTimeList mAntiTheftTimeList;

	/** Every known device; changed on the main thread only, since the adapters read it there. */
	public static ArrayList<ManageDevice> allDeviceList = new ArrayList<ManageDevice>();

	public AppStartUnit mAppStartUnit;

	private Handler mMainHandler;

	/** Activities not yet destroyed, so that finish() can close what is left. */
	private final ArrayList<Activity> mActivities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		mMainHandler = new Handler(Looper.getMainLooper());
		initPath();
		Settings.P_WIDTH = getResources().getDisplayMetrics().widthPixels;
		Settings.P_HEIGHT = getResources().getDisplayMetrics().heightPixels;
		int statusId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (statusId > 0) {
			Settings.STATUS_HEIGHT = getResources().getDimensionPixelSize(statusId);
		}
		mAppStartUnit = new AppStartUnit(this);
		registerActivityLifecycleCallbacks(new ActivityTracker());
	}

	private void initPath() {
		File root = getExternalFilesDir(null);
		if (root == null) {
			root = getFilesDir();
		}
		Settings.BASE_PATH = root.getAbsolutePath() + File.separator + Constants.FILE_NAME;
		Settings.DEVICE_ICON_PATH = Settings.BASE_PATH + File.separator + Constants.FILE_DEVICE_ICON;
		Settings.DEVICE_ALL_ICON_PATH = Settings.BASE_PATH + File.separator + Constants.FILE_ALL_DEVICE_ICON;
		Settings.CACHE_PATH = Settings.BASE_PATH + File.separator + "cache";
		Settings.TEMP_PATH = Settings.BASE_PATH + File.separator + "temp";
		new File(Settings.DEVICE_ICON_PATH).mkdirs();
		new File(Settings.DEVICE_ALL_ICON_PATH).mkdirs();
		new File(Settings.CACHE_PATH).mkdirs();
		new File(Settings.TEMP_PATH).mkdirs();
	}

	/**
	 * Creates the network unit. A plug that a scan finds and that is not yet known becomes a new
	 * device: stored, added to the list and to the unit.
	 */
	public void initBLNetWork() {
		mBlNetworkUnit = new BLNetworkUnit(this);
		mBlNetworkUnit.setScanDeviceListener(new ScanDeviceListener() {

			@Override
			public void deviceFound(final ScanDevice scanDevice) {
				// Reported on a background thread; the list is only touched on the main thread.
				mMainHandler.post(new Runnable() {

					@Override
					public void run() {
						addFoundDevice(scanDevice);
					}
				});
			}
		});
	}

	private void addFoundDevice(ScanDevice scanDevice) {
		for (ManageDevice manageDevice : allDeviceList) {
			if (manageDevice.getDeviceMac().equalsIgnoreCase(scanDevice.mac)) {
				return;
			}
		}
		DatabaseHelper helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		try {
			ManageDeviceDao manageDeviceDao = new ManageDeviceDao(helper);
			// A device already stored is known even while the saved list is still loading.
			if (manageDeviceDao.idExists(scanDevice.mac)) {
				return;
			}
			ManageDevice manageDevice = new ManageDevice();
			manageDevice.setNews(true);
			manageDevice.setDeviceMac(scanDevice.mac);
			manageDevice.setDeviceName(scanDevice.deviceName);
			manageDevice.setDeviceType((short) scanDevice.deviceType);
			manageDevice.setTerminalId(scanDevice.id);
			manageDevice.setDeviceLock(scanDevice.lock);
			manageDevice.setDevicePassword(scanDevice.password);
			manageDevice.setPublicKey(scanDevice.publicKey);
			manageDevice.setSubDevice(scanDevice.subDevice);
			// New devices go to the end of the list.
			manageDevice.setOrder(System.currentTimeMillis());
			manageDeviceDao.createOrUpdate(manageDevice);
			allDeviceList.add(manageDevice);
			if (mBlNetworkUnit != null) {
				mBlNetworkUnit.addDevice(scanDevice);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** Measures the plugs' clock difference off the main thread. */
	public void startGetTimeDiff() {
		new Thread() {
			@Override
			public void run() {
				new CheckSerDataUnit(EnoApplaction.this).getSerDateDiff();
			}
		}.start();
	}

	/** Downloads the apk under the base path, showing a notification, then asks to install it. */
	public void updateApk(final String url) {
		final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel("update", getString(R.string.update_channel),
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, "update");
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(getString(R.string.update_downloading))
				.setOngoing(true).setProgress(0, 0, true);
		manager.notify(Constants.NOTIFICATION_ID_UPDATE, builder.build());
		new Thread() {
			@Override
			public void run() {
				File apk = new File(Settings.BASE_PATH, Constants.UPDATE_APK_NAME);
				boolean done = false;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(apk);
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.close();
					in.close();
					connection.disconnect();
					done = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				manager.cancel(Constants.NOTIFICATION_ID_UPDATE);
				if (done) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		}.start();
	}

	/** Ends the app once the home screen has closed: every screen still open is finished. */
	public void finish() {
		for (Activity activity : new ArrayList<Activity>(mActivities)) {
			if (activity.getParent() == null && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	private class ActivityTracker implements ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			mActivities.add(activity);
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			mActivities.remove(activity);
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}
	}
}
