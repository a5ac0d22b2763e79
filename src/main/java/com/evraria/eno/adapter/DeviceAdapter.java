/*
 * Backs a device list: each row shows an icon and colours chosen by the device's switch state, the
 * name, the MAC split by colons, a network-state badge, and the time left until that device's next
 * switch event today. Tapping a row's switch frame calls sp2SwitchControl, which sets a pending
 * state of -1 (turning on) or -2 (turning off) on the ManageDevice, sends the control bytes and,
 * in the callback, stores the final state. Each of those steps calls notifyDataSetChanged, so
 * getView redraws from the same device objects. showTime reuses the showHour, showMin and
 * showColseTime fields, resetting the first two at the start of every call.
 */
package com.evraria.eno.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse;
import cn.com.broadlink.blnetworkdataparse.BLSP2PeriodicTaskInfo;
import cn.com.broadlink.blnetworkdataparse.BLSP2TimerTaskInfo;
import cn.com.broadlink.blnetworkunit.SendDataResultInfo;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.evraria.eno.common.BitMapHelpUnit;
import com.evraria.eno.common.CommonUnit;
import com.evraria.eno.common.Constants;
import com.evraria.eno.common.FileUtils;
import com.evraria.eno.common.Settings;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.net.data.AsyncTaskCallBack;
import com.evraria.eno.net.data.ErrCodeParseUnit;
import com.evraria.eno.net.data.NewModuleNetUnit;
import com.evraria.eno.view.OnSingleClickListener;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 设备适配器
 * 
 * @ClassName DeviceAdapter
 */
public class DeviceAdapter extends BaseAdapter {
	/**
	 * 错误
	 */
	private final int ERROR = 0X00;
	/**
	 * 倒计时
	 */
	private final int COUNT_DOWN = 0X01;
	/**
	 * 定时
	 */
	private final int SCHEDULE = 0X02;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * The constructor replaces this with the caller's list reference, so rows read, and the switch
	 * flow changes, the caller's own ManageDevice objects.
	 */
	private List<ManageDevice> mDeviceList = new ArrayList<ManageDevice>();
	private BitmapUtils mBitmapUtils;
	private BLNetworkDataParse mBlNetworkDataParse;
	private NewModuleNetUnit mNewModuleNetUnit;

	/**
	 * @param deviceList
	 */
	public DeviceAdapter(Context context, List<ManageDevice> deviceList) {
		super();
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mDeviceList = deviceList;
		mBitmapUtils = BitMapHelpUnit.getBitmapUtils(context);
		mBlNetworkDataParse = new BLNetworkDataParse();
		mNewModuleNetUnit = new NewModuleNetUnit();

	}

	@Override
	public int getCount() {
		return mDeviceList.size();
	}

	@Override
	public ManageDevice getItem(int position) {
		return mDeviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids follow list order rather than devices.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Child views are looked up only when a row is first inflated; the holder then rides on
		// the view tag for recycled rows.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.device_list_item_layout,
					null);
			viewHolder.frmSwitch = (FrameLayout) convertView
					.findViewById(R.id.frm_switch);
			viewHolder.deviceIcon = (ImageView) convertView
					.findViewById(R.id.device_icon);
			viewHolder.deviceState = (ImageView) convertView
					.findViewById(R.id.device_state);
			viewHolder.deviceName = (TextView) convertView
					.findViewById(R.id.device_name);
			viewHolder.deviceTime = (TextView) convertView
					.findViewById(R.id.device_time);
			viewHolder.deviceMAC = (TextView) convertView
					.findViewById(R.id.device_mac);
			viewHolder.switchStateIcon = (ImageView) convertView
					.findViewById(R.id.btn_switch);
			viewHolder.controlOnProgress = (ProgressBar) convertView
					.findViewById(R.id.control_on_progress);
			viewHolder.controlOffProgress = (ProgressBar) convertView
					.findViewById(R.id.control_off_progress);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		/*
		 * 如果图片不存在，就用默认的
		 */
		if (mDeviceList.get(position).getSwitchState() == 0) {
			// The icon file name is the MAC followed by the digit 0 for the off icon, or 1 for the
			// on icon; for example MAC 112233445566 gives 1122334455660 plus ICON_TYPE.
			String offPath = Settings.DEVICE_ICON_PATH + File.separator
					+ mDeviceList.get(position).getDeviceMac() + 0 + Constants.ICON_TYPE;
			File fileIcon = new File(offPath);
			if (fileIcon.exists()) {
				// The view tag holds the path and file time last shown, so a recycled row does not
				// reload the same image, and an icon saved again under the same path shows.
				if (!(offPath + fileIcon.lastModified()).equals(viewHolder.deviceIcon.getTag())) {
					mBitmapUtils.display(viewHolder.deviceIcon, offPath);
					viewHolder.deviceIcon.setTag(offPath + fileIcon.lastModified());
				}
			} else {
				// With no file at that path, the bundled bulb drawable is first written there, so
				// this display call and later rows for this state find a file.
				FileUtils.saveBitmapToFile(BitmapFactory.decodeResource(
						mContext.getResources(), R.drawable.bulb), offPath);
				mBitmapUtils.display(viewHolder.deviceIcon, offPath);
				viewHolder.deviceIcon.setTag(offPath + fileIcon.lastModified());
			}
		} else if (mDeviceList.get(position).getSwitchState() == 1) {
			String onPath = Settings.DEVICE_ICON_PATH + File.separator
					+ mDeviceList.get(position).getDeviceMac() + 1 + Constants.ICON_TYPE;
			File fileIcon = new File(onPath);
			if (fileIcon.exists()) {
				if (!(onPath + fileIcon.lastModified()).equals(viewHolder.deviceIcon.getTag())) {
					mBitmapUtils.display(viewHolder.deviceIcon, onPath);
					viewHolder.deviceIcon.setTag(onPath + fileIcon.lastModified());
				}
			} else {
				FileUtils.saveBitmapToFile(BitmapFactory.decodeResource(
						mContext.getResources(), R.drawable.bulb), onPath);
				mBitmapUtils.display(viewHolder.deviceIcon, onPath);
				viewHolder.deviceIcon.setTag(onPath + fileIcon.lastModified());
			}
		}

		viewHolder.deviceName.setText(mDeviceList.get(position).getDeviceName());
		viewHolder.deviceMAC.setText(toMacFormat(mDeviceList.get(position)
				.getDeviceMac()));
		// Without a network unit the badge is left untouched, so a recycled row keeps its previous
		// badge; otherwise value 3 gives the no-connection drawable, 1 the wifi drawable and any
		// other value the mobile drawable.
		if (EnoApplaction.mBlNetworkUnit != null) {
			int netState = EnoApplaction.mBlNetworkUnit
					.getDeviceNetState(mDeviceList.get(position).getDeviceMac());
			if (netState == 3) {
				viewHolder.deviceState
						.setBackgroundResource(R.drawable.wifi_no_connection);
			} else if (netState == 1) {
				viewHolder.deviceState.setBackgroundResource(R.drawable.wifi);
			} else {
				viewHolder.deviceState
						.setBackgroundResource(R.drawable.mobile_1);
			}
		}
		if (mDeviceList.get(position).getSwitchState() == 0) {
			viewHolder.deviceIcon
					.setBackgroundResource(R.drawable.off_backcircle);
			viewHolder.switchStateIcon.setImageResource(R.drawable.power_off);
			viewHolder.controlOnProgress.setVisibility(View.INVISIBLE);
			viewHolder.controlOffProgress.setVisibility(View.INVISIBLE);
		} else if (mDeviceList.get(position).getSwitchState() == 1) {
			viewHolder.deviceIcon
					.setBackgroundResource(R.drawable.on_backcircle);
			viewHolder.switchStateIcon.setImageResource(R.drawable.power_on);
			viewHolder.controlOnProgress.setVisibility(View.INVISIBLE);
			viewHolder.controlOffProgress.setVisibility(View.INVISIBLE);
		} else if (mDeviceList.get(position).getSwitchState() == -1) {
			viewHolder.controlOnProgress.setVisibility(View.VISIBLE);
			viewHolder.controlOffProgress.setVisibility(View.INVISIBLE);
		} else if (mDeviceList.get(position).getSwitchState() == -2) {
			viewHolder.controlOffProgress.setVisibility(View.VISIBLE);
			viewHolder.controlOnProgress.setVisibility(View.INVISIBLE);
		}
		// The listener is set again on every bind, so a recycled frame acts on the row's current
		// position.
		viewHolder.frmSwitch.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				// Taps are ignored while a request is pending, so this listener never starts a
				// second switch request for the same device.
				if (!(mDeviceList.get(position).getSwitchState() == -1)
						&& !(mDeviceList.get(position).getSwitchState() == -2)) {
					sp2SwitchControl(mDeviceList.get(position));
				}
			}
		});

		// Called on every bind, so the countdown text is recomputed whenever the list is
		// refreshed.
		showTime(viewHolder.deviceTime, mDeviceList.get(position));

		return convertView;
	}

	/**
	 * 
	 * Description 开关控制
	 * 
	 * @param contrDevice
	 * @return void
	 */
	private void sp2SwitchControl(final ManageDevice contrDevice) {
		byte[] sendData;
		final int switchState;
		// State 1 targets off; any other state, including 0, targets on. The pending value is
		// stored before sending so the redraw in onPreExecute shows the right spinner.
		if (contrDevice.getSwitchState() == 1) {
			switchState = 0;
			sendData = mBlNetworkDataParse.BLSP2SwitchControlBytes(0);
			contrDevice.setSwitchState(-2);
		} else {
			switchState = 1;
			sendData = mBlNetworkDataParse.BLSP2SwitchControlBytes(1);
			contrDevice.setSwitchState(-1);
		}

		// switchState holds the target state for the callback; the device's own field holds only
		// the pending value until the result arrives.
		mNewModuleNetUnit.sendData(contrDevice, sendData, new AsyncTaskCallBack() {

			@Override
			public void onPreExecute() {
				notifyDataSetChanged();
			}

			@Override
			public void onPostExecute(ManageDevice manageDevice,
					SendDataResultInfo resultData) {
				// On a nonzero result code or a null result the state goes back to the opposite of
				// the target, i.e. the state before the click.
				if (null != resultData) {
					// Result code 0 means the device accepted the command, and the target state
					// becomes the shown state.
					if (resultData.getResultCode() == 0) {
						manageDevice.setSwitchState(switchState);
					} else {
						if (switchState == 1) {
							manageDevice.setSwitchState(0);
						} else {
							manageDevice.setSwitchState(1);
						}

						// The failing result code is turned into a message text by
						// ErrCodeParseUnit before the toast.
						CommonUnit.toastShow(
								mContext,
								ErrCodeParseUnit.parser(mContext,
										resultData.getResultCode()));
					}
				} else {
					// With target 1 this stores 0, with target 0 it stores 1.
					manageDevice.setSwitchState(1 - switchState);
					CommonUnit.toastShow(mContext, R.string.err_network);
				}
				// Refreshing on every path clears the spinner whether the request worked or
				// failed.
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * 100 is outside every hour and minute value, so showHour equal to ERR_TIME means no upcoming
	 * event has been found.
	 */
	private int ERR_TIME = 100;
	private int showHour = ERR_TIME;
	private int showMin = ERR_TIME;
	/**
	 * Set true when the chosen event is a switch-off and false when it is a switch-on.
	 */
	private boolean showColseTime;

	/**
	 * showTime
	 * 
	 * @param timeText
	 * @param manageDevice
	 * @return void
	 */
	private void showTime(TextView timeText, ManageDevice manageDevice) {
		ArrayList<BLSP2PeriodicTaskInfo> periodicTaskInfos = manageDevice
				.getSp2PeriodicTaskList();
		ArrayList<BLSP2TimerTaskInfo> timerTaskInfos = manageDevice
				.getSp2TimerTaskInfoList();
		// Starts at ERROR, which adds no drawable to the time text.
		int leftPic = ERROR;
		// The current weekday, hour and minute are read once, so every candidate is compared with
		// the same moment.
		int currentWeek = CommonUnit.getWeekByDate();
		int curentHours = CommonUnit.getPhoneHour();
		int curentMin = CommonUnit.getPhoneMin();
		showHour = ERR_TIME;
		showMin = ERR_TIME;
		String timerString = "";
		if (null != periodicTaskInfos) {
			for (BLSP2PeriodicTaskInfo spTimerInfo : periodicTaskInfos) {
				int[] weeks = spTimerInfo.weeks;
				// A periodic task counts if enabled and either has no weekday selected or has
				// today's weekday selected; weeks is indexed directly by getWeekByDate.
				if (spTimerInfo.enable == 1
						&& (checkTimerNever(spTimerInfo.weeks) || weeks[currentWeek] == 1)) {

					// Hour and minute must be in range; a task without weekdays is skipped once
					// its done flag is set, while a repeating task ignores that flag.
					if (spTimerInfo.onHour >= 0 && spTimerInfo.onHour < 24
							&& spTimerInfo.onMin >= 0 && spTimerInfo.onMin < 60
							&& (spTimerInfo.onTimeDone == 0 || !checkTimerNever(weeks))) {
						// The task's hour and minute are turned into milliseconds, shifted by the
						// app-wide mTimeDiff, and read back as a local hour and minute.
						long time = CommonUnit.changeDataToMill(
								spTimerInfo.onHour, spTimerInfo.onMin)
								- EnoApplaction.mTimeDiff;
						int onHour = CommonUnit.getHourByMill(time);
						int onMin = CommonUnit.getMinByMill(time);
						int onTime = onHour * 60 + onMin;
						// Only events at or after the current minute count; the >= test lets a
						// later-checked event tie and replace the earlier one.
						if (onTime >= curentHours * 60 + curentMin) {
							if (showHour == ERR_TIME) {
								leftPic = SCHEDULE;
								timerString = mContext.getResources()
										.getString(R.string.later_on);
								showHour = onHour;
								showMin = onMin;
								showColseTime = false;
							} else if (showHour * 60 + showMin >= onHour * 60
									+ onMin) {
								leftPic = SCHEDULE;
								timerString = mContext.getResources()
										.getString(R.string.later_on);
								showHour = onHour;
								showMin = onMin;
								showColseTime = false;
							}
						}
					}

					// Checked after the on time of the same task, so an earlier off time replaces
					// it; for example at 14:30 with on 15:00 and off 14:45, the off event wins and
					// the text becomes 00:15 plus the later-off string.
					if (spTimerInfo.offHour >= 0 && spTimerInfo.offHour < 24
							&& spTimerInfo.offMin >= 0
							&& spTimerInfo.offMin < 60
							&& (spTimerInfo.offTimeDone == 0 || !checkTimerNever(weeks))) {
						long time = CommonUnit.changeDataToMill(
								spTimerInfo.offHour, spTimerInfo.offMin)
								- EnoApplaction.mTimeDiff;
						int offHour = CommonUnit.getHourByMill(time);
						int offMin = CommonUnit.getMinByMill(time);
						int offTime = offHour * 60 + offMin;
						if (offTime >= curentHours * 60 + curentMin) {
							if (showHour == ERR_TIME) {
								leftPic = SCHEDULE;
								timerString = mContext.getResources()
										.getString(R.string.later_off);
								showHour = offHour;
								showMin = offMin;
								showColseTime = true;
								continue;
							} else if (showHour * 60 + showMin >= offHour * 60
									+ offMin) {
								leftPic = SCHEDULE;
								timerString = mContext.getResources()
										.getString(R.string.later_off);
								showHour = offHour;
								showMin = offMin;
								showColseTime = true;
							}
						}
					}

				}
			}
		}

		// One-shot timers are checked after periodic tasks and carry a full date; only those
		// falling on today's date after the same mTimeDiff shift count.
		if (null != timerTaskInfos) {
			Calendar calendar = Calendar.getInstance();
			for (BLSP2TimerTaskInfo timerTaskInfo : timerTaskInfos) {
				if (timerTaskInfo.onEnable == 1) {
					long onTimeMill = CommonUnit.changeDataToMill(
							timerTaskInfo.onTime.year,
							timerTaskInfo.onTime.month,
							timerTaskInfo.onTime.day, timerTaskInfo.onTime.hour,
							timerTaskInfo.onTime.minute)
							- EnoApplaction.mTimeDiff;
					int year = CommonUnit.getYearByMill(onTimeMill);
					int month = CommonUnit.getMonthByMill(onTimeMill);
					int day = CommonUnit.getDayByMill(onTimeMill);
					int hour = CommonUnit.getHourByMill(onTimeMill);
					int min = CommonUnit.getMinByMill(onTimeMill);
					// Calendar months start at zero, so the +1 matches the one-based month
					// compared here.
					if (calendar.get(Calendar.YEAR) == year
							&& calendar.get(Calendar.MONTH) + 1 == month
							&& calendar.get(Calendar.DAY_OF_MONTH) == day) {

						int onTime = hour * 60 + min;
						if (onTime >= curentHours * 60 + curentMin) {
							if (showHour == ERR_TIME) {
								leftPic = COUNT_DOWN;
								timerString = mContext.getResources()
										.getString(R.string.later_on);
								showHour = hour;
								showMin = min;
								showColseTime = false;
							} else if (showHour * 60 + showMin >= hour * 60
									+ min) {
								leftPic = COUNT_DOWN;
								timerString = mContext.getResources()
										.getString(R.string.later_on);
								showHour = hour;
								showMin = min;
								showColseTime = false;
							}
						}

					}
				}

				// The off timer follows the same rules as the on timer and, checked later, wins
				// any tie with it.
				if (timerTaskInfo.offEnable == 1) {
					long offTimeMill = CommonUnit.changeDataToMill(
							timerTaskInfo.offTime.year,
							timerTaskInfo.offTime.month,
							timerTaskInfo.offTime.day,
							timerTaskInfo.offTime.hour,
							timerTaskInfo.offTime.minute)
							- EnoApplaction.mTimeDiff;
					int year = CommonUnit.getYearByMill(offTimeMill);
					int month = CommonUnit.getMonthByMill(offTimeMill);
					int day = CommonUnit.getDayByMill(offTimeMill);
					int hour = CommonUnit.getHourByMill(offTimeMill);
					int min = CommonUnit.getMinByMill(offTimeMill);

					if (calendar.get(Calendar.YEAR) == year
							&& calendar.get(Calendar.MONTH) + 1 == month
							&& calendar.get(Calendar.DAY_OF_MONTH) == day) {

						int offTime = hour * 60 + min;
						if (offTime >= curentHours * 60 + curentMin) {
							if (showHour == ERR_TIME) {
								leftPic = COUNT_DOWN;
								timerString = mContext.getResources()
										.getString(R.string.later_off);
								showHour = hour;
								showMin = min;
								showColseTime = true;
								continue;
							} else if (showHour * 60 + showMin >= hour * 60
									+ min) {
								leftPic = COUNT_DOWN;
								timerString = mContext.getResources()
										.getString(R.string.later_off);
								showHour = hour;
								showMin = min;
								showColseTime = true;
							}
						}

					}
				}
			}
		}

		// With no candidate the text and drawable are cleared, so a recycled row drops a stale
		// countdown.
		if (showHour == ERR_TIME) {
			timeText.setText("");
			timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			// Minutes until the event, never negative because candidates are at or after now; for
			// example 14:30 to 15:00 gives 30.
			int delayTime = (showHour - curentHours) * 60 + showMin - curentMin;

			timeText.setText(formatDelayTime(delayTime) + timerString);

			// The icon follows the source of the chosen event: countdown for one-shot timers,
			// schedule for periodic tasks.
			if (leftPic == COUNT_DOWN) {
				timeText.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.countdown_green, 0, 0, 0);
			} else if (leftPic == SCHEDULE) {
				timeText.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.schedule_green, 0, 0, 0);
			}
		}
	}

	/**
	 * 格式化时间 hh:mm
	 * 
	 * @param delayTime
	 * @return
	 */
	private String formatDelayTime(int delayTime) {

		// Splits minutes into hours and minutes, each padded to two digits; 90 becomes 01:30 and 5
		// becomes 00:05.
		return String.format("%02d", (delayTime / 60)) + ":" + String.format("%02d", delayTime % 60);
	}

	/**
	 * Holds the row's child views so findViewById runs only at inflation.
	 */
	class ViewHolder {
		ImageView deviceIcon, deviceState;
		ImageView switchStateIcon;
		TextView deviceName, deviceTime, deviceMAC;
		ProgressBar controlOnProgress;
		ProgressBar controlOffProgress;
		FrameLayout frmSwitch;
	}

	/**
	 * 检测是否没有选择任何星期
	 * 
	 * @param weeks
	 * @return true if no day of the week is set
	 */
	private boolean checkTimerNever(int[] weeks) {
		// Starts true and turns false at the first entry equal to 1, so an empty array or one with
		// no 1s counts as no weekday selected.
		boolean re = true;
		for (int i = 0; i < weeks.length; i++) {
			if (weeks[i] == 1) {
				re = false;
				break;
			}
		}
		return re;
	}

	public String toMacFormat(String str) {
		String re = "";
		// Walks the string two characters at a time, adding a colon after every pair but the last;
		// 112233445566 becomes 11:22:33:44:55:66, an odd trailing character is dropped, and an
		// empty string gives an empty result.
		for (int i = 0; i < str.length() / 2; i++) {
			if (i == str.length() / 2 - 1) {
				re = re + str.substring(i * 2, i * 2 + 2);
			} else {
				re = re + str.substring(i * 2, i * 2 + 2) + ":";
			}
		}
		return re;
	}
}
