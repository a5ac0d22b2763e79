/*
 * Collects a Wi-Fi network name and password and passes them to the BroadLink smart-config routine
 * so a new device can join that network. Each onResume runs checkWifi, which fills the SSID field
 * from the current connection and fills the password field from a private preferences store keyed
 * by SSID. The submit button switches the screen to its in-progress layout, stores the password
 * under the typed SSID and starts configuration. Either the result callback or back() clears
 * mInConfig and restores the start layout, except that a result of 0 leaves for the home page
 * instead.
 */
package com.evraria.eno.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.broadlinkconfig.BroadLinkConfig;
import cn.com.broadlink.broadlinkconfig.BroadLinkConfigResultListener;

import com.evraria.eno.R;
import com.evraria.eno.common.CommonUnit;
import com.evraria.eno.common.Constants;
import com.evraria.eno.common.Settings;
import com.evraria.eno.net.data.Other;
import com.evraria.eno.view.CustomDialog;
import com.evraria.eno.view.OnSingleClickListener;

import java.io.UnsupportedEncodingException;

public class ConfigDeviceActivity extends TitleActivity {
    private EditText mSsidValue;
    private EditText mPassWord;
    private CheckBox mShowPassword;
    private LinearLayout mConfigStartLayout;
    private LinearLayout mConfigingLayout;
    private Button mSubmitButton;
    private BroadLinkConfig mBroadLinkConfig;
    /**
     * True from the submit tap until a config result arrives or back() cancels; back() reads it to
     * choose between cancelling configuration and leaving the screen.
     */
    private boolean mInConfig = false;
    /**
     * Set by checkWifi from the connected network, then overwritten on submit with whatever is in
     * the SSID field, so user edits win over the detected name.
     */
    private String mSSID;
    private TextView mTagView;
    /**
     * Maps each SSID to the last password submitted for it; read back by checkWifi to prefill the
     * password field.
     */
    private SharedPreferences mWifiSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_device_layout);
        setTitle(R.string.add_new_devices);
        setBackVisible();
        // One config object per activity, shared by the submit path and the cancel in back().
        mBroadLinkConfig = new BroadLinkConfig(this);
        // Opened here because onResume's checkWifi reads it.
        mWifiSharedPreferences = getSharedPreferences(Constants.SHARED_PRE_WIFI, MODE_PRIVATE);
        findView();
        initView();
    }

    private void findView() {
        mTagView = (TextView) findViewById(R.id.tag_view);
        mConfigingLayout = (LinearLayout) findViewById(R.id.config_layout);
        mConfigStartLayout = (LinearLayout) findViewById(R.id.config_start_layout);
        mSsidValue = (EditText) findViewById(R.id.ssid);
        mPassWord = (EditText) findViewById(R.id.password);

        mShowPassword = (CheckBox) findViewById(R.id.pass_show);
        mSubmitButton = (Button) findViewById(R.id.btn_start);
    }

    private void initView() {
        mShowPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mPassWord.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // Changing the input type can move the cursor, so it is put back at the end of
                    // the text in both branches.
                    mPassWord.setSelection(mPassWord.getText().length());
                } else {
                    mPassWord.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPassWord.setSelection(mPassWord.getText().length());
                }
            }
        });

        mSubmitButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The layout swap and flag come before the start call so the screen already shows
                // progress while configuration runs.
                mInConfig = true;
                setTitle(R.string.connecting_to_wifi);
                mConfigingLayout.setVisibility(View.VISIBLE);
                mConfigStartLayout.setVisibility(View.GONE);
                mSubmitButton.setVisibility(View.GONE);
                mSSID = mSsidValue.getText().toString();
                newDeviceConfigWiFi();
            }
        });
    }

    /**
     * connect to wifi
     */
    private void newDeviceConfigWiFi() {
        // The password is stored before sending, so it is kept even when configuration later
        // fails; commit() writes synchronously.
        Editor editor = mWifiSharedPreferences.edit();
        editor.putString(mSSID, mPassWord.getText().toString());
        editor.commit();
        byte[] ssidByte = null;
        byte[] passWordByte = null;
        // Both strings are encoded as gb2312 bytes; if that charset were unsupported, the arrays
        // would stay null and be passed on as null.
        try {
            ssidByte = mSSID.getBytes("gb2312");
            passWordByte = mPassWord.getText().toString().getBytes("gb2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        mBroadLinkConfig.BroadLinkSmartconfigV2(ssidByte, passWordByte, 60);
        mBroadLinkConfig.setSmartConfgiCallbackListener(new BroadLinkConfigResultListener() {

            @Override
            public void configResultCallBack(int result) {
                // The flag is cleared for every result code. UI work is posted through
                // runOnUiThread so it runs on the main thread whatever thread delivers the
                // callback. Codes other than 0 and 1 change nothing on screen.
                mInConfig = false;
                switch (result) {
                // 0 is treated as success: a toast, then the home page.
                case 0:
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(ConfigDeviceActivity.this, R.string.config_success, Toast.LENGTH_SHORT).show();
                            toHomePageActivity();
                        }
                    });
                    break;
                // 1 is treated as failure: the start layout comes back so the user can retry, and
                // an error dialog is shown.
                case 1:
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            setTitle(R.string.add_new_devices);
                            mConfigingLayout.setVisibility(View.GONE);
                            mSubmitButton.setVisibility(View.VISIBLE);
                            mConfigStartLayout.setVisibility(View.VISIBLE);

                            CustomDialog.setDialogGravity(Gravity.CENTER);
                            CustomDialog.setDialogPosition(0);
                            // Dialog width is the screen width minus the sliding-menu offset. For
                            // example, 1080 px minus a 200.5 px offset gives 879 after the int
                            // cast truncates.
                            CustomDialog.setDialogWidth((int) (Settings.P_WIDTH - getResources().getDimension(R.dimen.slidingmenu_offset)));
                            CustomDialog.setDialogHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                            final CustomDialog customDialog = CustomDialog.createDialog(ConfigDeviceActivity.this);
                            customDialog.setMessage(R.string.config_error);

                            // Both dialog buttons only dismiss it; neither retries.
                            customDialog.setNoButtonClick(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    customDialog.dismiss();

                                }
                            });

                            customDialog.setYesButtonClick(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    customDialog.dismiss();
                                }
                            });

                            customDialog.show();

                        }
                    });
                    break;
                default:
                    break;
                }

            }
        });
    }

    @Override
    public void back() {
        // While configuring, back cancels the smart config and returns to the input form without
        // leaving the screen.
        if (mInConfig) {
            mInConfig = false;
            mBroadLinkConfig.SmartConfigCancel();
            setTitle(R.string.add_new_devices);
            mConfigingLayout.setVisibility(View.GONE);
            mSubmitButton.setVisibility(View.VISIBLE);
            mConfigStartLayout.setVisibility(View.VISIBLE);
        } else {
            super.back();
        }
    }

    private void toHomePageActivity() {
        Intent intent = new Intent();
        intent.setClass(ConfigDeviceActivity.this, HomePageActivity.class);
        // MAIN_FLAG is sent as true; finish() removes this screen so back from home does not
        // return here.
        intent.putExtra("MAIN_FLAG", true);
        startActivity(intent);
        finish();
    }

    public void checkWifi() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Reset first so a failed read leaves an empty name, which the check below skips.
        mSSID = "";
        try {
            WifiInfo info = wifi.getConnectionInfo();
            String curInfoStr = info.toString();
            String curSsidStr = info.getSSID();

            // The double quotes around the getSSID value are removed, so "Home" becomes Home.
            if (curInfoStr.contains(curSsidStr)) {
                mSSID = curSsidStr.replaceAll("\"", "");
            } else {
                curSsidStr = curSsidStr.replaceAll("\"", "");
                mSSID = curSsidStr;
            }
        } catch (Exception ex) {
        }
        // Fields are filled only when CommonUnit reports Wi-Fi connected and the name passes
        // Other.isNull. The password becomes the stored value, or null when none was saved for
        // that SSID.
        if (CommonUnit.isWifiConnect(this)) {
            if (!Other.isNull(mSSID)) {
                mSsidValue.setText(mSSID);
                mPassWord.setText(mWifiSharedPreferences.getString(mSSID, null));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down press that reaches the activity's onTouchEvent closes the keyboard. super's
        // result is still returned, so event handling is unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 点击空白处//
            closeInputMethod();
        }
        return super.onTouchEvent(event);
    }

    /**
     * 关闭软键盘
     */
    private void closeInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding needs a focused view with a window token; without one nothing is done.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on every return, so the fields track the current network and
        // replace any unsaved edits.
        checkWifi();
    }
}
