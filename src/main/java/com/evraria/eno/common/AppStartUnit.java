/*
 * Remembers in a private preferences file whether the app has started before: loadFirst returns
 * true until putLoadFirst stores false.
 */
package com.evraria.eno.common;

import android.content.Context;
import android.content.SharedPreferences;

public class AppStartUnit {

    private SharedPreferences mAppFirstStart;// 是否第一次开始程序


    public AppStartUnit(Context ctx) {
        mAppFirstStart = ctx.getSharedPreferences("app_first_file", Context.MODE_PRIVATE);
    }

    public boolean loadFirst() {
        return mAppFirstStart.getBoolean("load_page", true);
    }

    //将首次加载标记置为false
    public void putLoadFirst()
    {
        SharedPreferences.Editor editor = mAppFirstStart.edit();
        editor.putBoolean("load_page", false);
        // commit writes synchronously, so loadFirst returns false right after.
        editor.commit();
    }
}
