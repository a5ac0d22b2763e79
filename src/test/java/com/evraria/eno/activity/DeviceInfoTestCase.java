package com.evraria.eno.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.blnetworkdataparse.AntiTheftTimeInfo;
import cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse;
import cn.com.broadlink.blnetworkdataparse.BLSP2PeriodicTaskInfo;
import cn.com.broadlink.blnetworkdataparse.BLSP2TimerTaskInfo;
import cn.com.broadlink.blnetworkdataparse.EfergySPInfo;
import cn.com.broadlink.blnetworkunit.SendDataResultInfo;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.EnoTestCase;
import com.evraria.eno.R;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.view.WheelView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the device screen's tests (device info, schedules, countdown, anti-theft): opens a plug
 * the way a user does, from its row on the home list, and reads what the plug now holds.
 */
public abstract class DeviceInfoTestCase extends EnoTestCase {

	protected ActivityController<DeviceInfoActivity> info;

	/** Taps the plug's row on the home list; returns the device screen that the tap opens. */
	protected DeviceInfoActivity openInfo(ManageDevice plug) {
		ActivityController<HomePageActivity> home = Robolectric.buildActivity(HomePageActivity.class).setup();
		ListView list = home.get().findViewById(R.id.device_list);
		int row = EnoApplaction.allDeviceList.indexOf(plug);
		waitUntil(() -> list.getAdapter().getCount() > row, 3000);
		while (shadowOf(home.get()).getNextStartedActivity() != null) {
			// screens that adding the plugs started
		}
		list.performItemClick(null, row, row);
		waitUntil(() -> shadowOf(home.get()).peekNextStartedActivity() != null, 3000);
		// The home page stops polling once the device screen covers it.
		home.pause().stop();
		info = Robolectric.buildActivity(DeviceInfoActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
		return info.get();
	}

	/** Clicks the view and builds the screen the device screen starts. */
	protected <T extends Activity> T openFromInfo(int viewId) {
		info.get().findViewById(viewId).performClick();
		return startedBy(info.get());
	}

	/** Waits until the edit screen closes after its save, then shows the device screen again. */
	protected void backToInfo(Activity screen) {
		waitUntil(screen::isFinishing, 3000);
		info.pause().resume();
		idle(0);
	}

	protected static void setWheels(Activity screen, int... values) {
		int[] ids = { R.id.start_hour, R.id.start_min, R.id.end_hour, R.id.end_min };
		for (int i = 0; i < values.length; i++) {
			((WheelView) screen.findViewById(ids[i])).setCurrentItem(values[i]);
		}
	}

	/** The row view of a device screen list, laid out as the user sees it. */
	protected View row(int listId, int position) {
		ListView list = info.get().findViewById(listId);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
		list.layout(0, 0, 1080, list.getMeasuredHeight());
		return list.getChildAt(position);
	}

	protected static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The message of the dialog shown last, or null when it is not showing. */
	protected static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? null : text(dialog.getWindow().getDecorView(), R.id.dialog_msg);
	}

	/** A schedule as ScheduleActivity builds one: on at the plug's hour and minute, every day, no off time. */
	protected static BLSP2PeriodicTaskInfo schedule(int onHour, int onMin, int enable) {
		BLSP2PeriodicTaskInfo task = new BLSP2PeriodicTaskInfo();
		task.onHour = onHour;
		task.onMin = onMin;
		task.offHour = 30;
		task.offMin = 62;
		Arrays.fill(task.weeks, 1);
		task.enable = enable;
		return task;
	}

	/** Gives the plug these schedules and countdowns through the SDK's builder, as EditSp2TimerUnit does. */
	protected static void plugHolds(ManageDevice plug, List<BLSP2PeriodicTaskInfo> schedules, BLSP2TimerTaskInfo... timers) {
		send(plug, new BLNetworkDataParse().BLSP2SetTimerTaskBytes(new ArrayList<BLSP2PeriodicTaskInfo>(schedules),
				new ArrayList<BLSP2TimerTaskInfo>(Arrays.asList(timers))));
	}

	protected static EfergySPInfo plugState(ManageDevice plug) {
		return new BLNetworkDataParse().enoSPInfoParse(send(plug, new BLNetworkDataParse().BLSP2RefreshBytes()).data);
	}

	protected static ArrayList<AntiTheftTimeInfo> plugAntiTheft(ManageDevice plug) {
		BLNetworkDataParse parse = new BLNetworkDataParse();
		return parse.enoAntiTimerListPasre(send(plug, parse.enoGetAntiTimerListBytes()).data).antiList;
	}

	protected static SendDataResultInfo send(ManageDevice plug, byte[] data) {
		SendDataResultInfo result = EnoApplaction.mBlNetworkUnit.sendData(plug.getDeviceMac(), data, 1, 3, 3);
		assertTrue(result != null && result.resultCode == 0);
		return result;
	}
}
