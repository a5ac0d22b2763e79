/*
 * Builds the left-side menu, in which each of five buttons opens another screen through an
 * OnSingleClickListener. Add-device opens UserGuideActivity with the extra CONFIG=true. Help and
 * feedback open WebActivity with a title and a URL extra. ResetAllDeviceTask, in the background,
 * sends a reset command to each known device and then drops it from the network unit and the
 * database. It then clears the shared device list and the bitmap caches, showing a progress dialog
 * the whole time.
 */
package com.evraria.eno.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.evraria.eno.activity.AboutActivity;
import com.evraria.eno.activity.ResetDeviceActivity;
import com.evraria.eno.activity.UserGuideActivity;
import com.evraria.eno.activity.WebActivity;
import com.evraria.eno.common.BitMapHelpUnit;
import com.evraria.eno.common.Constants;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.db.data.dao.ManageDeviceDao;
import com.evraria.eno.view.MyProgressDialog;
import com.evraria.eno.view.OnSingleClickListener;
import com.lidroid.xutils.BitmapUtils;

import java.sql.SQLException;

/**
 * 
 * @Description: 左边的menu菜单
 */
public class MenuLeftFragment extends BaseFragment {

	private Button mAboutButton;

	private Button mAddDeviceButton;

	private Button mResetButton;

	private Button mHelp;

	private Button mFeedBack;

	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_left_layout, container, false);

		findView(view);

		setListener();

		return view;
	}

	private void findView(View view) {
		mAddDeviceButton = (Button) view.findViewById(R.id.btn_add_device);

		mAboutButton = (Button) view.findViewById(R.id.btn_about);

		mResetButton = (Button) view.findViewById(R.id.btn_reset_device);

		mHelp = (Button) view.findViewById(R.id.btn_help);

		mFeedBack = (Button) view.findViewById(R.id.btn_feedback);

	}

	private void setListener() {

		// 添加设备
		mAddDeviceButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent(getActivity(), UserGuideActivity.class);
				// Only this entry passes CONFIG; the value is true.
				intent.putExtra("CONFIG", true);
				startActivity(intent);
			}
		});

		// 关于显示
		mAboutButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				toActivity(AboutActivity.class);
			}
		});

		// 重置设备显示
		mResetButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// 跳转说明信息
				Intent intent = new Intent(v.getContext(), ResetDeviceActivity.class);
				startActivity(intent);
			}
		});

		// 帮助
		mHelp.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {

				Intent intent = new Intent();

				intent.setClass(getActivity(), WebActivity.class);

				// Help and feedback build the same intent and differ only in the title resource.
				intent.putExtra(Constants.INTENT_TITLE, getString(R.string.help));

				intent.putExtra(Constants.INTENT_URL, "http://www.store.example");

				startActivity(intent);
			}
		});

		// 反馈
		mFeedBack.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {

				Intent intent = new Intent();

				intent.setClass(getActivity(), WebActivity.class);

				intent.putExtra(Constants.INTENT_TITLE, getString(R.string.feedback));

				intent.putExtra(Constants.INTENT_URL, "http://www.store.example");

				startActivity(intent);

			}
		});
	}

	/**
	 * Starts the given activity with an explicit intent and no extras.
	 */
	private <T> void toActivity(Class<T> clazz) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), clazz);
		startActivity(intent);
	}

	/**
	 * Runs the reset of all devices off the UI thread, with the dialog shown and dismissed on the
	 * UI thread around it.
	 */
	class ResetAllDeviceTask extends AsyncTask<Void, Void, Void> {
		MyProgressDialog myProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			myProgressDialog = MyProgressDialog.createDialog(getActivity());

			myProgressDialog.setMessage(R.string.reseting);

			myProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Fetched before the loop; its caches are cleared only after every device is
				// removed.
				BitmapUtils bitmapUtils = BitMapHelpUnit.getBitmapUtils(getActivity());

				BLNetworkDataParse blNetworkDataParse = new BLNetworkDataParse();

				// Built once; the same reset payload goes to every device.
				byte[] resetData = blNetworkDataParse.enoDeviceReset();

				ManageDeviceDao manageDeviceDao = new ManageDeviceDao(getHelper());

				for (ManageDevice manageDevice : EnoApplaction.allDeviceList) {
					// The send result is not checked, so removal goes ahead whether or not the
					// device answered.
					EnoApplaction.mBlNetworkUnit.sendData(manageDevice.getDeviceMac(), resetData, 1, 3, 3);

					EnoApplaction.mBlNetworkUnit.removeDevice(manageDevice.getDeviceMac());

					// A SQLException here jumps to the catch, leaving later devices, the shared
					// list and the caches as they were.
					manageDeviceDao.deleteDevice(manageDevice);
				}

				// Cleared only after the loop, because removing entries during a for-each over the
				// same list would throw ConcurrentModificationException.
				EnoApplaction.allDeviceList.clear();

				bitmapUtils.clearCache();

				bitmapUtils.clearMemoryCache();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Runs after doInBackground returns, whether or not a SQLException was caught.
			myProgressDialog.dismiss();

		}
	}
}
