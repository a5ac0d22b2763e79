/*
 * Lists the devices in the shared EnoApplaction.allDeviceList whose type is DeviceType.NEO and
 * opens one when tapped. In onResume a Timer refills mDeviceList every five seconds on the UI
 * thread, and onPause stops it; the adapter draws that same list. RefreshDeviceStateThread runs
 * when the view is built, on a pull-to-refresh and from refresh(). It sends a state query to every
 * device and writes each parsed reply back into its ManageDevice, storing name or lock changes. A
 * tap sends a state query and then an anti-theft list request, and DeviceInfoActivity starts only
 * after both succeed.
 */
package com.evraria.eno.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;

import cn.com.broadlink.blnetworkdataparse.AntiTheftTimeList;
import cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse;
import cn.com.broadlink.blnetworkdataparse.EfergySPInfo;
import cn.com.broadlink.blnetworkunit.SendDataResultInfo;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.evraria.eno.activity.DeviceInfoActivity;
import com.evraria.eno.adapter.DeviceAdapter;
import com.evraria.eno.common.CommonUnit;
import com.evraria.eno.common.Constants;
import com.evraria.eno.data.DeviceType;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.db.data.dao.ManageDeviceDao;
import com.evraria.eno.net.data.AsyncTaskCallBack;
import com.evraria.eno.net.data.ErrCodeParseUnit;
import com.evraria.eno.net.data.NewModuleNetUnit;
import com.evraria.eno.view.MyProgressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NeoFragment extends BaseFragment {

	/**
	 * Builds the request payloads and parses device replies; created in setContentView before any
	 * request is sent.
	 */
	private BLNetworkDataParse mBlNetworkDataParse;

	/**
	 * Sends payloads to a device and reports the outcome through an AsyncTaskCallBack.
	 */
	private NewModuleNetUnit mNewModuleNetUnit;

	private DeviceAdapter mDeviceAdapter;

	private PullToRefreshScrollView mPullToRefreshScrollView;

	private ListView mDeviceListView;

	/**
	 * Non-null only between onResume and onPause.
	 */
	private Timer mRefreshDeviceTimer;

	/**
	 * Filtered list that the adapter is built with; it is refilled with clear and add rather than
	 * replaced.
	 */
	private List<ManageDevice> mDeviceList = new ArrayList<ManageDevice>();

	/**
	 * Bound to the looper of the thread that builds the fragment, so RefreshDeviceStateThread can
	 * end the pull-to-refresh on that thread.
	 */
	private PullRefrshHander mPullRefrshHander = new PullRefrshHander(
			Looper.myLooper());

	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.device_list_layout, container,
				false);
		// Both helpers must exist before the thread started below calls queryDeviceState.
		mBlNetworkDataParse = new BLNetworkDataParse();
		mNewModuleNetUnit = new NewModuleNetUnit();
		findView(view);
		setListener();
		// The adapter is set before the thread starts because the thread's callbacks and
		// PullRefrshHander call notifyDataSetChanged on it.
		mDeviceAdapter = new DeviceAdapter(getActivity(), mDeviceList);
		mDeviceListView.setAdapter(mDeviceAdapter);
		new RefreshDeviceStateThread().start();
		return view;
	}

	private void findView(View view) {
		mPullToRefreshScrollView = (PullToRefreshScrollView) view
				.findViewById(R.id.pull_refresh_scrollview);
		// Only a pull from the top starts a refresh.
		mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mDeviceListView = (ListView) view.findViewById(R.id.device_list);
	}

	private void setListener() {
		mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes mDeviceList, the list the adapter draws, so the tapped row
				// and the device agree.
				loginDevice(mDeviceList.get(position));
			}
		});

		mPullToRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						new RefreshDeviceStateThread().start();
					}
				});
	}

	@Override
	public void refresh() {
		// Starts no second thread while a refresh spinner is already showing.
		if (!mPullToRefreshScrollView.isRefreshing()) {
			mPullToRefreshScrollView.setRefreshing();
			new RefreshDeviceStateThread().start();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mRefreshDeviceTimer = new Timer();
		// A delay of 0 fills the list at once on resume, then repeats every 5000 ms.
		mRefreshDeviceTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				refreshDeviceList();
			}
		}, 0, 5 * 1000);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mRefreshDeviceTimer != null) {
			// A cancelled java.util.Timer cannot take new tasks, so onResume builds a fresh one
			// each time.
			mRefreshDeviceTimer.cancel();
			mRefreshDeviceTimer = null;
		}
	}

	/**
	 * This is called on the timer thread. mDeviceList, which the adapter shares, is rebuilt and the
	 * adapter notified on the UI thread, so the list view never sees it change without its notice.
	 */
	private synchronized void refreshDeviceList() {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Rebuilt from scratch each tick, so if allDeviceList holds three devices and one
				// is NEO, the list ends with one entry.
				mDeviceList.clear();
				for (ManageDevice manageDevice : EnoApplaction.allDeviceList) {
					if (manageDevice.getDeviceType() == DeviceType.NEO) {
						mDeviceList.add(manageDevice);
					}
				}
				mDeviceAdapter.notifyDataSetChanged();
			}
		});

	}

	/**
	 * The steps are: query state, then fetch the anti-theft list, then open DeviceInfoActivity.
	 * The dialog created here is dismissed here if the state query fails, else passed on and
	 * dismissed in the second callback.
	 */
	private void loginDevice(ManageDevice manageDevice) {
		queryDeviceState(manageDevice, new AsyncTaskCallBack() {

			// Set in onPreExecute and read in onPostExecute, so the dialog exists once the reply
			// is handled.
			MyProgressDialog myProgressDialog;

			@Override
			public void onPreExecute() {
				myProgressDialog = MyProgressDialog
						.createDialog(getActivity());
				myProgressDialog.setMessage(R.string.query_state);
				myProgressDialog.show();
			}

			@Override
			public void onPostExecute(ManageDevice manageDevice,
					SendDataResultInfo resultData) {
				if (resultData != null) {
					// A resultCode of 0 means success; any other code becomes a message through
					// ErrCodeParseUnit.
					if (resultData.resultCode == 0) {
						EfergySPInfo blsp2Info = mBlNetworkDataParse
								.enoSPInfoParse(resultData.data);
						updateDevice(manageDevice, blsp2Info);
						// The dialog is not dismissed here because the second request dismisses it
						// when it finishes.
						updateAntiTheftList(manageDevice, myProgressDialog);
					} else {
						myProgressDialog.dismiss();
						CommonUnit.toastShow(
								getActivity(),
								ErrCodeParseUnit.parser(getActivity(),
										resultData.resultCode));
					}
				} else {
					// A null result means no reply arrived, shown as a network error.
					myProgressDialog.dismiss();
					CommonUnit.toastShow(getActivity(), R.string.err_network);
				}
			}
		});
	}

	private void queryDeviceState(ManageDevice manageDevice,
			AsyncTaskCallBack asyncTaskCallBack) {
		// The same payload serves both the tap flow and the background refresh.
		byte[] refreshData = mBlNetworkDataParse.BLSP2RefreshBytes();

		mNewModuleNetUnit.sendData(manageDevice, refreshData, asyncTaskCallBack);
	}

	private void updateDevice(ManageDevice manageDevice,
			EfergySPInfo blsp2Info) {
		// A null parse result leaves the device untouched.
		if (blsp2Info != null) {
			manageDevice.setSwitchState(blsp2Info.switchState);
			manageDevice.setAntiTheftTimeInfo(blsp2Info.antiTheftTimeInfo);
			manageDevice.setSp2PeriodicTaskList(blsp2Info.periodicTaskList);
			manageDevice.setSp2TimerTaskInfoList(blsp2Info.timerTaskList);
			try {
				// Decodes the name bytes with Constants.NEW_NAME_ENCODE, and an encoding failure
				// lands in the catch below.
				String deviceName = new String(blsp2Info.deviceName, Constants.NEW_NAME_ENCODE);
				// The database is written only when the name or lock differs, so switch state and
				// task lists set above stay in memory unless one of those changed.
				if (!deviceName.equals(manageDevice.getDeviceName())
						|| blsp2Info.deviceLock != manageDevice.getDeviceLock()) {
					manageDevice.setDeviceName(deviceName);
					manageDevice.setDeviceLock(blsp2Info.deviceLock);
					// 更新单个设备数据
					ManageDeviceDao manageDeviceDao = new ManageDeviceDao(
							getHelper());
					manageDeviceDao.createOrUpdate(manageDevice);
				}
			} catch (Exception e) {
				// On failure the fields already set above are kept and nothing is stored.
				e.printStackTrace();
			}
		}
	}

	private void updateAntiTheftList(final ManageDevice manageDevice,
			final MyProgressDialog myProgressDialog) {
		// 设置本地静态变量
		EnoApplaction.mControlDevice = manageDevice;
		// mControlDevice is set before this request, so it keeps the device even if the request
		// fails.
		mNewModuleNetUnit.sendData(manageDevice,
				mBlNetworkDataParse.enoGetAntiTimerListBytes(),
				new AsyncTaskCallBack() {

					@Override
					public void onPreExecute() {

					}

					@Override
					public void onPostExecute(ManageDevice manageDevice,
							SendDataResultInfo resultData) {
						// Dismissed first so the dialog closes on every outcome, success or error.
						myProgressDialog.dismiss();
						if (resultData != null) {
							if (resultData.resultCode == 0) {
								EnoApplaction.mAntiTheftTimeList = mBlNetworkDataParse
										.enoAntiTimerListPasre(resultData.data);
								// A null parse is replaced by an empty AntiTheftTimeList, so the
								// shared field is never null after a successful reply.
								if (EnoApplaction.mAntiTheftTimeList == null) {
									EnoApplaction.mAntiTheftTimeList = new AntiTheftTimeList();
									EnoApplaction.mAntiTheftTimeList.antiList = new ArrayList<>();
								}
								// Reached only when both the state query and this request returned
								// code 0.
								Intent intent = new Intent();
								intent.setClass(getActivity(),
										DeviceInfoActivity.class);
								startActivity(intent);
							} else {
								CommonUnit.toastShow(
										getActivity(),
										ErrCodeParseUnit.parser(getActivity(),
												resultData.resultCode));
							}
						} else {
							CommonUnit.toastShow(getActivity(),
									R.string.err_network);
						}
					}
				});
	}

	class PullRefrshHander extends Handler {
		public PullRefrshHander(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any message, whatever its content, ends the spinner and redraws the list.
			mPullToRefreshScrollView.onRefreshComplete();
			mDeviceAdapter.notifyDataSetChanged();
		}
	}

	class RefreshDeviceStateThread extends Thread {
		@Override
		public void run() {
			super.run();
			// Walks every device in allDeviceList, not only NEO ones, and queries each.
			for (final ManageDevice manageDevice : EnoApplaction.allDeviceList) {
				// Devices whose switch state is -2 are skipped.
				if (manageDevice.getSwitchState() != -2
						&& manageDevice.getSwitchState() != -2) {
					queryDeviceState(manageDevice, new AsyncTaskCallBack() {

						@Override
						public void onPreExecute() {

						}

						@Override
						public void onPostExecute(ManageDevice manageDevice,
								SendDataResultInfo resultData) {
							if (resultData != null
									&& resultData.getResultCode() == 0) {
								EfergySPInfo blsp2Info = mBlNetworkDataParse
										.enoSPInfoParse(resultData.data);
								updateDevice(manageDevice, blsp2Info);
								// Redraws after each successful reply.
								mDeviceAdapter.notifyDataSetChanged();
							}
						}
					});
				}
			}
			// Sent once the loop has dispatched every query, since the loop itself does not wait
			// on the callbacks.
			mPullRefrshHander.sendMessage(new Message());
		}
	}
}
