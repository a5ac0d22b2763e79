/*
 * Lazily builds one process-wide BitmapUtils and hands that same instance to every caller; it is
 * created with the first caller's context.
 */
package com.evraria.eno.common;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

public class BitMapHelpUnit {

    private static BitmapUtils bitmapUtils;

    private BitMapHelpUnit() {
    }

    public static BitmapUtils getBitmapUtils(Context appContext) {
        if (bitmapUtils == null) {
            bitmapUtils = new BitmapUtils(appContext);
        }

        return bitmapUtils;
    }
}
