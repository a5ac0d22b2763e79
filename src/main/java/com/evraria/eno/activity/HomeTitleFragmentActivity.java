/*
 * Wraps every subclass screen in a shared title bar with menu, refresh and three tab buttons.
 * onCreate installs the outer layout through the superclass and looks up its views. The overridden
 * setContentView then inflates a subclass layout into the body frame instead of replacing the
 * whole window.
 */
package com.evraria.eno.activity;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

public class HomeTitleFragmentActivity extends SlidingFragmentActivity {

	private FrameLayout mBody;
	protected ImageButton mSildeLeftMenuButton;
	protected ImageButton mRefreshButton;
	protected TextView mAll;
	protected TextView mSenior;
	protected TextView mOrdinary;
	protected EnoApplaction mApplaction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls super to bypass the override below; subclasses may call setContentView only after
		// this onCreate has found mBody.
		super.setContentView(R.layout.slide_menu_layout);
		mApplaction = (EnoApplaction) getApplication();
		findView();
	}

	@Override
	public void setContentView(int layoutResID) {
		getLayoutInflater().inflate(layoutResID, mBody, true);
	}

	private void findView() {
		mBody = (FrameLayout) findViewById(R.id.body);
		mSildeLeftMenuButton = (ImageButton) findViewById(R.id.slide_left_menu);
		mRefreshButton = (ImageButton) findViewById(R.id.btn_refresh);
		mAll = (TextView) findViewById(R.id.btn_all);
		mSenior = (TextView) findViewById(R.id.btn_senior);
		mOrdinary = (TextView) findViewById(R.id.btn_ordinary);
	}
}
