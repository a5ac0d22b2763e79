/*
 * Walks the reset screen, opened from the home page's side menu, over three stored plugs.
 * Resetting one ticked plug removes it from the network unit, the simulated plugs, the database
 * and the list. The title button then ticks every remaining row, so a second reset empties all of
 * them. resetTicked is the shared tap-and-confirm step, and the list field is read only after its
 * rows fill in.
 */
package com.evraria.eno.activity;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.blnetworkdataparse.SimulatedPlugs;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.EnoTestCase;
import com.evraria.eno.R;
import com.evraria.eno.db.data.ManageDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResetDeviceActivityTest extends EnoTestCase {

	private ResetDeviceActivity reset;

	private ListView list;

	/**
	 * Rows are read as visible children, so the index is a position on screen.
	 */
	private CheckBox tick(int row) {
		return (CheckBox) list.getChildAt(row).findViewById(R.id.delete_select);
	}

	/** Taps the reset button and says yes to the question. */
	private void resetTicked() {
		reset.findViewById(R.id.btn_reset_device).performClick();
		Dialog question = ShadowDialog.getLatestDialog();
		assertTrue(question.isShowing());
		assertEquals(reset.getString(R.string.reset_hint),
				((TextView) question.findViewById(R.id.dialog_msg)).getText().toString());
		question.findViewById(R.id.dialog_yes).performClick();
	}

	@Test
	public void resetTickedThenAllFromSideMenu() throws Exception {
		ManageDevice lamp = addPlug();
		addPlug();
		addPlug();
		ActivityController<HomePageActivity> homeController = Robolectric.buildActivity(HomePageActivity.class).setup();
		HomePageActivity home = homeController.get();
		// Drains screens started earlier, so startedBy(home) below gets the reset screen.
		while (shadowOf(home).getNextStartedActivity() != null) {
			// screens started before this one (the home page by the configuration)
		}
		home.findViewById(R.id.slide_left_menu).performClick();
		home.findViewById(R.id.btn_reset_device).performClick();
		homeController.pause();
		reset = startedBy(home);
		list = (ListView) reset.findViewById(R.id.reset_device_list);
		// The rows appear asynchronously, so the test waits for all three.
		waitUntil(() -> list.getChildCount() == 3, 2000);

		tick(0).performClick();
		resetTicked();
		// the list on screen changes only on its own thread, after the plug has left the network unit
		while (EnoApplaction.mBlNetworkUnit.getDeviceNetState(lamp.getDeviceMac()) != 3) {
			Thread.sleep(5);
		}
		Thread.sleep(200);
		// Even after the plug has left the unit and a pause, the shared list still counts three
		// plugs; it shrinks only during the wait below.
		assertEquals(3, EnoApplaction.allDeviceList.size());
		waitUntil(() -> list.getChildCount() == 2 && !ShadowDialog.getLatestDialog().isShowing(), 3000);
		assertFalse(SimulatedPlugs.isJoined(lamp.getDeviceMac()));
		assertEquals(3, EnoApplaction.mBlNetworkUnit.getDeviceNetState(lamp.getDeviceMac()));
		// With the first plug gone, the first stored device is the one named Heater.
		assertEquals("Heater", storedDevices().get(0).getDeviceName());
		assertEquals(2, storedDevices().size());
		// the heater moved into the reset row without its tick: the button asks nothing
		assertFalse(tick(0).isChecked());
		assertFalse(tick(1).isChecked());
		// With no row ticked, the button must open no dialog, so the latest dialog is taken before
		// the tap and compared with the latest one after it.
		Dialog last = ShadowDialog.getLatestDialog();
		reset.findViewById(R.id.btn_reset_device).performClick();
		assertSame(last, ShadowDialog.getLatestDialog());

		reset.findViewById(R.id.title_right).performClick();
		assertTrue(tick(0).isChecked() && tick(1).isChecked());
		resetTicked();
		// Both ticked plugs are reset, so the list must end empty with the dialog closed.
		waitUntil(() -> list.getChildCount() == 0 && !ShadowDialog.getLatestDialog().isShowing(), 3000);
		assertTrue(SimulatedPlugs.joinedDevices().isEmpty());
		assertTrue(storedDevices().isEmpty());
		assertTrue(EnoApplaction.allDeviceList.isEmpty());
	}
}
