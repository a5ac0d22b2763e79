package com.evraria.eno.view;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * One line of a LineGraph: its points in order and the name of the device it belongs to. Its
 * points are always drawn.
 */
public class Line {
	private ArrayList<LinePoint> points = new ArrayList<LinePoint>();
	private int color = Color.WHITE;
	private boolean showPoints = true;
	private String deviceName = "";

	public ArrayList<LinePoint> getPoints() {
		return points;
	}

	public void addPoint(LinePoint point) {
		points.add(point);
	}

	public LinePoint getPoint(int index) {
		return points.get(index);
	}

	public int getColor() {
		return color;
	}

	public boolean isShowingPoints() {
		return showPoints;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
}
