/*
 * Tests the device screen in two ways. The first test checks the switch icon, the lock labels and
 * the answer-less tap, and that the energy box shows only for plugs with a meter. The second gives
 * the plug a countdown and a schedule with the plugs' clock set ahead of the phone's. It checks
 * which action is marked green and that schedule times are shown in phone time. Each step waits
 * for the screen to change, then asks the plug itself what it holds.
 */
package com.evraria.eno.activity;

import android.view.View;
import android.widget.TextView;

import cn.com.broadlink.blnetworkdataparse.BLSP2TimerTaskInfo;
import cn.com.broadlink.blnetworkdataparse.SimulatedPlugs;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.evraria.eno.db.data.ManageDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceInfoActivityTest extends DeviceInfoTestCase {

	@Test
	public void iconSwitchesLockHidesEnergyOnlyForMeters() {
		ManageDevice lamp = addPlug();
		DeviceInfoActivity screen = openInfo(lamp);
		View icon = screen.findViewById(R.id.device_icon);
		assertEquals("Desk lamp", screen.getTitle().toString());
		// The on background means the plug starts switched on.
		assertEquals(R.drawable.on_backcircle_big, shadowOf(icon.getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.energy_info).getVisibility());

		icon.performClick();
		waitUntil(() -> shadowOf(icon.getBackground()).getCreatedFromResId() == R.drawable.off_backcircle_big, 3000);
		// The plug itself, asked directly, confirms it is now off.
		assertEquals(0, plugState(lamp).switchState);

		TextView visible = screen.findViewById(R.id.visible), invisible = screen.findViewById(R.id.invisible);
		screen.findViewById(R.id.btn_device_lock).performClick();
		// While locked, the "invisible" label turns black and the "visible" one gray; unlocking
		// swaps them back.
		waitUntil(() -> invisible.getCurrentTextColor() == color(R.color.color_black), 3000);
		assertEquals(color(R.color.color_gray), visible.getCurrentTextColor());
		assertEquals(1, plugState(lamp).deviceLock);
		idle(550);
		screen.findViewById(R.id.btn_device_lock).performClick();
		waitUntil(() -> visible.getCurrentTextColor() == color(R.color.color_black), 3000);
		assertEquals(0, plugState(lamp).deviceLock);

		// no answer: the plug is left as it is, the user is told, and the state is the one before the tap
		EnoApplaction.mBlNetworkUnit.removeDevice(lamp.getDeviceMac());
		idle(550);
		icon.performClick();
		waitUntil(() -> screen.getString(R.string.err_network).equals(ShadowToast.getTextOfLatestToast()), 3000);
		// The switch state stays 0, the state from before the tap.
		assertEquals(0, EnoApplaction.mControlDevice.getSwitchState());

		addPlug();
		ManageDevice fan = addPlug();
		// The third plug added is the fan, which has no meter, so its energy box is INVISIBLE.
		assertEquals(View.INVISIBLE, openInfo(fan).findViewById(R.id.energy_info).getVisibility());
	}

	@Test
	public void greenMarksTheNextActionInPhoneTime() {
		// the plugs' clock runs 5 minutes ahead, as the app measures at start
		EnoApplaction.mTimeDiff = SimulatedPlugs.clockOffsetMillis();
		Calendar plugNow = Calendar.getInstance();
		plugNow.setTimeInMillis(System.currentTimeMillis() + EnoApplaction.mTimeDiff);
		// near midnight the actions fall on tomorrow, which the marker does not look at
		boolean today = plugNow.get(Calendar.HOUR_OF_DAY) >= 1 && plugNow.get(Calendar.HOUR_OF_DAY) < 23;
		plugNow.set(Calendar.SECOND, 0);
		// Seconds are zeroed before adding 21 minutes, so the countdown is at most 21 minutes away
		// and at least 20. That is why the time shown may be 00:20 or 00:19.
		plugNow.add(Calendar.MINUTE, 21);
		BLSP2TimerTaskInfo countdown = new BLSP2TimerTaskInfo();
		countdown.onEnable = 1;
		countdown.onTime.year = plugNow.get(Calendar.YEAR);
		countdown.onTime.month = plugNow.get(Calendar.MONTH) + 1;
		countdown.onTime.day = plugNow.get(Calendar.DAY_OF_MONTH);
		countdown.onTime.hour = plugNow.get(Calendar.HOUR_OF_DAY);
		countdown.onTime.minute = plugNow.get(Calendar.MINUTE);
		// The schedule comes 20 minutes after the countdown, so the countdown is the next action
		// and gets the green mark.
		plugNow.add(Calendar.MINUTE, 20);
		ManageDevice lamp = addPlug();
		plugHolds(lamp, Arrays.asList(schedule(plugNow.get(Calendar.HOUR_OF_DAY), plugNow.get(Calendar.MINUTE), 1)), countdown);

		DeviceInfoActivity screen = openInfo(lamp);
		if (today) {
			assertEquals(color(R.color.color_green), ((TextView) screen.findViewById(R.id.count_down_text)).getCurrentTextColor());
			assertEquals(color(R.color.color_gray), ((TextView) screen.findViewById(R.id.schedule_text)).getCurrentTextColor());
			assertEquals(screen.getString(R.string.count_down_on), text(screen, R.id.count_down_state));
			assertTrue(text(screen, R.id.count_down_time).matches("00:(19|20)"));
		}
		// The row shows plug time minus the offset. A schedule at 12:41 plug time with the plugs 5
		// minutes ahead shows as 12:36.
		String phoneTime = new SimpleDateFormat("HH:mm").format(plugNow.getTimeInMillis() - EnoApplaction.mTimeDiff);
		// row() lays the list out first; otherwise the list would have no child views to read.
		assertEquals(phoneTime, text(row(R.id.schedule_listview, 0), R.id.start_time));
	}

	private int color(int id) {
		// Reads colours through the open device screen's resources.
		return info.get().getResources().getColor(id);
	}
}
