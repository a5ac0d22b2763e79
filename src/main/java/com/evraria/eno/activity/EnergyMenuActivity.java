/*
 * Shows a device's energy use in one of two layouts, chosen by screen orientation when the
 * activity is created. In portrait, five menu buttons each start a sub-activity through the local
 * activity manager, and that sub-activity's window becomes the only child of a ViewFlipper. In any
 * other orientation, a scrollable line graph compares up to six ticked devices over one day, seven
 * days or thirty days. For each ticked device it sends a network query, parses the reply and adds
 * one line to the graph. The shared fields mMaxValue and mMinValue are reset before each round of
 * queries and widened by every reply. The six Y-axis labels are then rebuilt from them in kWh or
 * in price, depending on mUnitType.
 */
package com.evraria.eno.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse;
import cn.com.broadlink.blnetworkdataparse.BLSP2DetailEnergy;
import cn.com.broadlink.blnetworkdataparse.BLSP2EnergyInfo;
import cn.com.broadlink.blnetworkdataparse.BLSP2EnergyList;
import cn.com.broadlink.blnetworkdataparse.EfergyEnergyList;
import cn.com.broadlink.blnetworkunit.SendDataResultInfo;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.evraria.eno.common.CommonUnit;
import com.evraria.eno.common.Constants;
import com.evraria.eno.common.SettingUnit;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.net.data.AsyncTaskCallBack;
import com.evraria.eno.net.data.ErrCodeParseUnit;
import com.evraria.eno.net.data.NewModuleNetUnit;
import com.evraria.eno.view.Line;
import com.evraria.eno.view.LineGraph;
import com.evraria.eno.view.LinePoint;
import com.evraria.eno.view.MyProgressDialog;
import com.evraria.eno.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EnergyMenuActivity extends TitleActivity {
    /* real_time */
    private TextView mRealTimeButton;
    /**
     * These menu buttons, like mRealTimeButton, are bound only by findView in portrait, so they
     * stay null in the landscape layout.
     */
    private TextView mEnergyTodayButton;
    private TextView mEnergyWeeksButton;
    private TextView mEnergyMonthButton;
    private TextView mEnergyYearButton;

    /**
     * Holds at most one child, because switchActivity removes all views before adding the new
     * sub-activity window.
     */
    private ViewFlipper mBoadyFlipper;
    /**
     * Holds the Constants.ENERGY_* value of the sub-screen now shown; the click handlers compare
     * against it so the current screen is not restarted.
     */
    private int mSelectEnergyTag = Constants.ENERGY_TODAY;

    /* 1天 */
    private RadioButton mDayTab;
    /* 7天 */
    private RadioButton mWeekTab;
    /* 30天 */
    private RadioButton mMonthTab;
    /* 设备选择 */
    private TextView mAddTab;
    /* 单位选择 */
    private TextView mUnitTab;

    /**
     * In landscape, each queried device adds one line here, and initDayView, initWeekView and
     * initMonthView resize its width to the number of points.
     */
    private LineGraph mShowGraph;
    private ListView mEnergyScaleListView;
    private ArrayAdapter<String> mScaleAdapter;
    /**
     * Six Y-axis labels backing mScaleAdapter, with index 0 the top (maximum) and index 5 the
     * bottom (minimum).
     */
    private String[] mEnergyScales;

    private BLNetworkDataParse mBlNetworkDataParse;
    /**
     * The range is always kept in kWh, even when prices are shown; updateUnitValue multiplies the
     * labels by the price in price mode.
     */
    private float mMaxValue;
    private float mMinValue; // Y轴最小值
    /**
     * Only the values 0 and 1 are used; the unit tab alternates between them.
     */
    private int mUnitType; // 显示kWh，或价格
    private TextView mEnergyUnit;
    private HorizontalScrollView mHorizontalScrollView;
    /**
     * Parallel to mAllDevices: entry i says whether device i is drawn.
     */
    private boolean[] checkedItems;
    private RadioGroup mPeriodTabs;
    private ArrayList<ManageDevice> mAllDevices;
    private SettingUnit mSettingUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.energy_menu_layout);
        setTitle(R.string.energy_info);
        setBackVisible();
        Configuration cfg = getResources().getConfiguration();
        // Any orientation other than portrait builds the graph screen and returns, so findView and
        // setListener never run there.
        if (cfg.orientation != Configuration.ORIENTATION_PORTRAIT) {
            mBlNetworkDataParse = new BLNetworkDataParse();
            // Starts the six labels at "0" so the adapter has text to show before any data
            // arrives.
            mEnergyScales = new String[6];
            for (int i = 0; i <= 5; i++) {
                mEnergyScales[i] = new String("0");
            }
            mSettingUnit = new SettingUnit(this);
            // 初始化选中哪些设备
            checkedItems = new boolean[EnoApplaction.allDeviceList.size()];
            for (int i = 0; i < EnoApplaction.allDeviceList.size(); i++) {
                if (EnoApplaction.mControlDevice.getDeviceMac().equalsIgnoreCase(
                        EnoApplaction.allDeviceList.get(i).getDeviceMac())) {
                    checkedItems[i] = true;
                } else {
                    checkedItems[i] = false;
                }
            }
            // A separate list keeps device indices aligned with checkedItems even if the
            // application-wide list changes later.
            mAllDevices = new ArrayList<ManageDevice>();
            mAllDevices.addAll(EnoApplaction.allDeviceList);
            // Views must be bound before setLandListener and updateUnitValue use them.
            findLandView();
            setLandListener();
            mUnitTab.setText(getResources().getStringArray(R.array.unit_price)[mSettingUnit
                    .getPriceUnit()] + "/" + "kWh");
            mMaxValue = 0;
            mMinValue = 0;
            mUnitType = 0; // 显示kWh
            // With the range 0..0, every label becomes "0.0".
            updateUnitValue(false);

            // Needs to run after setLandListener, and it queries only if the day tab was not
            // already checked, because the listener fires only on a change.
            mDayTab.setChecked(true); // 在上面的 onCheckedChanged方法会更新数据

            return;
        }
        findView();
        setListener();
        // Portrait opens the real-time sub-screen first, which also sets mSelectEnergyTag and
        // highlights its button.
        toMenuActivity(Constants.ENERGY_REAL_TIME);
    }

    private void findView() {
        mRealTimeButton = (TextView) findViewById(R.id.real_time);
        mEnergyTodayButton = (TextView) findViewById(R.id.twenty_four_hour);
        mEnergyWeeksButton = (TextView) findViewById(R.id.week);
        mEnergyMonthButton = (TextView) findViewById(R.id.month);
        mEnergyYearButton = (TextView) findViewById(R.id.year);

        mBoadyFlipper = (ViewFlipper) findViewById(R.id.energy_boady);
    }

    private void findLandView() {
        /* 1天 */
        mDayTab = (RadioButton) findViewById(R.id.tab_day);
        /* 7天 */
        mWeekTab = (RadioButton) findViewById(R.id.tab_week);
        /* 30天 */
        mMonthTab = (RadioButton) findViewById(R.id.tab_month);
        mPeriodTabs = (RadioGroup) findViewById(R.id.period_tabs);
        /* 添加设备 */
        mAddTab = (TextView) findViewById(R.id.tab_add);
        /* 单位 */
        mUnitTab = (TextView) findViewById(R.id.tab_unit);
        /* 图像 */
        mShowGraph = (LineGraph) findViewById(R.id.show_graph);
        mEnergyScaleListView = (ListView) findViewById(R.id.energy_scale);
        mEnergyUnit = (TextView) findViewById(R.id.energy_unit); // y轴的单位

        // The adapter wraps mEnergyScales itself, so updateUnitValue writes into the array and
        // then calls notifyDataSetChanged to refresh the list.
        mScaleAdapter = new ArrayAdapter<String>(this, R.layout.energy_scale_list_item2, mEnergyScales);
        mEnergyScaleListView.setAdapter(mScaleAdapter);

        mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontal_scroll_land);
    }

    private void setListener() {
        // Opens SetElectricityRateActivity from the title bar's right button in portrait.
        setRightButtonClickListener(R.drawable.set_selector, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                final Intent intent = new Intent();
                intent.setClass(EnergyMenuActivity.this, SetElectricityRateActivity.class);
                startActivity(intent);
            }
        });
        mRealTimeButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Skips the restart when this sub-screen is already shown; the four handlers below
                // follow the same rule.
                if (mSelectEnergyTag != Constants.ENERGY_REAL_TIME) {
                    toMenuActivity(Constants.ENERGY_REAL_TIME);
                }
            }
        });

        mEnergyTodayButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mSelectEnergyTag != Constants.ENERGY_TODAY) {
                    toMenuActivity(Constants.ENERGY_TODAY);
                }
            }
        });

        mEnergyWeeksButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mSelectEnergyTag != Constants.ENERGY_WEEK) {
                    toMenuActivity(Constants.ENERGY_WEEK);
                }
            }
        });

        mEnergyMonthButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mSelectEnergyTag != Constants.ENERGY_MONTH) {
                    toMenuActivity(Constants.ENERGY_MONTH);
                }
            }
        });

        mEnergyYearButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mSelectEnergyTag != Constants.ENERGY_YEAR) {
                    toMenuActivity(Constants.ENERGY_YEAR);
                }
            }
        });
    }

    private void setLandListener() {
        // The RadioGroup also fires for the tab being unchecked, with isChecked false; only the
        // newly checked tab acts.
        mDayTab.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Clears old lines and the range before the new queries, so the replies
                    // rebuild both from scratch.
                    mShowGraph.removeAllLines();
                    mMaxValue = 0;
                    mMinValue = 0;
                    updateUnitValue(false);
                    // Each ticked device gets its own asynchronous query, and lines appear in the
                    // order the replies arrive.
                    for (int i = 0; i < checkedItems.length; i++) {
                        if (checkedItems[i]) {
                            queryData(mAllDevices.get(i), 0); // 查询今天
                        }
                    }
                }
            }
        });
        // Same reset-and-query steps as the day tab, using query type 1.
        mWeekTab.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mShowGraph.removeAllLines();
                    mMaxValue = 0;
                    mMinValue = 0;
                    updateUnitValue(false);
                    for (int i = 0; i < checkedItems.length; i++) {
                        if (checkedItems[i]) {
                            queryData(mAllDevices.get(i), 1); // 查询7天
                        }
                    }
                }
            }
        });
        // Same reset-and-query steps as the day tab, using query type 2.
        mMonthTab.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mShowGraph.removeAllLines();
                    mMaxValue = 0;
                    mMinValue = 0;
                    updateUnitValue(false);
                    for (int i = 0; i < checkedItems.length; i++) {
                        if (checkedItems[i]) {
                            queryData(mAllDevices.get(i), 2); // 查询30天
                        }
                    }
                }
            }
        });
        mAddTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dialog rows follow mAllDevices order, so row i matches ticks[i] and
                // checkedItems[i].
                final String[] list = new String[mAllDevices.size()];
                for (int i = 0; i < mAllDevices.size(); i++) {
                    list[i] = new String(mAllDevices.get(i).getDeviceName());
                }
                if (list.length == 0) { // 没有设备
                    return;
                }
                // The dialog ticks a copy, so Cancel leaves the drawn selection as it was.
                final boolean[] ticks = checkedItems.clone();
                new AlertDialog.Builder(v.getContext()).setTitle(R.string.select_device)
                        .setMultiChoiceItems(list, ticks, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            }
                        }).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int flag = -1;
                                // Repeats the query type of the currently checked period tab; flag
                                // stays -1 if none of the three ids matches.
                                switch (mPeriodTabs.getCheckedRadioButtonId()) {
                                case R.id.tab_day:
                                    flag = 0;
                                    break;
                                case R.id.tab_week:
                                    flag = 1;
                                    break;
                                case R.id.tab_month:
                                    flag = 2;
                                    break;
                                }

                                // For example, ticking seven devices gives checkedNumber 7, which
                                // takes the toast branch below.
                                int checkedNumber = 0;
                                for (int i = 0; i < ticks.length; i++) {
                                    if (ticks[i]) {
                                        checkedNumber++;
                                    }
                                }
                                // The ticks are taken and queried only when six or fewer devices
                                // are ticked. Otherwise a toast is shown and the graph and ticks
                                // stay as they were.
                                if (checkedNumber <= 6) {
                                    // The dialog's ticked copy becomes the live selection only
                                    // after it passes the limit.
                                    checkedItems = ticks;
                                    mShowGraph.removeAllLines();
                                    mMaxValue = 0;
                                    mMinValue = 0;
                                    updateUnitValue(false);
                                    for (int i = 0; i < checkedItems.length; i++) {
                                        if (checkedItems[i]) {
                                            queryData(mAllDevices.get(i), flag); // 根据选择项进行查询
                                        }
                                    }
                                    dialog.dismiss();
                                } else {
                                    Toast.makeText(EnergyMenuActivity.this, R.string.select_too_much, Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }).setNegativeButton("Cancel", null).show();
            }
        });
        mUnitTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alternates 0 → 1 → 0; the call below converts the points already drawn.
                mUnitType = (++mUnitType) % 2;
                updateUnitValue(true);
            }
        });
    }

    /**
     * Sets the unit text on the axis and graph, converts drawn points when changeTipValue is true,
     * and rebuilds the six labels from mMaxValue and mMinValue. Callers pass false after resetting
     * or widening the range, and true only after toggling the unit.
     */
    private void updateUnitValue(boolean changeTipValue) {
        switch (mUnitType) {
        case 0: {
            mEnergyUnit.setText("kWh");
            mShowGraph.setUnit("kWh");
            // Points are stored in price units while in price mode, so switching back divides by
            // the price. With a price of 0.5, a point of 1.0 returns to 2 kWh.
            if (changeTipValue) {
                ArrayList<Line> lines = mShowGraph.getLines();
                if (lines != null) {
                    for (int i = 0; i < lines.size(); i++) {
                        ArrayList<LinePoint> linePoints = lines.get(i).getPoints();
                        for (int j = 0; j < linePoints.size(); j++) {
                            linePoints.get(j).setY(linePoints.get(j).getY() / mSettingUnit.getPrice());
                        }

                    }
                }
            }
            mShowGraph.postInvalidate(); // 修改line的数据没有刷新，需要手动刷新
            // Label i is min + (max − min) × i/5, stored at index 5 − i, and "%1.4s" keeps the
            // first four characters of the float's text. With min 0 and max 1.2345, index 0 shows
            // "1.23" and index 4 shows "0.24".
            for (int i = 0; i <= 5; i++) {
                mEnergyScales[5 - i] = new String(String.format("%1.4s", mMinValue + (mMaxValue - mMinValue)
                        * ((float) i / 5)));
            }
            mScaleAdapter.notifyDataSetChanged();
        }
            break;
        case 1: {
            // The price unit text is the unit_price entry selected by the saved price unit
            // setting.
            mEnergyUnit.setText(getResources().getStringArray(R.array.unit_price)[mSettingUnit.getPriceUnit()]);
            mShowGraph.setUnit(getResources().getStringArray(R.array.unit_price)[mSettingUnit.getPriceUnit()]);

            if (changeTipValue) {
                ArrayList<Line> lines = mShowGraph.getLines();
                if (lines != null) {
                    for (int i = 0; i < lines.size(); i++) {
                        ArrayList<LinePoint> linePoints = lines.get(i).getPoints();
                        for (int j = 0; j < linePoints.size(); j++) {
                            // Converts kWh points to prices. With a price of 0.5, a 2 kWh point
                            // becomes 1.0.
                            linePoints.get(j).setY(linePoints.get(j).getY() * mSettingUnit.getPrice());
                        }

                    }
                }
            }
            mShowGraph.postInvalidate(); // 修改line的数据没有刷新，需要手动刷新
            for (int i = 0; i <= 5; i++) {
                // The range stays in kWh, so each label is scaled by the price here. With max 2
                // and price 0.5, the top label is "1.0".
                mEnergyScales[5 - i] = String.format("%1.4s",
                        (mMinValue + (mMaxValue - mMinValue) * ((float) i / 5)) * mSettingUnit.getPrice());
            }
            mScaleAdapter.notifyDataSetChanged();
        }
            break;
        }
    }

    /**
     * Maps a Constants.ENERGY_* value to its sub-activity class; any other value does nothing.
     */
    private void toMenuActivity(int selectMenu) {
        final Intent intent = new Intent();

        switch (selectMenu) {
        case Constants.ENERGY_REAL_TIME:
            intent.setClass(this, RealTimeActivity.class);
            switchActivity(intent, selectMenu);
            break;
        case Constants.ENERGY_TODAY:
            intent.setClass(this, EnergyTodayActivity.class);
            switchActivity(intent, selectMenu);
            break;
        case Constants.ENERGY_WEEK:
            intent.setClass(this, EnergyWeekActivity.class);
            switchActivity(intent, selectMenu);
            break;
        case Constants.ENERGY_MONTH:
            intent.setClass(this, EnergyMonthActivity.class);
            switchActivity(intent, selectMenu);
            break;
        case Constants.ENERGY_YEAR:
            intent.setClass(this, EnergyYearActivity.class);
            switchActivity(intent, selectMenu);
            break;
        default:
            break;
        }

    }

    private void switchActivity(Intent intent, int selectMenu) {
        // The tag is the index used by toMenuActivity and setSelectedMenu. It starts at
        // ENERGY_TODAY, but onCreate's toMenuActivity sets it to ENERGY_REAL_TIME before any click.
        if (mSelectEnergyTag != selectMenu) {
            mSelectEnergyTag = selectMenu;
        }
        setSelectedMenu(mSelectEnergyTag);

        // The sub-activity id is the menu value as text, so each menu has its own id with the
        // local activity manager, and its window's decor view is what gets shown.
        final View view = getLocalActivityManager().startActivity(String.valueOf(selectMenu), intent).getDecorView();
        // Clearing first keeps the flipper at one child, so showNext stays on the view just added.
        mBoadyFlipper.removeAllViews();
        mBoadyFlipper.addView(view);
        mBoadyFlipper.showNext();
    }

    /**
     * Highlights only the button matching selectMenu and clears the background of the other four.
     */
    private void setSelectedMenu(int selectMenu) {
        if (selectMenu == Constants.ENERGY_REAL_TIME) {
            mRealTimeButton.setBackgroundResource(R.drawable.menu_green_back);
        } else {
            mRealTimeButton.setBackgroundDrawable(null);
        }

        if (Constants.ENERGY_TODAY == selectMenu) {
            mEnergyTodayButton.setBackgroundResource(R.drawable.menu_green_back);
        } else {
            mEnergyTodayButton.setBackgroundDrawable(null);
        }

        if (Constants.ENERGY_WEEK == selectMenu) {
            mEnergyWeeksButton.setBackgroundResource(R.drawable.menu_green_back);
        } else {
            mEnergyWeeksButton.setBackgroundDrawable(null);
        }

        if (Constants.ENERGY_MONTH == selectMenu) {
            mEnergyMonthButton.setBackgroundResource(R.drawable.menu_green_back);
        } else {
            mEnergyMonthButton.setBackgroundDrawable(null);
        }

        if (Constants.ENERGY_YEAR == selectMenu) {
            mEnergyYearButton.setBackgroundResource(R.drawable.menu_green_back);
        } else {
            mEnergyYearButton.setBackgroundDrawable(null);
        }
    }

    /**
     * Builds the request for the given type (0 for the day, 1 or 2 for the list request) and sends
     * it to one device. A progress dialog is shown for the query, and on success the reply is
     * handed to initView with the same type.
     */
    private void queryData(ManageDevice device, final int type) {
        byte[] sendData = null;
        switch (type) {
        case 0: // 今天
            // Types 1 and 2 share one request; they differ only in which slice of the reply
            // initWeekView or initMonthView reads.
            sendData = mBlNetworkDataParse.BLSP2GetDayEnergyBytes();
            break;
        case 1:
        case 2: // 7天或30天
            sendData = mBlNetworkDataParse.enoGetEnergyYear(4);
            break;
        default:
            break;
        }
        NewModuleNetUnit newModuleNetUnit = new NewModuleNetUnit();
        newModuleNetUnit.setTimeOut(5, 10);
        // Each query has its own callback and progress dialog, so several ticked devices open and
        // close dialogs independently.
        newModuleNetUnit.sendData(device, sendData, new AsyncTaskCallBack() {
            MyProgressDialog myProgressDialog;

            @Override
            public void onPreExecute() {
                myProgressDialog = MyProgressDialog.createDialog(EnergyMenuActivity.this);
                myProgressDialog.setMessage(R.string.querying);
                myProgressDialog.show();
            }

            @Override
            public void onPostExecute(ManageDevice device, SendDataResultInfo resultData) {
                myProgressDialog.dismiss();
                if (resultData != null) {
                    // A result code of 0 means success; any other code is turned into a message by
                    // ErrCodeParseUnit, and a null result shows a network error.
                    if (resultData.resultCode == 0) {
                        initView(device, resultData, type);
                    } else {
                        CommonUnit.toastShow(EnergyMenuActivity.this,
                                ErrCodeParseUnit.parser(EnergyMenuActivity.this, resultData.getResultCode()));
                    }
                } else {
                    CommonUnit.toastShow(EnergyMenuActivity.this, R.string.err_network);
                }
            }
        });
    }

    /**
     * Parses the reply according to the type passed through from queryData; a type other than 0, 1
     * or 2 draws nothing.
     */
    private void initView(ManageDevice device, SendDataResultInfo resultData, final int type) {
        switch (type) {
        case 0: // 今天
            BLSP2DetailEnergy blsp2DetailEnergy = mBlNetworkDataParse.BLSP2GetDayEnergyResultParse(resultData.data);
            initDayView(device, blsp2DetailEnergy);
            break;
        case 1:// 7天
        {
            EfergyEnergyList efergyEnergyList = mBlNetworkDataParse.enoEnergyListParse(resultData.data);
            initWeekView(device, efergyEnergyList);
        }
            break;
        case 2:// 30天
        {
            EfergyEnergyList monthEnergyList = mBlNetworkDataParse.enoEnergyListParse(resultData.data);
            initMonthView(device, monthEnergyList);
        }
            break;
        }
    }

    /**
     * Turns a day reply into a 24-point line labelled by hour. It requires at least 288 samples
     * (24 × 12) in energy, widens the shared range, and scrolls the graph to its right end.
     */
    @SuppressWarnings("deprecation")
    private void initDayView(ManageDevice device, final BLSP2DetailEnergy blsp2DetailEnergy) {
        if (blsp2DetailEnergy != null) {
            final ArrayList<Float> mTodayDataList = new ArrayList<Float>();
            float maxValue = -1;
            float minValue = Float.MAX_VALUE;
            // Point i averages the twelve samples at indices i × 12 through i × 12 + 11.
            for (int i = 0; i < 24; i++) {
                int[] copyArray = new int[12];
                System.arraycopy(blsp2DetailEnergy.energy, i * 12, copyArray, 0, 12);
                float value = 0;
                for (int j = 0; j < copyArray.length; j++) {
                    value += (copyArray[j] / 1000.0f);
                }
                // Divides the sum by 12, rounds to a whole number and divides by 1000. For
                // example, twelve samples of 60000 sum to 720 after the per-sample division,
                // average 60, and give 0.06.
                value = (float) (Math.round(value / 12.0f) / 1000.0);
                mTodayDataList.add(value);
                if (value > maxValue) {
                    maxValue = value;
                }
                if (value < minValue) {
                    minValue = value;
                }
            }
            // The range only widens. mMinValue starts at 0, so it moves only for negative values,
            // and the axis floor is otherwise 0.
            if (maxValue > mMaxValue) {
                mMaxValue = maxValue;
            }
            if (minValue < mMinValue) {
                mMinValue = minValue;
            }
            updateUnitValue(false);

            final Line mChartLine = new Line();
            mChartLine.setDeviceName(device.getDeviceName());
            // Labels start one hour after the phone's current hour. At hour 15, the labels run
            // 16…23, 00…15, and the 00 label falls at index 8, which becomes subIndex.
            int hour = CommonUnit.getPhoneHour();
            int subIndex = -1;
            for (int i = 0; i < mTodayDataList.size(); i++) {
                LinePoint linePoint = new LinePoint();
                linePoint.setX(i);
                hour = hour + 1;
                int displayHour = hour < 24 ? hour : hour - 24; // 要显示的时间
                // Only the first point labelled 00 is kept; if no such label occurs, subIndex
                // stays -1.
                if (displayHour == 0 && subIndex == -1) { // 到了0时，显示虚线
                    subIndex = i;
                }
                linePoint.setName(String.format("%02d", displayHour));
                // New points follow the current unit mode, so points drawn in price mode already
                // include the price.
                linePoint.setY(mTodayDataList.get(i) * (mUnitType == 1 ? mSettingUnit.getPrice() : 1));
                mChartLine.addPoint(linePoint);
            }

            ViewGroup.LayoutParams layoutParams = mShowGraph.getLayoutParams();
            // Each point gets 50 dp of width, so 24 points make a graph wider than the scroll
            // view.
            layoutParams.width = CommonUnit.dip2px(this, 50) * 24;
            mShowGraph.setLayoutParams(layoutParams);
            mShowGraph.setSubValue(subIndex);
            mShowGraph.setLineToFill(0);
            mShowGraph.addLine2(mChartLine);
            // The scroll is posted after 20 ms so the layout can apply the new width first; the
            // offset of width − 400 brings the latest points into view.
            final int tmp = layoutParams.width - 400;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mHorizontalScrollView.scrollTo(tmp, 0);
                }
            }, 20);
        }
    }

    /**
     * Draws the last seven entries of a 65-entry list as a line labelled by weekday. A list of any
     * other size draws nothing.
     */
    @SuppressWarnings("deprecation")
    private void initWeekView(ManageDevice device, BLSP2EnergyList blsp2EnergyList) {
        if (blsp2EnergyList.energyList.size() == 65) {
            String[] strWeeks = getResources().getStringArray(R.array.week_array);
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // DAY_OF_WEEK is 1 for Sunday through 7 for Saturday, so w runs 0..6 and indexes
            // week_array. The first point takes today's weekday label.
            int w = cal.get(Calendar.DAY_OF_WEEK);
            w = w - 1;

            Line mPowerChartLine = new Line();
            mPowerChartLine.setDeviceName(device.getDeviceName());
            int subIndex = -1;
            float maxValue = -1;
            float minValue = Float.MAX_VALUE;
            // Uses indices 58 through 64, the final seven entries, as x positions 0 through 6.
            for (int i = 0, j = 58; j < 65; i++, j++) {
                BLSP2EnergyInfo energyInfo = blsp2EnergyList.energyList.get(j);
                // Each day's total is the low and peak fields added together, each divided by
                // 100000.
                float allEnergy = energyInfo.lowEnergy / 100000.0f
                        + energyInfo.peakEnergy / 100000.0f;
                LinePoint linePoint = new LinePoint();
                linePoint.setX(i);
                linePoint.setName(strWeeks[w]);
                // The plotted value is passed through CommonUnit.decimalFormat, but the range
                // below tracks the unformatted total.
                linePoint.setY(CommonUnit.decimalFormat(allEnergy) * (mUnitType == 1 ? mSettingUnit.getPrice() : 1));

                mPowerChartLine.addPoint(linePoint);
                if (allEnergy > maxValue) {
                    maxValue = allEnergy;
                }
                if (allEnergy < minValue) {
                    minValue = allEnergy;
                }
                // On a Wednesday w starts at 3, the labels run 3,4,5,6,0,1,2, and w equals 1 at i
                // = 5, which becomes subIndex.
                if (w == 1) {
                    subIndex = i;
                }
                w++;
                if (w == 7) {
                    w = 0;
                }
            }
            if (maxValue > mMaxValue) {
                mMaxValue = maxValue;
            }
            if (minValue < mMinValue) {
                mMinValue = minValue;
            }
            updateUnitValue(false);

            ViewGroup.LayoutParams layoutParams = mShowGraph.getLayoutParams();
            layoutParams.width = CommonUnit.dip2px(this, 50) * 7;
            mShowGraph.setLayoutParams(layoutParams);
            mShowGraph.setSubValue(subIndex);
            mShowGraph.setLineToFill(0);
            mShowGraph.addLine2(mPowerChartLine);
            final int tmp = layoutParams.width - 400;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mHorizontalScrollView.scrollTo(tmp, 0);
                }
            }, 20);
        }
    }

    /**
     * Draws the last thirty entries of a 65-entry list as a line labelled by day of month,
     * starting thirty days before today. A list of any other size draws nothing.
     */
    @SuppressWarnings("deprecation")
    private void initMonthView(ManageDevice device, BLSP2EnergyList blsp2EnergyList) {
        if (blsp2EnergyList.energyList.size() == 65) {
            Calendar cal = Calendar.getInstance();
            // The calendar starts thirty days back and moves forward one day per point, so the
            // last point's label is yesterday's date.
            cal.add(Calendar.DAY_OF_MONTH, -30);
            Line mPowerChartLine = new Line();
            mPowerChartLine.setDeviceName(device.getDeviceName());
            int subIndex = -1;
            float maxValue = -1;
            float minValue = Float.MAX_VALUE;

            // Uses indices 35 through 64, the final thirty entries, as x positions 0 through 29.
            for (int i = 0, j = 35; j < 65; i++, j++) {
                BLSP2EnergyInfo energyInfo = blsp2EnergyList.energyList.get(j);
                float allEnergy = energyInfo.lowEnergy / 100000.0f
                        + energyInfo.peakEnergy / 100000.0f;
                LinePoint linePoint = new LinePoint();
                linePoint.setX(i);
                linePoint.setName(getString(R.string.unit_day, cal.get(Calendar.DAY_OF_MONTH)));
                linePoint.setY(CommonUnit.decimalFormat(allEnergy) * (mUnitType == 1 ? mSettingUnit.getPrice() : 1));
                mPowerChartLine.addPoint(linePoint);
                if (allEnergy > maxValue) {
                    maxValue = allEnergy;
                }
                if (allEnergy < minValue) {
                    minValue = allEnergy;
                }
                // Marks the point labelled day 1; if two month starts fall inside the thirty days,
                // the later index wins.
                if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
                    subIndex = i;
                }
                cal.add(Calendar.DATE, 1);
            }
            if (maxValue > mMaxValue) {
                mMaxValue = maxValue;
            }
            if (minValue < mMinValue) {
                mMinValue = minValue;
            }
            updateUnitValue(false);

            ViewGroup.LayoutParams layoutParams = mShowGraph.getLayoutParams();
            // Thirty points at 50 dp each, scrolled to the right end below in the same way as the
            // day view.
            layoutParams.width = CommonUnit.dip2px(this, 50) * 30;
            mShowGraph.setLayoutParams(layoutParams);
            mShowGraph.setSubValue(subIndex);
            mShowGraph.setLineToFill(0);
            mShowGraph.addLine2(mPowerChartLine);
            final int tmp = layoutParams.width - 400;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mHorizontalScrollView.scrollTo(tmp, 0);
                }
            }, 20);
        }
    }
}
