/*
 * Checks the pie's slice labels by drawing onto a canvas that records each drawText call instead
 * of painting. The test then reads back the recorded text, colour and size.
 */
package com.evraria.eno.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.evraria.eno.EnoTestCase;
import com.evraria.eno.view.PieGraph;
import com.evraria.eno.view.PieSlice;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The pie's slice labels: their text, and the colour and size the caller set. */
public class PieGraphTest extends EnoTestCase {

	/** The texts the last draw wrote, with the colour and size of each. */
	private final List<String> texts = new ArrayList<String>();
	private final List<Integer> colours = new ArrayList<Integer>();
	private final List<Float> sizes = new ArrayList<Float>();

	@Test
	public void labelsTakeTheTextColourSet() {
		PieGraph pie = new PieGraph(app);
		pie.setTextColor(Color.BLUE);
		draw(pie); // the empty pie's grey "0%"
		pie.addSlice(new PieSlice());
		draw(pie);
		// draw clears the lists first, so index 0 is the one slice's label, not the empty pie's
		// grey one.
		assertEquals(Color.BLUE, (int) colours.get(0));
	}

	@Test
	public void labelsTakeTheTextSizeSet() {
		PieGraph pie = new PieGraph(app);
		pie.setTextSize(40);
		pie.addSlice(new PieSlice());
		draw(pie);
		assertEquals(40f, sizes.get(0), 0f);
	}

	@Test
	public void slicesOfNothingReadZero() {
		PieGraph pie = new PieGraph(app);
		pie.addSlice(new PieSlice());
		pie.addSlice(new PieSlice());
		draw(pie);
		// Two slices with default values each read "0.0%", a different format from the empty pie's
		// "0%".
		assertEquals(Arrays.asList("0.0%", "0.0%"), texts);
	}

	private void draw(PieGraph pie) {
		texts.clear();
		colours.clear();
		sizes.clear();
		// Gives the view its 200 by 200 bounds before drawing, matching the bitmap's size.
		pie.layout(0, 0, 200, 200);
		pie.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
			// Only this drawText overload is recorded, so text drawn through other overloads would
			// not appear in the lists.
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
				colours.add(paint.getColor());
				sizes.add(paint.getTextSize());
			}
		});
	}
}
