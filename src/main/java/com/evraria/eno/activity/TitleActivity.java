package com.evraria.eno.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evraria.eno.R;

/**
 * A screen with a title bar (back button, title, right button) above a body that
 * setContentView fills.
 */
public class TitleActivity extends BaseActivity {

	private Button mBackButton;

	private TextView mTitleView;

	private ImageButton mRightButton;

	private FrameLayout mBody;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.title_layout);
		mBackButton = (Button) findViewById(R.id.title_back);
		mTitleView = (TextView) findViewById(R.id.title_text);
		mRightButton = (ImageButton) findViewById(R.id.title_right);
		mBody = (FrameLayout) findViewById(R.id.title_body);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});
	}

	/** Inflates the layout into the body under the title bar. */
	@Override
	public void setContentView(int layoutResID) {
		getLayoutInflater().inflate(layoutResID, mBody, true);
	}

	/** Shows the title in the title bar; setTitle(int) comes here too. */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if (mTitleView != null) {
			mTitleView.setText(title);
		}
	}

	public void setBackVisible() {
		mBackButton.setVisibility(View.VISIBLE);
	}

	/** Shows the right button of the title bar with the drawable and the click listener. */
	public void setRightButtonClickListener(int drawableRes, View.OnClickListener listener) {
		mRightButton.setImageResource(drawableRes);
		mRightButton.setOnClickListener(listener);
		mRightButton.setVisibility(View.VISIBLE);
	}

	/** What the back button and the Back key do; closes the screen unless a subclass says otherwise. */
	public void back() {
		finish();
	}

	@Override
	public void onBackPressed() {
		back();
	}
}
