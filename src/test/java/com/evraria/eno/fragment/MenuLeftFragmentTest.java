/*
 * Opens the home page, slides in its menu and presses each entry in turn. For each one it checks
 * which activity starts, and for the guide, about, help and feedback entries what the started
 * screen does or shows. startedBy returns the activity started from the given one. startedClass
 * reads only the class name, taking that entry off the started-activity queue.
 */
package com.evraria.eno.fragment;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evraria.eno.EnoTestCase;
import com.evraria.eno.R;
import com.evraria.eno.activity.AboutActivity;
import com.evraria.eno.activity.ConfigDeviceActivity;
import com.evraria.eno.activity.HomePageActivity;
import com.evraria.eno.activity.ResetDeviceActivity;
import com.evraria.eno.activity.UserGuideActivity;
import com.evraria.eno.activity.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuLeftFragmentTest extends EnoTestCase {

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String startedClass(Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void menuButtonOpensMenuWhoseEntriesOpenTheirScreens() {
		app.initBLNetWork();
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		idle(0);
		View menu = home.findViewById(R.id.menu_frame);
		// The menu stays hidden until slide_left_menu is pressed.
		assertFalse(menu.isShown());
		home.findViewById(R.id.slide_left_menu).performClick();
		assertTrue(menu.isShown());

		// Add device: the guide, which then leads to the Wi-Fi configuration.
		home.findViewById(R.id.btn_add_device).performClick();
		UserGuideActivity guide = startedBy(home);
		// The guide's next button starts the Wi-Fi configuration screen.
		guide.findViewById(R.id.btn_guide_next).performClick();
		assertEquals(ConfigDeviceActivity.class.getName(), startedClass(guide));

		home.findViewById(R.id.btn_about).performClick();
		AboutActivity about = startedBy(home);
		assertEquals(home.getString(R.string.app_name), text(about, R.id.about_app_name));
		// The version line is formatted through the about_version string.
		assertEquals(home.getString(R.string.about_version, "2.0"), text(about, R.id.about_version));

		home.findViewById(R.id.btn_reset_device).performClick();
		assertEquals(ResetDeviceActivity.class.getName(), startedClass(home));

		// Buttons and titles are paired by index. Both entries open WebActivity with the same
		// page, and only the title differs.
		int[] buttons = { R.id.btn_help, R.id.btn_feedback };
		int[] titles = { R.string.help, R.string.feedback };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			WebActivity web = startedBy(home);
			assertEquals(home.getString(titles[i]), text(web, R.id.title_text));
			assertEquals("http://www.store.example", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
		}
	}
}
