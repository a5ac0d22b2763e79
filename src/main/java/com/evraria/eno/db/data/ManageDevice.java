/*
 * Describes one managed device as a row of the ORMLite table "deviceTable", handled through
 * ManageDeviceDao and keyed by its MAC. The fields marked @DatabaseField are persisted. The switch
 * state, the task lists and the anti-theft info are held in memory only. DeviceListFragment fills
 * those from each status reply and writes the row back when the name or lock changes. The class is
 * Serializable, so a whole instance, in-memory fields included, can be passed as one value.
 */
package com.evraria.eno.db.data;

import cn.com.broadlink.blnetworkdataparse.AntiTheftTimeInfo;
import cn.com.broadlink.blnetworkdataparse.BLSP2PeriodicTaskInfo;
import cn.com.broadlink.blnetworkdataparse.BLSP2TimerTaskInfo;

import com.evraria.eno.db.data.dao.ManageDeviceDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 
 * @Description: 管理的endto设备
 */
@DatabaseTable(tableName = "deviceTable", daoClass = ManageDeviceDao.class)
public class ManageDevice implements Serializable {

	/**
	 * Fixes the serialized form's version; changing it makes previously serialized instances fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = 7577009373733439188L;

	@DatabaseField
	private short deviceType;

	/**
	 * Primary key: createOrUpdate matches rows by this value, so two objects with the same MAC
	 * share one row.
	 */
	@DatabaseField(id = true)
	private String deviceMac;

	@DatabaseField
	private String deviceName;

	@DatabaseField
	private int deviceLock;

	/**
	 * New instances start as true; when ORMLite loads a row, the stored value replaces this
	 * default.
	 */
	@DatabaseField
	private boolean news = true; // 是否是新添加的设备

	/**
	 * BYTE_ARRAY makes ORMLite store the key as raw bytes instead of a serialized object.
	 */
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] publicKey;

	@DatabaseField
	private int terminalId;

	@DatabaseField
	private int subDevice;

	@DatabaseField
	private long order;

	@DatabaseField
	private int devicePassword;

	/**
	 * Not a database column, so every object loaded from the table starts at 0 until a status
	 * reply sets it. RefreshDeviceStateThread skips devices whose value is -2.
	 */
	private int switchState;

	/**
	 * This list, the next one and the anti-theft info are copied from the parsed status reply by
	 * DeviceListFragment.updateDevice and are never persisted.
	 */
	private ArrayList<BLSP2PeriodicTaskInfo> sp2PeriodicTaskList;

	private ArrayList<BLSP2TimerTaskInfo> sp2TimerTaskInfoList;

	private AntiTheftTimeInfo antiTheftTimeInfo;

	public int getDevicePassword() {
		return devicePassword;
	}

	public void setDevicePassword(int devicePassword) {
		this.devicePassword = devicePassword;
	}

	public short getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(short deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceMac() {
		return deviceMac;
	}

	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public int getDeviceLock() {
		return deviceLock;
	}

	public void setDeviceLock(int deviceLock) {
		this.deviceLock = deviceLock;
	}

	public boolean isNews() {
		return news;
	}

	public void setNews(boolean news) {
		this.news = news;
	}

	/**
	 * Returns the stored array itself, so a caller's changes to it also change this object.
	 */
	public byte[] getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public int getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(int terminalId) {
		this.terminalId = terminalId;
	}

	public int getSubDevice() {
		return subDevice;
	}

	public void setSubDevice(int subDevice) {
		this.subDevice = subDevice;
	}

	public long getOrder() {
		return order;
	}

	public void setOrder(long order) {
		this.order = order;
	}

	public int getSwitchState() {
		return switchState;
	}

	public void setSwitchState(int switchState) {
		this.switchState = switchState;
	}

	public ArrayList<BLSP2PeriodicTaskInfo> getSp2PeriodicTaskList() {
		return sp2PeriodicTaskList;
	}

	public void setSp2PeriodicTaskList(ArrayList<BLSP2PeriodicTaskInfo> sp2PeriodicTaskList) {
		this.sp2PeriodicTaskList = sp2PeriodicTaskList;
	}

	public ArrayList<BLSP2TimerTaskInfo> getSp2TimerTaskInfoList() {
		return sp2TimerTaskInfoList;
	}

	public void setSp2TimerTaskInfoList(ArrayList<BLSP2TimerTaskInfo> sp2TimerTaskInfoList) {
		this.sp2TimerTaskInfoList = sp2TimerTaskInfoList;
	}

	public AntiTheftTimeInfo getAntiTheftTimeInfo() {
		return antiTheftTimeInfo;
	}

	public void setAntiTheftTimeInfo(AntiTheftTimeInfo antiTheftTimeInfo) {
		this.antiTheftTimeInfo = antiTheftTimeInfo;
	}

}
