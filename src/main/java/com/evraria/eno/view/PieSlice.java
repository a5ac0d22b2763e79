package com.evraria.eno.view;

/**
 * One slice of a PieGraph: its value (its share of the total sets its angle) and its colour.
 */
public class PieSlice {
	private int color;
	private float value;

	public int getColor() {
		return color;
	}

	public float getValue() {
		return value;
	}
}
