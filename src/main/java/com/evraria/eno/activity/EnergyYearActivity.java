/*
 * Shows one device's energy use for the last twelve months as a scrollable line graph, with a
 * scale, totals and details for a tapped point. queryData clears the collected daily list and
 * starts a chain in querySectionData that requests sections 0 to 4 one after another, appending
 * each parsed list. After section 4 succeeds, initView runs; it draws only when exactly 365 daily
 * entries have been collected. It groups them into calendar months ending with the current month
 * and fills the graph, scale labels and totals. One progress dialog is shown when section 0 starts
 * and dismissed after section 4 or at the first failure.
 */
package com.evraria.eno.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse;
import cn.com.broadlink.blnetworkdataparse.BLSP2EnergyInfo;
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
import java.util.List;

public class EnergyYearActivity extends BaseActivity {
    private LineGraph             mLineGraph;            // 功率曲线
    private HorizontalScrollView  mHorizontalScrollView; // 滚动视图

    /**
     * Details of the last tapped point; they are cleared on resume and whenever another device is
     * chosen.
     */
    private TextView              mTVDate;               // 日期
    private TextView              mTVEnergyPoint;        // 电量
    private TextView              mTVCostPoint;          // 花费

    private TextView              mTVEnergy;             // 用电
    private TextView              mTVCost;               // 花费

    private TextView              mTVLastTag;            // 尾部标签
    private TextView              mDeviceName;           // 设备名称
    private ImageView             mSelectDevice;         // 选择设备控件
    private String[]              mDevices;              // 设备列表

    private TextView              mEnergyUnit;           // 能量单位
    private ListView              mEnergyScaleListView;  // 能量刻度
    private ArrayAdapter<String>  mScaleAdapter;         // 刻度Adapter

    private SettingUnit           mSettingUnit;          // 设置工具类
    private BLNetworkDataParse    mBlNetworkDataParse;

    private String[]              mEnergyScales;
    /**
     * Per-month totals built by initView, one BLSP2EnergyInfo per chart point.
     */
    private List<BLSP2EnergyInfo> mBLSP2EnergyInfos;

    /**
     * Daily entries gathered from all five sections; initView needs exactly 365 of them.
     */
    private List<BLSP2EnergyInfo> mListBLSP2EnergyInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.energy_year_content_layout);
        mSettingUnit = new SettingUnit(this);
        mBlNetworkDataParse = new BLNetworkDataParse();
        mListBLSP2EnergyInfo = new ArrayList<BLSP2EnergyInfo>();
        mBLSP2EnergyInfos = new ArrayList<BLSP2EnergyInfo>();
        mEnergyScales = new String[6];
        for (int i = 0; i <= 5; i++) {
            mEnergyScales[i] = new String("0");
        }
        findView();
        mDevices = new String[mDeviceList.size()];
        for (int i = 0; i < mDeviceList.size(); i++) {
            mDevices[i] = new String(mDeviceList.get(i).getDeviceName());
        }
        setListener();
        mLineGraph.setUnit("kWh");
        mTVLastTag.setText(R.string.last_12months);
    }

    @Override
    protected void onResume() {
        super.onResume();
        queryData(EnoApplaction.mControlDevice);
        mDeviceName.setText(EnoApplaction.mControlDevice.getDeviceName());
        // The point details belong to the previous graph, so they are blanked.
        mTVDate.setText("");
        mTVEnergyPoint.setText("");
        mTVCostPoint.setText("");
    }

    private void setListener() {
        mLineGraph.setOnPointClickedListener(new LineGraph.OnPointClickedListener() {
            @Override
            public void onClick(int lineIndex, int pointIndex, String date, float value) {
                // date and value come from the tapped point; cost is the value times the price,
                // rounded by decimalFormat and shown with the price unit label.
                mTVDate.setText(date);
                mTVEnergyPoint.setText(getString(R.string.format_energy_float, value));
                float cost = CommonUnit.decimalFormat(mSettingUnit.getPrice() * value);
                mTVCostPoint.setText(cost + " "
                        + getResources().getStringArray(R.array.unit_price)[mSettingUnit.getPriceUnit()]);
            }
        });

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
                                        // which indexes mDevices, which was filled from
                                        // mDeviceList in the same order.
                                        queryData(mDeviceList.get(which));
                                        mDeviceName.setText(mDevices[which]);
                                        mTVDate.setText("");
                                        mTVEnergyPoint.setText("");
                                        mTVCostPoint.setText("");
                                        dialog.dismiss();
                                    }

                                }).show();
            }
        });
    }

    private void findView() {
        mLineGraph = (LineGraph) findViewById(R.id.energy_graph);
        mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontal_scroll2);

        mTVDate = (TextView) findViewById(R.id.tv_date);
        mTVEnergyPoint = (TextView) findViewById(R.id.tv_energy_point);
        mTVCostPoint = (TextView) findViewById(R.id.tv_cost_point);

        mTVEnergy = (TextView) findViewById(R.id.tv_energy);
        mTVCost = (TextView) findViewById(R.id.tv_cost);

        mTVLastTag = (TextView) findViewById(R.id.last_tag);

        mDeviceName = (TextView) findViewById(R.id.device_name);
        mSelectDevice = (ImageView) findViewById(R.id.select_device);
        mEnergyScaleListView = (ListView) findViewById(R.id.energy_scale);
        mEnergyUnit = (TextView) findViewById(R.id.energy_unit);
        mEnergyUnit.setText("kWh");
        mScaleAdapter = new ArrayAdapter<String>(this, R.layout.energy_scale_list_item,
                mEnergyScales);
        mEnergyScaleListView.setAdapter(mScaleAdapter);
    }

    /**
     * @param mDevice 控制设备
     */
    private void queryData(final ManageDevice mDevice) {
        MyProgressDialog myProgressDialog = MyProgressDialog.createDialog(EnergyYearActivity.this);
        myProgressDialog.setMessage(R.string.querying);
        // start a fresh collection of the daily sections
        mListBLSP2EnergyInfo.clear();
        // Starts the section chain; the requests complete later through callbacks.
        querySectionData(0, myProgressDialog, mDevice);
        // Runs at once; it draws only if the list already holds 365 entries, and the chain calls
        // initView again after section 4.
        initView(mDevice);
    }

    private void initView(ManageDevice device) {
        // Any other count leaves the screen unchanged.
        if (mListBLSP2EnergyInfo.size() == 365) {
            String[] strMonths = getResources().getStringArray(R.array.month_array);
            float totalEnergy = 0, totalPeak = 0, totalValley = 0;
            int[] numberOfDays = new int[12];

            Calendar cal = Calendar.getInstance();
            int yearIndex = cal.get(Calendar.YEAR);
            int monthIndex = cal.get(Calendar.MONTH);
            // The last slot holds the days of the current month before today; for example, on the
            // 15th it is 14.
            numberOfDays[11] = cal.get(Calendar.DAY_OF_MONTH) - 1;
            Log.d("_broadlink", yearIndex + ":" + (monthIndex + 1));
            // Moves to the month after the current one, one year back; in December this becomes
            // January of the same year.
            if (monthIndex == 11) {
                monthIndex = 0;
            } else {
                yearIndex--;
                monthIndex++;
            }
            cal.set(Calendar.YEAR, yearIndex);
            cal.set(Calendar.MONTH, monthIndex);
            // Day 1 is set before getActualMaximum is read, so the month length comes from the
            // intended month whatever today's day is.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            int totalDays = numberOfDays[11];
            // Fills slots 0 to 10 with the full lengths of the eleven whole months. For example,
            // on 15 March 2024, April 2023 through February 2024 total 335 days, and adding 14
            // gives totalDays 349.
            for (int i = 0; i < 11; i++) {
                numberOfDays[i] = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                totalDays += numberOfDays[i];
                if (++monthIndex == 12) {
                    yearIndex++;
                    monthIndex = 0;
                }
                cal.set(Calendar.YEAR, yearIndex);
                cal.set(Calendar.MONTH, monthIndex);
            }
            // After eleven steps monthIndex is the current month; one more step returns it to the
            // first chart month, which labels point 0 (index 3 in the example).
            if (++monthIndex == 12) {
                yearIndex++;
                monthIndex = 0;
            }

            Line mPowerChartLine = new Line();
            mPowerChartLine.setDeviceName(device.getDeviceName());
            int subValueIndex = -1;
            float maxValue = -1, minValue = Float.MAX_VALUE;
            int validBtnCount = 12;
            // The number of oldest entries skipped so that the days used end at the list's last
            // entry; in the example, 365 - 349 = 16, so entries 16 to 364 are read.
            int calculateDays = 365 - totalDays;
            for (int i = 0; i < 12; i++) {
                float energyValue = 0;
                BLSP2EnergyInfo monthEnergy = new BLSP2EnergyInfo();
                monthEnergy.peakEnergy = 0;
                monthEnergy.lowEnergy = 0;
                monthEnergy.stanbyEnergy = 0;
                monthEnergy.onTime = 0;
                // Reads numberOfDays[i] consecutive entries, with calculateDays carrying on across
                // months.
                for (int j = 0; j < numberOfDays[i]; j++) {

                    BLSP2EnergyInfo energyInfo = mListBLSP2EnergyInfo.get(calculateDays);

                    monthEnergy.peakEnergy += energyInfo.peakEnergy;
                    monthEnergy.lowEnergy += energyInfo.lowEnergy;
                    monthEnergy.stanbyEnergy += energyInfo.stanbyEnergy;
                    monthEnergy.onTime += energyInfo.onTime;

                    // The same conversion as the daily view: (low + peak) / 100000 gives kWh.
                    energyValue += (energyInfo.lowEnergy / 100000.00f)
                            + (energyInfo.peakEnergy / 100000.00f);
                    totalEnergy += (energyInfo.lowEnergy / 100000.00f)
                            + (energyInfo.peakEnergy / 100000.00f);
                    if (energyInfo.peakEnergy != 0) {
                        Log.d("_broadlink", calculateDays + ":" + energyInfo.peakEnergy);
                    }
                    totalPeak += (energyInfo.peakEnergy / 100000.00f);
                    totalValley += (energyInfo.lowEnergy / 100000.00f);
                    calculateDays++;
                }
                mBLSP2EnergyInfos.add(monthEnergy);
                LinePoint linePoint = new LinePoint();
                linePoint.setX(i);
                linePoint.setName(strMonths[monthIndex]);
                linePoint.setY(CommonUnit.decimalFormat(energyValue));
                mPowerChartLine.addPoint(linePoint);
                if (energyValue > maxValue) {
                    maxValue = energyValue;
                }
                if (energyValue < minValue) {
                    minValue = energyValue;
                }
                // Marks the point whose month index is 0, which is passed to setSubValue later.
                if (monthIndex == 0) {
                    subValueIndex = i;
                }
                if (++monthIndex == 12) {
                    monthIndex = 0;
                }
            }

            // Six evenly spaced labels from minValue to maxValue, written in reverse so index 0
            // holds the largest; "%1.4s" keeps at most four characters.
            for (int i = 0; i <= 5; i++) {
                mEnergyScales[5 - i] = String.format("%1.4s",
                        (maxValue - minValue) * (i / 5.0f) + minValue);
            }
            mScaleAdapter.notifyDataSetChanged();

            ViewGroup.LayoutParams layoutParams = mLineGraph.getLayoutParams();
            // 50 dp per month, so twelve points give a graph 600 dp wide.
            layoutParams.width = CommonUnit.dip2px(this, 50) * (validBtnCount);
            mLineGraph.setLayoutParams(layoutParams);
            mLineGraph.setSubValue(subValueIndex);
            mLineGraph.setLineToFill(0);
            mLineGraph.addLine(mPowerChartLine);

            float totalCost = totalEnergy * mSettingUnit.getPrice();
            mTVEnergy.setText(getString(R.string.format_energy_float, totalEnergy));
            mTVCost.setText(CommonUnit.decimalFormat(totalCost) + " "
                    + getResources().getStringArray(R.array.unit_price)[mSettingUnit.getPriceUnit()]);
            // Scrolls near the right end, 400 px short of the width, 20 ms after the new width has
            // been requested.
            final int tmp = layoutParams.width - 400;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mHorizontalScrollView.scrollTo(tmp, 0);
                }
            }, 20L);
        }
    }

    /**
     * Requests one section of the yearly data. On success it either asks for the next section or,
     * after section 4, draws the chart; the chain stops at the first failure.
     */
    private void querySectionData(final int section, final MyProgressDialog myProgressDialog,
            final ManageDevice mDevice) {
        NewModuleNetUnit newModuleNetUnit = new NewModuleNetUnit();
        newModuleNetUnit.setTimeOut(5, 10);
        newModuleNetUnit.sendData(mDevice, mBlNetworkDataParse.enoGetEnergyYear(section),
                new AsyncTaskCallBack() {

                    @Override
                    public void onPreExecute() {
                        // Only the first section shows the dialog; later sections reuse the same
                        // one.
                        if (section == 0) {
                            myProgressDialog.show();
                        }
                    }

                    @Override
                    public void onPostExecute(ManageDevice device, SendDataResultInfo resultData) {
                        // Section 4 closes the dialog whatever its result.
                        if (section == 4) {
                            myProgressDialog.dismiss();
                        }
                        if (resultData != null) {
                            if (resultData.resultCode == 0) {
                                EfergyEnergyList efergyEnergyList = mBlNetworkDataParse
                                        .enoEnergyListParse(resultData.data);
                                // Appended in request order; initView relies on this when it reads
                                // the last entries as the most recent days.
                                mListBLSP2EnergyInfo.addAll(efergyEnergyList.energyList);
                                if (section == 4) {
                                    initView(device);
                                } else {
                                    querySectionData(section + 1, myProgressDialog, mDevice);
                                }
                            } else {
                                // An error ends the chain here, so the dialog is dismissed now
                                // because no later section will run.
                                myProgressDialog.dismiss();
                                CommonUnit.toastShow(
                                        EnergyYearActivity.this,
                                        ErrCodeParseUnit.parser(EnergyYearActivity.this,
                                                resultData.getResultCode()));
                            }
                        } else {
                            myProgressDialog.dismiss();
                            CommonUnit.toastShow(EnergyYearActivity.this, R.string.err_network);
                        }
                    }
                });
    }
}
