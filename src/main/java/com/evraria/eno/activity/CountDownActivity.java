/*
 * Lets the user pick a delay in hours and minutes, after which the controlled device's switch is
 * turned on or off. The device is the shared EnoApplaction.mControlDevice. initView preloads the
 * wheels from the first timer task. addCountDownTime turns the chosen delay into a calendar time
 * and puts it in slot 0 of a copy of the task list. editTimer sends that copy, together with the
 * unchanged periodic task list, through EditSp2TimerUnit. The device's own timer list is replaced
 * and the screen closed only after resultCode 0.
 */
package com.evraria.eno.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import cn.com.broadlink.blnetworkdataparse.BLSP2TimerTaskInfo;
import cn.com.broadlink.blnetworkunit.SendDataResultInfo;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.evraria.eno.common.CommonUnit;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.net.data.AsyncTaskCallBack;
import com.evraria.eno.net.data.EditSp2TimerUnit;
import com.evraria.eno.net.data.ErrCodeParseUnit;
import com.evraria.eno.view.MyProgressDialog;
import com.evraria.eno.view.NumericWheelAdapter;
import com.evraria.eno.view.OnSingleClickListener;
import com.evraria.eno.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CountDownActivity extends TitleActivity {
    private WheelView mStartHourView;
    private WheelView mStartMinView;
    private TextView mSwitchSateText;
    private CheckBox mSwitchEnableBox;
    private Button mCancelButton;
    private Button mOKButton;
    /**
     * The same object the application holds, so a successful edit to its timer list is visible to
     * other screens.
     */
    private ManageDevice mCotrolDevice;
    private EditSp2TimerUnit mEditSp2TimerUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.count_down_layout);
        setTitle(R.string.count_down);
        setBackVisible();
        mCotrolDevice = EnoApplaction.mControlDevice;
        mEditSp2TimerUnit = new EditSp2TimerUnit();
        findView();
        setListener();

        // The wheels run 0–23 and 0–59 from 0, so item index equals the value. The longest delay
        // is 23 h 59 min; cyclic lets each wheel wrap past its end.
        mStartHourView.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
        mStartMinView.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
        mStartHourView.setCyclic(true);
        mStartMinView.setCyclic(true);
        mStartHourView.setLabel("h");
        mStartMinView.setLabel("min");
        initView();
    }

    private void findView() {
        mStartHourView = (WheelView) findViewById(R.id.start_hour);
        mStartMinView = (WheelView) findViewById(R.id.start_min);
        mSwitchSateText = (TextView) findViewById(R.id.switch_state);
        mSwitchEnableBox = (CheckBox) findViewById(R.id.switch_enable);
        mCancelButton = (Button) findViewById(R.id.btn_cancel);
        mOKButton = (Button) findViewById(R.id.btn_ok);
    }

    private void setListener() {
        mCancelButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                back();
            }
        });

        mOKButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                addCountDownTime();

            }
        });

        // Checked means the countdown switches the device on; unchecked means off.
        mSwitchEnableBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSwitchSateText.setText(R.string.tell_the_switch_on_opertion);
                } else {
                    mSwitchSateText.setText(R.string.tell_the_switch_off_opertion);
                }

            }
        });
    }

    private void initView() {
        // Only the first timer task is read. offEnable is tested before onEnable, so a task with
        // both set loads as an off countdown.
        if (!(mCotrolDevice.getSp2TimerTaskInfoList() == null || mCotrolDevice.getSp2TimerTaskInfoList().isEmpty())) {
            BLSP2TimerTaskInfo blsp2TimerTaskInfo = mCotrolDevice.getSp2TimerTaskInfoList().get(0);
            if (blsp2TimerTaskInfo.offEnable == 1) {
                mSwitchEnableBox.setChecked(false);
                // The stored device time is converted to millis and mTimeDiff is subtracted to
                // bring it onto the phone clock; subtracting now leaves the time remaining.
                long offTime = CommonUnit.changeDataToMill(blsp2TimerTaskInfo.offTime.year, blsp2TimerTaskInfo.offTime.month,
                        blsp2TimerTaskInfo.offTime.day, blsp2TimerTaskInfo.offTime.hour, blsp2TimerTaskInfo.offTime.minute)
                        - EnoApplaction.mTimeDiff;
                offTime -= System.currentTimeMillis();
                if (offTime > 0) {
                    // Whole days are split off and dropped, since the wheels only hold hours and
                    // minutes. For example, 90,000,000 ms gives day 1, hour 1, min 0, so the
                    // wheels show 01:00. A non-positive remainder leaves the wheels untouched.
                    long day = offTime / (24 * 3600 * 1000);
                    long hour = (offTime - day * (24 * 3600 * 1000)) / (60 * 60 * 1000);
                    long min = (offTime - day * (24 * 3600 * 1000) - hour * (60 * 60 * 1000)) / (60 * 1000);
                    mStartHourView.setCurrentItem((int) hour);
                    mStartMinView.setCurrentItem((int) min);
                }
            } else if (blsp2TimerTaskInfo.onEnable == 1) {
                mSwitchEnableBox.setChecked(true);
                long onTime = CommonUnit.changeDataToMill(blsp2TimerTaskInfo.onTime.year, blsp2TimerTaskInfo.onTime.month,
                        blsp2TimerTaskInfo.onTime.day, blsp2TimerTaskInfo.onTime.hour, blsp2TimerTaskInfo.onTime.minute)
                        - EnoApplaction.mTimeDiff;
                onTime -= System.currentTimeMillis();
                if (onTime > 0) {
                    long day = onTime / (24 * 3600 * 1000);
                    long hour = (onTime - day * (24 * 3600 * 1000)) / (60 * 60 * 1000);
                    long min = (onTime - day * (24 * 3600 * 1000) - hour * (60 * 60 * 1000)) / (60 * 1000);
                    mStartHourView.setCurrentItem((int) hour);
                    mStartMinView.setCurrentItem((int) min);
                }
            }
        }
    }

    private void addCountDownTime() {
        BLSP2TimerTaskInfo blsp2TimerTaskInfo = new BLSP2TimerTaskInfo();
        // Target = now + (h·60 + m)·60,000 ms + mTimeDiff, the reverse of the shift in initView.
        // For example, 1 h 30 min adds 5,400,000 ms. The largest product, 86,340,000, fits in int.
        long startTiem = System.currentTimeMillis() + (mStartHourView.getCurrentItem() * 60 + mStartMinView.getCurrentItem()) * 60
                * 1000 + EnoApplaction.mTimeDiff;
        Date curDate = new Date(startTiem);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(curDate);
        // Exactly one direction is enabled per task: checked builds an on task with off disabled,
        // unchecked the opposite.
        if (mSwitchEnableBox.isChecked()) {
            blsp2TimerTaskInfo.offEnable = 0;
            blsp2TimerTaskInfo.onEnable = 1;
            blsp2TimerTaskInfo.onTime.year = calendar.get(Calendar.YEAR);
            // Calendar months are 0-based, so +1 stores 1–12.
            blsp2TimerTaskInfo.onTime.month = calendar.get(Calendar.MONTH) + 1;
            blsp2TimerTaskInfo.onTime.day = calendar.get(Calendar.DAY_OF_MONTH);
            blsp2TimerTaskInfo.onTime.hour = calendar.get(Calendar.HOUR_OF_DAY);
            blsp2TimerTaskInfo.onTime.minute = calendar.get(Calendar.MINUTE);
        } else {
            blsp2TimerTaskInfo.offEnable = 1;
            blsp2TimerTaskInfo.onEnable = 0;
            blsp2TimerTaskInfo.offTime.year = calendar.get(Calendar.YEAR);
            blsp2TimerTaskInfo.offTime.month = calendar.get(Calendar.MONTH) + 1;
            blsp2TimerTaskInfo.offTime.day = calendar.get(Calendar.DAY_OF_MONTH);
            blsp2TimerTaskInfo.offTime.hour = calendar.get(Calendar.HOUR_OF_DAY);
            blsp2TimerTaskInfo.offTime.minute = calendar.get(Calendar.MINUTE);
        }
        // Works on a copy so the device's list stays unchanged unless the save succeeds. Slot 0 is
        // replaced, or added when the list is empty; later tasks are kept.
        final ArrayList<BLSP2TimerTaskInfo> spTimerInfos = new ArrayList<BLSP2TimerTaskInfo>();
        spTimerInfos.addAll(mCotrolDevice.getSp2TimerTaskInfoList());
        if (spTimerInfos.isEmpty()) {
            spTimerInfos.add(blsp2TimerTaskInfo);
        } else {
            spTimerInfos.set(0, blsp2TimerTaskInfo);
        }
        editTimer(spTimerInfos);

    }

    private void editTimer(final ArrayList<BLSP2TimerTaskInfo> spTimerInfos) {
        // The periodic task list is passed unchanged along with the edited timer list.
        mEditSp2TimerUnit.editTimerTask(mCotrolDevice, mCotrolDevice.getSp2PeriodicTaskList(), spTimerInfos, new AsyncTaskCallBack() {

            MyProgressDialog myProgressDialog;

            @Override
            public void onPreExecute() {
                myProgressDialog = MyProgressDialog.createDialog(CountDownActivity.this);
                myProgressDialog.setMessage(R.string.saving);
                myProgressDialog.show();
            }

            @Override
            public void onPostExecute(ManageDevice result, SendDataResultInfo resultData) {
                myProgressDialog.dismiss();
                // Success is a non-null result with resultCode 0. A non-zero code shows its parsed
                // error text; a null result shows a network error.
                if (!(resultData == null || resultData.resultCode != 0)) {
                    mCotrolDevice.getSp2TimerTaskInfoList().clear();
                    mCotrolDevice.getSp2TimerTaskInfoList().addAll(spTimerInfos);
                    back();
                } else if (resultData != null) {
                    CommonUnit.toastShow(CountDownActivity.this, ErrCodeParseUnit.parser(CountDownActivity.this, resultData.resultCode));
                } else {
                    CommonUnit.toastShow(CountDownActivity.this, R.string.err_network);
                }
            }
        });
    }
}
