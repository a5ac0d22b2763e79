package com.evraria.eno.activity;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.EnoTestCase;
import com.evraria.eno.db.data.ManageDevice;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConfigDeviceActivityTest extends EnoTestCase {

	@Test
	public void configuredPlugJoinsListAndDatabase() throws Exception {
		ManageDevice plug = addPlug();
		assertEquals("02a1b2c3d401", plug.getDeviceMac());
		assertEquals(1, storedDevices().size());
	}
}
