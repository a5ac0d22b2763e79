package com.evraria.eno.activity;

import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse;
import cn.com.broadlink.blnetworkdataparse.BLSP2PeriodicTaskInfo;
import cn.com.broadlink.blnetworkdataparse.BLSP2TimerTaskInfo;
import cn.com.broadlink.blnetworkunit.BLNetworkUnit;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.EnoTestCase;
import com.evraria.eno.R;
import com.evraria.eno.db.data.ManageDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

public class HomePageActivityTest extends EnoTestCase {

	@Test
	public void backTwiceWithinASecondClosesAppAndNetwork() {
		ManageDevice plug = addPlug();
		BLNetworkUnit unit = EnoApplaction.mBlNetworkUnit;
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();

		String again = home.getString(R.string.double_click_exit);
		home.onBackPressed();
		Toast first = ShadowToast.getLatestToast();
		assertEquals(again, ShadowToast.getTextOfLatestToast());
		idle(1100);
		home.onBackPressed();
		assertNotSame(first, ShadowToast.getLatestToast());
		assertEquals(again, ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		assertNotNull(EnoApplaction.mBlNetworkUnit);

		home.onBackPressed();
		assertTrue(home.isFinishing());
		assertNull(EnoApplaction.mBlNetworkUnit);
		// The closed unit no longer reaches the plug.
		assertNull(unit.sendData(plug.getDeviceMac(), new BLNetworkDataParse().BLSP2RefreshBytes(), 1, 3, 3));
	}

	@Test
	public void plugTimesAreShownInPhoneTime() {
		long now = System.currentTimeMillis();
		Calendar today = Calendar.getInstance();
		Calendar later = Calendar.getInstance();
		later.setTimeInMillis(now + 16 * 60000);
		assumeTrue(today.get(Calendar.DAY_OF_YEAR) == later.get(Calendar.DAY_OF_YEAR));

		ManageDevice plug = addPlug();
		app.startGetTimeDiff();
		waitUntil(() -> EnoApplaction.mTimeDiff != 0, 2000);
		assertEquals(300000, EnoApplaction.mTimeDiff, 1000);

		// A one-shot schedule on the plug: on in 10 minutes by the plug's own clock.
		Calendar plugTime = Calendar.getInstance();
		plugTime.setTimeInMillis(now + 300000 + 10 * 60000);
		BLSP2PeriodicTaskInfo task = new BLSP2PeriodicTaskInfo();
		task.onHour = plugTime.get(Calendar.HOUR_OF_DAY);
		task.onMin = plugTime.get(Calendar.MINUTE);
		task.offHour = 30;
		task.offMin = 62;
		task.enable = 1;
		ArrayList<BLSP2PeriodicTaskInfo> tasks = new ArrayList<BLSP2PeriodicTaskInfo>();
		tasks.add(task);
		byte[] set = new BLNetworkDataParse().BLSP2SetTimerTaskBytes(tasks, new ArrayList<BLSP2TimerTaskInfo>());
		assertEquals(0, EnoApplaction.mBlNetworkUnit.sendData(plug.getDeviceMac(), set, 1, 3, 3).resultCode);

		// The home list counts down to it in phone time: 10 minutes, 9 once the minute has turned.
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.device_list);
		String[] time = new String[1];
		waitUntil(() -> list.getChildCount() == 1
				&& (time[0] = ((TextView) list.getChildAt(0).findViewById(R.id.device_time)).getText().toString())
						.length() > 0, 3000);
		String until = home.getString(R.string.later_on);
		assertTrue(time[0], time[0].equals("00:10" + until) || time[0].equals("00:09" + until));
	}
}
