package com.evraria.eno.activity;

import android.widget.TextView;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.EnoTestCase;
import com.evraria.eno.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class DeviceDetailsActivityTest extends EnoTestCase {

	@Test
	public void showsMacOfControlledPlug() {
		// nothing in the app starts this screen; the plug is handed over as the list does it
		EnoApplaction.mControlDevice = addPlug();
		DeviceDetailsActivity details = Robolectric.buildActivity(DeviceDetailsActivity.class).setup().get();
		assertEquals("02:a1:b2:c3:d4:01", ((TextView) details.findViewById(R.id.mac_address)).getText().toString());
	}
}
