// Stand-in for the plugs' SDK: the network unit that finds the plugs and talks to them.
package cn.com.broadlink.blnetworkunit;

import android.content.Context;

import cn.com.broadlink.blnetworkdataparse.SimulatedPlugs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Talks to the simulated plugs in this process. Scans (probeRestart, and a plug joining through
 * smart config) report joined plugs to the ScanDeviceListener on a background thread; only plugs
 * given to addDevice are answered.
 */
public class BLNetworkUnit {

	private final Set<String> mAdded = ConcurrentHashMap.newKeySet();
	private volatile ScanDeviceListener mListener;
	private volatile boolean mStopped;
	private final ScanDeviceListener mRelay = new ScanDeviceListener() {
		@Override
		public void deviceFound(ScanDevice device) {
			ScanDeviceListener listener = mListener;
			if (!mStopped && listener != null) {
				listener.deviceFound(device);
			}
		}
	};

	public BLNetworkUnit(Context context) {
		SimulatedPlugs.attach(mRelay);
	}

	public void setScanDeviceListener(ScanDeviceListener listener) {
		mListener = listener;
	}

	public void networkRestart() {
		mStopped = false;
		SimulatedPlugs.attach(mRelay);
	}

	/** Scans again: after the scan's 300 ms, every joined plug is reported on a background thread. */
	public void probeRestart() {
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					return;
				}
				for (ScanDevice device : SimulatedPlugs.joinedDevices()) {
					mRelay.deviceFound(device);
				}
			}
		}.start();
	}

	public void addDevice(ScanDevice device) {
		mAdded.add(device.mac.toLowerCase(Locale.ROOT));
	}

	public void removeDevice(String mac) {
		mAdded.remove(mac.toLowerCase(Locale.ROOT));
	}

	/** The plug's answer, or null when it does not answer (not added, not on the Wi-Fi, unit stopped). */
	public SendDataResultInfo sendData(String mac, byte[] data, int a, int b, int c) {
		if (mStopped || mac == null || !mAdded.contains(mac.toLowerCase(Locale.ROOT))) {
			return null;
		}
		return SimulatedPlugs.answer(mac, data);
	}

	/** 1 = on the local Wi-Fi, 3 = not reachable. */
	public int getDeviceNetState(String mac) {
		return !mStopped && mac != null && mAdded.contains(mac.toLowerCase(Locale.ROOT))
				&& SimulatedPlugs.isJoined(mac) ? 1 : 3;
	}

	/** The plugs' clock, "yyyy-MM-dd HH:mm:ss". */
	public String getServerTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
				.format(new Date(System.currentTimeMillis() + SimulatedPlugs.clockOffsetMillis()));
	}

	public void networkDestory() {
		mStopped = true;
		SimulatedPlugs.detach(mRelay);
	}
}
