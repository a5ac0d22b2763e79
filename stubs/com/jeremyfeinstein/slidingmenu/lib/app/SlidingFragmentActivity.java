/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity of the SlidingMenu
 * library, which no registry reachable here serves. Only the members the app calls: the activity's
 * window holds a SlidingMenu from onCreate on; setContentView(int) fills the content (above) and
 * setBehindContentView(int) the menu (behind).
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		super.setContentView(mSlidingMenu);
	}

	@Override
	public void setContentView(int layoutResID) {
		getLayoutInflater().inflate(layoutResID, mSlidingMenu.getAboveContainer(), true);
	}

	public void setBehindContentView(int layoutResID) {
		getLayoutInflater().inflate(layoutResID, mSlidingMenu.getBehindContainer(), true);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}
}
