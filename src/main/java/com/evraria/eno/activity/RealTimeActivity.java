/*
 * Shows live readings for the device held in EnoApplaction.mControlDevice. Each onResume sends one
 * real-time query, built by BLNetworkDataParse and sent through NewModuleNetUnit, and its reply
 * fills in energy, cost and how long the device has been on. While the screen is in front, a Timer
 * also asks for the current power every 3 s. Replies arrive in AsyncTaskCallBack.onPostExecute,
 * where a result code of 0 means success. onPause cancels the power timer, and the next onResume
 * starts a new one.
 */
package com.evraria.eno.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse;
import cn.com.broadlink.blnetworkdataparse.BLSP2CurrentPower;
import cn.com.broadlink.blnetworkdataparse.RealTime;
import cn.com.broadlink.blnetworkunit.SendDataResultInfo;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.evraria.eno.common.CommonUnit;
import com.evraria.eno.common.SettingUnit;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.net.data.AsyncTaskCallBack;
import com.evraria.eno.net.data.ErrCodeParseUnit;
import com.evraria.eno.net.data.NewModuleNetUnit;

import java.util.Timer;
import java.util.TimerTask;

public class RealTimeActivity extends BaseActivity {

    /**
     * Null whenever polling is stopped; onResume checks this so it never starts a second timer.
     */
    private Timer mGetRealTimeTimer;// 定时获取实时信息
    private BLNetworkDataParse mBlNetworkDataParse;// 数据命令构造解析类
    private NewModuleNetUnit mNewModuleNetUnit;// 云模块网络模块操作类
    private TextView mTotalEnergyConsumptionText;// 总能量
    private TextView mLastOnForTimeText;// 开机时间数值
    private TextView mLastOnForTimeText2;// 开机时间第二数值
    private TextView mLastOnForTimeTextUnit;// 时间单位
    private TextView mLastOnForTimeTextUnit2;// 时间单位
    private TextView mCostText;// 开销
    private TextView mNewPowerText;// 功率
    private SettingUnit mSettingUnit;// 单位设置类
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.real_time_layout);
        mSettingUnit = new SettingUnit(this);
        mApplication = (EnoApplaction) getApplication();
        mBlNetworkDataParse = new BLNetworkDataParse();
        mNewModuleNetUnit = new NewModuleNetUnit();
        findView();
    }

    private void findView() {
        mLastOnForTimeText = (TextView) findViewById(R.id.last_on_for_value);
        mLastOnForTimeTextUnit = (TextView) findViewById(R.id.last_on_for_unit);
        mLastOnForTimeText2 = (TextView) findViewById(R.id.last_on_for_value2);
        mLastOnForTimeTextUnit2 = (TextView) findViewById(R.id.last_on_for_unit2);
        mNewPowerText = (TextView) findViewById(R.id.now);
        mTotalEnergyConsumptionText = (TextView) findViewById(R.id.total_energy_consumption);
        mCostText = (TextView) findViewById(R.id.cost);
    }

    /**
     * A null result shows the err_time message, and a non-zero code shows the text
     * ErrCodeParseUnit gives for it; only a zero code updates the view.
     */
    private void getRealTime() {
        // 构造命令
        byte[] queryRealTimeBytes = mBlNetworkDataParse.enoGetRealTimeBytes();
        // 发送请求实时数据命令
        mNewModuleNetUnit.sendData(EnoApplaction.mControlDevice, queryRealTimeBytes, new AsyncTaskCallBack() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(ManageDevice mControlDevice, SendDataResultInfo resultData) {
                if (resultData != null) {
                    if (resultData.resultCode == 0) {
                        // 解析数据
                        RealTime realTime = mBlNetworkDataParse.enoParseRealTime(resultData.data);
                        initRealTimeView(realTime);
                    } else {
                        // 提示错误信息
                        CommonUnit.toastShow(RealTimeActivity.this, ErrCodeParseUnit.parser(RealTimeActivity.this, resultData.resultCode));
                    }
                } else {
                    CommonUnit.toastShow(RealTimeActivity.this, R.string.err_time);
                }
            }
        });
    }

    /**
     * A null argument changes nothing. When the open-time year is 0, only the first on-time value
     * and unit are set to 0 seconds; energy, cost and the second on-time fields keep their old
     * text.
     */
    private void initRealTimeView(RealTime realTimeData) {
        if (realTimeData != null) {
            if (realTimeData.openTime.year == 0) {// 如果开机时间是0，表示从没开启过开机状态
                mLastOnForTimeText.setText("0");
                mLastOnForTimeTextUnit.setText(getResources().getString(R.string.sec));
            } else {
                // CommonUnit.changeDataToMill turns the open time into milliseconds. The elapsed
                // time is now minus that value plus EnoApplaction.mTimeDiff, and a negative result
                // is clamped to 0.
                long lastOnForTime = CommonUnit.changeDataToMill(realTimeData.openTime.year, realTimeData.openTime.month,
                        realTimeData.openTime.day, realTimeData.openTime.hour, realTimeData.openTime.minute, realTimeData.openTime.second);
                lastOnForTime = System.currentTimeMillis() - lastOnForTime + EnoApplaction.mTimeDiff;
                if (lastOnForTime < 0) {
                	lastOnForTime = 0;
                }
                long roundedMinutes = ((lastOnForTime / 60000) / 5) * 5;
                // Raw energy is divided by 100000 for display, so a reading of 250000 shows as 2.5
                // through format_energy_float.
                mTotalEnergyConsumptionText.setText(getString(R.string.format_energy_float, realTimeData.energy / 100000.0F));
                // Cost is energy times the saved price over 100000: an energy of 250000 at a price
                // of 0.6 gives 1.5, followed by the unit name at index getPriceUnit in the
                // unit_price array.
                mCostText.setText(CommonUnit.decimalFormat(realTimeData.energy * mSettingUnit.getPrice() / 100000.0F) 
                		+ " " + getResources().getStringArray(R.array.unit_price)[mSettingUnit.getPriceUnit()]);
                String[] delayInfo = formatDelayTime(lastOnForTime);
                mLastOnForTimeText.setText(delayInfo[0]);
                mLastOnForTimeTextUnit.setText(delayInfo[1]);
                // Below one minute formatDelayTime leaves entries 2 and 3 null, and the second
                // value and unit are emptied.
                if (delayInfo.length == 4 && delayInfo[2] != null && delayInfo[3] != null) {
                    mLastOnForTimeText2.setText(delayInfo[2]);
                    mLastOnForTimeTextUnit2.setText(delayInfo[3]);
                } else {
                    mLastOnForTimeText2.setText("");
                    mLastOnForTimeTextUnit2.setText("");
                }
            }
        }
    }

    /**
     * 格式化延时时间
     * 
     * @param totalTime ，延时时间总数（毫秒）
     * 
     * @return String[] ，返回的格式为：data[0] = "2";<br>
     *         data[1] = "天";<br>
     *         返回的格式为：data[0] = "2";<br>
     *         data[1] = "天 &";<br>
     *         data[2] = "1";<br>
     *         data[3] = "小时"<br>
     */
    private String[] formatDelayTime(long totalTime) {
        // Each branch uses integer division, so the parts are truncated, not rounded. For example,
        // 150000 ms is under an hour, giving "2" minutes plus " & ", then 150000 % 60000 / 1000 =
        // "30" seconds. 90061000 ms is at least a day, giving "1" day and 3661000 / 3600000 = "1"
        // hour, and the leftover minute and second are dropped. The array always has four slots.
        String[] data = new String[4];
        if (totalTime < 1000 * 60) {
            // 意味着大于秒，小于分钟
            data[0] = String.valueOf(totalTime / 1000);
            data[1] = getResources().getString(R.string.sec);
        } else if (totalTime < 1000 * 60 * 60) {
            // 意味着大于分钟，小于小时
            data[0] = String.valueOf(totalTime / (1000 * 60));
            data[1] = getResources().getString(R.string.min) + " & ";
            data[2] = String.valueOf(totalTime % (1000 * 60) / 1000);
            data[3] = getResources().getString(R.string.sec);
        } else if (totalTime < 1000 * 60 * 60 * 24) {
            // 意味着大于小时小于天
            data[0] = String.valueOf(totalTime / (1000 * 60 * 60));
            data[1] = getResources().getString(R.string.hour) + " & ";
            data[2] = String.valueOf(totalTime % (1000 * 60 * 60) / (60 * 1000));
            data[3] = getResources().getString(R.string.min);
        } else {
            // 意味着大于天
            data[0] = String.valueOf(totalTime / (1000 * 60 * 60 * 24));
            data[1] = getResources().getString(R.string.day) + " & ";
            data[2] = String.valueOf(totalTime % (1000 * 60 * 60 * 24) / (60 * 60 * 1000));
            data[3] = getResources().getString(R.string.hour);
        }
        return data;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh reading is fetched on every return to the screen, not only on first creation.
        getRealTime();
        if (mGetRealTimeTimer == null) {
            mGetRealTimeTimer = new Timer();
            // The first poll runs at once, then every 3000 ms on the timer's own thread.
            mGetRealTimeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getCurrentPower();
                }
            }, 0, 3000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mGetRealTimeTimer != null) {
            mGetRealTimeTimer.cancel();
            // A cancelled Timer cannot take new tasks, so it is dropped here and onResume builds a
            // new one.
            mGetRealTimeTimer = null;
        }
    }

    /**
     * The reply's power is divided by 1000, so 23456 becomes 23.456 before decimalFormat and
     * format_w. Unlike getRealTime, a null reply or a non-zero code is ignored without any
     * message.
     */
    private void getCurrentPower() {
        byte[] queryPowerData = mBlNetworkDataParse.BLSP2GetCurrentPowerBytes();
        mNewModuleNetUnit.sendData(EnoApplaction.mControlDevice, queryPowerData, new AsyncTaskCallBack() {

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(ManageDevice device, SendDataResultInfo resultData) {
                if (resultData != null) {
                    if (resultData.resultCode == 0) {
                        BLSP2CurrentPower mBLSP2CurrentPower = mBlNetworkDataParse.BLSP2GetCurrentPowerResultParse(resultData.data);
                        Log.i("============power===========", mBLSP2CurrentPower.power + "");
                        float currentPower = mBLSP2CurrentPower.power / 1000.0F;
                        mNewPowerText.setText(getString(R.string.format_w, CommonUnit.decimalFormat(currentPower)));
                    }
                }
            }
        });
    }
}
