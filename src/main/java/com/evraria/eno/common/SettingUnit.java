/*
 * Keeps a price and its unit code in the Pre_FILE_SETTING preferences. setPrice writes both values
 * in one commit; the getters return 0.85 and 0 until a value has been set.
 */
package com.evraria.eno.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingUnit {

    private SharedPreferences mSettingPreferences;

    public SettingUnit(Context mContext) {

        mSettingPreferences = mContext.getSharedPreferences(Constants.Pre_FILE_SETTING,
                Context.MODE_PRIVATE);
    }

    /**
     * Both values go in one editor commit, so a reader sees the two from the same call.
     */
    public void setPrice(float price, int priceUnit) {
        SharedPreferences.Editor editor = mSettingPreferences.edit();
        editor.putFloat(Constants.PRICE, price);
        editor.putInt(Constants.PRICE_UNIT, priceUnit);
        editor.commit();
    }

    public float getPrice() {
        return mSettingPreferences.getFloat(Constants.PRICE, 0.85f);
    }

    public int getPriceUnit() {
        return mSettingPreferences.getInt(Constants.PRICE_UNIT, 0);
    }

}
