/*
 * Tests the add-plug screen: how it fills the Wi-Fi name and remembered password, how a smart
 * config run ends in success or failure, and how back cancels a run in progress. The success test
 * follows the whole path from the home page's menu to the plug listed on home and stored in the
 * database.
 */
package com.evraria.eno.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.EnoTestCase;
import com.evraria.eno.R;
import com.evraria.eno.db.data.ManageDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConfigDeviceActivityTest extends EnoTestCase {

	/** Puts the phone on the Wi-Fi of this name. */
	private void wifi(String ssid) {
		// Both the connectivity state and the Wi-Fi connection info are set, so the phone reads as
		// connected to a Wi-Fi with this SSID.
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void configuredPlugJoinsListAndDatabase() throws Exception {
		app.initBLNetWork();
		// The home page with its menu open, from which the user went to add a plug.
		ActivityController<HomePageActivity> homeScreen = Robolectric.buildActivity(HomePageActivity.class).setup();
		HomePageActivity home = homeScreen.get();
		// The menu is opened and home paused and stopped, as leaving for the add screen does, so
		// the closed menu checked later comes from the return.
		home.findViewById(R.id.slide_left_menu).performClick();
		homeScreen.pause().stop();

		wifi("home");
		ConfigDeviceActivity config = Robolectric.buildActivity(ConfigDeviceActivity.class).setup().get();
		EditText password = (EditText) config.findViewById(R.id.password);
		// The platform reports the SSID in quotes, yet the field shows it bare, so the screen
		// strips them.
		assertEquals("\"home\"", ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID());
		assertEquals("home", text(config, R.id.ssid));
		password.setText("secret");
		config.findViewById(R.id.pass_show).performClick();
		// The eye button toggles the field between a visible password and a hidden one.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
		config.findViewById(R.id.pass_show).performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

		config.findViewById(R.id.btn_start).performClick();
		// While the run goes on, the title switches to the connecting text.
		assertEquals(config.getString(R.string.connecting_to_wifi), text(config, R.id.title_text));
		waitUntil(config::isFinishing, 3000);
		assertEquals(config.getString(R.string.config_success), ShadowToast.getTextOfLatestToast());

		// Home again (singleTask): menu closed, the plug listed and stored.
		Intent next = shadowOf(config).getNextStartedActivity();
		assertEquals(HomePageActivity.class.getName(), next.getComponent().getClassName());
		// The started intent goes to the same home instance, as a singleTask activity receives it,
		// then home restarts and resumes.
		homeScreen.newIntent(next).restart().resume();
		assertFalse(home.findViewById(R.id.menu_frame).isShown());
		ListView list = (ListView) home.findViewById(R.id.device_list);
		// The row may not be there at once, so the test waits for it.
		waitUntil(() -> list.getChildCount() == 1, 2000);
		assertEquals("Desk lamp", ((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
		List<ManageDevice> stored = storedDevices();
		assertEquals(1, stored.size());
		// Name and MAC are those of the simulated plug that joined.
		assertEquals("02a1b2c3d401", stored.get(0).getDeviceMac());

		// The password is remembered for its Wi-Fi only, under the bare name.
		assertEquals("secret", app.getSharedPreferences("shared_wifi", Context.MODE_PRIVATE).getString("home", null));
		// A new add screen on the same Wi-Fi fills the remembered password; on another Wi-Fi it
		// stays empty.
		config = Robolectric.buildActivity(ConfigDeviceActivity.class).setup().get();
		assertEquals("secret", text(config, R.id.password));
		wifi("office");
		config = Robolectric.buildActivity(ConfigDeviceActivity.class).setup().get();
		assertEquals("", text(config, R.id.password));
	}

	@Test
	public void failedConfigShowsErrorAndBackCancelsConfig() {
		app.initBLNetWork();
		// Not on a Wi-Fi: the name stays empty, so no plug can join.
		ConfigDeviceActivity config = Robolectric.buildActivity(ConfigDeviceActivity.class).setup().get();
		View start = config.findViewById(R.id.btn_start);
		assertEquals("", text(config, R.id.ssid));
		start.performClick();
		// The failure arrives as a dialog within the 3-second wait.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null, 3000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(config.getString(R.string.config_error), ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
		// The form stays visible after the failure, and yes closes the dialog.
		assertTrue(start.isShown());
		dialog.findViewById(R.id.dialog_yes).performClick();
		assertFalse(dialog.isShowing());

		// Back while a plug is about to join: config stops and the form returns.
		((EditText) config.findViewById(R.id.ssid)).setText("home");
		start.performClick();
		// Starting hides the form.
		assertFalse(start.isShown());
		// The first back only cancels: the form and the add title return and the screen stays
		// open.
		config.onBackPressed();
		assertTrue(start.isShown());
		assertEquals(config.getString(R.string.add_new_devices), text(config, R.id.title_text));
		assertFalse(config.isFinishing());
		// 1.5 s later no plug was added and no success toast shown, so the cancelled run did not
		// finish behind the screen.
		idle(1500);
		assertTrue(EnoApplaction.allDeviceList.isEmpty());
		assertNull(ShadowToast.getTextOfLatestToast());
		// With no run going, back closes the screen.
		config.onBackPressed();
		assertTrue(config.isFinishing());
	}
}
