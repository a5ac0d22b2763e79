/*
 * Shows a device's installed and latest firmware versions and lets the user toggle automatic
 * updates or push a forced update from a typed URL. onCreate builds the request encoder and
 * sender, binds the views and starts the version query. Each device answer that parses is stored
 * in mV2VersionInfo, and initView redraws the screen from it. The toggle and the forced update
 * each encode a request and show a progress dialog while it runs; a null answer is reported as a
 * network error and a non-zero result code as its mapped message. The forced update runs on its
 * own task and keeps polling the device until the new version is installed.
 */
package com.evraria.eno.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse;
import cn.com.broadlink.blnetworkdataparse.V2VersionInfo;
import cn.com.broadlink.blnetworkunit.SendDataResultInfo;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.evraria.eno.common.CommonUnit;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.net.JSONAccessor;
import com.evraria.eno.net.data.AsyncTaskCallBack;
import com.evraria.eno.net.data.ErrCodeParseUnit;
import com.evraria.eno.net.data.NewModuleNetUnit;
import com.evraria.eno.net.data.VersionInfo;
import com.evraria.eno.view.MyProgressDialog;
import com.evraria.eno.view.OnSingleClickListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 固件升级
 */
public class FirmwareUpdateActivity extends TitleActivity {

	/**
	 * Device that every request goes to, taken from the application-wide selection when the screen
	 * opens.
	 */
	private ManageDevice mControlDevice;

	private BLNetworkDataParse mBlNetworkDataParse;

	private TextView mCurrentVersion;

	private TextView mLatestVersion;

	private Button mAutomaticUpgrade;

	private Button mForceUpgrade;

	/**
	 * Last parsed version answer; it starts as an empty object so the button handlers can run
	 * before the first reply, and it is replaced after each successful query or forced update.
	 */
	private V2VersionInfo mV2VersionInfo;

	private NewModuleNetUnit mNewModuleNetUnit;

	private EditText mURL;

	/**
	 * Device auto-update flag values: 0 is on and 1 is off; initView shows any other stored value
	 * as off, and the toggle then requests on.
	 */
	private final int ON = 0;

	private final int OFF = 1;

	/**
	 * Written by GetVersionTask on its background thread and read in its onPostExecute; -1 marks a
	 * device that reported no usable local version.
	 */
	private int mLocalVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firmware_update_layout);
		setTitle(R.string.firmware_update);
		mControlDevice = EnoApplaction.mControlDevice;
		mBlNetworkDataParse = new BLNetworkDataParse();
		mNewModuleNetUnit = new NewModuleNetUnit();
		setBackVisible();
		mV2VersionInfo = new V2VersionInfo();
		findView();
		setListener();
		// Runs last because its callback writes into the views found above.
		getDeviceVersion();
	}

	private void findView() {
		mCurrentVersion = (TextView) findViewById(R.id.tv_current_version);
		mLatestVersion = (TextView) findViewById(R.id.tv_lastest_version);
		mAutomaticUpgrade = (Button) findViewById(R.id.btn_automatic_upgrade);
		mForceUpgrade = (Button) findViewById(R.id.btn_check_update);
		mURL = (EditText) findViewById(R.id.et_url);
	}

	private void setListener() {
		mAutomaticUpgrade.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				setAutoUpdate();
			}
		});
		mForceUpgrade.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				forceUpdate();
			}
		});
	}

	/**
	 * 获取版本
	 */
	private void getDeviceVersion() {
		mNewModuleNetUnit.sendData(mControlDevice, mBlNetworkDataParse.v2GetDeviceVersionInfo(), new AsyncTaskCallBack() {
			MyProgressDialog myProgressDialog;

			@Override
			public void onPreExecute() {
				myProgressDialog = MyProgressDialog.createDialog(FirmwareUpdateActivity.this);
				myProgressDialog.setMessage(R.string.query_state);
				myProgressDialog.show();
			}

			@Override
			public void onPostExecute(ManageDevice manageDevice, SendDataResultInfo resultData) {
				// Dismissed before any branch so the dialog closes on every outcome.
				myProgressDialog.dismiss();
				if (resultData != null) {
					if (resultData.resultCode == 0) {
						// If the parse yields null, initView leaves the screen untouched.
						mV2VersionInfo = mBlNetworkDataParse.v2DeviceVersionParse(resultData.data);
						initView();
					} else {
						CommonUnit.toastShow(FirmwareUpdateActivity.this, ErrCodeParseUnit.parser(FirmwareUpdateActivity.this, resultData.getResultCode()));
					}
				} else {
					CommonUnit.toastShow(FirmwareUpdateActivity.this, R.string.err_network);
				}
			}
		});
	}

	/**
	 * Shows the passed local version and latest-version text instead of the stored answer, but
	 * still only while mV2VersionInfo is non-null.
	 */
	private void initView(int localVersion, String latestRemoteVerson) {
		if (null != mV2VersionInfo) {
			mCurrentVersion.setText(String.valueOf(localVersion));
			mLatestVersion.setText(latestRemoteVerson);
		}
	}

	private void initView() {
		if (null != mV2VersionInfo) {
			mCurrentVersion.setText(String.valueOf(mV2VersionInfo.localVersion));
			mLatestVersion.setText(String.valueOf(mV2VersionInfo.remoteVersion));
			// Background reflects the stored flag: the on drawable for ON, the off drawable for
			// every other value.
			if (mV2VersionInfo.autoUpdate == ON) {
				mAutomaticUpgrade.setBackgroundResource(R.drawable.on);
			} else {
				mAutomaticUpgrade.setBackgroundResource(R.drawable.off);
			}
		}
	}

	private void setAutoUpdate() {
		// As forceUpdate: without a parsed version answer there is nothing to toggle.
		if (null == mV2VersionInfo) {
			return;
		}
		// Requests the opposite of the stored flag; the stored flag itself changes only after the
		// device confirms.
		byte[] autoUpdateBytes;
		if (mV2VersionInfo.autoUpdate == ON) {
			autoUpdateBytes = mBlNetworkDataParse.v2SetAutoUpdate(OFF);
		} else {
			autoUpdateBytes = mBlNetworkDataParse.v2SetAutoUpdate(ON);
		}
		mNewModuleNetUnit.sendData(mControlDevice, autoUpdateBytes, new AsyncTaskCallBack() {
			MyProgressDialog myProgressDialog;

			@Override
			public void onPreExecute() {
				myProgressDialog = MyProgressDialog.createDialog(FirmwareUpdateActivity.this);
				myProgressDialog.setMessage(R.string.saving);
				myProgressDialog.show();
			}

			@Override
			public void onPostExecute(ManageDevice manageDevice, SendDataResultInfo resultData) {
				myProgressDialog.dismiss();
				if (resultData != null) {
					if (resultData.resultCode == 0) {
						// Flips the local copy without querying again, so the screen assumes the
						// device applied exactly the requested value.
						if (mV2VersionInfo.autoUpdate == ON) {
							mV2VersionInfo.autoUpdate = OFF;
						} else {
							mV2VersionInfo.autoUpdate = ON;
						}
						initView();
					} else {
						CommonUnit.toastShow(FirmwareUpdateActivity.this, ErrCodeParseUnit.parser(FirmwareUpdateActivity.this, resultData.getResultCode()));
					}
				} else {
					CommonUnit.toastShow(FirmwareUpdateActivity.this, R.string.err_network);
				}
			}
		});
	}

	private void forceUpdate() {

		if (null != mV2VersionInfo) {
			byte[] urlbyte = null;
			try {
				urlbyte = mURL.getText().toString().getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Runs on a separate AsyncTask rather than the callback sender because the update
			// command must be followed by polling.
			byte[] forceUpdateBytes = mBlNetworkDataParse.v2SetForceUpdate(urlbyte);
			new ForceUpdateTask().execute(forceUpdateBytes);
		}
	}

	class ForceUpdateTask extends AsyncTask<byte[], Void, SendDataResultInfo> {
		MyProgressDialog myProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			myProgressDialog = MyProgressDialog.createDialog(FirmwareUpdateActivity.this);
			myProgressDialog.setMessage(R.string.saving);
			myProgressDialog.show();
		}

		@Override
		protected SendDataResultInfo doInBackground(byte[]... params) {
			// The update command goes straight through the shared network unit; a null or non-zero
			// answer is returned unchanged and shown as an error.
			SendDataResultInfo forceUpdateReslut = EnoApplaction.mBlNetworkUnit.sendData(mControlDevice.getDeviceMac(), params[0], 1, 5, 3);
			if (forceUpdateReslut != null && forceUpdateReslut.getResultCode() == 0) {
				// Poll the device until the installed version catches up with the remote one
				byte[] queryVersion = mBlNetworkDataParse.v2GetDeviceVersionInfo();
				// Up to 11 polls, each preceded by a 3000 ms pause, so the task waits about 33
				// seconds before giving up.
				for (int i = 0; i <= 10; i++) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					SendDataResultInfo queResultInfo = EnoApplaction.mBlNetworkUnit.sendData(mControlDevice.getDeviceMac(), queryVersion, 1, 3, 3);
					// A failed or unparsable poll is skipped rather than returned, so a single bad
					// reply costs only one attempt.
					if(queResultInfo != null && queResultInfo.resultCode == 0) {
						V2VersionInfo v2VersionInfo = mBlNetworkDataParse.v2DeviceVersionParse(queResultInfo.data);
						// Finishes once the installed version is at least the remote one; the
						// returned reply is this version answer, which onPostExecute parses again.
						if (v2VersionInfo != null && v2VersionInfo.localVersion >= v2VersionInfo.remoteVersion) {
							return queResultInfo;
						}
					}
				}
				// No poll confirmed the new version within the attempts, so onPostExecute reports
				// a network error.
				return null;
			}
			return forceUpdateReslut;
		}

		@Override
		protected void onPostExecute(SendDataResultInfo result) {
			myProgressDialog.dismiss();
			if (result != null) {
				if (result.resultCode == 0) {
					CommonUnit.toastShow(FirmwareUpdateActivity.this, R.string.update_success);
					// A result code of 0 arrives here only from the polling loop, so result.data
					// is a version answer in this branch.
					mV2VersionInfo = mBlNetworkDataParse.v2DeviceVersionParse(result.data);
					initView();
				} else {
					CommonUnit.toastShow(FirmwareUpdateActivity.this, ErrCodeParseUnit.parser(FirmwareUpdateActivity.this, result.getResultCode()));
				}
			} else {
				CommonUnit.toastShow(FirmwareUpdateActivity.this, R.string.err_network);
			}
		}
	}

	/**
	 * Alternative version lookup: reads the local version from the device, then picks the highest
	 * server-listed version in the matching group, and shows both.
	 */
	class GetVersionTask extends AsyncTask<Void, Void, VersionInfo> {
		MyProgressDialog myProgressDialog;

		@Override
		public void onPreExecute() {
			myProgressDialog = MyProgressDialog.createDialog(FirmwareUpdateActivity.this);
			myProgressDialog.setMessage(R.string.query_state);
			myProgressDialog.show();
		}

		@Override
		protected VersionInfo doInBackground(Void... params) {
			SendDataResultInfo resultInfo = EnoApplaction.mBlNetworkUnit.sendData(mControlDevice.getDeviceMac(), mBlNetworkDataParse.v2GetDeviceVersionInfo(), 1, 3, 2);
			if (resultInfo != null && resultInfo.resultCode == 0) {
				V2VersionInfo v2VersionInfo = mBlNetworkDataParse.v2DeviceVersionParse(resultInfo.data);
				if (v2VersionInfo != null) {
					mLocalVersion = v2VersionInfo.localVersion;
					// -1 means no usable local version; onPostExecute then shows it with an empty
					// latest-version text.
					if (mLocalVersion == -1) {
						return null;
					}
					JSONAccessor jsonAccessor = new JSONAccessor(FirmwareUpdateActivity.this, JSONAccessor.METHOD_GET);
					String resultJson = jsonAccessor.execute(String.format("http://fwversions.example/getfwversion?devicetype=%1$s", mControlDevice.getDeviceType()), null, String.class);
					if (resultJson != null) {
						try {
							// Splits the local version by 10000, e.g. 20031 gives 2 and 31; the
							// quotient selects the key in the JSON object and the remainder is the
							// floor for the search below.
							int firmWareX = mLocalVersion / 10000;
							int firmWareY = mLocalVersion % 10000;

							JsonParser jsonParser = new JsonParser();
							JsonObject versionObject = jsonParser.parse(resultJson).getAsJsonObject().get(String.valueOf(firmWareX)).getAsJsonObject();
							JsonArray array = versionObject.get("versions").getAsJsonArray();
							Gson gson = new Gson();
							Type listType = new TypeToken<ArrayList<VersionInfo>>() {
							}.getType();
							List<VersionInfo> list = gson.fromJson(array, listType);
							// Keeps the last entry whose number is at least the running largest,
							// so ties go to the later entry, and info stays null when every listed
							// number is below the remainder.
							int largestVersion = firmWareY;
							VersionInfo info = null;
							for (VersionInfo versionInfo : list) {
								if (Integer.parseInt(versionInfo.getVersion()) >= largestVersion) {
									largestVersion = Integer.parseInt(versionInfo.getVersion());
									info = versionInfo;

								}
							}
							return info;
						} catch (Exception e) {
							return null;
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(VersionInfo result) {
			super.onPostExecute(result);
			myProgressDialog.dismiss();
			// Both failure paths still show the local version, with an empty latest version.
			if (mLocalVersion != -1) {
				if (result != null) {
					initView(mLocalVersion, result.getVersion());
				} else {
					CommonUnit.toastShow(FirmwareUpdateActivity.this, R.string.err_network);
					initView(mLocalVersion, "");
				}
			} else {
				CommonUnit.toastShow(FirmwareUpdateActivity.this, R.string.err_network);
				initView(mLocalVersion, "");
			}
		}
	}
}
