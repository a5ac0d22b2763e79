/*
 * Drives the home page's device list against the plugs: it covers the rows, icons and schedule
 * text for each plug, refreshing by pull, by button and before the 5 s tick, and the btn_senior
 * and btn_ordinary pages. It also covers plugs joining a page while it is shown, switching from a
 * row with refused and unanswered commands, and opening a plug's info screen from its row.
 * Commands sent through send go through EnoApplaction.mBlNetworkUnit, as the app's own do, and
 * stand for changes made outside the app. Every row helper reads from home, so openHome must run
 * before any of them in each test.
 */
package com.evraria.eno.fragment;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.blnetworkdataparse.AntiTheftTimeInfo;
import cn.com.broadlink.blnetworkdataparse.AntiTheftTimeList;
import cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse;
import cn.com.broadlink.blnetworkdataparse.BLSP2PeriodicTaskInfo;
import cn.com.broadlink.blnetworkdataparse.SimulatedPlugs;
import cn.com.broadlink.blnetworkunit.BLNetworkUnit;
import cn.com.broadlink.blnetworkunit.ScanDevice;
import cn.com.broadlink.blnetworkunit.SendDataResultInfo;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.EnoTestCase;
import com.evraria.eno.R;
import com.evraria.eno.activity.DeviceInfoActivity;
import com.evraria.eno.activity.HomePageActivity;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.net.data.ErrCodeParseUnit;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceListFragmentTest extends EnoTestCase {

	private final BLNetworkDataParse parse = new BLNetworkDataParse();

	/**
	 * Null until openHome builds the activity.
	 */
	private HomePageActivity home;

	/** Opens the home page and waits until the first refresh has drawn the rows. */
	private long openHome(int rows) {
		// Taken before the page is built, so callers can bound a wait to end before the first 5 s
		// tick after opening.
		long opened = System.currentTimeMillis();
		home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		// The ready check requires the first row's plug to be on. A test whose row 0 is off would
		// time out here.
		waitUntil(() -> list().getChildCount() == rows && switchIcon(0) == R.drawable.power_on, 3000);
		idle(300);
		// Each call removes one started activity. Draining the queue means later checks see only
		// what the test's own clicks start.
		while (shadowOf(home).getNextStartedActivity() != null) {
			// screens started before this one (the home page by the configuration)
		}
		return opened;
	}

	private ListView list() {
		return (ListView) home.findViewById(R.id.device_list);
	}

	private View row(int i) {
		return list().getChildAt(i);
	}

	private String text(int row, int id) {
		return ((TextView) row(row).findViewById(id)).getText().toString();
	}

	private static int res(Drawable drawable) {
		// Gives 0 for no drawable, otherwise the resource id Robolectric recorded at creation, so
		// icons can be compared with R.drawable ids.
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	private int switchIcon(int row) {
		return res(((ImageView) row(row).findViewById(R.id.btn_switch)).getDrawable());
	}

	private int progress(int row, int id) {
		// Returns a View visibility constant, not a progress value.
		return row(row).findViewById(id).getVisibility();
	}

	/** A command to the plug from outside the app (another phone, the plug's own button). */
	private SendDataResultInfo send(ManageDevice device, byte[] data) {
		return EnoApplaction.mBlNetworkUnit.sendData(device.getDeviceMac(), data, 1, 3, 3);
	}

	private int plugState(ManageDevice device) {
		// Reads the state from the plug itself rather than from the row, so a test can tell the
		// device apart from what the list shows.
		return parse.enoSPInfoParse(send(device, parse.BLSP2RefreshBytes()).data).switchState;
	}

	/** Pulls the list down past the header and lets go. */
	private void pull() {
		View view = home.findViewById(R.id.pull_refresh_scrollview);
		long t = SystemClock.uptimeMillis();
		// All events share one timestamp. The press is at y = 10, then 27 moves in 30 px steps
		// from 30 to 810, then the release at 810.
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 30; y <= 810; y += 30) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 810, 0));
	}

	/** Presses the home page's refresh button; waits for the condition with the indicator ended. */
	private void refreshButton(BooleanSupplier shown, long millis) {
		PullToRefreshScrollView pullView = (PullToRefreshScrollView) home.findViewById(R.id.pull_refresh_scrollview);
		// Waits out any earlier refresh first. Otherwise the isRefreshing check after the click
		// could pass on a refresh that was already running.
		waitUntil(() -> !pullView.isRefreshing(), 1000);
		home.findViewById(R.id.btn_refresh).performClick();
		// The click itself starts the indicator, before any answer arrives.
		assertTrue(pullView.isRefreshing());
		waitUntil(() -> shown.getAsBoolean() && !pullView.isRefreshing(), millis);
	}

	@Test
	public void listShowsPlugsAndRefreshes() throws Exception {
		ManageDevice lamp = addPlug();
		ManageDevice heater = addPlug();
		ManageDevice fan = addPlug();
		app.startGetTimeDiff();
		// The schedule below is set in plug time, so the difference must be known first. The wait
		// relies on it being non-zero.
		waitUntil(() -> EnoApplaction.mTimeDiff != 0, 2000);
		// a one-shot schedule on the heater 20 minutes from now, in plug time; its off half unset
		Calendar at = Calendar.getInstance();
		// Read from the phone clock before shifting. The schedule-text checks run only when the
		// test starts before 23:00.
		boolean beforeEleven = at.get(Calendar.HOUR_OF_DAY) < 23;
		// Plug time is phone time + 20 min + mTimeDiff. For example, 10:00 on the phone with a
		// one-hour difference gives onHour 11 and onMin 20.
		at.setTimeInMillis(at.getTimeInMillis() + 20 * 60000 + EnoApplaction.mTimeDiff);
		BLSP2PeriodicTaskInfo task = new BLSP2PeriodicTaskInfo();
		task.enable = 1;
		task.onHour = at.get(Calendar.HOUR_OF_DAY);
		task.onMin = at.get(Calendar.MINUTE);
		task.offHour = 30;
		task.offMin = 62;
		// Replaces the heater's schedules with this one and empties its countdown list.
		send(heater, parse.BLSP2SetTimerTaskBytes(new ArrayList<>(Arrays.asList(task)), new ArrayList<>()));
		// The reset takes the fan off the network, which row 2 shows as wifi_no_connection.
		send(fan, parse.enoDeviceReset());

		long opened = openHome(3);
		assertEquals("Desk lamp", text(0, R.id.device_name));
		assertEquals("02:a1:b2:c3:d4:01", text(0, R.id.device_mac));
		assertEquals("Fan", text(2, R.id.device_name));
		assertEquals(R.drawable.wifi, res(row(0).findViewById(R.id.device_state).getBackground()));
		assertEquals(R.drawable.wifi_no_connection, res(row(2).findViewById(R.id.device_state).getBackground()));
		assertEquals(R.drawable.power_off, switchIcon(1));
		assertEquals(R.drawable.off_backcircle, res(row(1).findViewById(R.id.device_icon).getBackground()));
		if (beforeEleven) {
			String time = text(1, R.id.device_time);
			// Either 19 or 20 minutes is accepted, because a minute boundary may pass between
			// sending the schedule and drawing the row.
			assertTrue(time, time.matches("00:(19|20)" + home.getString(R.string.later_on)));
			TextView timeView = (TextView) row(1).findViewById(R.id.device_time);
			assertEquals(R.drawable.schedule_green, res(timeView.getCompoundDrawables()[0]));
		}
		// The lamp has no schedule, so its time text is empty.
		assertEquals("", text(0, R.id.device_time));

		// a pull shows a change made elsewhere before the next 5 s tick
		send(lamp, parse.BLSP2SwitchControlBytes(0));
		pull();
		// The timeout is what remains until 4.9 s after opening, so the change must come from the
		// pull and not from the first tick. If 1.2 s have passed, the wait gets 3.7 s.
		waitUntil(() -> switchIcon(0) == R.drawable.power_off, opened + 4900 - System.currentTimeMillis());
		// so does the refresh button, whose indicator then ends
		send(lamp, parse.BLSP2SwitchControlBytes(1));
		// Shares the pull's deadline, so the refresh button, not the tick, must bring the lamp
		// back on.
		refreshButton(() -> switchIcon(0) == R.drawable.power_on, opened + 4900 - System.currentTimeMillis());

		home.findViewById(R.id.btn_senior).performClick();
		// The senior page shows two rows here, with the heater second. The ordinary page below
		// shows only the fan.
		waitUntil(() -> list().getChildCount() == 2, 2000);
		assertEquals("Heater", text(1, R.id.device_name));
		send(heater, parse.BLSP2SwitchControlBytes(1));
		refreshButton(() -> switchIcon(1) == R.drawable.power_on, 2000);
		home.findViewById(R.id.btn_ordinary).performClick();
		waitUntil(() -> list().getChildCount() == 1, 2000);
		assertEquals("Fan", text(0, R.id.device_name));
	}

	/**
	 * A plug joins while the page is shown and the main thread is busy past a 5 s tick: the
	 * adapter's list changes only with the notice to its list view, which then shows the plug.
	 */
	private void plugJoinsPage(int page, int joining, int rows) throws Exception {
		ManageDevice[] plugs = { addPlug(), addPlug(), addPlug() };
		// Held back from the shared list, so the page opens without it.
		EnoApplaction.allDeviceList.remove(plugs[joining]);
		openHome(2);
		home.findViewById(page).performClick();
		waitUntil(() -> list().getChildCount() == rows, 2000);
		EnoApplaction.allDeviceList.add(plugs[joining]);
		// The test thread sleeps past one 5 s tick, so the list cannot redraw during that time.
		Thread.sleep(5300);
		// The counts must match at this moment. An adapter list that grew without a notice to its
		// list view would make them differ.
		assertEquals(list().getCount(), list().getAdapter().getCount());
		waitUntil(() -> list().getChildCount() == rows + 1, 2000);
	}

	@Test
	public void plugJoinsAllPage() throws Exception {
		// The third plug joins the all page, which shows the other two.
		plugJoinsPage(R.id.btn_all, 2, 2);
	}

	@Test
	public void plugJoinsSeniorPage() throws Exception {
		// The heater joins the senior page, which then starts with one row.
		plugJoinsPage(R.id.btn_senior, 1, 1);
	}

	@Test
	public void plugJoinsOrdinaryPage() throws Exception {
		// The fan joins the ordinary page, which starts empty because the fan is the only plug it
		// lists.
		plugJoinsPage(R.id.btn_ordinary, 2, 0);
	}

	@Test
	public void switchFromRowAndItsFailures() throws Exception {
		addPlug();
		ManageDevice heater = addPlug();
		openHome(2);
		// The heater starts off, so this tap switches it on.
		row(1).findViewById(R.id.frm_switch).performClick();
		waitUntil(() -> switchIcon(1) == R.drawable.power_on, 2000);
		assertEquals(1, plugState(heater));

		// the plug refuses to switch off: its message, and the row is on again
		final BLNetworkUnit real = EnoApplaction.mBlNetworkUnit;
		final byte[] off = parse.BLSP2SwitchControlBytes(0);
		// Refuses only the exact switch-off bytes, with ERR_VALUE and no data. Every other command
		// and the network state go to the real unit, so refreshes keep working.
		EnoApplaction.mBlNetworkUnit = new BLNetworkUnit(app) {
			@Override
			public SendDataResultInfo sendData(String mac, byte[] data, int a, int b, int c) {
				if (!Arrays.equals(off, data)) {
					return real.sendData(mac, data, a, b, c);
				}
				SendDataResultInfo refused = new SendDataResultInfo();
				refused.resultCode = SimulatedPlugs.ERR_VALUE;
				return refused;
			}

			@Override
			public int getDeviceNetState(String mac) {
				return real.getDeviceNetState(mac);
			}
		};
		try {
			row(1).findViewById(R.id.frm_switch).performClick();
			// The expected toast is the app's own text for that result code.
			String refused = ErrCodeParseUnit.parser(app, SimulatedPlugs.ERR_VALUE);
			waitUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 2000);
			idle(100);
			assertEquals(R.drawable.power_on, switchIcon(1));
			// Once the refusal is shown, the row is back on and its switch-off progress is hidden.
			assertEquals(View.INVISIBLE, progress(1, R.id.control_off_progress));
		} finally {
			// Runs even if an assertion fails, so plugState and later steps use the real unit
			// again.
			EnoApplaction.mBlNetworkUnit.networkDestory();
			EnoApplaction.mBlNetworkUnit = real;
		}
		// The refusal changed nothing on the plug itself.
		assertEquals(1, plugState(heater));

		// a plug off the Wi-Fi gives no answer: the network message, and the row is on again
		EnoApplaction.mBlNetworkUnit.removeDevice(heater.getDeviceMac());
		row(1).findViewById(R.id.frm_switch).performClick();
		waitUntil(() -> home.getString(R.string.err_network).equals(ShadowToast.getTextOfLatestToast()), 2000);
		idle(100);
		assertEquals(R.drawable.power_on, switchIcon(1));
		assertEquals(View.INVISIBLE, progress(1, R.id.control_off_progress));

		// back on the Wi-Fi, the next tap switches it off
		ScanDevice back = new ScanDevice();
		back.mac = heater.getDeviceMac();
		// The device is added back with only its MAC set.
		EnoApplaction.mBlNetworkUnit.addDevice(back);
		idle(500);
		row(1).findViewById(R.id.frm_switch).performClick();
		waitUntil(() -> switchIcon(1) == R.drawable.power_off, 2000);
		assertEquals(0, plugState(heater));
	}

	@Test
	public void tapOnRowQueriesPlugAndOpensIt() throws Exception {
		ManageDevice lamp = addPlug();
		ManageDevice heater = addPlug();
		AntiTheftTimeList antiTheft = new AntiTheftTimeList();
		AntiTheftTimeInfo entry = new AntiTheftTimeInfo();
		entry.startHour = 1;
		entry.endHour = 2;
		antiTheft.antiList.add(entry);
		// The lamp gets one anti-theft entry ending at 2:00, which the tap below must copy into
		// EnoApplaction.
		send(lamp, parse.enoSetAntiTimerList(antiTheft));
		openHome(2);

		// The heater is reset before the tap, so the tap's query to it fails. That gives the
		// network toast and starts no screen.
		send(heater, parse.enoDeviceReset());
		list().performItemClick(row(1), 1, 1);
		waitUntil(() -> home.getString(R.string.err_network).equals(ShadowToast.getTextOfLatestToast()), 2000);
		assertNull(shadowOf(home).peekNextStartedActivity());

		// The lamp is switched off outside the app. The tap's query must pick this up, as
		// getSwitchState shows below.
		send(lamp, parse.BLSP2SwitchControlBytes(0));
		list().performItemClick(row(0), 0, 0);
		waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 2000);
		assertEquals(DeviceInfoActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// It is the same ManageDevice object as the list's, not a copy.
		assertSame(lamp, EnoApplaction.mControlDevice);
		assertEquals(0, lamp.getSwitchState());
		assertEquals(1, EnoApplaction.mAntiTheftTimeList.antiList.size());
		assertEquals(2, EnoApplaction.mAntiTheftTimeList.antiList.get(0).endHour);
	}
}
