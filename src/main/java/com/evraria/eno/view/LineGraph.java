/*
 * Draws one or more lines of points as a chart, with grid lines, per-point labels and either a tip
 * bubble or a tinted circle for a tapped point, and reports taps to a listener. Points are scaled
 * into the view using the smallest and largest x and y across every line, or a y range fixed with
 * setRangeY. onDraw computes each shown point's hit path and region and stores them on the point.
 * onTouchEvent reads them back and skips points where either is null. A touch sets indexSelected,
 * which the next draw uses to mark the chosen point.
 */
package com.evraria.eno.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evraria.eno.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class LineGraph extends View {
	private Bitmap fullImage;
	private ArrayList<Line> lines = new ArrayList<Line>();
	private Paint paint = new Paint();
	/**
	 * Sizes in pixels, computed once in init from density-independent values.
	 */
	private int padding, lineWidth, pointRadius, textSize, selectRadius;
	private float minY = 0, minX = 0, maxY = 0, maxX = 0;
	private boolean isMaxYUserSet = false;
	/**
	 * indexSelected is the running index of the chosen point among the points of lines that show
	 * points, or -1 for none.
	 */
	private int lineToFill = -1, indexSelected = -1;
	/**
	 * Set by the mutators and by touches, and cleared at the end of onDraw.
	 */
	private boolean shouldUpdate = false;
	/**
	 * Colour table read in two halves: the first half colours points after mSubValue and the
	 * second half points up to it, one entry per line index.
	 */
	private int[] mColors;
	private Drawable mdrawable;
	private OnPointClickedListener listener;
	private DecimalFormat df;
	private String unit;
	private boolean mShowTip, mShowName;
	private int mSubValue = Integer.MAX_VALUE; //Separate solid and dot subvalue

	public LineGraph(Context context) {
		super(context);
		init(context, null);
	}

	public LineGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		// Reads only the first two indexes of the styleable array: index 0 turns on the tip bubble
		// and index 1 the line name inside it.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LineGraph);
		mShowTip = false; 
		mShowName = false;
		if (a.hasValue(0)) {
			mShowTip = a.getBoolean(0, false);
		}
		if (a.hasValue(1)) {
			mShowName = a.getBoolean(1, false);
		}
		a.recycle();
		mdrawable = context.getResources().getDrawable(R.drawable.tips_back);
		mColors = getResources().getIntArray(R.array.line_colors);
		// convert DP to PIXELS depending on device density
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel, e.g. 30 dp at density 2.625
		// gives (int)79.25 = 79.
		padding = (int) (30 * scale + 0.5f);
		lineWidth = (int) (2 * scale + 0.5f);
		pointRadius = (int) (4 * scale + 0.5f);
		textSize = (int) (15 * scale + 0.5f);
		selectRadius = (int) (15 * scale + 0.5f);
		
		df = new DecimalFormat("#0.0");
	}
	
	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * Also clears the selection, so indexSelected does not refer to points of the removed lines.
	 */
	public void removeAllLines() {
		indexSelected = -1;
		while(lines.size() > 0) {
			lines.remove(0);
		}
		shouldUpdate = true;
		postInvalidate();
	}
	
	/**
	 * Replaces every line with the given one; addLine2 appends instead.
	 */
	public void addLine(Line line) {
		removeAllLines();
		lines.add(line);
		shouldUpdate = true;
		postInvalidate();
	}
	
	public void addLine2(Line line) {
		lines.add(line);
		shouldUpdate = true;
		postInvalidate();
	}

	public ArrayList<Line> getLines() {
		return lines;
	}
	
	public void setLineToFill(int index) {
		lineToFill = index;
		shouldUpdate = true;
		postInvalidate();
		
	}
	public int getLineToFill() {
		return lineToFill;
	}
	
	/**
	 * Stores the caller's list itself, so later changes to it show on the next draw; unlike the
	 * add methods it does not request a redraw.
	 */
	public void setLines(ArrayList<Line> lines) {
		this.lines = lines;
	}

	public Line getLine(int index) {
		return lines.get(index);
	}

	public int getSize() {
		return lines.size();
	}
	
	/**
	 * Clears the selection and requests a redraw, leaving the lines in place.
	 */
	public void init() {
		indexSelected = -1;
		postInvalidate();
	}
	
	/**
	 * Manually set the range of the Y axis instead of letting it figure it
	 * out automatically from the points.
	 * @param minY
	 * @param maxY
	 */
	public void setRangeY (float minY, float maxY) {
		this.minY = minY; this.maxY = maxY;
		isMaxYUserSet = true;
	}

	/**
	 * Unless setRangeY was called, scans every point for the largest y and caches it in maxY; the
	 * scan starts from lines.get(0).getPoint(0), so at least one line with a first point must
	 * exist.
	 */
	public float getMaxY() {
		if (!isMaxYUserSet) {
			maxY = lines.get(0).getPoint(0).getY();
			for (Line line : lines) {
				for (LinePoint point : line.getPoints()) {
					if (point.getY() > maxY)
						maxY = point.getY();
				}
			}
		}
		return maxY;
	}

	/**
	 * The same isMaxYUserSet flag guards the minimum, so setRangeY fixes both ends of the y range.
	 */
	public float getMinY() {
		if (!isMaxYUserSet) {
			float min = lines.get(0).getPoint(0).getY();
			for (Line line : lines) {
				for (LinePoint point : line.getPoints()) {
					if (point.getY() < min)
						min = point.getY();
				}
			}
			minY = min;
		}
		return minY;
	}

	/**
	 * Always rescans all points and caches the result; there is no setter that fixes the x range.
	 */
	public float getMaxX() {
		float max = lines.get(0).getPoint(0).getX();
		for (Line line : lines) {
			for (LinePoint point : line.getPoints()) {
				if (point.getX() > max)
					max = point.getX();
			}
		}
		maxX = max;
		return maxX;
	}

	public float getMinX() {
		float min = lines.get(0).getPoint(0).getX();
		for (Line line : lines) {
			for (LinePoint point : line.getPoints()) {
				if (point.getX() < min)
					min = point.getX();
			}
		}
		minX = min;
		return minX;
	}

	/**
	 * Index of the last point drawn with the second colour half, while later points use the first
	 * half; the default Integer.MAX_VALUE puts every point in the second half.
	 */
	public void setSubValue(int subValue) {
		mSubValue = subValue;
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		if (fullImage == null || shouldUpdate) {
			paint.reset();
			Path path = new Path();

			// Leaves padding above and below and 5 px more on each side, e.g. a 600 x 400 view
			// with padding 60 gives a usable area of 470 x 280.
			float bottomPadding = padding;
			float topPadding = padding;
			float sidePadding = padding+5;
			float usableHeight = getHeight() - bottomPadding - topPadding;
			float usableWidth = getWidth() - 2*sidePadding;
			
			for(int j=0; j<lines.size(); j++){
				Line line = lines.get(j);
				float lastX = 0, lastY = 0;
				// Bounds are recomputed for each line but cover the points of all lines, so every
				// line shares one scale.
				float maxY = getMaxY(), minY = getMinY(), 
					maxX = getMaxX(), minX = getMinX(); // scale the points to the height and width of the view.
				
				// first draw the bottom lines
				paint.setStrokeWidth(1f);
				paint.setTextSize(textSize);
				paint.setColor(Color.WHITE);
				paint.setColor(0x7affffff);
				
				// draw horizontal scale
				for (int i = 0; i <= 5; i++) {
	                // Six lines at fifths of the usable height, measured up from getHeight() minus
	                // sidePadding, running from the left edge to sidePadding short of the right.
	                float y0 = getHeight() - sidePadding - ((float)i/(float)5 * usableHeight);
	                
	                paint.setColor(0x7dffffff);
	                canvas.drawLine(0, y0, getWidth()-sidePadding, y0, paint);
				}
				
				// draw vertical scale
				for (int i = 0; i < line.getPoints().size(); i++) {
					LinePoint point = line.getPoints().get(i);
					// Normalises to 0..1. For example, minY 10, maxY 30 and y 20 give 0.5. If all
					// y are equal, 0/0 gives NaN, which is reset so the point sits on the bottom;
					// if all x are equal, the point is centred.
					float newY = (point.getY() - minY) / (maxY - minY);
					float newX = (point.getX() - minX) / (maxX - minX);
					if (Float.isNaN(newX))
						newX = 0.5f; // same x for all points (infinite slope)
					if (Float.isNaN(newY))
						newY = 0f; // handles divide by 0 if only one point
					float x0, y0, y;
					
					if (j == 0) {
						x0 = sidePadding + (newX * usableWidth);
						y = (newY * usableHeight);
						y0 = getHeight() - bottomPadding - y;
						lastX = x0; lastY = y0;
					} else {
	                    x0 = sidePadding + (newX * usableWidth);
	                    y = (newY * usableHeight);
	                    y0 = getHeight() - bottomPadding - y;
	                    lastX = x0; lastY = y0;
	                }
	                // Vertical grid line through each point's x, from above the top edge down to
	                // the bottom padding.
	                canvas.drawLine(lastX, -bottomPadding, lastX, getHeight() - bottomPadding, paint);
	                
				}
				
				paint.reset();
				paint.setColor(Color.WHITE);
				paint.setStrokeWidth(lineWidth);
				
				for (int i = 0; i < line.getPoints().size(); i++) {
					LinePoint point = line.getPoints().get(i);
					float newY = (point.getY() - minY) / (maxY - minY);
					float newX = (point.getX() - minX) / (maxX - minX);
					if (Float.isNaN(newX))
						newX = 0.5f; // same x for all points (infinite slope)
					if (Float.isNaN(newY))
						newY = 0f; // handles divide by 0 if only one point
					float x0, y0, y, x;
					
					if (i > mSubValue) {
						if (j < mColors.length/2)
							paint.setColor(mColors[j]);
					}
					else {
						if (j < mColors.length/2)
							paint.setColor(mColors[mColors.length/2+j]);
					}
					
					// The first point only sets the start and each later point draws a segment
					// from the previous one, so a one-point line draws no segment.
					if(i == 0) {
						x0 = sidePadding + (newX * usableWidth);
						y = (newY * usableHeight);
						y0 = getHeight() - bottomPadding - y;
						lastX = x0; lastY = y0;
					} else {
	                    x0 = sidePadding + (newX * usableWidth);
	                    y = (newY * usableHeight);
	                    y0 = getHeight() - bottomPadding - y;
	                    x = x0;
	                    
	                    canvas.drawLine(lastX, lastY, x, y0, paint);
	                    lastX = x; lastY = y0;
	                }
				}
			}

			
			// Second pass over the lines draws dots, names and selection marks after all segments,
			// so they sit on top.
			LinePoint selectedPoint = null;
			// Not reset per line, so it numbers points across all shown lines in order.
			int selectedIndex = 0;
			String selectedKey = "";
			
			for (int j=0; j<lines.size(); j++) {
				Line line = lines.get(j);
				
				float maxY = getMaxY(), minY = getMinY(), 
					maxX = getMaxX(), minX = getMinX(); // scale the points to the height and width of the view.
				
				float x0, y0;
                float newX, newY;

                // Line colour is a fallback; for lines below half the colour table it is replaced
                // per point below.
                paint.setColor(line.getColor());
				paint.setStrokeWidth(6);
				paint.setStrokeCap(Paint.Cap.ROUND);
				// Lines that hide points are skipped here: no dot, name, hit path, region or
				// selection index.
				if (line.isShowingPoints()) {
					for (int i = 0; i < line.getPoints().size(); i++) {
						LinePoint point = line.getPoints().get(i);
						newY = (point.getY() - minY) / (maxY - minY);
						newX = (point.getX() - minX) / (maxX - minX);
					
						if (Float.isNaN(newX))
							// make it in the center if x values are the 
							// same (infinite slope)
							newX = 0.5f; 
						if (Float.isNaN(newY))
							// handles divide by 0 if there is only one point
						    newY = 0f; 

						x0 = sidePadding + (newX * usableWidth);
	                    y0 = getHeight() - bottomPadding - (usableHeight * newY);
	                    
	                    if (i > mSubValue) {
							if (j < mColors.length/2)
								paint.setColor(mColors[j]);
						}
						else {
							if (j < mColors.length/2)
								paint.setColor(mColors[mColors.length/2+j]);
						}
	                    
	                    canvas.drawCircle(x0, y0, pointRadius, paint);
	                    
	                    Path p = new Path();
	                    // The hit circle has radius selectRadius, and onTouchEvent clips it to the
	                    // 60 px square region set below; e.g. at density 3 selectRadius is 45 px,
	                    // so the square's 30 px half side limits the hit area.
	                    p.addCircle(x0, y0, selectRadius, Path.Direction.CW);
	                    
	                    point.setPath(p);
	                    point.setRegion(new Region((int)(x0-30), (int)(y0-30), (int)(x0+30), (int)(y0+30)));
	                    
	                    //draw name
	                    if (i >= mSubValue) {
							paint.setColor(Color.WHITE);
	                    }
	                    else {
	                    	paint.setColor(Color.LTGRAY);
	                    }
	                    
	                    paint.setTextSize(textSize);
	                    // Centres the name on the point's x by subtracting half its measured
	                    // width, with the baseline 5 px above the view's bottom.
	                    canvas.drawText(
		                	point.getName(),
		                	x0 - paint.measureText(point.getName())/2f, getHeight()-5,
		                	paint
		                );
		                
	                    // With tips on, the point and its line's device name are remembered for
	                    // the bubble; with tips off, a translucent circle of selectRadius is drawn
	                    // in the point's colour.
	                    if (indexSelected == selectedIndex && mShowTip) {
	                    	selectedPoint = point;
	                    	selectedKey = line.getDeviceName();
	                    }
	                    else if (indexSelected == selectedIndex && !mShowTip) {
	                    	if (i > mSubValue) {
	    						if (j < mColors.length/2)
	    							paint.setColor(mColors[j]);
	    					}
	    					else {
	    						if (j < mColors.length/2)
	    							paint.setColor(mColors[mColors.length/2+j]);
	    					}
	                    	// Alpha 150 of 255 tints the circle, and is reset so the following
	                    	// dots are opaque.
	                    	paint.setAlpha(150);
	                    	canvas.drawPath(point.getPath(), paint);
	                    	paint.setAlpha(255);
	                    }
	                    selectedIndex++;
	                }
	            }
				//	draw number field
					
				if (selectedPoint != null){
					// Runs inside the per-line loop, so once a point is chosen its bubble is
					// redrawn after each later line with the same shared scale.
					newX = (selectedPoint.getX() - minX) / (maxX - minX);
	            	newY = (selectedPoint.getY() - minY) / (maxY - minY);
	            	if (Float.isNaN(newX))
	                    // make it in the center if x values are the 
	            		// same (infinite slope)
	                    newX = 0.5f; 
	            	if (Float.isNaN(newY))
	                    // handles divide by 0 if there is only one point
	            		newY = 0f; 
	            	
	                x0 = sidePadding + (newX * usableWidth);
	                y0 = getHeight() - bottomPadding - (usableHeight * newY);
	                
	                paint.setColor(Color.WHITE);
	                
	                // Tip text is 80% of the label size.
	                float tempTextSize = (float)(textSize*0.8);
	                paint.setTextSize(tempTextSize);
	                
	                int line_number = 1;
	                // Two text rows only when names are on and the line has a non-empty device
	                // name.
	                if (mShowName && !selectedKey.equals("")) {
	                	line_number = 2;
	                }
	                
	                float fValueLength; 
	                // The bubble is as wide as the longer of the name and the value text, e.g. y
	                // 12.5 with unit "kg" gives "12.500 kg".
	                if (mShowName) {
	                	fValueLength = Math.max(paint.measureText(selectedKey), 
	                		paint.measureText(String.format("%.3f", selectedPoint.getY()) + " " + unit));
	                }
	                else {
	                	fValueLength = paint.measureText(String.format("%.3f", selectedPoint.getY()) + " " + unit);
	                }
	                // The bubble sits above the dot, spanning the text width plus 0.2 text sizes
	                // on each side and rising (rows + 0.5) text sizes from the dot's top; e.g. 36
	                // px tip text and one row give a 54 px high box.
	                mdrawable.setBounds(	
	                			(int) (x0-fValueLength/2-tempTextSize*0.2), 
	                			(int) (y0-pointRadius-tempTextSize*(line_number + 0.5)), 
	                			(int) (x0+fValueLength/2+tempTextSize*0.2), 
	                			(int) (y0-pointRadius)
	                		);
	                mdrawable.draw(canvas);
	                
	                //draw text on tips_back
	                if (mShowName && !selectedKey.equals("")) {
	                	// Baselines 1.6 and 0.6 text sizes above the dot's top put the name on the
	                	// first row and the value on the second.
	                	canvas.drawText(
	                    	selectedKey, 
	                    	x0 - fValueLength/2, 
	                    	(float) (y0 - pointRadius - tempTextSize * 1.6), 
	                    	paint
	                    );
	                    canvas.drawText(
	                        	String.format("%.3f", selectedPoint.getY()) + " " + unit, 
	                        	x0 - fValueLength/2, 
	                        	(float) (y0 - pointRadius - tempTextSize * 0.6), 
	                        	paint
	                    );
	                }
	                else {
	                	canvas.drawText(
	                    	String.format("%.3f", selectedPoint.getY()) + " " + unit, 
	                    	x0 - fValueLength/2, 
	                    	(float) (y0 - pointRadius - tempTextSize * 0.6), 
	                    	paint
	                    );
	                }
				}
			}
		    shouldUpdate = false;	
		}
	}

	/**
	 * Hit-tests each point by turning its path, clipped to its region, into a Region and checking
	 * whether it contains the touch position.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event)
    {
        Point pos = new Point();
        pos.x = (int)event.getX();
        pos.y = (int)event.getY();
        
        int i = 0;
        int num_line = 0;
        
        // One Region is reused for every point.
        Region r = new Region();
        
        for (Line line: lines) {
        	int num_point = 0;
        	for (LinePoint point: line.getPoints()) {
        		
        		if (point.getPath() != null && point.getRegion() != null) {
        			r.setPath(point.getPath(), point.getRegion());
        			
                	if (r.contains(pos.x, pos.y)) {
                		if (event.getAction() == MotionEvent.ACTION_DOWN) {
        					// indexSelected counts only the points of lines whose points are
        					// drawn, as onDraw's selectedIndex does.
        					indexSelected = i;
                		}
                		else if (event.getAction() == MotionEvent.ACTION_UP) {
                			// On release every point under the finger is reported with its line
                			// index, its index within that line, its name and its y; no earlier
                			// down on the same point is needed.
                			if (listener != null) {
                				listener.onClick(num_line, num_point, point.getName(), point.getY());
                			}
                		}
                	}
        		}
        		
				// i advances only for points of lines that show points, while num_point counts
				// every point of the line.
				if (line.isShowingPoints())
					i ++;
				num_point ++;
			}
        	num_line ++;
		}

        // Any down or up triggers a redraw; a down that misses every point leaves indexSelected
        // unchanged, so the previous selection stays.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
        	shouldUpdate = true;
			postInvalidate();
        }
		
        // Returning true keeps the gesture coming to this view, so ACTION_UP follows ACTION_DOWN.
        return true;
    }

	public void setOnPointClickedListener(OnPointClickedListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Receives the line index, the point's index within its line, its name and its y value.
	 */
	public interface OnPointClickedListener {
		public void onClick(int lineNumber, int pointNumber, String name, float value);
	}
}
