package com.evraria.eno.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evraria.eno.R;

/**
 * The guide. With the extra CONFIG true its button leads on to the Wi-Fi configuration,
 * otherwise to the home page.
 */
public class UserGuideActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_guide_layout);
		findViewById(R.id.btn_guide_next).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if (getIntent().getBooleanExtra("CONFIG", false)) {
					intent.setClass(UserGuideActivity.this, ConfigDeviceActivity.class);
				} else {
					intent.setClass(UserGuideActivity.this, HomePageActivity.class);
				}
				startActivity(intent);
				finish();
			}
		});
	}
}
