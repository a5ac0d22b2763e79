/*
 * Tests the screen for reordering and deleting plugs, which a long press on the home list opens.
 * With three plugs, one is ticked and another dragged; the tick must follow its plug, and the
 * delete must remove only that one. The checks cover the screen list, the stored devices and the
 * network unit. A second delete removes nothing, and going back stores the new order. The list
 * field is set once the screen is open, and the row helpers read it.
 */
package com.evraria.eno.activity;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.EnoTestCase;
import com.evraria.eno.R;
import com.evraria.eno.db.data.ManageDevice;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditDeviceListActivityTest extends EnoTestCase {

	/**
	 * Set after the edit screen opens; tick() and rows() read it.
	 */
	private DragSortListView list;

	private CheckBox tick(int row) {
		return (CheckBox) list.getChildAt(row).findViewById(R.id.delete_select);
	}

	/**
	 * Names in on-screen row order, read from the visible child views.
	 */
	private List<String> rows() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.device_name)).getText().toString());
		}
		return names;
	}

	private List<String> stored() {
		List<String> names = new ArrayList<String>();
		try {
			for (ManageDevice device : storedDevices()) {
				names.add(device.getDeviceName());
			}
		} catch (SQLException e) {
			// The SQLException is wrapped so stored() can be called inside waitUntil lambdas,
			// which cannot throw checked exceptions.
			throw new RuntimeException(e);
		}
		return names;
	}

	@Test
	public void dragThenDeleteTickedAndSaveOrderOnBack() throws Exception {
		addPlug();
		ManageDevice heater = addPlug();
		addPlug();
		ActivityController<HomePageActivity> homeController = Robolectric.buildActivity(HomePageActivity.class).setup();
		HomePageActivity home = homeController.get();
		ListView homeList = (ListView) home.findViewById(R.id.device_list);
		waitUntil(() -> homeList.getChildCount() == 3, 3000);
		while (shadowOf(home).getNextStartedActivity() != null) {
			// screens started before this one (the home page by the configuration)
		}
		// A long press on a row opens the edit list; the home page is paused behind it.
		homeList.getChildAt(0).performLongClick();
		homeController.pause();
		EditDeviceListActivity edit = startedBy(home);
		list = (DragSortListView) edit.findViewById(R.id.drag_list_view);
		waitUntil(() -> list.getChildCount() == 3, 2000);

		// the heater ticked, then the lamp dragged to the bottom (a drop reports to the list's drop
		// listener): the tick follows the heater
		tick(1).performClick();
		// Moving row 0 to 2 turns [Desk lamp, Heater, Fan] into [Heater, Fan, Desk lamp], so the
		// ticked heater ends up at row 0.
		list.moveItem(0, 2);
		waitUntil(() -> rows().equals(Arrays.asList("Heater", "Fan", "Desk lamp")), 1000);
		assertTrue(tick(0).isChecked());
		assertFalse(tick(2).isChecked());

		edit.findViewById(R.id.btn_delete).performClick();
		// the list on screen changes only on its own thread, after the plug has left the network unit
		while (EnoApplaction.mBlNetworkUnit.getDeviceNetState(heater.getDeviceMac()) != 3) {
			Thread.sleep(5);
		}
		Thread.sleep(200);
		// Just after the delete, the shared device list still holds three plugs.
		assertEquals(3, EnoApplaction.allDeviceList.size());
		waitUntil(() -> list.getChildCount() == 2 && !ShadowDialog.getLatestDialog().isShowing(), 2000);
		assertEquals(Arrays.asList("Fan", "Desk lamp"), rows());
		// The stored order is still the original one; only going back saves the new order.
		assertEquals(Arrays.asList("Desk lamp", "Fan"), stored());
		assertEquals(3, EnoApplaction.mBlNetworkUnit.getDeviceNetState(heater.getDeviceMac()));
		// no tick is left behind on the row the fan moved into, so a second delete removes nothing
		assertFalse(tick(0).isChecked());
		assertFalse(tick(1).isChecked());
		Thread.sleep(550);
		edit.findViewById(R.id.btn_delete).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 2000);
		assertEquals(Arrays.asList("Fan", "Desk lamp"), rows());
		assertEquals(2, EnoApplaction.allDeviceList.size());

		edit.findViewById(R.id.title_back).performClick();
		assertTrue(edit.isFinishing());
		// The back press stores the on-screen order, which is checked by polling the database.
		waitUntil(() -> stored().equals(Arrays.asList("Fan", "Desk lamp")), 2000);
	}
}
