package com.evraria.eno.view;

import android.view.View;

/**
 * A click listener that drops a click following this listener's previous click within
 * MIN_CLICK_DELAY ms, so a double tap starts an action once. Each instance keeps its own time.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {

	private static final long MIN_CLICK_DELAY = 500;

	private long mLastClickTime = -MIN_CLICK_DELAY;

	@Override
	public void onClick(View v) {
		long now = System.currentTimeMillis();
		if (now - mLastClickTime < MIN_CLICK_DELAY) {
			return;
		}
		mLastClickTime = now;
		doOnClick(v);
	}

	public abstract void doOnClick(View v);
}
