/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu of the SlidingMenu library, which no
 * registry reachable here serves. Only the members the app calls. The menu ("behind") view lies under
 * the content ("above") view; showMenu() shows it and shifts the content right so that the behind
 * offset of it stays on screen, showContent() hides it again. No touch dragging and no fading.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;

	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private int mBehindOffset;
	private Drawable mShadow;
	private int mShadowWidth;
	private float mFadeDegree;
	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
	private boolean mMenuShowing;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.GONE);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The container of the menu view (under the content). */
	public FrameLayout getBehindContainer() {
		return mBehind;
	}

	/** The container of the content view. */
	public FrameLayout getAboveContainer() {
		return mAbove;
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	/** The width of the content left visible while the menu shows; the menu fills the rest. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) mBehind.getLayoutParams()).rightMargin = mBehindOffset;
		requestLayout();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getContext().getDrawable(resId);
		invalidate();
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
		invalidate();
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void showMenu() {
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		placeAbove();
	}

	public void showContent(boolean animate) {
		mMenuShowing = false;
		mBehind.setVisibility(View.GONE);
		placeAbove();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		placeAbove();
	}

	/** Shifts the content right by the menu's width while the menu shows. */
	private void placeAbove() {
		mAbove.setTranslationX(mMenuShowing ? Math.max(0, getWidth() - mBehindOffset) : 0);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mMenuShowing && mShadow != null && mShadowWidth > 0) {
			int left = (int) mAbove.getTranslationX();
			mShadow.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadow.draw(canvas);
		}
	}
}
