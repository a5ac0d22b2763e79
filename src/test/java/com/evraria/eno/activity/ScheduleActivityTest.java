/*
 * Works the schedule and anti-theft entry screens opened from a plug's info screen, checking both
 * what the list shows and what the simulated plug holds. The first test adds a Monday schedule,
 * edits its start hour, cancels an edit, switches it off and on, and deletes it in the list's
 * delete mode, with the app's measured clock offset applied to what is sent. The second test fills
 * the plug to its limits of 16 schedules and 8 anti-theft entries and checks that further saves
 * are refused. It then cuts the plug off and checks that edits fail with a network error and
 * change nothing.
 */
package com.evraria.eno.activity;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import cn.com.broadlink.blnetworkdataparse.AntiTheftTimeInfo;
import cn.com.broadlink.blnetworkdataparse.AntiTheftTimeList;
import cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse;
import cn.com.broadlink.blnetworkdataparse.BLSP2PeriodicTaskInfo;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.view.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ScheduleActivityTest extends DeviceInfoTestCase {

	@Test
	public void addEditSwitchAndDeleteASchedule() {
		// the plugs' clock runs 5 minutes ahead, measured as the app does at start
		ManageDevice lamp = addPlug();
		app.startGetTimeDiff();
		// startGetTimeDiff sets mTimeDiff asynchronously, so waiting for a non-zero value makes
		// sure the offset is known before any schedule is saved.
		waitUntil(() -> EnoApplaction.mTimeDiff != 0, 2000);
		DeviceInfoActivity screen = openInfo(lamp);
		screen.findViewById(R.id.schedule_time_layout).performClick();
		ScheduleActivity add = openFromInfo(R.id.btn_add_schedule);
		setWheels(add, 7, 0, 8, 30);
		add.findViewById(R.id.week_mon).performClick();
		add.findViewById(R.id.btn_save).performClick();
		backToInfo(add);
		View row = row(R.id.schedule_listview, 0);
		assertEquals("07:00", text(row, R.id.start_time));
		assertEquals("08:30", text(row, R.id.end_time));
		assertEquals("Mon", text(row, R.id.weeks));
		BLSP2PeriodicTaskInfo held = plugState(lamp).periodicTaskList.get(0);
		// The screen shows 07:00, but the plug holds the time shifted by its 5-minute lead: 7 * 60
		// + 0 + 5 = 425 minutes, that is onHour 7 and onMin 5.
		assertEquals(7 * 60 + 5, held.onHour * 60 + held.onMin);
		// Monday is index 1 of the plug's seven-entry weeks array.
		assertEquals(1, held.weeks[1]);
		assertEquals(1, held.enable);

		ListView list = screen.findViewById(R.id.schedule_listview);
		list.performItemClick(row, 0, 0);
		ScheduleActivity edit = startedBy(screen);
		assertEquals(7, ((WheelView) edit.findViewById(R.id.start_hour)).getCurrentItem());
		setWheels(edit, 9);
		edit.findViewById(R.id.btn_save).performClick();
		backToInfo(edit);
		assertEquals("09:00", text(row(R.id.schedule_listview, 0), R.id.start_time));
		// Moving the start to 09:00 keeps the 5-minute shift in the minutes, so the hour is 9.
		assertEquals(9, plugState(lamp).periodicTaskList.get(0).onHour);

		// Tue ticked, then Cancel: the list keeps Mon, and so does the plug on the next save of the schedules.
		list.performItemClick(row(R.id.schedule_listview, 0), 0, 0);
		ScheduleActivity cancelled = startedBy(screen);
		cancelled.findViewById(R.id.week_tue).performClick();
		cancelled.findViewById(R.id.btn_cancel).performClick();
		backToInfo(cancelled);
		assertEquals("Mon", text(row(R.id.schedule_listview, 0), R.id.weeks));

		row(R.id.schedule_listview, 0).findViewById(R.id.btn_enable).performClick();
		waitUntil(() -> plugState(lamp).periodicTaskList.get(0).enable == 0, 3000);
		// Switching the schedule off sends it again, and its weeks still hold only Monday, so the
		// cancelled Tue tick never reached the plug.
		assertArrayEquals(new int[] { 0, 1, 0, 0, 0, 0, 0 }, plugState(lamp).periodicTaskList.get(0).weeks);
		idle(550);
		assertFalse(((CheckBox) row(R.id.schedule_listview, 0).findViewById(R.id.btn_enable)).isChecked());
		row(R.id.schedule_listview, 0).findViewById(R.id.btn_enable).performClick();
		waitUntil(() -> plugState(lamp).periodicTaskList.get(0).enable == 1, 3000);
		idle(100);

		// A long click puts the list into delete mode, where the following item click ticks the
		// row instead of opening the editor.
		list.getOnItemLongClickListener().onItemLongClick(list, row(R.id.schedule_listview, 0), 0, 0);
		list.performItemClick(row(R.id.schedule_listview, 0), 0, 0);
		assertTrue(((CheckBox) row(R.id.schedule_listview, 0).findViewById(R.id.delete_select)).isChecked());
		screen.findViewById(R.id.btn_delete).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 0, 3000);
		assertTrue(plugState(lamp).periodicTaskList.isEmpty());
		// With the list empty, the delete button is hidden again.
		assertEquals(View.GONE, screen.findViewById(R.id.btn_delete).getVisibility());
	}

	@Test
	public void savesRefusedPastTheLimitsOrWithoutAnswer() {
		ManageDevice lamp = addPlug();
		List<BLSP2PeriodicTaskInfo> schedules = new ArrayList<BLSP2PeriodicTaskInfo>();
		AntiTheftTimeList antiTheft = new AntiTheftTimeList();
		// Sixteen schedules fill the schedule limit. The first eight passes also add one
		// anti-theft entry each, running from i:00 to i:30, which fills that limit.
		for (int i = 0; i < 16; i++) {
			schedules.add(schedule(i, 0, 0));
			if (i < 8) {
				AntiTheftTimeInfo entry = new AntiTheftTimeInfo();
				entry.startHour = entry.endHour = i;
				entry.endtMin = 30;
				entry.runTime = 1;
				antiTheft.antiList.add(entry);
			}
		}
		plugHolds(lamp, schedules);
		send(lamp, new BLNetworkDataParse().enoSetAntiTimerList(antiTheft));
		DeviceInfoActivity screen = openInfo(lamp);

		ScheduleActivity add = openFromInfo(R.id.btn_add_schedule);
		add.findViewById(R.id.btn_save).performClick();
		// The refusal is shown at once, without waiting for the plug.
		assertEquals(add.getString(R.string.error_max_16_time_list), ShadowToast.getTextOfLatestToast());
		AntiTheftTimeActivity addAntiTheft = openFromInfo(R.id.btn_add_anti_time);
		addAntiTheft.findViewById(R.id.btn_ok).performClick();
		assertEquals(add.getString(R.string.error_max_8_time_list), ShadowToast.getTextOfLatestToast());
		// Neither refused save changed the plug's counts.
		assertEquals(16, plugState(lamp).periodicTaskList.size());
		assertEquals(8, plugAntiTheft(lamp).size());
		// an edit of a schedule that is no longer there saves as a new one, here past the limit
		ShadowToast.reset();
		// Position 16 is past the last index of the 16 schedules (0 to 15), so this edit has no
		// entry to change.
		Intent gone = new Intent(screen, ScheduleActivity.class).putExtra("INTENT_ADD_TIME_NEW", false).putExtra("INTENT_POSITION", 16);
		Robolectric.buildActivity(ScheduleActivity.class, gone).setup().get().findViewById(R.id.btn_save).performClick();
		assertEquals(add.getString(R.string.error_max_16_time_list), ShadowToast.getTextOfLatestToast());

		// no answer: the screen stays open, the user is told, and the plug's entries stay as they were
		EnoApplaction.mBlNetworkUnit.removeDevice(lamp.getDeviceMac());
		ListView list = screen.findViewById(R.id.schedule_listview);
		list.performItemClick(row(R.id.schedule_listview, 0), 0, 0);
		ScheduleActivity edit = startedBy(screen);
		setWheels(edit, 20);
		edit.findViewById(R.id.btn_save).performClick();
		waitUntil(() -> screen.getString(R.string.err_network).equals(ShadowToast.getTextOfLatestToast()), 3000);
		assertFalse(edit.isFinishing());
		// The app's copy of the first schedule keeps the hour 0 it had before the failed save.
		assertEquals(0, EnoApplaction.mControlDevice.getSp2PeriodicTaskList().get(0).onHour);
		ShadowToast.reset();
		ListView antiTheftList = screen.findViewById(R.id.antitime_listview);
		antiTheftList.performItemClick(row(R.id.antitime_listview, 0), 0, 0);
		AntiTheftTimeActivity editAntiTheft = startedBy(screen);
		setWheels(editAntiTheft, 20);
		editAntiTheft.findViewById(R.id.btn_ok).performClick();
		waitUntil(() -> screen.getString(R.string.err_network).equals(ShadowToast.getTextOfLatestToast()), 3000);
		// Likewise, the first anti-theft entry keeps its start hour 0.
		assertEquals(0, EnoApplaction.mAntiTheftTimeList.antiList.get(0).startHour);
	}
}
