package com.evraria.eno.db.data.dao;

import com.evraria.eno.db.DatabaseHelper;
import com.evraria.eno.db.data.ManageDevice;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO of the device table; the MAC is the key.
 */
public class ManageDeviceDao extends BaseDaoImpl<ManageDevice, String> {

	/** The constructor OrmLite uses (ManageDevice names this class as its DAO). */
	public ManageDeviceDao(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, ManageDevice.class);
	}

	public ManageDeviceDao(DatabaseHelper helper) throws SQLException {
		this(helper.getConnectionSource());
	}

	/** Every stored device, in the user's order. */
	public List<ManageDevice> queryAllDevices() throws SQLException {
		return queryBuilder().orderBy("order", true).query();
	}

	public int deleteDevice(ManageDevice device) throws SQLException {
		return delete(device);
	}
}
