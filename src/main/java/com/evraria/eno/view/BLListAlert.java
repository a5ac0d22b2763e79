package com.evraria.eno.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A list of choices in a dialog. A tap reports the item's index; the exit entry, when given, comes
 * last and reports items.length.
 */
public class BLListAlert {

	public interface OnAlertSelectId {
		void onClick(int whichButton);
	}

	private BLListAlert() {
	}

	public static Dialog showAlert(Context context, String title, String[] items, String exit,
			final OnAlertSelectId alertDo, DialogInterface.OnCancelListener cancelListener) {
		String[] entries = items;
		if (exit != null) {
			entries = new String[items.length + 1];
			System.arraycopy(items, 0, entries, 0, items.length);
			entries[items.length] = exit;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null && title.length() > 0) {
			builder.setTitle(title);
		}
		builder.setItems(entries, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDo.onClick(which);
			}
		});
		builder.setOnCancelListener(cancelListener);
		return builder.create();
	}
}
