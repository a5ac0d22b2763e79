package com.evraria.eno.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.evraria.eno.R;

/**
 * A modal spinner with a message, shown while a request to a plug runs.
 */
public class MyProgressDialog extends Dialog {

	public MyProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static MyProgressDialog createDialog(Context context) {
		MyProgressDialog dialog = new MyProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.my_progress_dialog_layout);
		return dialog;
	}

	public void setMessage(int resId) {
		((TextView) findViewById(R.id.progress_msg)).setText(resId);
	}
}
