// Stand-in for the plugs' SDK: result callback of smart config.
package cn.com.broadlink.broadlinkconfig;

/** result 0 = a plug joined the Wi-Fi, 1 = failed. Called on a background thread. */
public interface BroadLinkConfigResultListener {
	void configResultCallBack(int result);
}
