/*
 * Static helpers shared by the screens. Every date function here builds a fresh Calendar from
 * Calendar.getInstance, so its results follow the phone's clock and default time zone, and each
 * call reads "now" on its own.
 */
package com.evraria.eno.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;

/**
 * Toasts, phone-clock date arithmetic, number formatting and screen units.
 */
public class CommonUnit {

	public static void toastShow(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void toastShow(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/** Today at hour:minute (seconds 0), in ms. */
	public static long changeDataToMill(int hour, int minute) {
		// Only the time fields are overwritten, so changeDataToMill(7, 30) gives 07:30:00.000 of
		// the current day, even when 07:30 has already passed.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/** The given date and time in ms; month is 1-12. */
	public static long changeDataToMill(int year, int month, int day, int hour, int minute) {
		return changeDataToMill(year, month, day, hour, minute, 0);
	}

	/** The given date and time in ms; month is 1-12. */
	public static long changeDataToMill(int year, int month, int day, int hour, int minute, int second) {
		Calendar calendar = Calendar.getInstance();
		// Calendar months are 0-based, hence month - 1, so month 3 becomes index 2 (March).
		// Out-of-range fields roll over because the default Calendar is lenient, so day 32 of
		// month 1 becomes 1 February.
		calendar.set(year, month - 1, day, hour, minute, second);
		// set(year, ...) keeps the current moment's milliseconds, so they are cleared here to make
		// equal inputs give equal results.
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	public static int getYearByMill(long mill) {
		return toCalendar(mill).get(Calendar.YEAR);
	}

	/** Month 1-12. */
	public static int getMonthByMill(long mill) {
		// Calendar.MONTH is 0-based, so 1 is added to match the 1-12 month that changeDataToMill
		// takes.
		return toCalendar(mill).get(Calendar.MONTH) + 1;
	}

	public static int getDayByMill(long mill) {
		return toCalendar(mill).get(Calendar.DAY_OF_MONTH);
	}

	public static int getHourByMill(long mill) {
		return toCalendar(mill).get(Calendar.HOUR_OF_DAY);
	}

	public static int getMinByMill(long mill) {
		return toCalendar(mill).get(Calendar.MINUTE);
	}

	public static int getPhoneHour() {
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}

	public static int getPhoneMin() {
		return Calendar.getInstance().get(Calendar.MINUTE);
	}

	/** Today's weekday, 0 = Sunday ... 6 = Saturday (the index into a weeks array). */
	public static int getWeekByDate() {
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and subtracting 1 shifts it to 0-6.
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
	}

	/** "HH:mm". */
	public static String toTime(int hour, int minute) {
		return String.format("%02d:%02d", hour, minute);
	}

	/** Rounded half up to 2 decimals. */
	public static float decimalFormat(float value) {
		// Going through Float.toString avoids the float's binary expansion. new BigDecimal(2.675f)
		// is slightly below 2.675 and would round to 2.67, while the string "2.675" rounds half up
		// to 2.68.
		return new BigDecimal(Float.toString(value)).setScale(2, RoundingMode.HALF_UP).floatValue();
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before the cast rounds non-negative results to the nearest pixel: 11 dp at
		// density 1.5 is 16.5, which becomes 17.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean isWifiConnect(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the Wi-Fi network is checked; a device without Wi-Fi gets null here, which yields
		// false.
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	private static Calendar toCalendar(long mill) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mill);
		return calendar;
	}
}
