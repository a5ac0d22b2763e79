/*
 * Drives the anti-theft screens from the device screen against the simulated plugs, checking both
 * what the lists show and what the plug then holds. One test adds, edits, switches off and on, and
 * deletes a period; the other checks that anti-theft and the timers exclude each other through
 * dialogs.
 */
package com.evraria.eno.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.blnetworkdataparse.AntiTheftTimeInfo;
import cn.com.broadlink.blnetworkdataparse.SimulatedPlugs;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.view.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AntiTheftTimeActivityTest extends DeviceInfoTestCase {

	@Test
	public void addEditSwitchAndDeleteAnAntiTheftPeriod() {
		// the plugs' clock runs 5 minutes ahead, as the app measures at start
		EnoApplaction.mTimeDiff = SimulatedPlugs.clockOffsetMillis();
		ManageDevice lamp = addPlug();
		DeviceInfoActivity screen = openInfo(lamp);
		screen.findViewById(R.id.anti_time_layout).performClick();
		AntiTheftTimeActivity add = openFromInfo(R.id.btn_add_anti_time);
		setWheels(add, 22, 0, 23, 0);
		add.findViewById(R.id.times_three).performClick();
		add.findViewById(R.id.week_sat).performClick();
		add.findViewById(R.id.btn_ok).performClick();
		backToInfo(add);
		View row = row(R.id.antitime_listview, 0);
		assertEquals("22:00", text(row, R.id.start_time));
		assertEquals("23:00", text(row, R.id.end_time));
		assertEquals("Sat", text(row, R.id.weeks));
		// A switched-on period turns the anti-theft title green.
		assertEquals(color(R.color.color_green), ((TextView) screen.findViewById(R.id.anti_theft_text)).getCurrentTextColor());
		AntiTheftTimeInfo held = plugAntiTheft(lamp).get(0);
		// The plug keeps plug time: with the 5-minute offset, the 22:00 entered becomes 22*60+5 =
		// 1325 minutes, that is 22:05, while the row still shows phone time.
		assertEquals(22 * 60 + 5, held.startHour * 60 + held.startMin);
		assertEquals(3, held.runTime);
		// weeks[6] is the flag of Saturday, the one day ticked, which the row shows as Sat.
		assertEquals(1, held.weeks[6]);
		assertEquals(1, held.enable);

		ListView list = screen.findViewById(R.id.antitime_listview);
		list.performItemClick(row, 0, 0);
		AntiTheftTimeActivity edit = startedBy(screen);
		// The edit screen opens on the saved start: its start-hour wheel reads 22.
		assertEquals(22, ((WheelView) edit.findViewById(R.id.start_hour)).getCurrentItem());
		setWheels(edit, 21);
		edit.findViewById(R.id.btn_ok).performClick();
		backToInfo(edit);
		assertEquals("21:00", text(row(R.id.antitime_listview, 0), R.id.start_time));
		// 21:00 plus 5 minutes stays in hour 21, so the plug's start hour is 21 too.
		assertEquals(21, plugAntiTheft(lamp).get(0).startHour);

		row(R.id.antitime_listview, 0).findViewById(R.id.btn_enable).performClick();
		// The plug answers asynchronously, so the test waits for its flag before checking the row.
		waitUntil(() -> plugAntiTheft(lamp).get(0).enable == 0, 3000);
		// 550 ms outlasts OnSingleClickListener's 500 ms window, so a later click of that kind is
		// not dropped.
		idle(550);
		assertFalse(((CheckBox) row(R.id.antitime_listview, 0).findViewById(R.id.btn_enable)).isChecked());
		// no longer green: black as the open section
		assertEquals(color(R.color.color_black), ((TextView) screen.findViewById(R.id.anti_theft_text)).getCurrentTextColor());
		row(R.id.antitime_listview, 0).findViewById(R.id.btn_enable).performClick();
		waitUntil(() -> plugAntiTheft(lamp).get(0).enable == 1, 3000);
		idle(100);

		// The long click goes straight to the list's listener; the row is then clicked and delete
		// pressed, and the list empties once the plug answers.
		list.getOnItemLongClickListener().onItemLongClick(list, row(R.id.antitime_listview, 0), 0, 0);
		list.performItemClick(row(R.id.antitime_listview, 0), 0, 0);
		screen.findViewById(R.id.btn_delete).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 0, 3000);
		assertTrue(plugAntiTheft(lamp).isEmpty());
	}

	@Test
	public void antiTheftAndTheTimersExcludeEachOther() {
		ManageDevice lamp = addPlug();
		plugHolds(lamp, Arrays.asList(schedule(3, 0, 1)));
		DeviceInfoActivity screen = openInfo(lamp);

		// a schedule is on: anti-theft asks first
		screen.findViewById(R.id.btn_add_anti_time).performClick();
		assertEquals(screen.getString(R.string.set_anti), dialogText());
		answer(R.id.dialog_no);
		assertNull(shadowOf(screen).getNextStartedActivity());
		idle(550);
		screen.findViewById(R.id.btn_add_anti_time).performClick();
		answer(R.id.dialog_yes);
		AntiTheftTimeActivity add = startedBy(screen);
		setWheels(add, 1, 0, 2, 0);
		add.findViewById(R.id.btn_ok).performClick();
		backToInfo(add);

		// anti-theft is on: no new schedule, no countdown, no schedule switched on
		for (int id : new int[] { R.id.btn_add_schedule, R.id.btn_edit_count_down }) {
			screen.findViewById(id).performClick();
			assertEquals(screen.getString(R.string.cannot_set), dialogText());
			answer(R.id.dialog_ok);
			assertNull(shadowOf(screen).getNextStartedActivity());
		}
		// Switching the schedule off is still allowed while anti-theft is on.
		row(R.id.schedule_listview, 0).findViewById(R.id.btn_enable).performClick();
		waitUntil(() -> plugState(lamp).periodicTaskList.get(0).enable == 0, 3000);
		idle(550);
		CheckBox enable = row(R.id.schedule_listview, 0).findViewById(R.id.btn_enable);
		// Switching it back on is refused: the dialog shows, the box reverts to unchecked and the
		// plug keeps 0.
		enable.performClick();
		assertEquals(screen.getString(R.string.cannot_set), dialogText());
		answer(R.id.dialog_ok);
		assertFalse(enable.isChecked());
		assertEquals(0, plugState(lamp).periodicTaskList.get(0).enable);
	}

	/**
	 * Clicks a button of the latest dialog, then runs the main looper's due work so the click's
	 * effects land before the next check.
	 */
	private static void answer(int buttonId) {
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
		idle(0);
	}

	/**
	 * Resolves a colour resource through info's activity, giving the same int that
	 * getCurrentTextColor returns.
	 */
	private int color(int id) {
		return info.get().getResources().getColor(id);
	}
}
