package com.evraria.eno.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A wheel of adapter items turned by dragging up or down. Five items show, the current one in the
 * middle band with the label beside it; the item nearest the band becomes current while dragging,
 * and on release the wheel snaps to it. A cyclic wheel wraps around its ends.
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private boolean isCyclic = false;
	private String label;

	private Paint itemPaint, centerPaint, labelPaint, bandPaint;
	private int itemHeight;
	private int labelGap;

	private float lastTouchY;
	/** How far the items are dragged down from the current item's place, in pixels. */
	private float scrollingOffset;

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		final float scale = context.getResources().getDisplayMetrics().density;
		itemHeight = (int) (40 * scale + 0.5f);
		labelGap = (int) (6 * scale + 0.5f);

		itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		itemPaint.setTextSize(20 * scale);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		itemPaint.setColor(0xFF888888);

		centerPaint = new Paint(itemPaint);
		centerPaint.setTextSize(24 * scale);
		centerPaint.setColor(0xFF000000);

		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setTextSize(16 * scale);
		labelPaint.setColor(0xFF000000);

		bandPaint = new Paint();
		bandPaint.setColor(0x22000000);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Makes index current. Out of range it wraps on a cyclic
	 * wheel and is ignored otherwise.
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			index = (index % count + count) % count;
		}
		if (index != currentItem) {
			currentItem = index;
			invalidate();
		}
	}

	private int getTextWidth() {
		return adapter == null ? 0 : (int) (centerPaint.measureText("0") * adapter.getMaximumLength() + 0.5f);
	}

	private int getLabelWidth() {
		return label == null || label.length() == 0 ? 0 : (int) (labelPaint.measureText(label) + 0.5f) + labelGap;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getTextWidth() + getLabelWidth() + 2 * labelGap + getPaddingLeft() + getPaddingRight();
		int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, bandPaint);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		float textX = (getWidth() - getLabelWidth()) / 2f;
		for (int i = -(VISIBLE_ITEMS / 2 + 1); i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = currentItem + i;
			if (isCyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			Paint paint = i == 0 ? centerPaint : itemPaint;
			float y = centerY + i * itemHeight + scrollingOffset;
			canvas.drawText(text, textX, y - (paint.ascent() + paint.descent()) / 2f, paint);
		}
		if (getLabelWidth() > 0) {
			canvas.drawText(label, textX + getTextWidth() / 2f + labelGap,
					centerY - (labelPaint.ascent() + labelPaint.descent()) / 2f, labelPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			scrollingOffset += event.getY() - lastTouchY;
			lastTouchY = event.getY();
			doScroll();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The item nearest the band is already current, so snapping only drops the offset.
			scrollingOffset = 0;
			invalidate();
			break;
		}
		return true;
	}

	/**
	 * Moves the current item by whole items while the drag is more than half an item from it.
	 * Dragging down brings earlier items to the band. A wheel that is not cyclic stops at its ends.
	 */
	private void doScroll() {
		float half = itemHeight / 2f;
		while (scrollingOffset > half) {
			if (!isCyclic && currentItem == 0) {
				scrollingOffset = half;
				break;
			}
			setCurrentItem(currentItem - 1);
			scrollingOffset -= itemHeight;
		}
		while (scrollingOffset < -half) {
			if (!isCyclic && currentItem == adapter.getItemsCount() - 1) {
				scrollingOffset = -half;
				break;
			}
			setCurrentItem(currentItem + 1);
			scrollingOffset += itemHeight;
		}
	}
}
