/*
 * Drives a plug's countdown through the device screen: it sets one for 1 h 30 min and checks both
 * the screen and the plug's own task list. It then deletes the countdown twice, first with the
 * plug gone from the network unit and then after it rejoins. The DeviceInfoTestCase helpers open
 * the screens and read the plug's state directly.
 */
package com.evraria.eno.activity;

import android.view.View;

import cn.com.broadlink.blnetworkdataparse.BLSP2TimerTaskInfo;
import cn.com.broadlink.blnetworkunit.ScanDevice;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.evraria.eno.db.data.ManageDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CountDownActivityTest extends DeviceInfoTestCase {

	@Test
	public void setACountdownThenDeleteIt() {
		ManageDevice lamp = addPlug();
		DeviceInfoActivity screen = openInfo(lamp);
		screen.findViewById(R.id.count_down_layout).performClick();
		CountDownActivity countDown = openFromInfo(R.id.btn_edit_count_down);
		// Wheels are hour then minute, so 1 and 30 set 1 h 30 min.
		setWheels(countDown, 1, 30);
		countDown.findViewById(R.id.btn_ok).performClick();
		backToInfo(countDown);
		assertEquals(screen.getString(R.string.count_down_off), text(screen, R.id.count_down_state));
		// A few seconds pass after the save, so the remaining time may already read 01:29 instead
		// of 01:30.
		assertTrue(text(screen, R.id.count_down_time).matches("01:(29|30)"));
		List<BLSP2TimerTaskInfo> held = plugState(lamp).timerTaskList;
		assertEquals(1, held.size());
		// The countdown was set from the "off" state, so only its off action is enabled.
		assertEquals(1, held.get(0).offEnable);

		screen.findViewById(R.id.count_down_view_layout).performLongClick();
		screen.findViewById(R.id.count_down_delete_select).performClick();
		// no answer: the user is told and the countdown stays, as on the plug
		EnoApplaction.mBlNetworkUnit.removeDevice(lamp.getDeviceMac());
		screen.findViewById(R.id.btn_delete).performClick();
		waitUntil(() -> screen.getString(R.string.err_network).equals(ShadowToast.getTextOfLatestToast()), 3000);
		// The failed delete leaves the single countdown in the controlled device's copy of the
		// list.
		assertEquals(1, EnoApplaction.mControlDevice.getSp2TimerTaskInfoList().size());
		ScanDevice back = new ScanDevice();
		// A ScanDevice holding only the plug's MAC is enough for the network unit to reach the
		// plug again.
		back.mac = lamp.getDeviceMac();
		EnoApplaction.mBlNetworkUnit.addDevice(back);
		idle(550);
		screen.findViewById(R.id.btn_delete).performClick();
		// The hidden delete button is taken as the sign that the second delete finished.
		waitUntil(() -> screen.findViewById(R.id.btn_delete).getVisibility() == View.GONE, 3000);
		assertEquals(screen.getString(R.string.err_time), text(screen, R.id.count_down_time));
		assertTrue(plugState(lamp).timerTaskList.isEmpty());
	}
}
