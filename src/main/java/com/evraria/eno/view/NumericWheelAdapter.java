package com.evraria.eno.view;

/**
 * Wheel items for the numbers min..max, each written with format (e.g. "%02d"). Index 0 is min.
 */
public class NumericWheelAdapter implements WheelAdapter {

	private int minValue;
	private int maxValue;
	private String format;

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			return String.format(format, minValue + index);
		}
		return null;
	}

	@Override
	public int getMaximumLength() {
		return Math.max(String.format(format, maxValue).length(), String.format(format, minValue).length());
	}
}
