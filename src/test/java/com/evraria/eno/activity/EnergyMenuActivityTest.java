package com.evraria.eno.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.EnoTestCase;
import com.evraria.eno.R;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.view.Line;
import com.evraria.eno.view.LineGraph;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = EnergyMenuActivityTest.NoSandboxActivities.class)
public class EnergyMenuActivityTest extends EnoTestCase {

	/** Lets ActivityGroup start the embedded pages on the host (no system context there). */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandboxActivities {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/** The lamp's on-hours per day (stubs/plugs.json), entry 0 = yesterday, each centred on 21:00; 60 W. */
	private static final double[] LAMP_HOURS = { 4.5, 6, 5.25, 3, 7.5, 8, 2, 5, 6.5, 4 };
	private static final long HOUR = 3600000L;

	@Test
	public void portraitPagesShowThePlugsMeter() throws Exception {
		long joined = System.currentTimeMillis(); // the lamp is on since the plugs were reset
		ManageDevice lamp = addPlug();
		addPlug(); // Heater, 1500 W
		app.startGetTimeDiff();
		waitUntil(() -> EnoApplaction.mTimeDiff != 0, 3000);
		EnergyMenuActivity menu = openEnergy(lamp);

		// Real time: on since the reset, 60 W; 0 W on the next poll once the plug is off.
		Activity now = page(menu, "0");
		waitUntil(() -> text(now, R.id.now).equals("60.00 W") && text(now, R.id.last_on_for_unit).equals("sec"), 4000);
		long onFor = Long.parseLong(text(now, R.id.last_on_for_value));
		assertTrue(onFor + " s", Math.abs(onFor - (System.currentTimeMillis() - joined) / 1000) <= 2);
		assertEquals("0.00 kWh", text(now, R.id.total_energy_consumption));
		assertEquals("0.0 EUR", text(now, R.id.cost));
		EnoApplaction.mBlNetworkUnit.sendData(lamp.getDeviceMac(), new BLNetworkDataParse().BLSP2SwitchControlBytes(0), 1, 1, 1);
		waitUntil(() -> text(now, R.id.now).equals("0.00 W"), 4000);

		// 24 hours: yesterday's block from 18:45 to 23:15 (plug time) as far as it lies in the last day.
		Activity day = open(menu, R.id.twenty_four_hour, "1");
		assertWidthAsSet(day);
		long plugNow = System.currentTimeMillis() + EnoApplaction.mTimeDiff;
		Calendar block = Calendar.getInstance();
		block.setTimeInMillis(plugNow);
		block.add(Calendar.DATE, -1);
		block.set(Calendar.HOUR_OF_DAY, 18);
		block.set(Calendar.MINUTE, 45);
		block.set(Calendar.SECOND, 0);
		long start = block.getTimeInMillis(), end = start + (long) (4.5 * HOUR);
		double onHours = Math.max(0, end - Math.max(start, plugNow - 24 * HOUR)) / (double) HOUR;
		assertKwh(onHours * 0.06, day);

		// 7 days: 36.25 h of the history; another plug through the device choice: the heater's 14.5 h.
		Activity week = open(menu, R.id.week, "2");
		assertWidthAsSet(week);
		assertKwh(36.25 * 0.06, week);
		assertEquals("36 hours", text(week, R.id.tv_on_time));
		week.findViewById(R.id.select_device).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitUntil(() -> text(week, R.id.tv_energy).equals("21.75 kWh"), 3000);
		assertEquals("Heater", text(week, R.id.device_name));
		assertEquals("18.49 EUR", text(week, R.id.tv_cost));

		// 30 days: three rounds of the ten-day history; tapping the newest point shows yesterday.
		Activity month = open(menu, R.id.month, "3");
		assertWidthAsSet(month);
		assertKwh(3 * 51.75 * 0.06, month);
		tapLastPoint(menu, (LineGraph) month.findViewById(R.id.energy_graph));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		assertEquals("Day " + yesterday.get(Calendar.DAY_OF_MONTH), text(month, R.id.tv_date));
		assertEquals("0.27 kWh", text(month, R.id.tv_energy_point));
		assertEquals("0.23 EUR", text(month, R.id.tv_cost_point));

		// 12 months: from the 1st of the month eleven months back up to yesterday.
		Activity year = open(menu, R.id.year, "4");
		assertWidthAsSet(year);
		Calendar today = (Calendar) yesterday.clone(), first = (Calendar) yesterday.clone();
		today.add(Calendar.DATE, 1);
		first.add(Calendar.DATE, 1);
		first.set(Calendar.DAY_OF_MONTH, 1);
		first.add(Calendar.MONTH, -11);
		int days = 0;
		for (; first.before(today); first.add(Calendar.DATE, 1)) {
			days++;
		}
		double hours = 0;
		for (int back = 1; back <= days; back++) {
			hours += LAMP_HOURS[(back - 1) % 10];
		}
		assertKwh(hours * 0.06, year);
	}

	@Test
	public void pagesReportRefusedAndUnansweredQueries() throws Exception {
		ManageDevice lamp = addPlug();
		ManageDevice heater = addPlug();
		addPlug(); // Fan: type 10007, no meter
		EnergyMenuActivity menu = openEnergy(lamp);
		Activity day = open(menu, R.id.twenty_four_hour, "1");
		String lampEnergy = text(day, R.id.tv_energy);

		day.findViewById(R.id.select_device).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitUntil(() -> ShadowToast.showedToast("This plug does not measure energy"), 3000);
		assertEquals(lampEnergy, text(day, R.id.tv_energy));

		// The heater was reset: no answer, and the year stops its chain of five queries.
		EnoApplaction.mBlNetworkUnit.sendData(heater.getDeviceMac(), new BLNetworkDataParse().enoDeviceReset(), 1, 1, 1);
		Activity year = open(menu, R.id.year, "4");
		year.findViewById(R.id.select_device).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitUntil(() -> ShadowToast.showedToast("The plug did not answer. Check the network."), 3000);
		assertTrue(!ShadowDialog.getLatestDialog().isShowing()); // the progress dialog
	}

	@Test
	@Config(qualifiers = "w731dp-h411dp-land") // a phone turned sideways
	public void landscapeDrawsTickedPlugsInKwhOrPrice() throws Exception {
		ManageDevice lamp = addPlug();
		addPlug(); // Heater
		EnergyMenuActivity menu = openEnergy(lamp);
		LineGraph graph = (LineGraph) menu.findViewById(R.id.show_graph);
		waitUntil(() -> graph.getSize() == 1, 3000);
		assertEquals(24, graph.getLine(0).getPoints().size());
		waitUntil(() -> graph.getWidth() == graph.getLayoutParams().width, 1000);
		// each scale label sits on its grid line (LineGraph: 30 dp above and below, lines 5 px further in)
		ListView scale = (ListView) menu.findViewById(R.id.energy_scale);
		int padding = (int) (30 * menu.getResources().getDisplayMetrics().density + 0.5f);
		int[] graphAt = new int[2], labelAt = new int[2];
		graph.getLocationInWindow(graphAt);
		for (int k = 0; k < 6; k++) {
			float line = graphAt[1] + graph.getHeight() - padding - 5 - (5 - k) / 5f * (graph.getHeight() - 2 * padding);
			View label = scale.getChildAt(k);
			label.getLocationInWindow(labelAt);
			assertTrue(k + ": " + line, labelAt[1] <= line && line <= labelAt[1] + label.getHeight());
		}

		menu.findViewById(R.id.tab_week).performClick();
		waitUntil(() -> graph.getSize() == 1 && graph.getLine(0).getPoints().size() == 7, 3000);
		tick(menu, 1);
		waitUntil(() -> graph.getSize() == 2, 3000);
		Line lampLine = line(graph, "Desk lamp"), heaterLine = line(graph, "Heater");
		assertEquals(7, lampLine.getPoints().size());
		assertEquals(0.27f, lampLine.getPoint(6).getY(), 0.001f); // yesterday: 4.5 h at 60 W
		assertEquals(3.0f, heaterLine.getPoint(6).getY(), 0.001f); // yesterday: 2 h at 1500 W
		assertEquals("kWh", text(menu, R.id.energy_unit));
		assertEquals("6.0", scaleTop(menu)); // the heater's 4 h day

		menu.findViewById(R.id.tab_month).performClick();
		waitUntil(() -> graph.getSize() == 2 && graph.getLine(1).getPoints().size() == 30, 3000);
		lampLine = line(graph, "Desk lamp");
		assertEquals(0.27f, lampLine.getPoint(29).getY(), 0.001f);
		assertEquals("9.0", scaleTop(menu)); // the heater's 6 h day

		assertEquals("EUR/kWh", text(menu, R.id.tab_unit));
		menu.findViewById(R.id.tab_unit).performClick();
		assertEquals("EUR", text(menu, R.id.energy_unit));
		assertEquals(0.27f * 0.85f, lampLine.getPoint(29).getY(), 0.001f);
		assertEquals("7.65", scaleTop(menu));
		// a new period is drawn in the unit shown
		menu.findViewById(R.id.tab_week).performClick();
		waitUntil(() -> graph.getSize() == 2 && graph.getLine(1).getPoints().size() == 7, 3000);
		assertEquals(0.27f * 0.85f, line(graph, "Desk lamp").getPoint(6).getY(), 0.001f);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeTakesAtMostSixPlugsWithMeters() throws Exception {
		ManageDevice lamp = addPlug();
		addPlug(); // Heater
		addPlug(); // Fan: no meter
		addPlug(); // Radio: no meter
		for (int i = 5; i <= 7; i++) { // saved plugs that are not on the Wi-Fi now
			ManageDevice saved = new ManageDevice();
			saved.setDeviceMac("02a1b2c3d40" + i);
			saved.setDeviceName("Saved " + i);
			saved.setDeviceType((short) 10006);
			EnoApplaction.allDeviceList.add(saved);
		}
		EnergyMenuActivity menu = openEnergy(lamp);
		LineGraph graph = (LineGraph) menu.findViewById(R.id.show_graph);
		waitUntil(() -> graph.getSize() == 1, 3000);

		tick(menu, 1, 2, 3); // lamp, heater, fan, radio
		waitUntil(() -> graph.getSize() == 2 && ShadowToast.showedToast("This plug does not measure energy"), 3000);

		tick(menu, 4, 5, 6); // and the saved plugs: 7 in all
		assertEquals("Select at most 6 devices.", ShadowToast.getTextOfLatestToast());
		idle(300);
		assertEquals(2, graph.getSize()); // the lamp's and the heater's lines stay
	}

	private EnergyMenuActivity openEnergy(ManageDevice device) {
		EnoApplaction.mControlDevice = device;
		return Robolectric.buildActivity(EnergyMenuActivity.class).setup().get();
	}

	/** Opens a portrait page by its menu entry and waits for its first answer. */
	private static Activity open(EnergyMenuActivity menu, int entry, String id) {
		int toasts = ShadowToast.shownToastCount();
		menu.findViewById(entry).performClick();
		Activity page = menu.getLocalActivityManager().getActivity(id);
		waitUntil(() -> !text(page, R.id.tv_energy).isEmpty() || ShadowToast.shownToastCount() > toasts, 3000);
		return page;
	}

	/** The page's graph is laid out as wide as the page set it, so its x labels have room. */
	private static void assertWidthAsSet(Activity page) {
		LineGraph graph = (LineGraph) page.findViewById(R.id.energy_graph);
		waitUntil(() -> graph.getWidth() == graph.getLayoutParams().width, 1000);
	}

	private static Activity page(EnergyMenuActivity menu, String id) {
		return menu.getLocalActivityManager().getActivity(id);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The page's total matches the expected kWh, and its cost is that energy at the default price. */
	private static void assertKwh(double kWh, Activity page) {
		String energy = text(page, R.id.tv_energy), cost = text(page, R.id.tv_cost);
		assertEquals(energy, kWh, Double.parseDouble(energy.replace(" kWh", "")), 0.011);
		assertEquals(cost, kWh * 0.85, Double.parseDouble(cost.replace("EUR", "").trim()), 0.011);
	}

	/** Toggles the given rows of the device choice, then OK. */
	private static void tick(EnergyMenuActivity menu, int... rows) {
		menu.findViewById(R.id.tab_add).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int row : rows) {
			shadowOf(dialog).clickOnItem(row);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	private static Line line(LineGraph graph, String name) {
		for (int i = 0; i < graph.getSize(); i++) {
			if (graph.getLine(i).getDeviceName().equals(name)) {
				return graph.getLine(i);
			}
		}
		throw new AssertionError("no line for " + name);
	}

	private static String scaleTop(Activity menu) {
		return (String) ((ListView) menu.findViewById(R.id.energy_scale)).getAdapter().getItem(0);
	}

	/** Draws the screen as the phone does, then taps the newest point of the graph. */
	private static void tapLastPoint(Activity screen, LineGraph graph) {
		View root = screen.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		List<?> points = graph.getLine(0).getPoints();
		Rect r = graph.getLine(0).getPoint(points.size() - 1).getRegion().getBounds();
		long t = SystemClock.uptimeMillis();
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
	}
}
