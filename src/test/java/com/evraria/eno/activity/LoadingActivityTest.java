package com.evraria.eno.activity;

import android.app.Activity;
import android.content.Intent;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.EnoTestCase;
import com.evraria.eno.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoadingActivityTest extends EnoTestCase {

	private static final String MAC = "02a1b2c3d401";

	/** Waits for the screen that the given one starts and returns its intent. */
	private static Intent nextScreen(Activity from, long millis) {
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, millis);
		return next[0];
	}

	@Test
	public void startLoadsSavedPlugsThenGuideFirstAndHomeLater() throws Exception {
		addPlug();
		// The app closes: the network unit and the list go, the database keeps the plug.
		EnoApplaction.mBlNetworkUnit.networkDestory();
		EnoApplaction.mBlNetworkUnit = null;
		EnoApplaction.allDeviceList.clear();
		shadowOf(app).clearNextStartedActivities();

		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		waitUntil(() -> EnoApplaction.allDeviceList.size() == 1, 2500);
		assertEquals(MAC, EnoApplaction.allDeviceList.get(0).getDeviceMac());
		// The stored plug is in the new network unit: it answers.
		assertEquals(1, EnoApplaction.mBlNetworkUnit.getDeviceNetState(MAC));
		// The plugs' clock runs 300 s ahead of the phone's (whole seconds).
		assertEquals(300000, EnoApplaction.mTimeDiff, 1000);

		// First start: the guide, whose button leads home.
		Intent next = nextScreen(loading, 3500);
		assertEquals(UserGuideActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(loading.isFinishing());
		UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, next).setup().get();
		guide.findViewById(R.id.btn_guide_next).performClick();
		assertEquals(HomePageActivity.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

		// Later starts: straight home, the saved plug listed once.
		loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		next = nextScreen(loading, 4500);
		assertEquals(HomePageActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, EnoApplaction.allDeviceList.size());
	}
}
