// Stand-in for the plugs' SDK: a plug's anti-theft entries.
package cn.com.broadlink.blnetworkdataparse;

import java.util.ArrayList;

public class AntiTheftTimeList {
	public ArrayList<AntiTheftTimeInfo> antiList = new ArrayList<AntiTheftTimeInfo>();
}
