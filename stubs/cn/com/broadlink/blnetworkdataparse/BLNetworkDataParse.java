// Stand-in for the plugs' SDK: builds the commands for the plugs and reads their answers.
package cn.com.broadlink.blnetworkdataparse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The byte format is this stand-in's own: one command byte, then the payload as big-endian ints
 * (lists as a count and their entries, byte strings as a length and their bytes). A plug answers
 * with the same command byte and the payload of the answer. Parsers give null on data they
 * cannot read.
 */
public class BLNetworkDataParse {

	static final int REFRESH = 1, SWITCH = 2, SET_INFO = 3, GET_ANTI = 4, SET_ANTI = 5, GET_POWER = 6,
			GET_DAY = 7, GET_YEAR = 8, GET_REAL_TIME = 9, GET_VERSION = 10, SET_AUTO_UPDATE = 11,
			FORCE_UPDATE = 12, RESET = 13, SET_TIMERS = 14;

	interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	interface Reader<T> {
		T read(DataInputStream in) throws IOException;
	}

	static byte[] build(int cmd, Body body) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(cmd);
			if (body != null) {
				body.write(out);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/** Reads data that starts with cmd; null when it does not or is cut short. */
	static <T> T parse(byte[] data, int cmd, Reader<T> reader) {
		if (data == null || data.length == 0 || data[0] != cmd) {
			return null;
		}
		try {
			return reader.read(new DataInputStream(new ByteArrayInputStream(data, 1, data.length - 1)));
		} catch (IOException e) {
			return null;
		}
	}

	static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		out.writeInt(b == null ? 0 : b.length);
		if (b != null) {
			out.write(b);
		}
	}

	static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}

	static void writeWeeks(DataOutputStream out, int[] weeks) throws IOException {
		for (int i = 0; i < 7; i++) {
			out.writeInt(weeks != null && i < weeks.length ? weeks[i] : 0);
		}
	}

	static int[] readWeeks(DataInputStream in) throws IOException {
		int[] weeks = new int[7];
		for (int i = 0; i < 7; i++) {
			weeks[i] = in.readInt();
		}
		return weeks;
	}

	static void writeTime(DataOutputStream out, BLSP2TimeInfo t) throws IOException {
		out.writeInt(t.year);
		out.writeInt(t.month);
		out.writeInt(t.day);
		out.writeInt(t.hour);
		out.writeInt(t.minute);
		out.writeInt(t.second);
	}

	static BLSP2TimeInfo readTime(DataInputStream in) throws IOException {
		BLSP2TimeInfo t = new BLSP2TimeInfo();
		t.year = in.readInt();
		t.month = in.readInt();
		t.day = in.readInt();
		t.hour = in.readInt();
		t.minute = in.readInt();
		t.second = in.readInt();
		return t;
	}

	static void writePeriodic(DataOutputStream out, ArrayList<BLSP2PeriodicTaskInfo> list) throws IOException {
		out.writeInt(list == null ? 0 : list.size());
		for (int i = 0; list != null && i < list.size(); i++) {
			BLSP2PeriodicTaskInfo p = list.get(i);
			out.writeInt(p.onHour);
			out.writeInt(p.onMin);
			out.writeInt(p.offHour);
			out.writeInt(p.offMin);
			writeWeeks(out, p.weeks);
			out.writeInt(p.enable);
			out.writeInt(p.onTimeDone);
			out.writeInt(p.offTimeDone);
		}
	}

	static ArrayList<BLSP2PeriodicTaskInfo> readPeriodic(DataInputStream in) throws IOException {
		ArrayList<BLSP2PeriodicTaskInfo> list = new ArrayList<BLSP2PeriodicTaskInfo>();
		for (int n = in.readInt(); n > 0; n--) {
			BLSP2PeriodicTaskInfo p = new BLSP2PeriodicTaskInfo();
			p.onHour = in.readInt();
			p.onMin = in.readInt();
			p.offHour = in.readInt();
			p.offMin = in.readInt();
			p.weeks = readWeeks(in);
			p.enable = in.readInt();
			p.onTimeDone = in.readInt();
			p.offTimeDone = in.readInt();
			list.add(p);
		}
		return list;
	}

	static void writeTimers(DataOutputStream out, ArrayList<BLSP2TimerTaskInfo> list) throws IOException {
		out.writeInt(list == null ? 0 : list.size());
		for (int i = 0; list != null && i < list.size(); i++) {
			BLSP2TimerTaskInfo t = list.get(i);
			out.writeInt(t.onEnable);
			out.writeInt(t.offEnable);
			writeTime(out, t.onTime);
			writeTime(out, t.offTime);
		}
	}

	static ArrayList<BLSP2TimerTaskInfo> readTimers(DataInputStream in) throws IOException {
		ArrayList<BLSP2TimerTaskInfo> list = new ArrayList<BLSP2TimerTaskInfo>();
		for (int n = in.readInt(); n > 0; n--) {
			BLSP2TimerTaskInfo t = new BLSP2TimerTaskInfo();
			t.onEnable = in.readInt();
			t.offEnable = in.readInt();
			t.onTime = readTime(in);
			t.offTime = readTime(in);
			list.add(t);
		}
		return list;
	}

	static void writeAnti(DataOutputStream out, ArrayList<AntiTheftTimeInfo> list) throws IOException {
		out.writeInt(list == null ? 0 : list.size());
		for (int i = 0; list != null && i < list.size(); i++) {
			AntiTheftTimeInfo a = list.get(i);
			out.writeInt(a.startHour);
			out.writeInt(a.startMin);
			out.writeInt(a.endHour);
			out.writeInt(a.endtMin);
			out.writeInt(a.runTime);
			writeWeeks(out, a.weeks);
			out.writeInt(a.enable);
		}
	}

	static ArrayList<AntiTheftTimeInfo> readAnti(DataInputStream in) throws IOException {
		ArrayList<AntiTheftTimeInfo> list = new ArrayList<AntiTheftTimeInfo>();
		for (int n = in.readInt(); n > 0; n--) {
			AntiTheftTimeInfo a = new AntiTheftTimeInfo();
			a.startHour = in.readInt();
			a.startMin = in.readInt();
			a.endHour = in.readInt();
			a.endtMin = in.readInt();
			a.runTime = in.readInt();
			a.weeks = readWeeks(in);
			a.enable = in.readInt();
			list.add(a);
		}
		return list;
	}

	// ---- commands ----

	public byte[] BLSP2RefreshBytes() {
		return build(REFRESH, null);
	}

	/** state 1 = on, 0 = off. */
	public byte[] BLSP2SwitchControlBytes(int state) {
		return build(SWITCH, out -> out.writeInt(state));
	}

	public byte[] BLSetV2DeviceInfoBytes(BLDeviceInfo info) {
		return build(SET_INFO, out -> {
			writeBytes(out, info.deviceName);
			out.writeInt(info.deviceLock);
		});
	}

	/** Sends a plug's schedules and countdown timers together; they replace the plug's lists. */
	public byte[] BLSP2SetTimerTaskBytes(ArrayList<BLSP2PeriodicTaskInfo> periodicList,
			ArrayList<BLSP2TimerTaskInfo> timerList) {
		return build(SET_TIMERS, out -> {
			writePeriodic(out, periodicList);
			writeTimers(out, timerList);
		});
	}

	public byte[] enoGetAntiTimerListBytes() {
		return build(GET_ANTI, null);
	}

	public byte[] enoSetAntiTimerList(AntiTheftTimeList list) {
		return build(SET_ANTI, out -> writeAnti(out, list.antiList));
	}

	public byte[] BLSP2GetCurrentPowerBytes() {
		return build(GET_POWER, null);
	}

	public byte[] BLSP2GetDayEnergyBytes() {
		return build(GET_DAY, null);
	}

	/** section 0-4 of the last 365 days. */
	public byte[] enoGetEnergyYear(int section) {
		return build(GET_YEAR, out -> out.writeInt(section));
	}

	public byte[] enoGetRealTimeBytes() {
		return build(GET_REAL_TIME, null);
	}

	public byte[] v2GetDeviceVersionInfo() {
		return build(GET_VERSION, null);
	}

	/** 0 = on, 1 = off. */
	public byte[] v2SetAutoUpdate(int autoUpdate) {
		return build(SET_AUTO_UPDATE, out -> out.writeInt(autoUpdate));
	}

	public byte[] v2SetForceUpdate(byte[] url) {
		return build(FORCE_UPDATE, out -> writeBytes(out, url));
	}

	/** Sends the plug back to waiting for configuration. */
	public byte[] enoDeviceReset() {
		return build(RESET, null);
	}

	// ---- answers ----

	public EfergySPInfo enoSPInfoParse(byte[] data) {
		return parse(data, REFRESH, in -> {
			EfergySPInfo info = new EfergySPInfo();
			info.switchState = in.readInt();
			info.deviceName = readBytes(in);
			info.deviceLock = in.readInt();
			ArrayList<AntiTheftTimeInfo> anti = readAnti(in);
			info.antiTheftTimeInfo = anti.isEmpty() ? null : anti.get(0);
			info.periodicTaskList = readPeriodic(in);
			info.timerTaskList = readTimers(in);
			return info;
		});
	}

	public AntiTheftTimeList enoAntiTimerListPasre(byte[] data) {
		return parse(data, GET_ANTI, in -> {
			AntiTheftTimeList list = new AntiTheftTimeList();
			list.antiList = readAnti(in);
			return list;
		});
	}

	public BLSP2CurrentPower BLSP2GetCurrentPowerResultParse(byte[] data) {
		return parse(data, GET_POWER, in -> {
			BLSP2CurrentPower power = new BLSP2CurrentPower();
			power.power = in.readInt();
			return power;
		});
	}

	public BLSP2DetailEnergy BLSP2GetDayEnergyResultParse(byte[] data) {
		return parse(data, GET_DAY, in -> {
			BLSP2DetailEnergy detail = new BLSP2DetailEnergy();
			for (int i = 0; i < detail.energy.length; i++) {
				detail.energy[i] = in.readInt();
			}
			return detail;
		});
	}

	public EfergyEnergyList enoEnergyListParse(byte[] data) {
		return parse(data, GET_YEAR, in -> {
			EfergyEnergyList list = new EfergyEnergyList();
			for (int n = in.readInt(); n > 0; n--) {
				BLSP2EnergyInfo e = new BLSP2EnergyInfo();
				e.peakEnergy = in.readInt();
				e.lowEnergy = in.readInt();
				e.stanbyEnergy = in.readInt();
				e.onTime = in.readInt();
				list.energyList.add(e);
			}
			return list;
		});
	}

	public RealTime enoParseRealTime(byte[] data) {
		return parse(data, GET_REAL_TIME, in -> {
			RealTime realTime = new RealTime();
			realTime.openTime = readTime(in);
			realTime.energy = in.readInt();
			return realTime;
		});
	}

	public V2VersionInfo v2DeviceVersionParse(byte[] data) {
		return parse(data, GET_VERSION, in -> {
			V2VersionInfo version = new V2VersionInfo();
			version.localVersion = in.readInt();
			version.remoteVersion = in.readInt();
			version.autoUpdate = in.readInt();
			return version;
		});
	}
}
