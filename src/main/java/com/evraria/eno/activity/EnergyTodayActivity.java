/*
 * Shows a device's readings as a 48-point line chart in W. onResume and the device picker call
 * queryTodayData, which requests the readings and, on a zero result code, passes the parsed
 * BLSP2DetailEnergy to initView. initView averages raw samples into half-hour points and fills the
 * six-row axis scale, on-time, energy and cost texts. It then labels the points by hour, counting
 * forward from the current half hour, and scrolls the chart to its right end. The scale array and
 * the device-name array are built in onCreate and shared with the adapter and the picker dialog.
 */
package com.evraria.eno.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse;
import cn.com.broadlink.blnetworkdataparse.BLSP2DetailEnergy;
import cn.com.broadlink.blnetworkunit.SendDataResultInfo;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.evraria.eno.common.CommonUnit;
import com.evraria.eno.common.SettingUnit;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.net.data.AsyncTaskCallBack;
import com.evraria.eno.net.data.ErrCodeParseUnit;
import com.evraria.eno.net.data.NewModuleNetUnit;
import com.evraria.eno.view.Line;
import com.evraria.eno.view.LineGraph;
import com.evraria.eno.view.LinePoint;
import com.evraria.eno.view.MyProgressDialog;

import java.util.ArrayList;

public class EnergyTodayActivity extends BaseActivity {
    private NewModuleNetUnit mNewModuleNetUnit;
    private BLNetworkDataParse mBlNetworkDataParse;

    private LineGraph mTodayLineGraph;
    private HorizontalScrollView mHorizontalScrollView;
    private TextView mTVEnergy;
    private TextView mTVCost;
    private TextView mOnTime;
    private ListView mEnergyScaleListView;
    private TextView mDeviceName;
    private ImageView mSelectDevice;
    /**
     * Names from mDeviceList in the same order, so a picker position maps straight to a device.
     */
    private String[] mDevices;
    /**
     * Six axis labels backing mScaleAdapter, rewritten in place by initView, with index 0 the top
     * row.
     */
    private String[] mEnergyScales;
    private ArrayAdapter<String> mScaleAdapter;
    private TextView mEnergyUnit;
    private SettingUnit mSettingUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.energy_today_content_layout);
        mBlNetworkDataParse = new BLNetworkDataParse();
        mNewModuleNetUnit = new NewModuleNetUnit();
        mSettingUnit = new SettingUnit(this);

        mEnergyScales = new String[6];
        // Every row starts as "0"; the array must exist before findView hands it to the adapter.
        for (int i = 0; i <= 5; i++) {
            mEnergyScales[i] = new String("0");
        }
        findView();
        mDevices = new String[mDeviceList.size()];
        for (int i = 0; i < mDeviceList.size(); i++) {
            mDevices[i] = new String(mDeviceList.get(i).getDeviceName());
        }
        setListener();
        // The graph and the axis header (set in findView) both use W as their unit.
        mTodayLineGraph.setUnit("W");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen queries the device in EnoApplaction.mControlDevice again.
        queryTodayData(EnoApplaction.mControlDevice);
        mDeviceName.setText(EnoApplaction.mControlDevice.getDeviceName());
    }

    private void findView() {
        mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontal_scroll);
        mTodayLineGraph = (LineGraph) findViewById(R.id.energy_graph);
        mTVEnergy = (TextView) findViewById(R.id.tv_energy);
        mTVCost = (TextView) findViewById(R.id.tv_cost);
        mDeviceName = (TextView) findViewById(R.id.device_name);
        mSelectDevice = (ImageView) findViewById(R.id.select_device);
        mEnergyScaleListView = (ListView) findViewById(R.id.energy_scale);
        mEnergyUnit = (TextView) findViewById(R.id.energy_unit);
        mEnergyUnit.setText("W");
        mOnTime = (TextView) findViewById(R.id.tv_on_time);
        // The adapter wraps mEnergyScales itself, so in-place updates followed by
        // notifyDataSetChanged refresh the list.
        mScaleAdapter = new ArrayAdapter<String>(this,
                R.layout.energy_scale_list_item, mEnergyScales);
        mEnergyScaleListView.setAdapter(mScaleAdapter);
    }

    private void setListener() {
        mSelectDevice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // Lists mDevices with nothing preselected; the tapped position indexes both
                // mDeviceList and mDevices.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.select_device)
                        .setSingleChoiceItems(mDevices, -1,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // Queries the picked device without changing
                                        // EnoApplaction.mControlDevice.
                                        queryTodayData(mDeviceList.get(which));
                                        mDeviceName.setText(mDevices[which]);
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        });
    }

    private void queryTodayData(final ManageDevice manageDevice) {
        // A new network unit is made for each query, with the same timeouts as the monthly screen.
        NewModuleNetUnit newModuleNetUnit = new NewModuleNetUnit();
        newModuleNetUnit.setTimeOut(5, 10);
        // onPreExecute shows a progress dialog, and onPostExecute dismisses it before branching. A
        // null result gives a network-error toast, a nonzero code gives ErrCodeParseUnit's
        // message, and zero parses the day's data into initView.
        newModuleNetUnit.sendData(manageDevice,
                mBlNetworkDataParse.BLSP2GetDayEnergyBytes(),
                new AsyncTaskCallBack() {
                    MyProgressDialog myProgressDialog;

                    @Override
                    public void onPreExecute() {
                        myProgressDialog = MyProgressDialog
                                .createDialog(EnergyTodayActivity.this);
                        myProgressDialog.setMessage(R.string.querying);
                        myProgressDialog.show();
                    }

                    @Override
                    public void onPostExecute(ManageDevice manageDevice,
                            SendDataResultInfo sendDataResultInfo) {
                        myProgressDialog.dismiss();
                        if (sendDataResultInfo != null) {
                            if (sendDataResultInfo.resultCode == 0) {
                                BLSP2DetailEnergy blsp2DetailEnergy = mBlNetworkDataParse
                                        .BLSP2GetDayEnergyResultParse(sendDataResultInfo.data);
                                initView(manageDevice, blsp2DetailEnergy);
                            } else {
                                CommonUnit.toastShow(
                                        EnergyTodayActivity.this,
                                        ErrCodeParseUnit.parser(
                                                EnergyTodayActivity.this,
                                                sendDataResultInfo
                                                        .getResultCode()));
                            }
                        } else {
                            CommonUnit.toastShow(EnergyTodayActivity.this,
                                    R.string.err_network);
                        }
                    }
                });
    }

    private void initView(final ManageDevice manageDevice,
            BLSP2DetailEnergy blsp2DetailEnergy) {
        // A null parse result draws nothing and leaves the earlier texts in place.
        if (blsp2DetailEnergy != null) {
            float currentEnergy = 0;
            ArrayList<Float> mTodayDataList = new ArrayList<Float>();
            float currentOnTimes = 0f;
            float maxValue = -1;
            float minValue = Float.MAX_VALUE;

            // each of the 48 half-hour points averages six 5-minute samples
            for (int i = 0; i < 48; i++) {
                int[] tmpEnergy = new int[6];
                // Copies samples i*6 through i*6+5, so the energy array must hold at least 288
                // entries.
                System.arraycopy(blsp2DetailEnergy.energy, i * 6, tmpEnergy, 0,
                        6);
                float tmpResult = 0;
                for (int q = 0; q < tmpEnergy.length; q++) {
                    // Each sample is divided by 1000 and summed; every positive sample adds 5
                    // minutes of on-time.
                    tmpResult += (tmpEnergy[q] / 1000.0f);
                    if (tmpEnergy[q] > 0) {
                        currentOnTimes += 5;
                    }
                }
                // The point value is the six-sample mean rounded to three decimals; e.g. samples
                // 1200, 1200, 0, 0, 600, 0 sum to 3.0, which averages to 0.5.
                float energy = (float) (Math
                        .round((tmpResult / 6.0f) * 1000) / 1000.0);
                currentEnergy += energy;
                mTodayDataList.add(energy);
                if (energy > maxValue) {
                    maxValue = energy;
                }
                if (energy < minValue) {
                    minValue = energy;
                }
            }

            for (int i = 0; i <= 5; i++) {
                mEnergyScales[5 - i] = String.format("%1.4s", minValue
                        + (maxValue - minValue) * (i / 5.0f));
            }
            // On-time minutes become whole hours, with halves rounded up; e.g. 150 positive
            // samples give 750 minutes, which is 12.5 and shows as 13.
            int onTimes = Math.round(currentOnTimes / 60);
            mOnTime.setText(Integer.toString(onTimes) + " "
                    + getString(R.string.hour));

            mScaleAdapter.notifyDataSetChanged();

            // The energy text is the sum of the 48 point values divided by 2000; e.g. 48 points of
            // 100 give 4800 / 2000 = 2.4, and the cost is that figure times the stored price.
            float energy = currentEnergy / 2000;
            mTVEnergy.setText(getString(R.string.format_energy_float,
                    CommonUnit.decimalFormat(energy)));
            float cost = energy * mSettingUnit.getPrice();
            mTVCost.setText(CommonUnit.decimalFormat(cost)
                    + " "
                    + getResources().getStringArray(R.array.unit_price)[mSettingUnit
                            .getPriceUnit()]);

            Line mPowerChartLine = new Line();
            mPowerChartLine.setDeviceName(manageDevice.getDeviceName());

            int hour = CommonUnit.getPhoneHour();
            int minute = CommonUnit.getPhoneMin();
            // The start minute snaps down to the half hour, and the loop adds 30 before labelling,
            // so the first point is the next half-hour mark: at 14:40 it is 15:00, and point 18
            // lands on 00:00.
            if (minute < 30) {
                minute = 0;
            } else {
                minute = 30;
            }
            int subValue = -1;
            for (int i = 0; i < mTodayDataList.size(); i++) {
                LinePoint point = new LinePoint();
                point.setX(i);
                minute += 30;
                if (minute == 60) {
                    minute = 0;
                    hour += 1;
                }
                int displayHour;
                // Starting from 23:30, hour can reach 47 after 48 steps, so subtracting 24 once
                // keeps display hours within 0 to 23.
                if (hour < 24) {
                    displayHour = hour;
                } else {
                    displayHour = hour - 24;
                }
                // subValue records the first point whose display hour is 0; e.g. index 18 in the
                // 14:40 case.
                if (displayHour == 0 && subValue == -1) {
                    subValue = i;
                }
                // Only full-hour points get a two-digit name, such as 05.
                if (minute == 0) {
                    point.setName(String.format("%02d", displayHour));
                }
                point.setY(mTodayDataList.get(i));
                mPowerChartLine.addPoint(point);
            }

            ViewGroup.LayoutParams layoutParams = mTodayLineGraph.getLayoutParams();
            // The width is fixed at 20 times 50 dp for the 48 points.
            layoutParams.width = CommonUnit.dip2px(this, 50) * 20;
            mTodayLineGraph.setLayoutParams(layoutParams);
            mTodayLineGraph.setSubValue(subValue);
            mTodayLineGraph.setLineToFill(0);
            mTodayLineGraph.addLine(mPowerChartLine);

            // Scrolls to the width minus 400 pixels, showing the right end, after a 20 ms delay
            // following the width change.
            final int tmp = layoutParams.width - 400;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mHorizontalScrollView.scrollTo(tmp, 0);
                }
            }, 20);
        }
    }
}
