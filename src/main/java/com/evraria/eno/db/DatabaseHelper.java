/*
 * Opens the database named by Constants.DB_NAME through OrmLite and creates the ManageDevice table
 * on first open. When DATABASE_VERSION rises, onUpgrade drops that table and rebuilds it empty.
 */
package com.evraria.eno.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evraria.eno.common.Constants;
import com.evraria.eno.db.data.ManageDevice;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database: one table of managed devices.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Raising this value makes existing installs run onUpgrade, which discards every stored
	 * device.
	 */
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, Constants.DB_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, ManageDevice.class);
		} catch (SQLException e) {
			// The override cannot throw the checked SQLException, so it is rethrown unchecked and
			// a failed table creation aborts the open.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, ManageDevice.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
