package com.evraria.eno;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import cn.com.broadlink.blnetworkdataparse.SimulatedPlugs;

import com.evraria.eno.activity.ConfigDeviceActivity;
import com.evraria.eno.db.DatabaseHelper;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.db.data.dao.ManageDeviceDao;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: each starts with the plugs waiting as stubs/plugs.json lists them and
 * with the app's shared state empty, as on a new phone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EnoTestCase {

	protected EnoApplaction app;

	/** Screens still resumed: their timers are stopped after each test, as leaving them would. */
	private final List<Activity> resumed = new ArrayList<Activity>();

	@Before
	public void newPhone() {
		SimulatedPlugs.reset();
		EnoApplaction.allDeviceList.clear();
		EnoApplaction.mBlNetworkUnit = null;
		EnoApplaction.mControlDevice = null;
		EnoApplaction.mAntiTheftTimeList = null;
		EnoApplaction.mTimeDiff = 0;
		app = (EnoApplaction) RuntimeEnvironment.getApplication();
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity activity) {
				resumed.add(activity);
			}

			public void onActivityPaused(Activity activity) {
				resumed.remove(activity);
			}

			public void onActivityCreated(Activity activity, Bundle state) {
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	@After
	public void stopNetwork() {
		for (Activity activity : new ArrayList<Activity>(resumed)) {
			new Instrumentation().callActivityOnPause(activity);
		}
		if (EnoApplaction.mBlNetworkUnit != null) {
			EnoApplaction.mBlNetworkUnit.networkDestory();
		}
		OpenHelperManager.setHelper(null);
	}

	/** Runs the main looper while background work goes on, until the condition holds. */
	protected static void waitUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(20);
		}
		idle(0);
	}

	/** Sleeps, then runs what the main looper has due. */
	protected static void idle(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Adds the next waiting plug as a user does: the network unit as LoadingActivity makes it, then
	 * smart config on ConfigDeviceActivity; returns the device that the scan added to the list.
	 */
	protected ManageDevice addPlug() {
		if (EnoApplaction.mBlNetworkUnit == null) {
			app.initBLNetWork();
		}
		final int count = EnoApplaction.allDeviceList.size();
		ConfigDeviceActivity config = Robolectric.buildActivity(ConfigDeviceActivity.class).setup().get();
		((EditText) config.findViewById(R.id.ssid)).setText("home");
		((EditText) config.findViewById(R.id.password)).setText("secret");
		config.findViewById(R.id.btn_start).performClick();
		waitUntil(() -> EnoApplaction.allDeviceList.size() > count, 5000);
		return EnoApplaction.allDeviceList.get(count);
	}

	/** The devices stored in the app's database, in their order. */
	protected List<ManageDevice> storedDevices() throws SQLException {
		return new ManageDeviceDao(OpenHelperManager.getHelper(app, DatabaseHelper.class)).queryAllDevices();
	}

	/** Builds and shows the screen that the given one started last. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T startedBy(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no screen started", intent != null);
		try {
			Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(screen, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
