// Stand-in for the plugs' SDK: daily meter entries, oldest first.
package cn.com.broadlink.blnetworkdataparse;

import java.util.ArrayList;

public class BLSP2EnergyList {
	public ArrayList<BLSP2EnergyInfo> energyList = new ArrayList<BLSP2EnergyInfo>();
}
