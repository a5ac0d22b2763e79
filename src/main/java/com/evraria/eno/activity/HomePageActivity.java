/*
 * Home screen with a sliding left menu and three tabs, each backed by its own fragment. onCreate
 * sets up the menu and layout, wires the buttons, then opens the first tab. switchFragment records
 * the tab, recolours the tab labels and swaps in a newly created fragment, which also becomes the
 * target of the refresh button. Pressing back twice within one second shuts down the shared
 * network unit and ends the application. CheckUpdateTask compares the app version with one fetched
 * from a server and offers the download.
 */
package com.evraria.eno.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.evraria.eno.common.Constants;
import com.evraria.eno.data.UpdateInfo;
import com.evraria.eno.fragment.BaseFragment;
import com.evraria.eno.fragment.DeviceListFragment;
import com.evraria.eno.fragment.NeoFragment;
import com.evraria.eno.fragment.NeoPowerFragment;
import com.evraria.eno.net.JSONAccessor;
import com.evraria.eno.view.CustomDialog;
import com.evraria.eno.view.OnSingleClickListener;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Timer;
import java.util.TimerTask;

public class HomePageActivity extends HomePageBaseActivity {

	/**
	 * Starts at 0, which matches no tab, so the first switchFragment(ALL) in onCreate always goes
	 * through.
	 */
	private int mSelectPage;

	private final int ALL = 1;

	private final int SENIOR = 2;

	private final int ORDINARY = 3;

	/**
	 * Set by the first back press and cleared by a timer one second later; a second press inside
	 * that window exits.
	 */
	private boolean mCanExit;

	private Timer mExitTimer;

	private BaseFragment mCurrentFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSlidingMenu().setMode(SlidingMenu.LEFT);
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		setContentView(R.layout.content_frame);
		setListener();

		// This call also sets mCurrentFragment, which the refresh button dereferences.
		switchFragment(ALL);

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A true MAIN_FLAG extra closes the menu so the content shows, with false passed as the
		// animate flag.
		if (intent.getBooleanExtra("MAIN_FLAG", false)) {
			getSlidingMenu().showContent(false);
		}
	}

	private void setListener() {
		mSildeLeftMenuButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				getSlidingMenu().showMenu();
			}

		});
		mRefreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					mCurrentFragment.refresh();

			}

		});
		mAll.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				switchFragment(ALL);
			}
		});
		mSenior.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				switchFragment(SENIOR);
			}
		});
		mOrdinary.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				switchFragment(ORDINARY);
			}
		});
	}

	private void switchFragment(int page) {
		// Tapping the current tab does nothing, so its fragment and state are kept.
		if (page != mSelectPage) {
			mSelectPage = page;
			switchPage();
			// Each switch builds a new fragment instance; the replaced one is discarded, not
			// reused.
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, getFragment(page)).commit();
		}
	}

	/**
	 * Stores the new fragment in mCurrentFragment as a side effect; an unknown page leaves that
	 * field unchanged and returns the previous fragment.
	 */
	private BaseFragment getFragment(int page) {
		switch (page) {
		case ALL:
			mCurrentFragment = new DeviceListFragment(); 
			break;
		case SENIOR:
			mCurrentFragment =  new NeoPowerFragment();
			break;
		case ORDINARY:
			mCurrentFragment =  new NeoFragment();
			break;
		}
		return mCurrentFragment;

	}

	/**
	 * The active tab gets green text and the sjx drawable above it; the other two get gray text
	 * and no drawable.
	 */
	private void switchPage() {
		if (mSelectPage == ALL) {
			mAll.setTextColor(getResources().getColor(R.color.color_green));
			mAll.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.sjx), null, null);
		} else {
			mAll.setTextColor(getResources().getColor(R.color.color_gray));
			mAll.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}

		if (mSelectPage == SENIOR) {
			mSenior.setTextColor(getResources().getColor(R.color.color_green));
			mSenior.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.sjx), null, null);
		} else {
			mSenior.setTextColor(getResources().getColor(R.color.color_gray));
			mSenior.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}

		if (mSelectPage == ORDINARY) {
			mOrdinary.setTextColor(getResources().getColor(R.color.color_green));
			mOrdinary.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.sjx), null, null);

		} else {
			mOrdinary.setTextColor(getResources().getColor(R.color.color_gray));
			mOrdinary.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}

	}

	@Override
	public void onBackPressed() {
		if (mCanExit) {
			finish();
			// The unit is set to null after being destroyed, so this guard skips it on any later
			// call.
			if (EnoApplaction.mBlNetworkUnit != null) {
				EnoApplaction.mBlNetworkUnit.networkDestory();
				EnoApplaction.mBlNetworkUnit = null;
			}
			mApplaction.finish();
		} else {
			mCanExit = true;
			Toast.makeText(this, R.string.double_click_exit, Toast.LENGTH_SHORT).show();
			mExitTimer = new Timer();
			// Runs on the timer's thread after 1000 ms; cancelling the timer inside its own task
			// ends that thread.
			mExitTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					mExitTimer.cancel();
					mCanExit = false;
				}
			}, 1 * 1000);
		}
	}

	private class CheckUpdateTask extends AsyncTask<Void, Void, UpdateInfo> {

		@Override
		protected UpdateInfo doInBackground(Void... params) {
			JSONAccessor jsonAccessor = new JSONAccessor(HomePageActivity.this, JSONAccessor.METHOD_POST);
			jsonAccessor.enableJsonLog(true);
			return jsonAccessor.execute("http://cloud.example/soft/app/version.html", null, UpdateInfo.class);
		}

		@Override
		protected void onPostExecute(final UpdateInfo result) {
			// Any difference between the two versions opens the dialog, not only a higher remote
			// one.
			if (result != null && Constants.VERSION != result.getVersion()) {
				CustomDialog.setDialogGravity(Gravity.CENTER);
				final CustomDialog customDialog = CustomDialog.createDialog(HomePageActivity.this);
				customDialog.setMessage(result.getUpdates());
				customDialog.setYesButtonClick(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Confirm hands the download address to the application and closes the
						// dialog; cancel only closes it.
						mApplaction.updateApk(result.getUrl());
						customDialog.dismiss();
					}
				});
				customDialog.setNoButtonClick(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						customDialog.dismiss();
					}
				});
				customDialog.show();
			}
		}

	}
}
