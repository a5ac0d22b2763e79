/*
 * Loads the stored price and unit index into a text field and a spinner backed by the unit_price
 * array. When the save button is pressed, it parses the text, stores both values through
 * SettingUnit and closes the screen.
 */
package com.evraria.eno.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.evraria.eno.R;
import com.evraria.eno.common.CommonUnit;
import com.evraria.eno.common.SettingUnit;

/**
 * Edits the electricity price and its unit (an index into unit_price), which every cost uses.
 */
public class SetElectricityRateActivity extends TitleActivity {

	private EditText mPriceText;

	private Spinner mUnitSpinner;

	private SettingUnit mSettingUnit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_electricity_rate_layout);
		setBackVisible();
		setTitle(R.string.rate_title);
		mSettingUnit = new SettingUnit(this);
		mPriceText = (EditText) findViewById(R.id.rate_price);
		mUnitSpinner = (Spinner) findViewById(R.id.rate_unit);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.unit_price,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mUnitSpinner.setAdapter(adapter);
		mPriceText.setText(String.valueOf(mSettingUnit.getPrice()));
		// The stored unit index selects the spinner row directly, so it has to lie within the
		// range of the unit_price array.
		mUnitSpinner.setSelection(mSettingUnit.getPriceUnit());
		findViewById(R.id.btn_save_rate).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		float price;
		try {
			price = Float.parseFloat(mPriceText.getText().toString().trim());
		} catch (NumberFormatException e) {
			// Empty, or only a decimal point.
			CommonUnit.toastShow(this, R.string.rate_empty);
			return;
		}
		// The price and the spinner position are stored in one call, so they change together; for
		// example, "0.5" with the second row selected stores 0.5 and index 1.
		mSettingUnit.setPrice(price, mUnitSpinner.getSelectedItemPosition());
		CommonUnit.toastShow(this, R.string.rate_saved);
		// Closes only after a successful parse; a parse failure has already returned, so the
		// screen stays open for a new entry.
		finish();
	}
}
