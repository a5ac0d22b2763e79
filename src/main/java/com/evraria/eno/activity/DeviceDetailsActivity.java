/*
 * Shows the controlled device's MAC address with a colon between each pair of characters.
 */
package com.evraria.eno.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;

public class DeviceDetailsActivity extends TitleActivity{
	private TextView mMacAddress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_details_layout);
		setBackVisible();
		setTitle(R.string.details);
		
		mMacAddress = (TextView) findViewById(R.id.mac_address);
		mMacAddress.setText(toMacFormat(EnoApplaction.mControlDevice.getDeviceMac()));	
	}
	
	/**
	 * Splits the MAC string into pairs of characters joined by ':'.
	 */
	public String toMacFormat(String original){
		String re = "";
		// Takes length/2 pairs and puts a colon after each pair except the last: "ACCF23A1B2C3"
		// gives "AC:CF:23:A1:B2:C3". An odd final character is dropped.
		for (int i=0; i<original.length()/2; i++) {
			if(i==(original.length()/2-1)){
				re += original.substring(i*2, i*2+2);
			}else{
				re += original.substring(i*2, i*2+2)+":";
			}
		}
		return re;		
	}
}
