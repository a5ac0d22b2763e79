/*
 * Shows the home screen's device list and keeps each device's state current. setContentView builds
 * the views and an adapter over mDeviceList, then starts one state query. onResume runs a 5-second
 * timer that copies EnoApplaction.allDeviceList into mDeviceList and starts a
 * RefreshDeviceStateThread, and onPause stops that timer. Each thread sends a refresh request to
 * every device it polls and applies successful replies through updateDevice, which saves name or
 * lock changes to the database. A tap queries one device and then its anti-theft list, stores both
 * in EnoApplaction statics, and opens DeviceInfoActivity.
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
import com.evraria.eno.activity.EditDeviceListActivity;
import com.evraria.eno.adapter.DeviceAdapter;
import com.evraria.eno.common.CommonUnit;
import com.evraria.eno.common.Constants;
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

/**
 * 
 * @Description: 主页的设备列表
 */
public class DeviceListFragment extends BaseFragment {

	private PullToRefreshScrollView mPullToRefreshScrollView;

	/**
	 * Backing list shared with the adapter by reference, so it is cleared and refilled in place,
	 * never reassigned.
	 */
	private List<ManageDevice> mDeviceList = new ArrayList<ManageDevice>();

	private BLNetworkDataParse mBlNetworkDataParse;

	private ListView mDeviceListView;

	private DeviceAdapter mDeviceAdapter;

	/**
	 * Bound to the looper of the thread that constructs the fragment; each
	 * RefreshDeviceStateThread's completion message is handled there.
	 */
	private PullRefrshHander mPullRefrshHander = new PullRefrshHander(Looper.myLooper());

	/**
	 * Non-null only between onResume and onPause.
	 */
	private Timer mRefreshDeviceTimer;

	private NewModuleNetUnit mNewModuleNetUnit;

	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.device_list_layout, container, false);

		mBlNetworkDataParse = new BLNetworkDataParse();

		mNewModuleNetUnit = new NewModuleNetUnit();

		findView(view);

		setListener();

		mDeviceAdapter = new DeviceAdapter(getActivity(), mDeviceList);

		mDeviceListView.setAdapter(mDeviceAdapter);

		// Queries device states once at startup; the list itself is filled only when the timer
		// first runs in onResume.
		new RefreshDeviceStateThread().start();

		return view;
	}

	private void findView(View view) {
		mPullToRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);

		// Only a pull from the top starts a refresh.
		mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		mDeviceListView = (ListView) view.findViewById(R.id.device_list);
	}

	private void setListener() {

		// 长按设备，显示编辑界面
		mDeviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int index, long id) {
				Intent intent = new Intent();

				// Passes the pressed device to the edit screen through a static field; index maps
				// straight into mDeviceList because the adapter displays that list.
				EnoApplaction.mControlDevice = mDeviceList.get(index);

				intent.setClass(getActivity(), EditDeviceListActivity.class);

				startActivity(intent);

				// Zero resource ids turn off the transition animation.
				getActivity().overridePendingTransition(0, 0);

				return true;
			}
		});

		// 点击设备，显示详情
		mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
				ManageDevice manageDevice = mDeviceList.get(index);

				loginDevice(manageDevice);
			}
		});

		// 下拉刷新
		mPullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Each pull starts its own thread, and that thread's final message ends the
				// indicator.
				new RefreshDeviceStateThread().start();
			}
		});
	}

	@Override
	public void refresh() {
		// Starts the indicator and the state query, as a pull does, only if none is showing, so
		// repeated calls do not restart a running refresh.
		if (mPullToRefreshScrollView.isRefreshing()) {

		} else {
			mPullToRefreshScrollView.setRefreshing();
			new RefreshDeviceStateThread().start();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// 定时刷新
		mRefreshDeviceTimer = new Timer();

		// No initial delay, then every 5000 ms on the Timer's own thread. Each tick has the UI thread
		// copy the shared device list and starts a fresh state query.
		mRefreshDeviceTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				refreshDeviceList();

				new RefreshDeviceStateThread().start();

			}
		}, 0, 5000);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mRefreshDeviceTimer != null) {
			// Stops future ticks only; a query thread that has already started still runs to its
			// end.
			mRefreshDeviceTimer.cancel();

			mRefreshDeviceTimer = null;
		}
	}

	/**
	 * Called on the timer thread. The copy and the adapter notification both run on the UI thread,
	 * so the list view never sees the adapter's list change without its notice.
	 */
	synchronized private void refreshDeviceList() {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mDeviceList.clear();

				mDeviceList.addAll(EnoApplaction.allDeviceList);

				// 更新列表
				mDeviceAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Two steps behind one progress dialog: a state query, then the anti-theft list request. On
	 * success the second step owns the dialog and dismisses it. On a failed first step the dialog
	 * is dismissed here and an error is shown. myProgressDialog is assigned only in onPreExecute,
	 * so onPostExecute depends on that having run first.
	 */
	private void loginDevice(ManageDevice device) {
		queryDeviceState(device, new AsyncTaskCallBack() {

			MyProgressDialog myProgressDialog;

			@Override
			public void onPreExecute() {
				myProgressDialog = MyProgressDialog.createDialog(getActivity());

				myProgressDialog.setMessage(R.string.query_state);

				myProgressDialog.show();
			}

			@Override
			public void onPostExecute(ManageDevice manageDevice, SendDataResultInfo resultData) {
				if (resultData != null) {
					// Result code 0 means success; any other code is turned into a message by
					// ErrCodeParseUnit.
					if (resultData.resultCode == 0) {
						EfergySPInfo blsp2Info = mBlNetworkDataParse.enoSPInfoParse(resultData.data);

						updateDevice(manageDevice, blsp2Info);

						// The dialog is handed on so it stays visible until the second request
						// finishes.
						updateAntiTheftList(manageDevice, myProgressDialog);
					} else {
						myProgressDialog.dismiss();
						// 提示错误
						CommonUnit.toastShow(getActivity(), ErrCodeParseUnit.parser(getActivity(), resultData.resultCode));
					}
				} else {
					myProgressDialog.dismiss();
					CommonUnit.toastShow(getActivity(), R.string.err_network);
				}
			}
		});
	}

	/**
	 * 
	 * @Description: 刷新单个设备
	 * @param @param manageDevice 参数
	 * @return void 返回类型
	 */
	private void queryDeviceState(ManageDevice manageDevice, AsyncTaskCallBack asyncTaskCallBack) {
		// Builds the refresh request afresh for each call; the same bytes go to any device.
		byte[] refreshData = mBlNetworkDataParse.BLSP2RefreshBytes();

		mNewModuleNetUnit.sendData(manageDevice, refreshData, asyncTaskCallBack);
	}

	/**
	 * 
	 * @Description: 更新设备
	 * @param @param manageDevice
	 * @param @param blsp2Info 参数
	 * @return void 返回类型
	 */
	private void updateDevice(ManageDevice manageDevice, EfergySPInfo blsp2Info) {
		// A null parse result leaves the device untouched. The in-memory fields are always
		// overwritten, and the database is written only when the decoded name or the lock differs.
		// For example, stored name "Lamp" with lock 0 and a reply of "Lamp" with lock 1 sets both
		// values and saves the row. A reply of "Lamp" with lock 0 saves nothing.
		if (null != blsp2Info) {
			manageDevice.setSwitchState(blsp2Info.switchState);

			manageDevice.setAntiTheftTimeInfo(blsp2Info.antiTheftTimeInfo);

			manageDevice.setSp2PeriodicTaskList(blsp2Info.periodicTaskList);

			manageDevice.setSp2TimerTaskInfoList(blsp2Info.timerTaskList);

			try {
				// Decodes with the charset named in Constants; an unsupported charset or a
				// database error is caught below, after the in-memory fields are already updated.
				String deviceName = new String(blsp2Info.deviceName, Constants.NEW_NAME_ENCODE);

				if (deviceName.equals(manageDevice.getDeviceName())

				&& blsp2Info.deviceLock == manageDevice.getDeviceLock()) {

				} else {
					manageDevice.setDeviceName(deviceName);

					manageDevice.setDeviceLock(blsp2Info.deviceLock);

					ManageDeviceDao manageDeviceDao = new ManageDeviceDao(getHelper());

					manageDeviceDao.createOrUpdate(manageDevice);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void updateAntiTheftList(ManageDevice manageDevice, final MyProgressDialog myProgressDialog) {
		// Set before the request, so the shared device stays set even when the request fails.
		EnoApplaction.mControlDevice = manageDevice;

		mNewModuleNetUnit.sendData(manageDevice, mBlNetworkDataParse.enoGetAntiTimerListBytes(), new AsyncTaskCallBack() {

			@Override
			public void onPreExecute() {

			}

			@Override
			public void onPostExecute(ManageDevice manageDevice, SendDataResultInfo resultData) {
				// Dismissed first so that success, error code and network failure all close the
				// dialog.
				myProgressDialog.dismiss();

				if (resultData != null) {
					if (resultData.resultCode == 0) {
						EnoApplaction.mAntiTheftTimeList = mBlNetworkDataParse.enoAntiTimerListPasre(resultData.data);

						// A null parse is replaced by an empty list with an empty antiList, so
						// later readers of this static never see null.
						if (EnoApplaction.mAntiTheftTimeList == null) {
							EnoApplaction.mAntiTheftTimeList = new AntiTheftTimeList();

							EnoApplaction.mAntiTheftTimeList.antiList = new ArrayList<>();
						}

						Intent intent = new Intent();
						intent.setClass(getActivity(), DeviceInfoActivity.class);
						startActivity(intent);
					} else {
						// 提示错误
						CommonUnit.toastShow(getActivity(), ErrCodeParseUnit.parser(getActivity(), resultData.resultCode));
					}
				} else {
					CommonUnit.toastShow(getActivity(), R.string.err_network);
				}

			}
		});
	}

	/**
	 * Receives the one message each RefreshDeviceStateThread sends after its loop, ends the pull
	 * indicator and redraws the list.
	 */
	class PullRefrshHander extends Handler {

		public PullRefrshHander(Looper looper) {

			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			mPullToRefreshScrollView.onRefreshComplete();

			mDeviceAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 
	 * @Description: 刷新设备状态线程
	 * @ClassName: RefreshDeviceStateThread
	 * 
	 */
	class RefreshDeviceStateThread extends Thread {

		@Override
		public void run() {
			super.run();

			// Iterates the shared application list, not the adapter's copy in mDeviceList.
			for (final ManageDevice manageDevice : EnoApplaction.allDeviceList) {
				// Devices whose switch state is -2 are not queried.
				if (manageDevice.getSwitchState() != -2 && manageDevice.getSwitchState() != -2) {
					queryDeviceState(manageDevice, new AsyncTaskCallBack() {

						@Override
						public void onPreExecute() {

						}

						@Override
						public void onPostExecute(ManageDevice mDeviceRefresh, SendDataResultInfo data) {
							if (data != null && data.getResultCode() == 0) {
								EfergySPInfo blsp2Info = mBlNetworkDataParse.enoSPInfoParse(data.data);

								updateDevice(mDeviceRefresh, blsp2Info);

								mDeviceAdapter.notifyDataSetChanged();
							}

						}
					});
				}
			}

			// Sent once after the loop, even when the list is empty or no device was queried, so
			// each thread ends the indicator exactly once.
			mPullRefrshHander.sendMessage(new Message());
		}
	}
}
