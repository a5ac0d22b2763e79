/*
 * Maps a device result code to a localized message; codes 1 to 5 each have their own string.
 */
package com.evraria.eno.net.data;

import android.content.Context;

import com.evraria.eno.R;

/**
 * Turns a device's nonzero result code into a message.
 */
public class ErrCodeParseUnit {

	public static String parser(Context context, int code) {
		switch (code) {
		case 1:
			return context.getString(R.string.err_code_command);
		case 2:
			return context.getString(R.string.err_code_schedules_full);
		case 3:
			return context.getString(R.string.err_code_anti_theft_full);
		case 4:
			return context.getString(R.string.err_code_no_meter);
		case 5:
			return context.getString(R.string.err_code_value);
		default:
			// Any other code, such as 9, gets a general message with the number filled into its
			// format.
			return context.getString(R.string.err_code_other, code);
		}
	}
}
