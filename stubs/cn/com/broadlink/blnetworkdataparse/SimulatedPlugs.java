// Stand-in for the smart plugs themselves: the devices on the Wi-Fi, simulated in this process.
package cn.com.broadlink.blnetworkdataparse;

import static cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse.*;

import cn.com.broadlink.blnetworkunit.ScanDevice;
import cn.com.broadlink.blnetworkunit.ScanDeviceListener;
import cn.com.broadlink.blnetworkunit.SendDataResultInfo;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The plugs listed in /plugs.json wait for configuration; smart config makes the first waiting one
 * join. A joined plug keeps its state, runs its schedules, countdowns and anti-theft entries by
 * its own clock (phone time + clockOffsetSeconds) and answers the commands of BLNetworkDataParse.
 * Every meter reading comes from the plug's load and its on-periods: one block of the file's
 * on-hours per past day, centred on 21:00 (entry 0 = the day before the simulation started, the
 * list cycles), plus the switching of this run.
 */
public final class SimulatedPlugs {

	/** Result codes of refused commands. */
	public static final int ERR_COMMAND = 1; // command or payload not understood
	public static final int ERR_SCHEDULES = 2; // more than 16 schedules
	public static final int ERR_ANTI_THEFT = 3; // more than 8 anti-theft entries
	public static final int ERR_NO_METER = 4; // energy query to a plug without a meter (type 10007)
	public static final int ERR_VALUE = 5; // value out of range (switch state, section, auto-update, empty name)

	private static final int METERING_TYPE = 10006;
	private static final long MIN = 60000L, HOUR = 60 * MIN, SLOT = 5 * MIN;

	/** One plug as the data file lists it. */
	static class Spec {
		String mac;
		String name;
		int type;
		double loadWatts;
		boolean on;
		int localVersion;
		int remoteVersion;
		double[] onHours;
	}

	static class DataFile {
		long clockOffsetSeconds;
		List<Spec> plugs;
	}

	private static class Plug {
		Spec spec;
		boolean joined;
		int id;
		String name;
		int lock;
		long onSince = -1; // plug time it was switched on, -1 = off
		final List<long[]> periods = new ArrayList<long[]>(); // closed on-periods of this run
		ArrayList<BLSP2PeriodicTaskInfo> periodic = new ArrayList<BLSP2PeriodicTaskInfo>();
		ArrayList<BLSP2TimerTaskInfo> timers = new ArrayList<BLSP2TimerTaskInfo>();
		ArrayList<AntiTheftTimeInfo> anti = new ArrayList<AntiTheftTimeInfo>();
		int localVersion;
		int autoUpdate = 1;
		long tick; // plug time up to which the tasks have run
	}

	private static class Refused extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Refused(int code) {
			this.code = code;
		}
	}

	private static final List<Plug> plugs = new ArrayList<Plug>();
	private static final CopyOnWriteArrayList<ScanDeviceListener> listeners = new CopyOnWriteArrayList<ScanDeviceListener>();
	private static long offset;
	private static long anchor; // start of the plug day the simulation started on
	private static long now; // plug time of the command being answered
	private static int nextId;

	static {
		reset();
	}

	private SimulatedPlugs() {
	}

	/** Puts every plug back as the data file describes it: waiting, off (unless "on"), no tasks. */
	public static synchronized void reset() {
		DataFile file;
		try (Reader reader = new InputStreamReader(SimulatedPlugs.class.getResourceAsStream("/plugs.json"),
				StandardCharsets.UTF_8)) {
			file = new Gson().fromJson(reader, DataFile.class);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		offset = file.clockOffsetSeconds * 1000;
		now = System.currentTimeMillis() + offset;
		anchor = dayStart(now);
		nextId = 1;
		plugs.clear();
		for (Spec spec : file.plugs) {
			Plug p = new Plug();
			p.spec = spec;
			p.name = spec.name;
			p.localVersion = spec.localVersion;
			p.tick = now;
			if (spec.on) {
				p.onSince = now;
			}
			plugs.add(p);
		}
	}

	/** The plugs' clock minus the phone's. */
	public static synchronized long clockOffsetMillis() {
		return offset;
	}

	/** Registers a listener for plugs that join through smart config. */
	public static void attach(ScanDeviceListener listener) {
		listeners.addIfAbsent(listener);
	}

	public static void detach(ScanDeviceListener listener) {
		listeners.remove(listener);
	}

	public static synchronized boolean isJoined(String mac) {
		Plug p = find(mac);
		return p != null && p.joined;
	}

	/** What a scan finds: every plug on the Wi-Fi. */
	public static synchronized List<ScanDevice> joinedDevices() {
		List<ScanDevice> found = new ArrayList<ScanDevice>();
		for (Plug p : plugs) {
			if (p.joined) {
				found.add(scanDevice(p));
			}
		}
		return found;
	}

	/** Smart config: the first waiting plug joins and is reported to the listeners; false if none waits. */
	public static boolean joinNext() {
		ScanDevice joined = null;
		synchronized (SimulatedPlugs.class) {
			for (Plug p : plugs) {
				if (!p.joined) {
					p.joined = true;
					p.id = nextId++;
					joined = scanDevice(p);
					break;
				}
			}
		}
		if (joined == null) {
			return false;
		}
		for (ScanDeviceListener listener : listeners) {
			listener.deviceFound(joined);
		}
		return true;
	}

	/** The plug's answer to one command, or null when no joined plug has this MAC. */
	public static synchronized SendDataResultInfo answer(String mac, byte[] data) {
		Plug p = find(mac);
		if (p == null || !p.joined) {
			return null;
		}
		now = System.currentTimeMillis() + offset;
		runTasks(p);
		if (p.autoUpdate == 0) {
			p.localVersion = p.spec.remoteVersion;
		}
		SendDataResultInfo result = new SendDataResultInfo();
		if (data == null || data.length == 0) {
			result.resultCode = ERR_COMMAND;
			return result;
		}
		try {
			Body body = handle(p, data[0], new DataInputStream(new ByteArrayInputStream(data, 1, data.length - 1)));
			result.data = build(data[0], body);
		} catch (Refused e) {
			result.resultCode = e.code;
		} catch (IOException e) {
			result.resultCode = ERR_COMMAND;
		}
		return result;
	}

	private static Body handle(Plug p, int cmd, DataInputStream in) throws IOException, Refused {
		switch (cmd) {
		case REFRESH: {
			ArrayList<AntiTheftTimeInfo> first = new ArrayList<AntiTheftTimeInfo>(p.anti.subList(0, Math.min(1, p.anti.size())));
			return out -> {
				out.writeInt(p.onSince >= 0 ? 1 : 0);
				writeBytes(out, p.name.getBytes(StandardCharsets.UTF_8));
				out.writeInt(p.lock);
				writeAnti(out, first);
				writePeriodic(out, p.periodic);
				writeTimers(out, p.timers);
			};
		}
		case SWITCH: {
			int state = in.readInt();
			if (state != 0 && state != 1) {
				throw new Refused(ERR_VALUE);
			}
			setSwitch(p, state == 1, now);
			return null;
		}
		case SET_INFO: {
			byte[] name = readBytes(in);
			int lock = in.readInt();
			if (name.length == 0) {
				throw new Refused(ERR_VALUE);
			}
			p.name = new String(name, StandardCharsets.UTF_8);
			p.lock = lock;
			return null;
		}
		case SET_TIMERS: {
			ArrayList<BLSP2PeriodicTaskInfo> periodic = readPeriodic(in);
			ArrayList<BLSP2TimerTaskInfo> timers = readTimers(in);
			if (periodic.size() > 16) {
				throw new Refused(ERR_SCHEDULES);
			}
			p.periodic = periodic;
			p.timers = timers;
			return null;
		}
		case GET_ANTI:
			return out -> writeAnti(out, p.anti);
		case SET_ANTI: {
			ArrayList<AntiTheftTimeInfo> anti = readAnti(in);
			if (anti.size() > 8) {
				throw new Refused(ERR_ANTI_THEFT);
			}
			p.anti = anti;
			return null;
		}
		case GET_POWER: {
			meter(p);
			int power = p.onSince >= 0 ? (int) Math.round(p.spec.loadWatts * 1000) : 0;
			return out -> out.writeInt(power);
		}
		case GET_DAY: {
			meter(p);
			long end = (now / SLOT + 1) * SLOT; // end of the five-minute slot holding now
			return out -> {
				for (int i = 288; i > 0; i--) {
					long start = end - i * SLOT, stop = Math.min(start + SLOT, now);
					out.writeInt(stop > start ? (int) Math.round(p.spec.loadWatts * 1000 * onMs(p, start, stop) / (stop - start)) : 0);
				}
			};
		}
		case GET_YEAR: {
			meter(p);
			int section = in.readInt();
			if (section < 0 || section > 4) {
				throw new Refused(ERR_VALUE);
			}
			int count = section == 4 ? 65 : 75;
			long today = dayStart(now);
			return out -> {
				out.writeInt(count);
				for (int i = 0; i < count; i++) {
					long day = addDays(today, section * 75 + i - 365), next = addDays(day, 1);
					long peakStart = at(day, 8, 0), peakEnd = at(day, 22, 0);
					out.writeInt(energy(p, peakStart, peakEnd));
					out.writeInt(energy(p, day, peakStart) + energy(p, peakEnd, next));
					out.writeInt(0); // stand-by: no load flows while the plug is off
					out.writeInt((int) Math.round(onMs(p, day, next) / (double) MIN));
				}
			};
		}
		case GET_REAL_TIME: {
			meter(p);
			RealTime realTime = new RealTime();
			if (p.onSince >= 0) {
				Calendar c = cal(p.onSince);
				realTime.openTime.year = c.get(Calendar.YEAR);
				realTime.openTime.month = c.get(Calendar.MONTH) + 1;
				realTime.openTime.day = c.get(Calendar.DAY_OF_MONTH);
				realTime.openTime.hour = c.get(Calendar.HOUR_OF_DAY);
				realTime.openTime.minute = c.get(Calendar.MINUTE);
				realTime.openTime.second = c.get(Calendar.SECOND);
				realTime.energy = energy(p, p.onSince, now);
			}
			return out -> {
				writeTime(out, realTime.openTime);
				out.writeInt(realTime.energy);
			};
		}
		case GET_VERSION:
			return out -> {
				out.writeInt(p.localVersion);
				out.writeInt(p.spec.remoteVersion);
				out.writeInt(p.autoUpdate);
			};
		case SET_AUTO_UPDATE: {
			int autoUpdate = in.readInt();
			if (autoUpdate != 0 && autoUpdate != 1) {
				throw new Refused(ERR_VALUE);
			}
			p.autoUpdate = autoUpdate;
			return null;
		}
		case FORCE_UPDATE:
			readBytes(in);
			p.localVersion = p.spec.remoteVersion;
			return null;
		case RESET:
			setSwitch(p, false, now);
			p.joined = false;
			p.name = p.spec.name;
			p.lock = 0;
			p.autoUpdate = 1;
			p.periodic = new ArrayList<BLSP2PeriodicTaskInfo>();
			p.timers = new ArrayList<BLSP2TimerTaskInfo>();
			p.anti = new ArrayList<AntiTheftTimeInfo>();
			return null;
		default:
			throw new Refused(ERR_COMMAND);
		}
	}

	private static void meter(Plug p) throws Refused {
		if (p.spec.type != METERING_TYPE) {
			throw new Refused(ERR_NO_METER);
		}
	}

	private static void setSwitch(Plug p, boolean on, long time) {
		if (on && p.onSince < 0) {
			p.onSince = time;
		} else if (!on && p.onSince >= 0) {
			p.periods.add(new long[] { p.onSince, time });
			p.onSince = -1;
		}
	}

	/** Runs the schedules, countdowns and anti-theft entries that fell due since the last command. */
	private static void runTasks(Plug p) {
		long from = p.tick, to = now;
		List<long[]> events = new ArrayList<long[]>(); // {plug time, 1 = on / 0 = off}
		for (long day = addDays(dayStart(from), -1); day <= to; day = addDays(day, 1)) {
			int weekDay = cal(day).get(Calendar.DAY_OF_WEEK) - 1;
			for (BLSP2PeriodicTaskInfo t : p.periodic) {
				boolean once = noDay(t.weeks);
				if (t.enable != 1 || !once && t.weeks[weekDay] != 1) {
					continue;
				}
				if (due(day, t.onHour, t.onMin, from, to) && (!once || t.onTimeDone == 0)) {
					events.add(new long[] { at(day, t.onHour, t.onMin), 1 });
					t.onTimeDone = once ? 1 : t.onTimeDone;
				}
				if (due(day, t.offHour, t.offMin, from, to) && (!once || t.offTimeDone == 0)) {
					events.add(new long[] { at(day, t.offHour, t.offMin), 0 });
					t.offTimeDone = once ? 1 : t.offTimeDone;
				}
			}
			for (AntiTheftTimeInfo a : p.anti) {
				boolean once = noDay(a.weeks);
				if ((a.enable & 1) == 0 || once && (a.enable & 2) != 0 || !once && a.weeks[weekDay] != 1
						|| !valid(a.startHour, a.startMin) || !valid(a.endHour, a.endtMin)) {
					continue;
				}
				long start = at(day, a.startHour, a.startMin), end = at(day, a.endHour, a.endtMin);
				if (end <= start) {
					end = at(addDays(day, 1), a.endHour, a.endtMin);
				}
				if (end <= from || start > to) {
					continue;
				}
				// runTime times on, evenly spread over the window
				int runs = Math.max(1, a.runTime);
				long slice = (end - start) / (2 * runs);
				for (int i = 0; i < 2 * runs; i++) {
					long time = start + i * slice;
					if (time > from && time <= to) {
						events.add(new long[] { time, i % 2 == 0 ? 1 : 0 });
					}
				}
				if (once && end <= to) {
					a.enable |= 2;
				}
			}
		}
		for (Iterator<BLSP2TimerTaskInfo> it = p.timers.iterator(); it.hasNext();) {
			BLSP2TimerTaskInfo t = it.next();
			boolean fired = false;
			if (t.onEnable == 1 && time(t.onTime) <= to) {
				events.add(new long[] { Math.max(time(t.onTime), from), 1 });
				t.onEnable = 0;
				fired = true;
			}
			if (t.offEnable == 1 && time(t.offTime) <= to) {
				events.add(new long[] { Math.max(time(t.offTime), from), 0 });
				t.offEnable = 0;
				fired = true;
			}
			if (fired && t.onEnable != 1 && t.offEnable != 1) {
				it.remove();
			}
		}
		events.sort(Comparator.comparingLong(e -> e[0]));
		for (long[] e : events) {
			setSwitch(p, e[1] == 1, e[0]);
		}
		p.tick = to;
	}

	private static boolean noDay(int[] weeks) {
		for (int day : weeks) {
			if (day == 1) {
				return false;
			}
		}
		return true;
	}

	private static boolean valid(int hour, int minute) {
		return hour >= 0 && hour < 24 && minute >= 0 && minute < 60;
	}

	private static boolean due(long day, int hour, int minute, long from, long to) {
		if (!valid(hour, minute)) {
			return false;
		}
		long time = at(day, hour, minute);
		return time > from && time <= to;
	}

	/** Energy in kWh x 100000 (= Wh x 100) used within [a, b). */
	private static int energy(Plug p, long a, long b) {
		return (int) Math.round(onMs(p, a, b) * p.spec.loadWatts / 36000.0);
	}

	/** Milliseconds the plug was on within [a, b) of its clock. */
	private static long onMs(Plug p, long a, long b) {
		long sum = 0;
		for (long day = dayStart(a); day < b && day < anchor; day = addDays(day, 1)) {
			int daysBack = (int) Math.round((anchor - day) / (24.0 * HOUR));
			double[] pattern = p.spec.onHours;
			double hours = Math.min(24, Math.max(0, pattern[(daysBack - 1) % pattern.length]));
			long start = day + Math.round(Math.min(Math.max(0, 21 - hours / 2), 24 - hours) * HOUR);
			sum += overlap(start, start + Math.round(hours * HOUR), a, b);
		}
		for (long[] period : p.periods) {
			sum += overlap(period[0], period[1], a, b);
		}
		if (p.onSince >= 0) {
			sum += overlap(p.onSince, now, a, b);
		}
		return sum;
	}

	private static long overlap(long start, long end, long a, long b) {
		return Math.max(0, Math.min(end, b) - Math.max(start, a));
	}

	private static Calendar cal(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c;
	}

	private static long at(long day, int hour, int minute) {
		Calendar c = cal(day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static long dayStart(long time) {
		return at(time, 0, 0);
	}

	private static long addDays(long day, int days) {
		Calendar c = cal(day);
		c.add(Calendar.DATE, days);
		return c.getTimeInMillis();
	}

	private static long time(BLSP2TimeInfo t) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(t.year, t.month - 1, t.day, t.hour, t.minute, t.second);
		return c.getTimeInMillis();
	}

	private static Plug find(String mac) {
		for (Plug p : plugs) {
			if (p.spec.mac.equalsIgnoreCase(mac)) {
				return p;
			}
		}
		return null;
	}

	private static ScanDevice scanDevice(Plug p) {
		String mac = p.spec.mac;
		ScanDevice device = new ScanDevice();
		device.mac = mac;
		device.deviceName = p.name;
		device.deviceType = (short) p.spec.type;
		device.lock = p.lock;
		device.id = p.id;
		device.password = (int) Long.parseLong(mac.substring(4), 16);
		device.publicKey = new byte[16];
		for (int i = 0; i < 16; i++) {
			device.publicKey[i] = (byte) (Integer.parseInt(mac.substring(i % 6 * 2, i % 6 * 2 + 2), 16) * 31 + i);
		}
		return device;
	}
}
