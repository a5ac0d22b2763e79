// Stand-in for the plugs' SDK: smart config, which sends the Wi-Fi name and password to a new plug.
package cn.com.broadlink.broadlinkconfig;

import android.content.Context;

import cn.com.broadlink.blnetworkdataparse.SimulatedPlugs;

/**
 * About a second after the start, unless cancelled, the first plug waiting for configuration
 * joins (a non-empty SSID is needed) and the listener gets 0, or 1 when none joined. The result
 * comes on a background thread; the listener may be set after the start.
 */
public class BroadLinkConfig {

	private volatile BroadLinkConfigResultListener mListener;
	private volatile int mRun;

	public BroadLinkConfig(Context context) {
	}

	public void setSmartConfgiCallbackListener(BroadLinkConfigResultListener listener) {
		mListener = listener;
	}

	public void BroadLinkSmartconfigV2(final byte[] ssid, byte[] password, int timeoutSeconds) {
		final int run = ++mRun;
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
				if (run != mRun) {
					return;
				}
				boolean joined = ssid != null && ssid.length > 0 && SimulatedPlugs.joinNext();
				BroadLinkConfigResultListener listener = mListener;
				if (listener != null) {
					listener.configResultCallBack(joined ? 0 : 1);
				}
			}
		}.start();
	}

	public void SmartConfigCancel() {
		mRun++;
	}
}
