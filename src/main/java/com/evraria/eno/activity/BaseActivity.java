package com.evraria.eno.activity;

import android.app.ActivityGroup;
import android.os.Bundle;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.db.DatabaseHelper;
import com.evraria.eno.db.data.ManageDevice;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;

/**
 * Base of the app's screens: the application, the shared device list and the database helper.
 */
public class BaseActivity extends ActivityGroup {

	protected EnoApplaction mApplication;

	protected ArrayList<ManageDevice> mDeviceList;

	private DatabaseHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (EnoApplaction) getApplication();
		mDeviceList = EnoApplaction.allDeviceList;
	}

	/** The database helper, taken on first use and released when the screen is destroyed. */
	public synchronized DatabaseHelper getHelper() {
		if (mHelper == null) {
			mHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return mHelper;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		synchronized (this) {
			if (mHelper != null) {
				OpenHelperManager.releaseHelper();
				mHelper = null;
			}
		}
	}
}
