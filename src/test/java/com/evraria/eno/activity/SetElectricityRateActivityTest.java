/*
 * Checks the electricity-rate screen against the energy menu. One test saves a new price and
 * currency, then expects the menu's week cost to be recomputed with them once the menu resumes.
 * The other clears the price and expects a refusal toast, an open screen and a stored price still
 * at 0.85. Both run with the activity shadows declared in EnergyMenuActivityTest.
 */
package com.evraria.eno.activity;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.EnoTestCase;
import com.evraria.eno.R;
import com.evraria.eno.common.SettingUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@Config(shadows = EnergyMenuActivityTest.NoSandboxActivities.class)
public class SetElectricityRateActivityTest extends EnoTestCase {

	@Test
	public void newRateIsUsedForTheCostsShown() throws Exception {
		// The week costs below follow from this plug's usage: 36.25 h x 60 W = 2175 Wh = 2.175
		// kWh.
		EnoApplaction.mControlDevice = addPlug(); // Desk lamp: 36.25 h at 60 W in the last 7 days
		ActivityController<EnergyMenuActivity> controller = Robolectric.buildActivity(EnergyMenuActivity.class).setup();
		EnergyMenuActivity menu = controller.get();
		menu.findViewById(R.id.week).performClick();
		// The week page is hosted by the menu's LocalActivityManager under id "2". It is kept so
		// the same view can be checked again after the rate changes.
		Activity week = menu.getLocalActivityManager().getActivity("2");
		// The cost arrives asynchronously, so this polls for up to 3 s. 2.175 x 0.85 = 1.84875,
		// shown rounded to two places.
		waitUntil(() -> text(week, R.id.tv_cost).equals("1.85 EUR"), 3000); // 2.175 kWh at 0.85

		menu.findViewById(R.id.title_right).performClick();
		// Pausing the menu here lets the resume below repeat what the menu does when it comes back
		// to the front.
		controller.pause();
		SetElectricityRateActivity rate = startedBy(menu);
		// The rate screen opens with the price currently stored.
		assertEquals("0.85", text(rate, R.id.rate_price));
		((EditText) rate.findViewById(R.id.rate_price)).setText("0.5");
		((Spinner) rate.findViewById(R.id.rate_unit)).setSelection(2); // USD
		rate.findViewById(R.id.btn_save_rate).performClick();
		assertEquals("Electricity rate saved", ShadowToast.getTextOfLatestToast());
		// A successful save closes the rate screen.
		assertTrue(rate.isFinishing());

		controller.resume(); // back on the energy page, which asks the plug again
		// 2.175 x 0.5 = 1.0875, shown as 1.09 and now labelled with the unit chosen on the
		// spinner.
		waitUntil(() -> text(week, R.id.tv_cost).equals("1.09 USD"), 3000);
	}

	@Test
	public void emptyPriceIsRefused() {
		Activity rate = Robolectric.buildActivity(SetElectricityRateActivity.class).setup().get();
		((EditText) rate.findViewById(R.id.rate_price)).setText("");
		rate.findViewById(R.id.btn_save_rate).performClick();
		assertEquals("Please enter the price", ShadowToast.getTextOfLatestToast());
		assertFalse(rate.isFinishing());
		// The refused save wrote nothing, so the stored price is still the value the first test
		// started from, compared exactly.
		assertEquals(0.85f, new SettingUnit(app).getPrice(), 0f);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
