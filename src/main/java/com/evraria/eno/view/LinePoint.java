package com.evraria.eno.view;

import android.graphics.Path;
import android.graphics.Region;

/**
 * One point of a Line: its value, its axis label (never null) and, once drawn, the touch area
 * LineGraph gave it.
 */
public class LinePoint {
	private float x = 0;
	private float y = 0;
	private String name = "";
	private Path path;
	private Region region;

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}

	public Region getRegion() {
		return region;
	}

	public void setRegion(Region region) {
		this.region = region;
	}
}
