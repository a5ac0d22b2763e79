/*
 * Shows a device's energy use over 30 days as a scrollable line chart. onCreate binds the views, a
 * six-row axis scale list and the device-name array. onResume and the device picker both call
 * queryData, which sends a request and, on a zero result code, parses the reply and hands it to
 * initView. initView plots 30 daily points, fills the scale, the total and the cost, then scrolls
 * the chart to its right end. Tapping a point shows that day's label, energy and cost, using the
 * mXValues labels that initView stores in point order.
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
import java.util.List;

public class EnergyMonthActivity extends BaseActivity {
    private LineGraph mLineGraph;
    private BLNetworkDataParse mBlNetworkDataParse;
    private HorizontalScrollView mHorizontalScrollView;
    private TextView mTVDate;
    private TextView mTVEnergyPoint;
    private TextView mTVCostPoint;
    private TextView mTVEnergy;
    private TextView mTVCost;
    private ListView mEnergyScaleListView;
    private TextView mDeviceName;
    private ImageView mSelectDevice;
    /**
     * Names from mDeviceList in the same order, so a position chosen in the picker dialog maps
     * straight to the matching device.
     */
    private String[] mDevices;
    /**
     * One label per plotted day, indexed like the chart's points; read by the point-click
     * listener.
     */
    private String[] mXValues;
    /**
     * Six axis labels backing mScaleAdapter, with index 0 the top (largest) row; the array object
     * is kept and rewritten in place so notifyDataSetChanged shows the new values.
     */
    private String[] mEnergyScales;
    private ArrayAdapter<String> mScaleAdapter;
    private TextView mEnergyUnit;
    private TextView mTVLastTag;
    private List<BLSP2EnergyInfo> mBLSP2EnergyInfos;
    private SettingUnit mSettingUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.energy_month_content_layout);
        mSettingUnit = new SettingUnit(this);
        mBlNetworkDataParse = new BLNetworkDataParse();
        mBLSP2EnergyInfos = new ArrayList<BLSP2EnergyInfo>();
        // Every scale row starts as "0", so the list shows six rows before any data arrives;
        // findView binds this same array to the adapter, so it must exist before findView runs.
        mEnergyScales = new String[6];
        for (int i = 0; i <= 5; i++) {
            mEnergyScales[i] = new String("0");
        }
        findView();

        // Built once here from mDeviceList; the picker relies on this array and mDeviceList
        // sharing one order.
        mDevices = new String[mDeviceList.size()];
        for (int i = 0; i < mDeviceList.size(); i++) {
            mDevices[i] = new String(mDeviceList.get(i).getDeviceName());
        }

        setListener();

        mLineGraph.setUnit("kWh");
        mTVLastTag.setText(R.string.last_30days);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen returns, data is queried again for the device in
        // EnoApplaction.mControlDevice, and the per-point readout is cleared because it described
        // a point of the earlier chart.
        queryData(EnoApplaction.mControlDevice);
        mDeviceName.setText(EnoApplaction.mControlDevice.getDeviceName());
        mTVDate.setText("");
        mTVEnergyPoint.setText("");
        mTVCostPoint.setText("");
    }
    private void setListener() {
        mLineGraph
                .setOnPointClickedListener(new LineGraph.OnPointClickedListener() {
                    @Override
                    public void onClick(int lineIndex, int pointIndex,
                            String xValue, float yValue) {
                        // pointIndex equals the x index set in initView, so it selects the
                        // matching day label in mXValues.
                        mTVDate.setText(mXValues[pointIndex]);
                        mTVEnergyPoint.setText(getString(
                                R.string.format_energy_float, yValue));
                        // Cost is energy times the stored price; e.g. 2.5 at a price of 0.2 gives
                        // 0.5, followed by a space and the unit string at index getPriceUnit in
                        // R.array.unit_price.
                        float cost = yValue * mSettingUnit.getPrice();
                        mTVCostPoint.setText(CommonUnit.decimalFormat(cost)
                                + " "
                                + getResources().getStringArray(
                                        R.array.unit_price)[mSettingUnit
                                        .getPriceUnit()]);
                    }
                });
        mSelectDevice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // Lists mDevices with nothing preselected (-1); the tapped position indexes both
                // mDeviceList and mDevices.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.select_device)
                        .setSingleChoiceItems(mDevices, -1,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // Queries the picked device without changing
                                        // EnoApplaction.mControlDevice, so the next onResume
                                        // queries the stored control device again.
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

        // The adapter wraps mEnergyScales itself, which initView later overwrites in place.
        mScaleAdapter = new ArrayAdapter<String>(this,
                R.layout.energy_scale_list_item, mEnergyScales);
        mEnergyScaleListView.setAdapter(mScaleAdapter);
    }

    private void queryData(final ManageDevice manageDevice) {
        NewModuleNetUnit newModuleNetUnit = new NewModuleNetUnit();
        newModuleNetUnit.setTimeOut(5, 10);
        // The callback's onPreExecute shows a progress dialog; onPostExecute dismisses it first
        // and then branches. A null result gives a network-error toast, a nonzero resultCode gives
        // the message ErrCodeParseUnit maps it to, and zero parses the reply and passes it to
        // initView.
        newModuleNetUnit.sendData(manageDevice,
                mBlNetworkDataParse.enoGetEnergyYear(4),
                new AsyncTaskCallBack() {
                    MyProgressDialog myProgressDialog;

                    @Override
                    public void onPreExecute() {
                        myProgressDialog = MyProgressDialog
                                .createDialog(EnergyMonthActivity.this);
                        myProgressDialog.setMessage(R.string.querying);
                        myProgressDialog.show();
                    }

                    @Override
                    public void onPostExecute(ManageDevice manageDevice,
                            SendDataResultInfo sendResult) {
                        myProgressDialog.dismiss();
                        if (sendResult != null) {
                            if (sendResult.resultCode == 0) {
                                // The parsed EfergyEnergyList is passed where initView takes a
                                // BLSP2EnergyList, so it must be that type or a subtype.
                                EfergyEnergyList efergyEnergyList = mBlNetworkDataParse
                                        .enoEnergyListParse(sendResult.data);
                                initView(manageDevice, efergyEnergyList);
                            } else {
                                CommonUnit.toastShow(EnergyMonthActivity.this,
                                        ErrCodeParseUnit
                                                .parser(EnergyMonthActivity.this,
                                                        sendResult
                                                                .getResultCode()));
                            }
                        } else {
                            CommonUnit.toastShow(EnergyMonthActivity.this,
                                    R.string.err_network);
                        }
                    }
                });
    }

    private void initView(final ManageDevice manageDevice,
            BLSP2EnergyList energyList) {
        // Only a list of exactly 65 entries is drawn; any other size leaves the chart, the scale
        // and the totals as they were, with no message.
        if (energyList.energyList.size() == 65) {
            float currentEnergy = 0;
            float currentPeak = 0;
            float currentValley = 0;
            float currentStandby = 0;

            Calendar mCalendar = Calendar.getInstance();
            // The calendar starts 30 days back and moves one day forward per point, so the 30
            // points are labelled from today minus 30 through yesterday.
            mCalendar.add(Calendar.DATE, -30);
            Line mPowerChartLine = new Line();
            mPowerChartLine.setDeviceName(manageDevice.getDeviceName());

            int xIndex = 0;
            float maxValue = -1;
            float minValue = Float.MAX_VALUE;
            // subValue stays -1 unless a plotted day is the first of a month.
            int subValue = -1;
            mXValues = new String[30];
            // the last 30 entries of the list are the last 30 days
            for (int i = 35; i < 65; i++, xIndex++) {
                BLSP2EnergyInfo energyInfo = energyList.energyList.get(i);
                mBLSP2EnergyInfos.add(energyInfo);
                // A day's total is its low plus peak value, each divided by 100000; e.g. 150000
                // and 100000 give 1.5 + 1.0 = 2.5.
                float allEnergy = energyInfo.lowEnergy / 100000.0f
                        + energyInfo.peakEnergy / 100000.0f;
                LinePoint point = new LinePoint();
                point.setX(xIndex);
                // Only even-numbered days get an axis name, while mXValues keeps a label for every
                // day for the tap readout.
                if (mCalendar.get(Calendar.DATE) % 2 == 0) {
                    point.setName(getString(R.string.unit_day,
                            mCalendar.get(Calendar.DATE)));
                }
                mXValues[xIndex] = new String(getString(R.string.unit_day,
                        mCalendar.get(Calendar.DATE)));
                point.setY(CommonUnit.decimalFormat(allEnergy));
                mPowerChartLine.addPoint(point);

                if (allEnergy > maxValue) {
                    maxValue = allEnergy;
                }
                if (allEnergy < minValue) {
                    minValue = allEnergy;
                }
                // There is no early exit here, so if two month starts fall in the window, as can
                // happen around February, the later index wins.
                if (mCalendar.get(Calendar.DATE) == 1) {
                    subValue = xIndex;
                }

                currentEnergy += allEnergy;
                currentPeak += energyInfo.peakEnergy / 100000.0f;
                currentValley += energyInfo.lowEnergy / 100000.0f;
                currentStandby += energyInfo.stanbyEnergy / 100000.0f;

                mCalendar.add(Calendar.DATE, 1);
            }
            for (int i = 0; i <= 5; i++) {
                // Index 5-i puts the minimum on the bottom row and the maximum on the top row.
                // %1.4s keeps at most the first four characters of the float's text: min 0 and max
                // 2.5 give 2.5, 2.0, 1.5, 1.0, 0.5, 0.0 from the top, and 1.23456 would show as
                // 1.23.
                mEnergyScales[5 - i] = String.format("%1.4s", minValue
                        + (maxValue - minValue) * (i / 5.0f));
            }
            mScaleAdapter.notifyDataSetChanged();

            ViewGroup.LayoutParams layoutParams = mLineGraph.getLayoutParams();
            // The width is fixed at 15 times 50 dp, whatever the number of points.
            layoutParams.width = CommonUnit.dip2px(this, 50) * 15;
            mLineGraph.setLayoutParams(layoutParams);
            // Passes the index of the month-start day, or -1, to the graph.
            mLineGraph.setSubValue(subValue);
            mLineGraph.setLineToFill(0);
            mLineGraph.addLine(mPowerChartLine);

            // The total cost uses the summed daily energy times the stored price, the same rule as
            // the per-point readout.
            float cost = currentEnergy * mSettingUnit.getPrice();

            mTVEnergy.setText(getString(R.string.format_energy_float,
                    currentEnergy));

            mTVCost.setText(CommonUnit.decimalFormat(cost)
                    + getResources().getStringArray(R.array.unit_price)[mSettingUnit
                            .getPriceUnit()]);

            // The scroll target is the chart width minus 400 pixels, which brings the right end
            // (the most recent days) into view. It is posted with a 20 ms delay instead of running
            // at once, after the width change above has been requested.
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
