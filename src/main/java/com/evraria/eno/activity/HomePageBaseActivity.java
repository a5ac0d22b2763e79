/*
 * Places the left menu fragment behind the main content and sets the sliding menu's offset, shadow
 * and fade.
 */
package com.evraria.eno.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.evraria.eno.R;
import com.evraria.eno.fragment.MenuLeftFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class HomePageBaseActivity extends HomeTitleFragmentActivity {

	private MenuLeftFragment mFrag;
	private SlidingMenu mSlidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBehindContentView(R.layout.menu_frame);
		// On a fresh start the menu fragment is added; after recreation the fragment manager has
		// already restored it, so it is looked up instead of adding a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
			mFrag = new MenuLeftFragment();
			t.replace(R.id.menu_frame, mFrag);
			t.commit();
		} else {
			mFrag = (MenuLeftFragment) this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		}
		mSlidingMenu = getSlidingMenu();
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setShadowDrawable(R.drawable.left_shadow);
		mSlidingMenu.setShadowWidth(4);
		mSlidingMenu.setFadeDegree(0.35f);
	}
}
