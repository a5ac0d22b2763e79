/*
 * Checks the two-press exit on the home screen. Presses more than a second apart each only toast
 * the exit hint. A third press right after the second finishes the screen and drops the shared
 * network unit.
 */
package com.evraria.eno.activity;

import android.widget.Toast;

import cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse;
import cn.com.broadlink.blnetworkunit.BLNetworkUnit;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.EnoTestCase;
import com.evraria.eno.R;
import com.evraria.eno.db.data.ManageDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HomePageActivityTest extends EnoTestCase {

	@Test
	public void backTwiceWithinASecondClosesAppAndNetwork() {
		ManageDevice plug = addPlug();
		// Kept in a local because the exit sets the static field to null.
		BLNetworkUnit unit = EnoApplaction.mBlNetworkUnit;
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();

		String again = home.getString(R.string.double_click_exit);
		home.onBackPressed();
		Toast first = ShadowToast.getLatestToast();
		assertEquals(again, ShadowToast.getTextOfLatestToast());
		// More than a second passes, so the next press counts as a new first press and shows a
		// fresh toast.
		idle(1100);
		home.onBackPressed();
		assertNotSame(first, ShadowToast.getLatestToast());
		assertEquals(again, ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		assertNotNull(EnoApplaction.mBlNetworkUnit);

		// No idling before this press, so it lands within a second of the previous one.
		home.onBackPressed();
		assertTrue(home.isFinishing());
		assertNull(EnoApplaction.mBlNetworkUnit);
		// The closed unit no longer reaches the plug.
		assertNull(unit.sendData(plug.getDeviceMac(), new BLNetworkDataParse().BLSP2RefreshBytes(), 1, 3, 3));
	}
}
