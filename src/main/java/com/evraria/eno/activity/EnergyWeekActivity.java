/*
 * Shows one device's daily energy use for the last seven days as a scrollable line graph, with a
 * six-step scale, total energy, cost and on-time. On each onResume, and on each pick from the
 * device dialog, it sends one energy query through NewModuleNetUnit. The callback parses the reply
 * and hands the list to initView, which fills the graph and text views. The scale strings live in
 * mEnergyScales, the array the list adapter was built on, so initView rewrites them in place and
 * then notifies the adapter.
 */
package com.evraria.eno.activity;

import android.app.AlertDialog;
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
import cn.com.broadlink.blnetworkdataparse.BLSP2EnergyInfo;
import cn.com.broadlink.blnetworkdataparse.BLSP2EnergyList;
import cn.com.broadlink.blnetworkdataparse.EfergyEnergyList;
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EnergyWeekActivity extends BaseActivity {
    private LineGraph           mLineGraph;            // 功率曲线
    private HorizontalScrollView mHorizontalScrollView;// 滚动视图

    private TextView            mTVEnergy;             // 用电
    private TextView            mTVCost;               // 花费

    private TextView            mTVLastTag;            // 尾部标签
    private TextView            mDeviceName;           // 设备名称
    private ImageView           mSelectDevice;         // 选择设备控件
    private String[]            mDevices;              // 设备列表

    private TextView            mEnergyUnit;           // 能量单位
    private ListView            mEnergyScaleListView;  // 能量刻度
    private ArrayAdapter<String> mScaleAdapter;         // 刻度Adapter

    private SettingUnit         mSettingUnit;          // 设置工具类
    private BLNetworkDataParse  mBlNetworkDataParse;

    /**
     * Six scale labels shared with mScaleAdapter; once initView has run, index 0 is the top row
     * and holds the largest value.
     */
    private String[]            mEnergyScales;
    /**
     * Daily entries taken from each reply and appended by initView.
     */
    private List<BLSP2EnergyInfo> mBLSP2EnergyInfos;
    private TextView            mOnTime;               // 开启时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.energy_week_content_layout);
        mSettingUnit = new SettingUnit(this);
        mBlNetworkDataParse = new BLNetworkDataParse();
        mBLSP2EnergyInfos = new ArrayList<BLSP2EnergyInfo>();
        // Every scale row starts at "0" so the list has six rows before any data arrives.
        mEnergyScales = new String[6];
        for (int i = 0; i <= 5; i++) {
            mEnergyScales[i] = new String("0");
        }
        findView();
        // Built in the same order as mDeviceList, so a row index in the dialog picks the same
        // device in both.
        mDevices = new String[mDeviceList.size()];
        for (int i = 0; i < mDeviceList.size(); i++) {
            mDevices[i] = new String(mDeviceList.get(i).getDeviceName());
        }
        setListener();
        mLineGraph.setUnit("kWh");
        mTVLastTag.setText(R.string.last_7days);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queried again on every resume, so the graph follows the current control device.
        queryData(EnoApplaction.mControlDevice);
        mDeviceName.setText(EnoApplaction.mControlDevice.getDeviceName());
    }

    private void setListener() {
        mSelectDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(v.getContext())
                        .setTitle(R.string.select_device)
                        .setSingleChoiceItems(
                                mDevices,
                                -1,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which is a row index in mDevices, which was filled from
                                        // mDeviceList in the same order.
                                        queryData(mDeviceList.get(which));
                                        mDeviceName.setText(mDevices[which]);
                                        dialog.dismiss();
                                    }

                                }).show();
            }
        });
    }

    private void findView() {
        mLineGraph = (LineGraph) findViewById(R.id.energy_graph);
        mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontal_scroll2);

        mTVEnergy = (TextView) findViewById(R.id.tv_energy);
        mTVCost = (TextView) findViewById(R.id.tv_cost);

        mTVLastTag = (TextView) findViewById(R.id.last_tag);

        mDeviceName = (TextView) findViewById(R.id.device_name);
        mSelectDevice = (ImageView) findViewById(R.id.select_device);
        mEnergyScaleListView = (ListView) findViewById(R.id.energy_scale);
        mEnergyUnit = (TextView) findViewById(R.id.energy_unit);
        mEnergyUnit.setText("kWh");
        mOnTime = (TextView) findViewById(R.id.tv_on_time);
        mScaleAdapter = new ArrayAdapter<String>(this, R.layout.energy_scale_list_item,
                mEnergyScales);
        mEnergyScaleListView.setAdapter(mScaleAdapter);
    }

    /**
     * @param mDevice 控制设备
     */
    private void queryData(final ManageDevice mDevice) {
        NewModuleNetUnit newModuleNetUnit = new NewModuleNetUnit();
        newModuleNetUnit.setTimeOut(5, 10);
        // Only section 4 of the yearly energy query is requested here; initView uses the last
        // seven entries of its list.
        newModuleNetUnit.sendData(mDevice, mBlNetworkDataParse.enoGetEnergyYear(4),
                new AsyncTaskCallBack() {
                    MyProgressDialog myProgressDialog;

                    @Override
                    public void onPreExecute() {
                        // The dialog is created when the request starts and kept in this field so
                        // onPostExecute can dismiss it.
                        myProgressDialog = MyProgressDialog.createDialog(EnergyWeekActivity.this);
                        myProgressDialog.setMessage(R.string.querying);
                        myProgressDialog.show();
                    }

                    @Override
                    public void onPostExecute(ManageDevice device, SendDataResultInfo resultData) {
                        // Dismissed before any branch, so it closes on success, on an error code
                        // and on a null result.
                        myProgressDialog.dismiss();
                        // A null result is shown as a network error, and a nonzero resultCode
                        // becomes a message from ErrCodeParseUnit; only code 0 is parsed and
                        // drawn.
                        if (resultData != null) {
                            if (resultData.resultCode == 0) {
                                EfergyEnergyList efergyEnergyList = mBlNetworkDataParse
                                        .enoEnergyListParse(resultData.data);
                                initView(device, efergyEnergyList);
                            } else {
                                CommonUnit.toastShow(
                                        EnergyWeekActivity.this,
                                        ErrCodeParseUnit.parser(EnergyWeekActivity.this,
                                                resultData.getResultCode()));
                            }
                        } else {
                            CommonUnit.toastShow(EnergyWeekActivity.this, R.string.err_network);
                        }
                    }
                });
    }

    private void initView(ManageDevice device, BLSP2EnergyList blsp2EnergyList) {
        // A list of any other length leaves the screen unchanged.
        if (blsp2EnergyList.energyList.size() == 65) {
            String[] strWeeks = getResources().getStringArray(R.array.week_array);
            int x = 0;
            float energyValue;
            float totalEnergy = 0, totalPeak = 0, totalValley = 0, totalStandby = 0;

            int weekIndex;
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // DAY_OF_WEEK runs from 1 to 7, so weekIndex runs from 0 to 6 and indexes week_array.
            // The first point is labelled with today's index; for example, on a Wednesday (4) the
            // labels use indexes 3, 4, 5, 6, 0, 1, 2.
            weekIndex = cal.get(Calendar.DAY_OF_WEEK) - 1;
            Line mPowerChartLine = new Line();
            mPowerChartLine.setDeviceName(device.getDeviceName());
            int subValueIndex = -1;
            // Any real reading replaces these start values of -1 for the maximum and
            // Float.MAX_VALUE for the minimum.
            float maxValue = -1, minValue = Float.MAX_VALUE;
            int validBtnCount = 7;
            float time = 0;
            // the last seven daily entries
            for (int i = 58; i < 65; i++) {
                BLSP2EnergyInfo energyInfo = blsp2EnergyList.energyList.get(i);
                mBLSP2EnergyInfos.add(energyInfo);
                // Daily energy is low plus peak, each divided by 100000; for example, lowEnergy
                // 250000 and peakEnergy 50000 give 2.5 + 0.5 = 3.0 kWh.
                energyValue = (energyInfo.lowEnergy / 100000.00f)
                        + (energyInfo.peakEnergy / 100000.00f);
                time += energyInfo.onTime;
                LinePoint linePoint = new LinePoint();
                linePoint.setX(x);
                linePoint.setName(strWeeks[weekIndex]);
                linePoint.setY(CommonUnit.decimalFormat(energyValue));
                mPowerChartLine.addPoint(linePoint);
                if (energyValue > maxValue) {
                    maxValue = energyValue;
                }
                if (energyValue < minValue) {
                    minValue = energyValue;
                }
                // Records the x position of the day with weekIndex 1, which is passed to
                // setSubValue later.
                if (weekIndex == 1) {
                    subValueIndex = x;
                }
                // Wraps 6 back to 0 so the labels cycle through the week array.
                if (++weekIndex == 7) {
                    weekIndex = 0;
                }
                x++;
                totalEnergy += energyValue;
                totalPeak += (energyInfo.peakEnergy / 100000.00f);
                totalValley += (energyInfo.lowEnergy / 100000.00f);
                totalStandby += (energyInfo.stanbyEnergy / 100000.00f);
            }
            // The summed onTime is divided by 60 and rounded to a whole number; for example, 150
            // gives 2.5, which Math.round makes 3.
            mOnTime.setText(String.valueOf(Math.round(time / 60)) + " " + getString(R.string.hour));

            // Six evenly spaced labels from minValue to maxValue, written in reverse so the
            // largest comes first. With min 0.5 and max 3.0, index 5 is 0.5, index 4 is 1.0 and
            // index 0 is 3.0; "%1.4s" cuts each float's text to at most four characters.
            for (int i = 0; i <= 5; i++) {
                mEnergyScales[5 - i] = String.format("%1.4s",
                        (maxValue - minValue) * (i / 5.0f) + minValue);
            }
            mScaleAdapter.notifyDataSetChanged();

            ViewGroup.LayoutParams layoutParams = mLineGraph.getLayoutParams();
            // 50 dp per day, so the seven points give a graph 350 dp wide.
            layoutParams.width = CommonUnit.dip2px(this, 50) * (validBtnCount);
            mLineGraph.setLayoutParams(layoutParams);

            mLineGraph.setSubValue(subValueIndex);
            mLineGraph.setLineToFill(0);
            mLineGraph.addLine(mPowerChartLine);

            // Cost is the total kWh times the price from settings, shown with the unit label that
            // unit_price holds at the saved price unit index.
            float totalCost = totalEnergy * mSettingUnit.getPrice();
            mTVEnergy.setText(getString(R.string.format_energy_float, totalEnergy));
            mTVCost.setText(CommonUnit.decimalFormat(totalCost) + " "
                    + getResources().getStringArray(R.array.unit_price)[mSettingUnit.getPriceUnit()]);
            // Scrolls to the graph's right end less 400 px, 20 ms later on a Handler rather than
            // at once, after the new width has been requested.
            final int tmp = layoutParams.width - 400;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mHorizontalScrollView.scrollTo(tmp, 0);
                }
            }, 20L);
        }
    }
}
