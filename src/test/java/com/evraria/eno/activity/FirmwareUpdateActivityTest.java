/*
 * Drives the firmware screen reached from a plug's edit screen, against a simulated plug. The
 * first test reads the current and latest versions, then forces an update until the current
 * version matches the latest. It then turns automatic update on and checks that a freshly opened
 * screen still shows it on. The second test resets the plug behind the app's back so it stops
 * answering, then expects both buttons to toast a network error and leave the screen's values
 * unchanged. openFirmware is the shared way in and returns only once the version query has filled
 * the screen.
 */
package com.evraria.eno.activity;

import android.widget.TextView;

import cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.EnoTestCase;
import com.evraria.eno.R;
import com.evraria.eno.db.data.ManageDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FirmwareUpdateActivityTest extends EnoTestCase {

	@Test
	public void showsVersionsForcesUpdateAndTogglesAutoUpdate() {
		addPlug();
		EditDeviceActivity edit = EditDeviceActivityTest.openEdit(Robolectric.buildActivity(HomePageActivity.class).setup().get());
		FirmwareUpdateActivity firmware = openFirmware(edit);
		assertEquals("10021", text(firmware, R.id.tv_current_version));
		assertEquals("10025", text(firmware, R.id.tv_lastest_version));
		// A newly added plug starts with automatic update off, shown by the button's background
		// drawable.
		assertEquals(R.drawable.off, autoUpdateLook(firmware));

		// The accepted forced update is polled until the plug runs the latest version.
		firmware.findViewById(R.id.btn_check_update).performClick();
		waitUntil(() -> firmware.getString(R.string.update_success).equals(ShadowToast.getTextOfLatestToast()), 8000);
		assertEquals("10025", text(firmware, R.id.tv_current_version));

		firmware.findViewById(R.id.btn_automatic_upgrade).performClick();
		waitUntil(() -> autoUpdateLook(firmware) == R.drawable.on, 3000);
		// The plug keeps it: the screen opened again shows it on.
		assertEquals(R.drawable.on, autoUpdateLook(openFirmware(edit)));
	}

	@Test
	public void plugThatNoLongerAnswersGivesNetworkError() {
		ManageDevice plug = addPlug();
		EditDeviceActivity edit = EditDeviceActivityTest.openEdit(Robolectric.buildActivity(HomePageActivity.class).setup().get());
		FirmwareUpdateActivity firmware = openFirmware(edit);
		// Reset elsewhere, the plug waits for configuration again and answers nothing.
		EnoApplaction.mBlNetworkUnit.sendData(plug.getDeviceMac(), new BLNetworkDataParse().enoDeviceReset(), 1, 3, 3);
		String noAnswer = firmware.getString(R.string.err_network);
		firmware.findViewById(R.id.btn_automatic_upgrade).performClick();
		waitUntil(() -> noAnswer.equals(ShadowToast.getTextOfLatestToast()), 3000);
		assertEquals(R.drawable.off, autoUpdateLook(firmware));
		// Clears the first error toast, so the next wait passes only on a toast raised by the
		// update button.
		ShadowToast.reset();
		firmware.findViewById(R.id.btn_check_update).performClick();
		waitUntil(() -> noAnswer.equals(ShadowToast.getTextOfLatestToast()), 3000);
		assertEquals("10021", text(firmware, R.id.tv_current_version));
	}

	/** The edit screen's title right button, then the version query. */
	private static FirmwareUpdateActivity openFirmware(EditDeviceActivity edit) {
		idle(550);
		edit.findViewById(R.id.title_right).performClick();
		FirmwareUpdateActivity firmware = startedBy(edit);
		// The version query is answered asynchronously, and an empty current-version text means
		// the answer has not arrived yet.
		waitUntil(() -> !text(firmware, R.id.tv_current_version).isEmpty(), 3000);
		return firmware;
	}

	private static String text(FirmwareUpdateActivity firmware, int id) {
		return ((TextView) firmware.findViewById(id)).getText().toString();
	}

	private static int autoUpdateLook(FirmwareUpdateActivity firmware) {
		// getCreatedFromResId gives the drawable resource the background came from, so callers
		// compare it with R.drawable.on or R.drawable.off.
		return shadowOf(firmware.findViewById(R.id.btn_automatic_upgrade).getBackground()).getCreatedFromResId();
	}
}
