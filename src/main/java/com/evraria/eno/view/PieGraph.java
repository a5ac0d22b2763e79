/*
 * Draws a pie chart whose slices are sized by their share of the total value, each labelled with
 * its percentage. With no slices it draws a grey ring and 0% instead. The drawing area is a square
 * as wide as the view, so the view's height is ignored. Adding or replacing slices requests a
 * redraw; the text setters only change the paint.
 */
package com.evraria.eno.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PieGraph extends View {
	private ArrayList<PieSlice> slices = new ArrayList<PieSlice>();
	private Paint paint, textPaint;
	private int textColor;
	private float textSize;
	private DecimalFormat df;
	private final int EMPTY_COLOR = 0xff999999;

	public PieGraph(Context context) {
		this(context, null);
	}

	public PieGraph(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PieGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		paint = new Paint();
		textColor = Color.WHITE;
		
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounded to whole pixels, e.g. 14 dp at density 2 gives (int)28.5 = 28.
		textSize = (int) (14 * scale + 0.5f);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(textSize);
		textPaint.setColor(textColor);
		df = new DecimalFormat("#0.0");
	}
	
	public void addSlice(PieSlice slice) {
		slices.add(slice);
		postInvalidate();
	}
	
	public void setSlices(ArrayList<PieSlice> slices){
		this.slices = slices;
		postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int width = getWidth();
		// Uses the width for both sides, so the pie fills a width x width square at the top of the
		// view.
		final int height = width;
		int dx = width / 2, dy = height / 2, radius = width / 2;
		if (slices.size() == 0){
			paint.setColor(EMPTY_COLOR);
			paint.setStyle(Paint.Style.STROKE);
			paint.setAntiAlias(true);
			
			canvas.drawCircle(dx, dy, radius, paint);
			
			textPaint.setColor(EMPTY_COLOR);
			textPaint.setStrokeWidth(0);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			String tempStr = "0" + "%";
			
			// The text starts at the centre rather than being centred on it.
			canvas.drawText(
					tempStr,
					dx,
					dy,
					textPaint
			);
			
			// Restores the normal text colour for the slice labels of later draws.
			textPaint.setColor(textColor);
		}
		RectF bounds = new RectF(dx-radius, dy-radius, dx+radius, dy+radius);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		float total = 0;
		for (PieSlice slice : slices) {
			total += slice.getValue();
		}
		// Starts at 180°, the left side, and sweeps clockwise on screen because canvas angles grow
		// toward positive y.
		float currentDegree = 180;
		for (int i = 0; i < slices.size(); i++) {
			paint.setColor(slices.get(i).getColor());
			// Each span is the slice's share of 360°. For example, values 1 and 3 give 90° and
			// 270°. With a total of 0 every slice spans 0° and reads 0%.
			float span = total == 0 ? 0 : (slices.get(i).getValue() / total) * 360;
			canvas.drawArc(bounds, currentDegree, span, true, paint);
			
			textPaint.setStrokeWidth(0);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			
			String tempStr = df.format(total == 0 ? 0 : (slices.get(i).getValue() / total) * 100) + "%";
			float width2 = textPaint.measureText(tempStr);

			// Mid-angle of the slice, truncated to whole degrees, e.g. start 180 and span 90 give
			// 225.
			int degree = (int) (span / 2 + currentDegree);
			
			// Places the label at half the radius along the mid-angle, shifted left by half its
			// width and down by half the text size; e.g. radius 100 at 225° puts it about 35 px
			// left of and 35 px above the centre.
			float textX = (float) ((dx - width2 / 2.0) + radius * Math.cos(Math.toRadians(degree))/2);
			float textY = (float) ((dy + textSize / 2.0) + radius * Math.sin(Math.toRadians(degree))/2); // / 2 means half of radius
			
			canvas.drawText(
					tempStr,
					textX, textY,
					textPaint
			);

			currentDegree += span;
		}
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		textPaint.setColor(textColor);
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
		textPaint.setTextSize(textSize);
	}
}
