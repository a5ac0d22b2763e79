package com.evraria.eno.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.blnetworkdataparse.AntiTheftTimeInfo;
import cn.com.broadlink.blnetworkdataparse.AntiTheftTimeList;
import cn.com.broadlink.blnetworkdataparse.BLDeviceInfo;
import cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse;
import cn.com.broadlink.blnetworkdataparse.BLSP2PeriodicTaskInfo;
import cn.com.broadlink.blnetworkdataparse.BLSP2TimerTaskInfo;
import cn.com.broadlink.blnetworkdataparse.V2VersionInfo;
import cn.com.broadlink.blnetworkunit.SendDataResultInfo;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.evraria.eno.common.BitMapHelpUnit;
import com.evraria.eno.common.CommonUnit;
import com.evraria.eno.common.Constants;
import com.evraria.eno.common.Settings;
import com.evraria.eno.data.DeviceType;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.net.data.AsyncTaskCallBack;
import com.evraria.eno.net.data.EditSp2TimerUnit;
import com.evraria.eno.net.data.ErrCodeParseUnit;
import com.evraria.eno.net.data.NewModuleNetUnit;
import com.evraria.eno.view.CustomDialog;
import com.evraria.eno.view.MyProgressDialog;
import com.evraria.eno.view.OnSingleClickListener;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 设备详细信息页面
 * 
 */
public class DeviceInfoActivity extends TitleActivity{
    
    /**
     * View references filled by findView; onCreate calls findView before setListener and before
     * the adapters are built, so every listener and adapter below can rely on them.
     */
    private LinearLayout  mCountDownLayout;
    private LinearLayout  mAntiTimeLayout;
    private LinearLayout  mScheduleLayout;
    private ListView      mScheduleListView;
    /**
     * Body of the countdown section; openTimeView shows or hides it, and a long press on it is one
     * of the three ways into delete mode.
     */
    private RelativeLayout mCountDownValueLayout;
    private Button  mAddScheduleButton;
    private Button mAddCountDownButton;
    private Button mAddAntiTimeButton;
    private ImageButton   mDeleteButton;
    private CheckBox      mCountDownDelete;
    private ListView      mAntiTimeListView;
    /**
     * Tapping the icon toggles the switch through sp2SwitchControl; initView picks its placeholder
     * and custom image from the current switch state.
     */
    private ImageView     mDeviceIconView;
    private TextView      mCountDownStateText;
    private TextView      mCountDownTimeText;
    /**
     * Opens EnergyMenuActivity; setEnergyInfoVisibility hides it for DeviceType.NEO.
     */
    private TextView      mEnergyInfoButton;
    /**
     * Background shows the lock state (invisible drawable when locked, visible drawable when not);
     * tapping it calls lockDevice, which sends the flipped value.
     */
    private Button      mDeviceLockButton;
    
    /**
     * The label matching the current lock state is drawn black and the other gray by initView.
     */
    private TextView      mLockVisibleText;
    private TextView      mLockInVisibleText;
    
    private TextView      mAntiTimeText;
    private TextView      mScheduleText;
    private TextView      mCountDownText;
    
    /**
     * Tags passed to openTimeView to say which of the three sections to expand; they line up one
     * to one with the OPEN_ values below.
     */
    private final int     COUNT_DOWN = 1;                        // 倒计时
    private final int     ANTI_THEFT = 2;                        // 防盗时
    private final int     SCHEDULE   = 3;                        // 定时
    
    /**
     * Which section's label is drawn green, one of the GREEN_ values; setGreenPosition recomputes
     * it on every initView, and openTimeView never recolours a green label.
     */
    private int           mGreenPosition;
    /**
     * Last section the user expanded, one of the OPEN_ values; it starts at OPEN_NONE (0), so
     * every non-green label starts gray, and initView draws the open one black.
     */
    private int           mOpenViewPosition;
    
    /**
     * GREEN_ and OPEN_ constants share the numbers 0-3 but are stored in separate fields;
     * GREEN_NONE leaves every label in its open (black) or closed (gray) colour.
     */
    private static final int GREEN_NONE       = 0;
    private static final int GREEN_COUNTDOWN  = 1;
    private static final int GREEN_ANTI       = 2;
    private static final int GREEN_SCHEDULE   = 3; 
    private static final int OPEN_NONE        = 0;
    private static final int OPEN_COUNTDOWN   = 1;
    private static final int OPEN_ANTI        = 2;
    private static final int OPEN_SCHEDULE    = 3; 

    /**
     * Builds the command byte arrays sent to the device (switch, lock and name, anti-theft list,
     * version query, force update) and parses the version reply.
     */
    private BLNetworkDataParse mBlNetworkDataParse;
    /**
     * Used only by editPeriodicTask, which sends the periodic list and the countdown list
     * together.
     */
    private EditSp2TimerUnit mEditSp2TimerUnit;
    
    /**
     * Device shown on this screen; taken from EnoApplaction.mControlDevice in onCreate and read
     * again on every initView, so a new value there shows up after the screen resumes.
     */
    private ManageDevice   mCotrolDevice;
    private NewModuleNetUnit mNewModuleNetUnit;
    /**
     * Both adapters read the live lists they were built with, so the activity refreshes them with
     * notifyDataSetChanged only.
     */
    private AntiTheftAdapter mAntiTheftAdapter;
    private BitmapUtils    mBitmapUtils;
    private ScheduleAdapter  mScheduleAdapter;
    /**
     * Set by setGreenPosition when any anti-theft entry has bit 0 of enable set; it blocks adding,
     * editing or enabling schedules and countdowns.
     */
    private boolean        hasAnti;
    /**
     * hasCountDown is true when any countdown entry has its on or off half enabled, and
     * hasSchedule when any periodic entry has enable == 1; either one makes the anti-theft screens
     * ask for confirmation. Both stay false when setGreenPosition returns early on an active
     * anti-theft entry.
     */
    private boolean        hasCountDown;
    private boolean        hasSchedule;
    /**
     * Application-wide anti-theft list, the same object the anti-theft adapter holds; sorting and
     * in-place replacement here change what every holder sees.
     */
    private AntiTheftTimeList   mAntiTheftTimeList;
    
    /**
     * Entries picked for deletion; new lists are made when delete mode starts and exitDelete sets
     * both to null, so they exist only while mInDelete is true.
     */
    private List<BLSP2PeriodicTaskInfo> mDeleteScheduleList;
    private List<AntiTheftTimeInfo>   mDeleteAntiTheftList;
    /**
     * True only between a long press and exitDelete; both adapters read it to swap the enable
     * checkbox for a selection checkbox.
     */
    private boolean        mInDelete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_info_layout);
        setBackVisible();
        // Both objects are application-wide, not copies, so the edits and sorts below act on the
        // same instances other code reads.
        mCotrolDevice = EnoApplaction.mControlDevice;
        mBitmapUtils = BitMapHelpUnit.getBitmapUtils(this);
        mNewModuleNetUnit = new NewModuleNetUnit();
        mBlNetworkDataParse = new BLNetworkDataParse();
        mEditSp2TimerUnit = new EditSp2TimerUnit();
        mAntiTheftTimeList = EnoApplaction.mAntiTheftTimeList;
        
        // Runs once, before the adapters exist; it may set enable to 0 on executed one-off
        // anti-theft entries in the shared list, so the first draw already shows them off.
        setAntiTheftTimeListEnable();
        // findView has to come before setListener and setEnergyInfoVisibility, which both
        // dereference the views it fills.
        findView();
        setListener();
        setEnergyInfoVisibility();
        // Neither adapter sorts or colours anything; the first sort, green highlight and countdown
        // text come from initView in onResume, which runs after onCreate.
        mScheduleAdapter = new ScheduleAdapter(this, mCotrolDevice.getSp2PeriodicTaskList());
        mScheduleListView.setAdapter(mScheduleAdapter);
        mAntiTheftAdapter = new AntiTheftAdapter(this, mAntiTheftTimeList);
        mAntiTimeListView.setAdapter(mAntiTheftAdapter);
    }

    /**
     * 设置绿色状态显示
     * 1、防盗时处于打开状态，则防盗时绿色显示
     * 2、防盗时未打开，则定时和倒计时中今天最近将要执行的一项绿色显示
     */
    private void setGreenPosition() {
        // Starts from no highlight and clears all three has-flags, so each call reflects only the
        // data read now.
        mGreenPosition = GREEN_NONE;
        ArrayList<AntiTheftTimeInfo> antiList = mAntiTheftTimeList.antiList;
        hasCountDown = false;
        hasAnti = false;
        hasSchedule = false;
        // 如果有防盗时处于打开状态，则不需要判断
        for (AntiTheftTimeInfo anti : antiList) {
            // Bit 0 of enable marks an anti-theft entry as on; the first such entry takes the
            // highlight and the method returns without scanning schedules or countdowns.
            if((anti.enable&1) == 1) {
                hasAnti = true;
                mGreenPosition = GREEN_ANTI;
                return;
            }
        }
        // Both lists may be null; each scan below is guarded separately.
        ArrayList<BLSP2PeriodicTaskInfo> periodicTaskInfos = mCotrolDevice.getSp2PeriodicTaskList();
        ArrayList<BLSP2TimerTaskInfo> timerTaskInfos = mCotrolDevice.getSp2TimerTaskInfoList();
        
        // 100 is a sentinel meaning no candidate yet, since real hours are 0-23. The best
        // candidate so far is kept in showHour/showMin, and schedules and countdowns compete for
        // the same slot.
        int showHour = 100;
        int showMin = 100;
        // currentWeek indexes the seven-slot weeks arrays; current hour and minute come from the
        // phone's clock.
        int currentWeek = CommonUnit.getWeekByDate();
        int curentHours = CommonUnit.getPhoneHour();
        int curentMin = CommonUnit.getPhoneMin();
        // 遍历循环找到Timer中最近的时间
        if(null != periodicTaskInfos) {
            for (BLSP2PeriodicTaskInfo spTimerInfo : periodicTaskInfos) {
                int[] weeks = spTimerInfo.weeks;
                // hasSchedule follows enable alone, so an enabled schedule not due today still
                // counts.
                if(spTimerInfo.enable == 1) {
                    hasSchedule = true;
                }
                // A schedule is a candidate only when enabled and either one-off (no day selected)
                // or selected for today's slot.
                if(spTimerInfo.enable == 1 && (checkTimerNever(weeks) || weeks[currentWeek] == 1)) {
                    // The on time counts when it is a valid clock time and, for a one-off task,
                    // not yet done; a repeating task counts whatever onTimeDone says.
                    if(spTimerInfo.onHour >= 0 && spTimerInfo.onHour < 24 && spTimerInfo.onMin >= 0 && spTimerInfo.onMin < 60
                            && (spTimerInfo.onTimeDone == 0 || !checkTimerNever(weeks))) {
                        // Device hour and minute become millis and are shifted by mTimeDiff onto
                        // the phone's clock; allreadyExcute shifts the other way by adding
                        // mTimeDiff to the phone's time.
                        long time = CommonUnit.changeDataToMill(spTimerInfo.onHour, spTimerInfo.onMin) - EnoApplaction.mTimeDiff;
                        int onHour = CommonUnit.getHourByMill(time);
                        int onMin = CommonUnit.getMinByMill(time);
                        int onTime = onHour * 60 + onMin;
                        // Only times still ahead today qualify, compared as minute of day: at
                        // 14:30 (870), an on time of 15:00 (900) qualifies and 14:00 (840) does
                        // not. There is no wrap to tomorrow.
                        if(onTime >= (curentHours*60+curentMin)) {
                            if(showHour == 100) {
                                mGreenPosition = GREEN_SCHEDULE;
                                showHour = onHour;
                                showMin = onMin;
                            } else if(showHour*60+showMin >= onHour*60+onMin) {
                                mGreenPosition = GREEN_SCHEDULE;
                                showHour = onHour;
                                showMin = onMin;
                            }
                        }
                    }
                    // The off half follows the same rules as the on half, with offTimeDone in
                    // place of onTimeDone.
                    if(spTimerInfo.offHour >= 0 && spTimerInfo.offHour < 24 && spTimerInfo.offMin >= 0 && spTimerInfo.offMin < 60
                            && (spTimerInfo.offTimeDone == 0 || !checkTimerNever(weeks))) {
                        long time = CommonUnit.changeDataToMill(spTimerInfo.offHour, spTimerInfo.offMin) - EnoApplaction.mTimeDiff;
                        int offHour = CommonUnit.getHourByMill(time);
                        int offMin = CommonUnit.getMinByMill(time);
                        int offTime = offHour * 60 + offMin;
                        if(offTime >= (curentHours*60+curentMin)) {
                            if(showHour == 100) {
                                mGreenPosition = GREEN_SCHEDULE;
                                showHour = offHour;
                                showMin = offMin;
                            } else if(showHour*60+showMin >= offHour*60+offMin) {
                                mGreenPosition = GREEN_SCHEDULE;
                                showHour = offHour;
                                showMin = offMin;
                            }
                        }
                    }
                }
                
            }
        }
       
        // Countdowns are scanned after schedules against the same showHour/showMin, so a countdown
        // at the same minute as the best schedule wins: schedule off at 18:00 and countdown at
        // 18:00 give GREEN_COUNTDOWN.
        if(null != timerTaskInfos) {
            Calendar calendar = Calendar.getInstance();
            for (BLSP2TimerTaskInfo timerTaskInfo : timerTaskInfos) {
                // hasCountDown depends only on the enable flags, so an enabled countdown dated
                // another day still counts.
                if(timerTaskInfo.onEnable == 1 || timerTaskInfo.offEnable == 1) {
                    hasCountDown = true;
                }
                if(timerTaskInfo.onEnable == 1) {
                    int year, month, day, hour, min;
                    // The full device date and time are shifted by mTimeDiff and split back into
                    // phone-clock fields so both the date and the time can be compared.
                    long onTimeMill = CommonUnit.changeDataToMill(timerTaskInfo.onTime.year, timerTaskInfo.onTime.month , timerTaskInfo.onTime.day
                                    , timerTaskInfo.onTime.hour, timerTaskInfo.onTime.minute) - EnoApplaction.mTimeDiff;
                    year = CommonUnit.getYearByMill(onTimeMill);
                    month = CommonUnit.getMonthByMill(onTimeMill);
                    day = CommonUnit.getDayByMill(onTimeMill);
                    hour = CommonUnit.getHourByMill(onTimeMill);
                    min = CommonUnit.getMinByMill(onTimeMill);
                    // 时间格式转换成时间戳后去和当前时间比较，如果在之后
                    if(calendar.get(Calendar.YEAR) == year && calendar.get(Calendar.MONTH) + 1 == month && calendar.get(Calendar.DAY_OF_MONTH) == day ) {
                        int onTime = hour*60+min;
                        if(onTime >= (curentHours*60+curentMin)) {
                            if(showHour == 100) {
                                mGreenPosition = GREEN_COUNTDOWN;
                                hasCountDown = true;
                                showHour = hour;
                                showMin = min;
                            } else if(showHour*60+showMin >= hour*60+min) {
                                mGreenPosition = GREEN_COUNTDOWN;
                                hasCountDown = true;
                                showHour = hour;
                                showMin = min;
                            }
                        }
                    }
                }
                
                // Same rules for the off half of the countdown entry.
                if(timerTaskInfo.offEnable == 1) {
                    int year, month, day, hour, min;
                    long offTimeMill = CommonUnit.changeDataToMill(timerTaskInfo.offTime.year, timerTaskInfo.offTime.month , timerTaskInfo.offTime.day
                                    , timerTaskInfo.offTime.hour, timerTaskInfo.offTime.minute) - EnoApplaction.mTimeDiff;
                    year = CommonUnit.getYearByMill(offTimeMill);
                    month = CommonUnit.getMonthByMill(offTimeMill);
                    day = CommonUnit.getDayByMill(offTimeMill);
                    hour = CommonUnit.getHourByMill(offTimeMill);
                    min = CommonUnit.getMinByMill(offTimeMill);
                    // 时间格式转换成时间戳后去和当前时间比较，如果在之后
                    if(calendar.get(Calendar.YEAR) == year && calendar.get(Calendar.MONTH) + 1 == month && calendar.get(Calendar.DAY_OF_MONTH) == day ) {
                        int offTime = hour*60+min;
                        if(offTime >= (curentHours*60+curentMin)) {
                            if(showHour == 100) {
                                hasCountDown = true;
                                mGreenPosition = GREEN_COUNTDOWN;
                                showHour = hour;
                                showMin = min;
                            } else if(showHour*60+showMin >= hour*60+min) {
                                hasCountDown = true;
                                mGreenPosition = GREEN_COUNTDOWN;
                                showHour = hour;
                                showMin = min;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 判断是否是每天都没有选择的一次性 定时
     * @param weeks
     * @return
     */
    private boolean checkTimerNever(int[] weeks) {
        // True when no slot is 1, meaning a one-off task with no repeat day; an empty array also
        // gives true.
        for (int i = 0; i < weeks.length; i++) {
            if(weeks[i]==1) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * 设置防盗时是否需要更新到模块
     */
    private void setAntiTheftTimeListEnable() {
        // notUpdate stops the scan and blocks the send; update records that an executed one-off
        // entry was still switched on.
        boolean notUpdate = false;
        boolean update = false;
        List<AntiTheftTimeInfo> antilist = mAntiTheftTimeList.antiList;
        // Each entry is classed as repeating when any of its weeks slots is 1, and as one-off
        // otherwise.
        for (AntiTheftTimeInfo anti : antilist) {
            boolean hasWeek = false;
            for (int day : anti.weeks) {
                if (day == 1) {
                    hasWeek = true;
                    break;
                }
            }
            // A repeating entry with enable exactly 1 ends the scan and nothing is sent.
            if(hasWeek) {
                if(anti.enable == 1) {
                   notUpdate = true;
                   break;
                }
            } else {
                // For a one-off entry bit 1 of enable is the executed marker (the bit
                // allreadyExcute reads); if it is clear, the scan ends and nothing is sent.
                if((anti.enable&2) == 0) {
                    notUpdate = true;
                    break;
                }
                // An executed one-off entry that was still on (bit 0 set) makes the list worth
                // sending.
                if((anti.enable&1) == 1) {
                    update = true;
                }
                // Executed one-off entries are set to 0 in the shared list even if nothing is sent
                // later, including those passed before a later entry stops the scan. Example:
                // [one-off 3, one-off 2] sets update, ends with both at 0 and sends the list.
                anti.enable = 0;
            }
        }
        // Sends the whole list only when the scan reached the end and some executed one-off entry
        // had been on; the callbacks do nothing, so the reply is not checked.
        if(!notUpdate && update) {
            mNewModuleNetUnit.sendData(mCotrolDevice, mBlNetworkDataParse.enoSetAntiTimerList(mAntiTheftTimeList) , new AsyncTaskCallBack() {
                
                @Override
                public void onPreExecute() {
                }
                
                @Override
                public void onPostExecute(ManageDevice manageDevice,
                        SendDataResultInfo resultData) {
                }
            });
        }
    }

    /**
     * 根据设备类型显示或者隐藏用电情况
     */
    private void setEnergyInfoVisibility() {
        // INVISIBLE, not GONE, keeps the button's space in the layout.
        if (mCotrolDevice.getDeviceType() == DeviceType.NEO) {
            mEnergyInfoButton.setVisibility(View.INVISIBLE);
        }
    }

    private void findView() {
        mCountDownLayout = (LinearLayout) findViewById(R.id.count_down_layout);
        mAntiTimeLayout = (LinearLayout) findViewById(R.id.anti_time_layout);
        mScheduleLayout = (LinearLayout) findViewById(R.id.schedule_time_layout);
        mCountDownValueLayout = (RelativeLayout) findViewById(R.id.count_down_view_layout);
        mAntiTimeListView = (ListView) findViewById(R.id.antitime_listview);
        mScheduleListView = (ListView) findViewById(R.id.schedule_listview);
        mLockVisibleText = (TextView) findViewById(R.id.visible);
        mLockInVisibleText = (TextView) findViewById(R.id.invisible);
        mAntiTimeText = (TextView) findViewById(R.id.anti_theft_text);
        mScheduleText = (TextView) findViewById(R.id.schedule_text);
        mCountDownText = (TextView) findViewById(R.id.count_down_text);
        
        mEnergyInfoButton = (TextView) findViewById(R.id.energy_info);
        mDeviceIconView = (ImageView) findViewById(R.id.device_icon);
        mCountDownStateText = (TextView) findViewById(R.id.count_down_state);
        mCountDownTimeText = (TextView) findViewById(R.id.count_down_time);
        mDeviceLockButton = (Button) findViewById(R.id.btn_device_lock);
        mAddScheduleButton = (Button) findViewById(R.id.btn_add_schedule);
        mAddAntiTimeButton = (Button) findViewById(R.id.btn_add_anti_time);
        mAddCountDownButton = (Button) findViewById(R.id.btn_edit_count_down);
        mDeleteButton = (ImageButton) findViewById(R.id.btn_delete);
        mCountDownDelete = (CheckBox) findViewById(R.id.count_down_delete_select);
    }

    private void setListener() {

        // The title bar's right button opens EditDeviceActivity with no extras.
        setRightButtonClickListener(R.drawable.menu_list_selector, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(DeviceInfoActivity.this,
                        EditDeviceActivity.class);
                startActivity(intent);
            }
        });
        
        // Each section header expands its own section and collapses the other two;
        // mOpenViewPosition is saved so a later initView draws the open label black.
        mCountDownLayout.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                openTimeView(COUNT_DOWN);
                mOpenViewPosition = OPEN_COUNTDOWN;
            }
        });

        mAntiTimeLayout.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                openTimeView(ANTI_THEFT);
                mOpenViewPosition = OPEN_ANTI;
            }
        });
        
        mScheduleLayout.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                openTimeView(SCHEDULE);
                mOpenViewPosition = OPEN_SCHEDULE;
            }
        });
        
        mDeviceIconView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                sp2SwitchControl(mCotrolDevice);
            }
        });

        // Opens the energy screen with no extras.
        mEnergyInfoButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(DeviceInfoActivity.this,
                        EnergyMenuActivity.class);
                startActivity(intent);
            }
        });

        mAddScheduleButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Passing the list size as the position, with addNew true, points one past the
                // last entry.
                toEditTimerActivity(mCotrolDevice.getSp2PeriodicTaskList().size(), true);
            }
        });
        mAddCountDownButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // hasAnti comes from the last setGreenPosition, which initView runs on every
                // resume and after every successful edit.
                if (hasAnti) {
                    // 开启了防盗时，不让设置倒计时
                    CustomDialog.setDialogGravity(Gravity.CENTER);
                    CustomDialog.setDialogPosition(0);
                    CustomDialog.setDialogWidth((int) (Settings.P_WIDTH-getResources().getDimension(R.dimen.slidingmenu_offset)));
                    CustomDialog.setDialogHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    final CustomDialog customDialog = CustomDialog.createDialog(
                            DeviceInfoActivity.this);
                    customDialog.setMessage(R.string.cannot_set);
                    customDialog.setOKButtonClick(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            customDialog.dismiss();
                        }
                    });
                    customDialog.show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(DeviceInfoActivity.this,
                            CountDownActivity.class);
                    startActivity(intent);
                }
            }
        });
        mAddAntiTimeButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                toEditAntiTheftActivity(0, true);
            }
        });
        mDeleteButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The two flags record which lists had nothing to send; only when both are empty
                // does the button leave delete mode itself, otherwise each successful send calls
                // exitDelete in its callback.
                boolean emptySchedule = false;
                boolean emptyAntiTheft = false;
                // A checked countdown box also goes through editPeriodicTask, even with no
                // schedule selected, because that is where an empty countdown list is sent.
                if(mDeleteScheduleList.size() != 0 || mCountDownDelete.isChecked()) {
                    ArrayList<BLSP2PeriodicTaskInfo> newArrayList = new ArrayList<BLSP2PeriodicTaskInfo>();
                    newArrayList.addAll(mCotrolDevice.getSp2PeriodicTaskList());
                    // Removing by index with i-- re-checks the slot the next element shifts into;
                    // without it, two adjacent selected entries would leave the second one in
                    // place. contains uses the element type's equals.
                    for (int i = 0; i < newArrayList.size(); i++) {
                        if(mDeleteScheduleList.contains(newArrayList.get(i))) {
                            newArrayList.remove(i);
                            i--;
                        }
                    }
                    // The new list always goes out, unchanged if only the countdown box was
                    // ticked, because editPeriodicTask sends the schedules and the countdown
                    // together.
                    editPeriodicTask(newArrayList);
                } else {
                    emptySchedule = true; 
                }
                
                
                // The anti-theft deletion is a separate request; when both lists have selections
                // two requests go out, and each success callback refreshes the screen by itself.
                if(mDeleteAntiTheftList.size() != 0) {
                    ArrayList<AntiTheftTimeInfo> newArrayList = new ArrayList<AntiTheftTimeInfo>();
                    newArrayList.addAll(mAntiTheftTimeList.antiList);
                    for (int i = 0; i < newArrayList.size(); i++) {
                        if(mDeleteAntiTheftList.contains(newArrayList.get(i))) {
                            newArrayList.remove(i);
                            i--;
                        }
                    }
                    // A new AntiTheftTimeList is needed because editAntiTheftTask clears the
                    // shared list before copying from its argument.
                    AntiTheftTimeList antiTheftTimeList = new AntiTheftTimeList();
                    antiTheftTimeList.antiList = newArrayList;
                    editAntiTheftTask(antiTheftTimeList);
                } else {
                    emptyAntiTheft = true; 
                }
                if(emptySchedule && emptyAntiTheft) {
                    exitDelete();
                }
            }
        });
        
        mScheduleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Outside delete mode a tap opens the editor for that row; in delete mode it
                // toggles the row's selection.
                if(!mInDelete) {
                    toEditTimerActivity(position, false);
                } else {
                    // The position is looked up in the device's own list, the list the schedule
                    // adapter was built with and initView sorts.
                    BLSP2PeriodicTaskInfo blsp2PeriodicTaskInfo = mCotrolDevice.getSp2PeriodicTaskList().get(position);
                    if(mDeleteScheduleList.contains(blsp2PeriodicTaskInfo)) {
                        mDeleteScheduleList.remove(blsp2PeriodicTaskInfo);
                    } else {
                        mDeleteScheduleList.add(blsp2PeriodicTaskInfo);
                    }
                    mScheduleAdapter.notifyDataSetChanged();
                }
            }
        });
        mAntiTimeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if(!mInDelete) {
                    toEditAntiTheftActivity(position, false);
                } else {
                    AntiTheftTimeInfo antiTheftTimeInfo = mAntiTheftTimeList.antiList.get(position);
                    if(mDeleteAntiTheftList.contains(antiTheftTimeInfo)) {
                        mDeleteAntiTheftList.remove(antiTheftTimeInfo);
                    } else {
                        mDeleteAntiTheftList.add(antiTheftTimeInfo);
                    }
                    
                    mAntiTheftAdapter.notifyDataSetChanged();
                }
            }
        });
        mCountDownValueLayout.setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View v) {
                // Enters delete mode only if it isn't already on, so a second long press keeps the
                // current selection. New selection lists are made before the adapters redraw,
                // because getView reads them in delete mode.
                if(mDeleteButton.getVisibility() == View.GONE) {
                    mInDelete = true;
                    mCountDownDelete.setVisibility(View.VISIBLE);
                    mDeleteScheduleList = new ArrayList<BLSP2PeriodicTaskInfo>();
                    mDeleteAntiTheftList = new ArrayList<AntiTheftTimeInfo>();
                    mAntiTheftAdapter.notifyDataSetChanged();
                    mScheduleAdapter.notifyDataSetChanged();
                    mDeleteButton.setVisibility(View.VISIBLE);
                }
                // Returning true consumes the long press, so no click is delivered after it.
                return true;
            }
        });
        mScheduleListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Same entry into delete mode as the long press on the countdown body.
                if(mDeleteButton.getVisibility() == View.GONE) {
                    mInDelete = true;
                    mCountDownDelete.setVisibility(View.VISIBLE);
                    mDeleteScheduleList = new ArrayList<BLSP2PeriodicTaskInfo>();
                    mDeleteAntiTheftList = new ArrayList<AntiTheftTimeInfo>();
                    mAntiTheftAdapter.notifyDataSetChanged();
                    mScheduleAdapter.notifyDataSetChanged();
                    mDeleteButton.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });
        mAntiTimeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Same entry into delete mode again, for the anti-theft list.
                if(mDeleteButton.getVisibility() == View.GONE) {
                    mInDelete = true;
                    mCountDownDelete.setVisibility(View.VISIBLE);
                    mDeleteScheduleList = new ArrayList<BLSP2PeriodicTaskInfo>();
                    mDeleteAntiTheftList = new ArrayList<AntiTheftTimeInfo>();
                    mAntiTheftAdapter.notifyDataSetChanged();
                    mScheduleAdapter.notifyDataSetChanged();
                    mDeleteButton.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });
        mDeviceLockButton.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                 lockDevice();
            }
        });
    }

    private void toEditTimerActivity(int position, boolean addNew) {
        // Both editing an existing schedule and adding one are refused while an anti-theft period
        // is on; the dialog offers only OK.
        if (hasAnti) {
            // 开启了防盗时，不让设置计时
            CustomDialog.setDialogGravity(Gravity.CENTER);
            CustomDialog.setDialogPosition(0);
            CustomDialog.setDialogWidth((int) (Settings.P_WIDTH-getResources().getDimension(R.dimen.slidingmenu_offset)));
            CustomDialog.setDialogHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            final CustomDialog customDialog = CustomDialog.createDialog(DeviceInfoActivity.this);
            customDialog.setMessage(R.string.cannot_set);
            customDialog.setOKButtonClick(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });
            customDialog.show();
        } else {
            // ScheduleActivity gets the index into the sorted periodic list and whether a new
            // entry is being added.
            Intent intent = new Intent();
            intent.setClass(this, ScheduleActivity.class);
            intent.putExtra(Constants.INTENT_POSITION, position);
            intent.putExtra(Constants.INTENT_ADD_TIME_NEW, addNew);
            startActivity(intent);
        }
    }

    /**
     * 锁定或者解锁设备,并更新UI
     */
    private void lockDevice() {
        // The device-info command carries the current name with the flipped lock flag; if the name
        // can't be encoded with Constants.NEW_NAME_ENCODE, deviceName stays unset and the send
        // still happens.
        BLDeviceInfo blDeviceInfo = new BLDeviceInfo();
        try {
            blDeviceInfo.deviceName = mCotrolDevice.getDeviceName().getBytes(Constants.NEW_NAME_ENCODE); //设备名字修改
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Lock 0 becomes 1, and any other value becomes 0.
        if (mCotrolDevice.getDeviceLock() == 0) {
            blDeviceInfo.deviceLock = 1;
        } else {
            blDeviceInfo.deviceLock = 0;
        }

        // The progress dialog is created in onPreExecute and dismissed first in onPostExecute,
        // whatever the result.
        mNewModuleNetUnit.sendData(
                mCotrolDevice,
                mBlNetworkDataParse.BLSetV2DeviceInfoBytes(blDeviceInfo),
                new AsyncTaskCallBack() {
                    MyProgressDialog myProgressDialog;

                    @Override
                    public void onPreExecute() {
                        myProgressDialog = MyProgressDialog.createDialog(DeviceInfoActivity.this);
                        myProgressDialog.setMessage(R.string.saving);
                        myProgressDialog.show();
                    }

                    @Override
                    public void onPostExecute(ManageDevice manageDevice,
                            SendDataResultInfo resultData) {
                        myProgressDialog.dismiss();
                        if (null != resultData) {
                            if (resultData.resultCode == 0) {
                                // mCotrolDevice still holds the old lock value here, so it decides
                                // the new one, which is written to the device object the callback
                                // received before initView repaints.
                                if(mCotrolDevice.getDeviceLock() == 0) {
                                    manageDevice.setDeviceLock(1);
                                } else {
                                    manageDevice.setDeviceLock(0);
                                }
                                initView();
                            } else {
                                // A non-zero result code is turned into a message by
                                // ErrCodeParseUnit; a null result means no reply and shows the
                                // network error.
                                CommonUnit.toastShow(DeviceInfoActivity.this,
                                         ErrCodeParseUnit.parser(DeviceInfoActivity.this, resultData.resultCode) );
                            }
                        } else {
                            CommonUnit.toastShow(DeviceInfoActivity.this, R.string.err_network);
                        }
                    }
                });
    }
    
    /**
     * 展开时间选项
     * @param timeTag 选中展开项，1：倒计时；2：防盗时；3：定时；
     */
    private void openTimeView(int timeTag) {
        // At most one section is open: each is shown only when it matches timeTag and hidden
        // otherwise. A label goes black when opened and gray when closed, unless it is the green
        // one, which keeps the colour initView gave it.
        if (timeTag == COUNT_DOWN) {
            mCountDownValueLayout.setVisibility(View.VISIBLE);
            mAddCountDownButton.setVisibility(View.VISIBLE);
            if(mGreenPosition != GREEN_COUNTDOWN) {
                mCountDownText.setTextColor(getResources().getColor(R.color.color_black));
                Drawable drawable = getResources().getDrawable(R.drawable.countdown_black);
                mCountDownText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
        } else {
            mCountDownValueLayout.setVisibility(View.GONE);
            mAddCountDownButton.setVisibility(View.GONE);
            if(mGreenPosition != GREEN_COUNTDOWN) {
                mCountDownText.setTextColor(getResources().getColor(R.color.color_gray));
                Drawable drawable = getResources().getDrawable(R.drawable.countdown_gray);
                mCountDownText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
        }
        if (timeTag == ANTI_THEFT) {
            mAntiTimeListView.setVisibility(View.VISIBLE);
            mAddAntiTimeButton.setVisibility(View.VISIBLE);
            if(mGreenPosition != GREEN_ANTI) {
                mAntiTimeText.setTextColor(getResources().getColor(R.color.color_black));
                Drawable drawable = getResources().getDrawable(R.drawable.anti_black);
                mAntiTimeText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
        } else {
            mAntiTimeListView.setVisibility(View.GONE);
            mAddAntiTimeButton.setVisibility(View.GONE);
            if(mGreenPosition != GREEN_ANTI) {
                mAntiTimeText.setTextColor(getResources().getColor(R.color.color_gray));
                Drawable drawable = getResources().getDrawable(R.drawable.anti_gray);
                mAntiTimeText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
        }
        if(timeTag == SCHEDULE) {
            mScheduleListView.setVisibility(View.VISIBLE);
            mAddScheduleButton.setVisibility(View.VISIBLE);
            if(mGreenPosition != GREEN_SCHEDULE) {
                mScheduleText.setTextColor(getResources().getColor(R.color.color_black));
                Drawable drawable = getResources().getDrawable(R.drawable.schedule_black);
                mScheduleText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
        } else {
            mScheduleListView.setVisibility(View.GONE);
            mAddScheduleButton.setVisibility(View.GONE);
            if(mGreenPosition != GREEN_SCHEDULE) {
                mScheduleText.setTextColor(getResources().getColor(R.color.color_gray));
                Drawable drawable = getResources().getDrawable(R.drawable.schedule_gray);
                mScheduleText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so changes saved on the schedule, countdown,
        // anti-theft or device screens show up here.
        initView();
    }

    private void initView() {
        // Re-read here so a device object replaced while this screen was away is shown.
        mCotrolDevice = EnoApplaction.mControlDevice;
        // The highlight and has-flags must be current before the labels are coloured below and
        // before any click handler reads hasAnti.
        setGreenPosition();
        if (null != mCotrolDevice) {
            setTitle(mCotrolDevice.getDeviceName());
            // Lock 1 shows the invisible drawable with its label black; any other value shows the
            // visible drawable.
            if (mCotrolDevice.getDeviceLock() == 1) {
                mDeviceLockButton.setBackgroundResource(R.drawable.invisible);
                mLockInVisibleText.setTextColor(getResources().getColor(R.color.color_black));
                mLockVisibleText.setTextColor(getResources().getColor(R.color.color_gray));
            } else {
                mDeviceLockButton.setBackgroundResource(R.drawable.visible);
                mLockInVisibleText.setTextColor(getResources().getColor(R.color.color_gray));
                mLockVisibleText.setTextColor(getResources().getColor(R.color.color_black));
            }
            // States 0 and 1 each get a placeholder circle, then BitmapUtils loads the custom icon
            // file named MAC + state + ICON_TYPE under DEVICE_ICON_PATH. Any other value, such as
            // the -1 or -2 sp2SwitchControl sets while waiting, leaves the icon as it was.
            if (mCotrolDevice.getSwitchState() == 0) {
                mDeviceIconView.setImageResource(R.drawable.off_backcircle_big);
                String offPath = Settings.DEVICE_ICON_PATH + File.separator
                        + mCotrolDevice.getDeviceMac() + 0
                        + Constants.ICON_TYPE;
                mBitmapUtils.display(mDeviceIconView, offPath);
                mDeviceIconView
                        .setBackgroundResource(R.drawable.off_backcircle_big);
            } else if (mCotrolDevice.getSwitchState() == 1) {
                mDeviceIconView.setImageResource(R.drawable.on_backcircle_big);
                String onPath = Settings.DEVICE_ICON_PATH + File.separator
                        + mCotrolDevice.getDeviceMac() + 1
                        + Constants.ICON_TYPE;
                mBitmapUtils.display(mDeviceIconView, onPath);
                mDeviceIconView
                        .setBackgroundResource(R.drawable.on_backcircle_big);
            }
            // Orders schedules by on hour, on minute, off hour, off minute, ascending: on 07:00
            // sorts before on 07:30, and two entries both on at 07:00 are ordered by their off
            // times. It compares the raw device fields, before any mTimeDiff shift.
            Comparator<BLSP2PeriodicTaskInfo> comparator = new Comparator<BLSP2PeriodicTaskInfo>() {

                @Override
                public int compare(BLSP2PeriodicTaskInfo lhs,
                        BLSP2PeriodicTaskInfo rhs) {
                    if(lhs.onHour != rhs.onHour) {
                        return lhs.onHour - rhs.onHour;
                    } else if(lhs.onMin != rhs.onMin) {
                        return lhs.onMin - rhs.onMin;
                    } else if(lhs.offHour != rhs.offHour) {
                        return lhs.offHour - rhs.offHour;
                    } else if(lhs.offMin != rhs.offMin) {
                        return lhs.offMin - rhs.offMin;
                    }
                    return 0;
                }
            };
            
            // The same ordering for anti-theft entries, using start and end fields.
            Comparator<AntiTheftTimeInfo> antiComparator = new Comparator<AntiTheftTimeInfo>() {
                
                @Override
                public int compare(AntiTheftTimeInfo lhs,
                        AntiTheftTimeInfo rhs) {
                    if(lhs.startHour != rhs.startHour) {
                        return lhs.startHour - rhs.startHour;
                    } else if(lhs.startMin != rhs.startMin) {
                        return lhs.startMin - rhs.startMin;
                    } else if(lhs.endHour != rhs.endHour) {
                        return lhs.endHour - rhs.endHour;
                    } else if(lhs.endtMin != rhs.endtMin) {
                        return lhs.endtMin - rhs.endtMin;
                    }
                    return 0;
                }
            };
            
            
            // Sorting is done in place on the device's list and the application-wide anti-theft
            // list, so every position passed to ScheduleActivity, AntiTheftTimeActivity or the
            // delete-mode lookups refers to this sorted order.
            ArrayList<BLSP2PeriodicTaskInfo> tempTaskInfoList = mCotrolDevice.getSp2PeriodicTaskList();
            Collections.sort(tempTaskInfoList, comparator);
            mScheduleAdapter.notifyDataSetChanged();
            ArrayList<AntiTheftTimeInfo> tempAntiTheftList = EnoApplaction.mAntiTheftTimeList.antiList;
            Collections.sort(tempAntiTheftList, antiComparator);

            mAntiTheftAdapter.notifyDataSetChanged();
            
            Drawable drawable;
            // Each label follows the same rule: green if highlighted, otherwise black if it is the
            // last section the user opened, otherwise gray.
            if(mGreenPosition == GREEN_COUNTDOWN) {
                mCountDownText.setTextColor(getResources().getColor(R.color.color_green));
                drawable = getResources().getDrawable(R.drawable.countdown_green);
                mCountDownText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            } else {
                if (mOpenViewPosition == OPEN_COUNTDOWN) {
                    mCountDownText.setTextColor(getResources().getColor(R.color.color_black));
                    drawable = getResources().getDrawable(R.drawable.countdown_black);
                    mCountDownText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                } else {
                    mCountDownText.setTextColor(getResources().getColor(R.color.color_gray));
                    drawable = getResources().getDrawable(R.drawable.countdown_gray);
                    mCountDownText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }
            }
            
            if(mGreenPosition == GREEN_ANTI) {
                mAntiTimeText.setTextColor(getResources().getColor(R.color.color_green));
                drawable = getResources().getDrawable(R.drawable.anti_green);
                mAntiTimeText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            } else {
                if (mOpenViewPosition == OPEN_ANTI) {
                    mAntiTimeText.setTextColor(getResources().getColor(R.color.color_black));
                    drawable = getResources().getDrawable(R.drawable.anti_black);
                    mAntiTimeText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                } else {
                    mAntiTimeText.setTextColor(getResources().getColor(R.color.color_gray));
                    drawable = getResources().getDrawable(R.drawable.anti_gray);
                    mAntiTimeText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }
            }
            
            if(mGreenPosition == GREEN_SCHEDULE) {
                mScheduleText.setTextColor(getResources().getColor(R.color.color_green));
                drawable = getResources().getDrawable(R.drawable.schedule_green);
                mScheduleText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            } else {
                if (mOpenViewPosition == OPEN_SCHEDULE) {
                    mScheduleText.setTextColor(getResources().getColor(R.color.color_black));
                    drawable = getResources().getDrawable(R.drawable.schedule_black);
                    mScheduleText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                } else {
                    mScheduleText.setTextColor(getResources().getColor(R.color.color_gray));
                    drawable = getResources().getDrawable(R.drawable.schedule_gray);
                    mScheduleText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }
            }
            
            
            // Countdown text is refreshed last, after the lists and labels.
            initCountDown();
        }
    }

    /**
     * 显示倒计时状态和剩余时间
     */
    private void initCountDown() {
        // With no countdown entries the state text shows the count_down_on string and the time
        // shows err_time.
        if (null == mCotrolDevice.getSp2TimerTaskInfoList()
                || mCotrolDevice.getSp2TimerTaskInfoList().isEmpty()) {
            mCountDownStateText.setText(R.string.count_down_on);
            mCountDownTimeText.setText(R.string.err_time);
            return;
        }
        // Only the first countdown entry is shown.
        BLSP2TimerTaskInfo blsp2TimerTaskInfo = mCotrolDevice
                .getSp2TimerTaskInfoList().get(0);
        // An enabled off half takes precedence over the on half; if neither is enabled, both texts
        // keep what they showed before.
        if (blsp2TimerTaskInfo.offEnable == 1) {
            mCountDownStateText.setText(R.string.count_down_off);
            long offTime = CommonUnit.changeDataToMill(
                    blsp2TimerTaskInfo.offTime.year,
                    blsp2TimerTaskInfo.offTime.month,
                    blsp2TimerTaskInfo.offTime.day,
                    blsp2TimerTaskInfo.offTime.hour,
                    blsp2TimerTaskInfo.offTime.minute) - EnoApplaction.mTimeDiff;
            // Remaining time = target shifted to the phone's clock minus now: a target 2 h 5 min
            // ahead leaves 7,500,000 ms and shows "02:05"; zero or less shows err_time.
            offTime -= System.currentTimeMillis();
            if (offTime > 0) {
                mCountDownTimeText.setText(formatDelayTime(offTime));
            } else {
                mCountDownTimeText.setText(R.string.err_time);
            }
        } else if (blsp2TimerTaskInfo.onEnable == 1) {
            mCountDownStateText.setText(R.string.count_down_on);
            long onTime = CommonUnit.changeDataToMill(
                    blsp2TimerTaskInfo.onTime.year,
                    blsp2TimerTaskInfo.onTime.month,
                    blsp2TimerTaskInfo.onTime.day,
                    blsp2TimerTaskInfo.onTime.hour,
                    blsp2TimerTaskInfo.onTime.minute) - EnoApplaction.mTimeDiff;
            onTime -= System.currentTimeMillis();
            if (onTime > 0) {
                mCountDownTimeText.setText(formatDelayTime(onTime));
            } else {
                mCountDownTimeText.setText(R.string.err_time);
            }
        }
    }

    /**
     * 处理要显示的时间对象
     * 
     * @param delayTime
     * @return
     */
    private String formatDelayTime(long delayTime) {
        long days, hours, minutes;
        // Whole days are split off first and not printed: 90,061,000 ms (1 d 1 h 1 min 1 s) gives
        // days 1, hours 1, minutes 1 and the text "01:01".
        days = delayTime / (1000 * 60 * 60 * 24);
        hours = (delayTime - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
        minutes = (delayTime - days * (1000 * 60 * 60 * 24) - hours
                * (1000 * 60 * 60)) / (1000 * 60);
        return new StringBuilder().append(String.format("%02d", hours))
                .append(":").append(String.format("%02d", minutes)).toString();
    }
    
    @Override
    public void onBackPressed() {
        // Back first leaves delete mode and only closes the screen when delete mode is off.
        if(mDeleteButton.getVisibility() == View.VISIBLE) {
            exitDelete();
        } else{
            super.onBackPressed();
        }
    }
    
    private void exitDelete() {
        // Undoes every part of delete mode at once: button hidden, flag cleared, countdown box
        // unticked and hidden, selections dropped, both lists redrawn so the enable boxes return.
        mDeleteButton.setVisibility(View.GONE);
        mInDelete = false;
        // Unticking matters beyond the UI: editPeriodicTask checks this box on every call,
        // including toggles from the schedule list, and would otherwise send an empty countdown
        // list.
        mCountDownDelete.setChecked(false);
        mCountDownDelete.setVisibility(View.GONE);
        if(null != mDeleteScheduleList) {
            mDeleteScheduleList.clear();
            mDeleteScheduleList = null;
        }
        if(null != mDeleteAntiTheftList) {
            mDeleteAntiTheftList.clear();
            mDeleteAntiTheftList = null;
        }
        mAntiTheftAdapter.notifyDataSetChanged();
        mScheduleAdapter.notifyDataSetChanged();
    }
    /**
     * 将周数转换为需要显示的周
     * 
     * @param weeks
     * @return
     */
    private String weeks2String(int[] weeks) {
        // Only a seven-slot array is rendered; any other length gives an empty string.
        String[] strWeeks = getResources().getStringArray(R.array.week_array);
        // Seven ones give the everyday string; otherwise the names of the selected days are joined
        // with commas.
        if (weeks.length == 7) {
            boolean everyday = true;
            for (int i = 0; i < 7; i++) {
                if (weeks[i] == 0) {
                    everyday = false;
                }
            }
            if (everyday) {
                return getResources().getString(R.string.everyday);
            } else {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < weeks.length; i++) {
                    if (weeks[i] == 1) {
                        sb.append(strWeeks[i]).append(",");
                    }
                }
                // Drops the trailing comma: {1,0,1,0,0,0,0} gives week_array[0] + "," +
                // week_array[2]. With no day selected the result is the empty string, which the
                // adapters read as a one-off entry.
                if (sb.length() != 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                return sb.toString();
            }
        }
        return "";
    }

    /**
     * 修改定时任务
     * 
     * @param sp2PeriodicTasks
     */
    private void editPeriodicTask(final ArrayList<BLSP2PeriodicTaskInfo> sp2PeriodicTasks) {
        // Schedules and the countdown go to the device together, so this call keeps or drops the
        // countdown list as well.
        ArrayList<BLSP2TimerTaskInfo> listBLSP2TierTask = mCotrolDevice.getSp2TimerTaskInfoList();
        // Deleting the countdown sends an empty list; the device's own list is replaced by it only
        // when the device accepts.
        if(null != listBLSP2TierTask && mCountDownDelete.isChecked()) {
            listBLSP2TierTask = new ArrayList<BLSP2TimerTaskInfo>();
        }
        // Held in a final variable so the success callback stores exactly the countdown list that
        // was sent.
        final ArrayList<BLSP2TimerTaskInfo> timerTaskList = listBLSP2TierTask;
        mEditSp2TimerUnit.editTimerTask(mCotrolDevice, sp2PeriodicTasks, timerTaskList,
                new AsyncTaskCallBack() {
                    MyProgressDialog myProgressDialog;

                    @Override
                    public void onPreExecute() {
                        myProgressDialog = MyProgressDialog
                                .createDialog(DeviceInfoActivity.this);
                        myProgressDialog.setMessage(R.string.saving);
                        myProgressDialog.show();
                    }

                    @Override
                    public void onPostExecute(ManageDevice device,
                            SendDataResultInfo resultData) {
                        myProgressDialog.dismiss();
                        // On success delete mode ends first, then the device's periodic list is
                        // refilled in place so the adapter holding it sees the change, the
                        // countdown list is replaced, and initView re-sorts and recomputes the
                        // highlight.
                        if (null != resultData
                                && resultData.resultCode == 0) {
                            exitDelete();
                            // The list is cleared before addAll, so sp2PeriodicTasks must be a
                            // different list from the device's own; each caller here passes a new
                            // ArrayList.
                            mCotrolDevice.getSp2PeriodicTaskList().clear();
                            mCotrolDevice.getSp2PeriodicTaskList().addAll(sp2PeriodicTasks);
                            mCotrolDevice.setSp2TimerTaskInfoList(timerTaskList);
                            mScheduleAdapter.notifyDataSetChanged();
                            initView();
                        } else if (null != resultData) {
                            CommonUnit.toastShow(DeviceInfoActivity.this,
                                    ErrCodeParseUnit.parser(DeviceInfoActivity.this,
                                            resultData.resultCode));
                        } else {
                            CommonUnit.toastShow(DeviceInfoActivity.this, R.string.err_network);
                        }
                    }
                });
    }

    /**
     * Sp2 开关控制
     */
    private void sp2SwitchControl(ManageDevice contrDevice) {
        final int switchState;
        byte[] sendData;
        // switchState is the target: a device that is on (1) goes to 0, any other value goes to 1.
        if (contrDevice.getSwitchState() == 1) {
            switchState = 0;
            sendData = mBlNetworkDataParse.BLSP2SwitchControlBytes(0);
            // A negative marker is stored before sending, -2 while turning off and -1 while
            // turning on; initView draws neither, so the icon keeps its look until the reply.
            contrDevice.setSwitchState(-2);
        } else {
            switchState = 1;
            sendData = mBlNetworkDataParse.BLSP2SwitchControlBytes(1);
            contrDevice.setSwitchState(-1);
        }
        // The progress dialog is created in onPreExecute and dismissed first in onPostExecute.
        mNewModuleNetUnit.sendData(contrDevice, sendData, new AsyncTaskCallBack() {
            MyProgressDialog myProgressDialog;

            @Override
            public void onPreExecute() {
                myProgressDialog = MyProgressDialog.createDialog(DeviceInfoActivity.this);
                myProgressDialog.setMessage(R.string.saving);
                myProgressDialog.show();
            }

            @Override
            public void onPostExecute(
                    ManageDevice manageDevice, SendDataResultInfo resultData) {
                myProgressDialog.dismiss();
                if (resultData != null) {
                    if (resultData.getResultCode() == 0) {
                        // A zero result stores the target state; initView below then repaints the
                        // icon for both success and device error.
                        manageDevice.setSwitchState(switchState);
                    } else {
                        // On a device error, as with no answer, the state goes back to the
                        // opposite of the target, which is the state before the press.
                        if (switchState == 1) {
                            manageDevice.setSwitchState(0);
                        } else {
                            manageDevice.setSwitchState(1);
                        }
                        CommonUnit.toastShow(DeviceInfoActivity.this, ErrCodeParseUnit.parser(
                                DeviceInfoActivity.this, resultData.getResultCode()));
                    }
                    initView();
                } else {
                    // With no reply, 1 - switchState restores the prior on/off value (target 1
                    // gives 0, target 0 gives 1); initView isn't called on this path.
                    manageDevice.setSwitchState(1 - switchState);
                    CommonUnit.toastShow(DeviceInfoActivity.this, R.string.err_network);
                }
            }

        });
    }

    /**
     * 判断定时任务当前时刻是否已经被执行了
     * 
     * @param spTimerInfo
     * @return
     */
    private boolean allreadyExcute(BLSP2PeriodicTaskInfo spTimerInfo) {
        // 设置当前时间
        long currentTime = System.currentTimeMillis()+EnoApplaction.mTimeDiff;
        // Now is taken on the device's clock by adding mTimeDiff, the opposite of the display
        // shift, so it compares directly with the raw task fields.
        int cuHour = CommonUnit.getHourByMill(currentTime);
        int cuMin = CommonUnit.getMinByMill(currentTime);

        boolean onFlag;
        boolean offFlag;
        // A half counts as done when now is strictly past it, and an invalid half counts as done;
        // at exactly 08:00 an 08:00 on time is not yet done.
        if (spTimerInfo.onHour >= 0 && spTimerInfo.onHour <= 23
                && spTimerInfo.onMin >= 0 && spTimerInfo.onMin <= 59) {
            if (cuHour > spTimerInfo.onHour
                    || (cuHour == spTimerInfo.onHour && cuMin > spTimerInfo.onMin)) {
                onFlag = true;
            } else {
                onFlag = false;
            }
        } else {
            onFlag = true;
        }
        if (spTimerInfo.offHour >= 0 && spTimerInfo.offHour <= 23
                && spTimerInfo.offMin >= 0 && spTimerInfo.offMin <= 59) {
            if (cuHour > spTimerInfo.offHour
                    || (cuHour == spTimerInfo.offHour && cuMin > spTimerInfo.offMin)) {
                offFlag = true;
            } else {
                offFlag = false;
            }
        } else {
            offFlag = true;
        }
        // Done only when both halves are: on 08:00, off 22:00 at 12:30 gives true and false, so
        // false.
        return onFlag && offFlag;
    }

    /**
     * 修改防盗时任务
     * 
     * @param antiTheftTimeList
     */
    private void editAntiTheftTask(final AntiTheftTimeList antiTheftTimeList) {
        // Sends the whole anti-theft list; the progress dialog is shown in onPreExecute and
        // dismissed first in onPostExecute.
        mNewModuleNetUnit.sendData(mCotrolDevice, mBlNetworkDataParse.enoSetAntiTimerList(antiTheftTimeList),
                new AsyncTaskCallBack() {
                    MyProgressDialog myProgressDialog;

                    @Override
                    public void onPreExecute() {
                        myProgressDialog = MyProgressDialog
                                .createDialog(DeviceInfoActivity.this);
                        myProgressDialog.setMessage(R.string.saving);
                        myProgressDialog.show();
                    }

                    @Override
                    public void onPostExecute(ManageDevice manageDevice,
                            SendDataResultInfo resultData) {
                        myProgressDialog.dismiss();
                        if (null != resultData) {
                            // On success the shared list's contents are replaced in place, so the
                            // adapter and EnoApplaction.mAntiTheftTimeList both see the new
                            // entries. The argument must be a different object from
                            // mAntiTheftTimeList, since its list is read after the shared one is
                            // cleared.
                            if (resultData.resultCode == 0) {
                                exitDelete();
                                mAntiTheftTimeList.antiList.clear();
                                mAntiTheftTimeList.antiList.addAll(antiTheftTimeList.antiList);
                                mAntiTheftAdapter.notifyDataSetChanged();
                                initView();
                            } else {
                                CommonUnit.toastShow(
                                        DeviceInfoActivity.this,
                                        ErrCodeParseUnit.parser(
                                                DeviceInfoActivity.this,
                                                resultData.resultCode));
                            }
                        } else {
                            CommonUnit.toastShow(DeviceInfoActivity.this,
                                    R.string.err_network);
                        }
                    }
                });
    }
    
    /**
     * 判断防盗时是否已经执行
     * @param antiTheftTimeInfo
     * @return
     */
    private boolean allreadyExcute(AntiTheftTimeInfo antiTheftTimeInfo) {
        // Shifting out bit 0 leaves the executed marker; the result is 1 only for enable 2 or 3,
        // so 0, 1 and any value from 4 up give false.
        int excute = antiTheftTimeInfo.enable >> 1;
        return excute == 1;
    }
    /**
     * 启动防盗时添加页面
     * 
     * @param position
     */
    private void toEditAntiTheftActivity(int position, boolean addNew) {
        // 如果开启了倒计时或定时，先提示确认
        if (hasCountDown || hasSchedule) {
            // Timers don't block anti-theft, they only ask first: No closes the dialog, and Yes
            // opens AntiTheftTimeActivity with the same extras as the direct path below.
            CustomDialog.setDialogGravity(Gravity.CENTER);
            CustomDialog.setDialogPosition(0);
            CustomDialog.setDialogWidth((int) (Settings.P_WIDTH-getResources().getDimension(R.dimen.slidingmenu_offset)));
            CustomDialog.setDialogHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            final CustomDialog customDialog = CustomDialog
                    .createDialog(DeviceInfoActivity.this);
            customDialog.setMessage(R.string.set_anti);
            customDialog.setNoButtonClick(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });
            customDialog.setYesButtonClick(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                    Intent intent = new Intent();
                    intent.setClass(DeviceInfoActivity.this,
                            AntiTheftTimeActivity.class);
                    intent.putExtra(Constants.INTENT_POSITION, position);
                    intent.putExtra(Constants.INTENT_ADD_TIME_NEW, addNew);
                    startActivity(intent);
                }
            });
            customDialog.show();
        } else {
            // AntiTheftTimeActivity gets the index into the sorted anti-theft list and whether a
            // new entry is being added.
            Intent intent = new Intent();
            intent.setClass(this, AntiTheftTimeActivity.class);
            intent.putExtra(Constants.INTENT_POSITION, position);
            intent.putExtra(Constants.INTENT_ADD_TIME_NEW, addNew);
            startActivity(intent);
        }

    }
    
    /**
     * 查询固件VERSION信息
     */
    private void checkFirmwareUpdate() {
        // Asks the device for its version info; the callbacks show no progress dialog.
        mNewModuleNetUnit.sendData(mCotrolDevice,mBlNetworkDataParse.v2GetDeviceVersionInfo(), new AsyncTaskCallBack() {
            MyProgressDialog myProgressDialog;

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(ManageDevice manageDevice,
                    SendDataResultInfo resultData) {
                // A missing reply or a non-zero result ends the check without any message.
                if (null == resultData || resultData.resultCode != 0) {
                    return;
                }
                V2VersionInfo v2VersionInfo = mBlNetworkDataParse
                        .v2DeviceVersionParse(resultData.data);
                // Any difference between local and remote versions offers the update; OK starts
                // ForceUpdateTask.
                if (v2VersionInfo.localVersion != v2VersionInfo.remoteVersion) {
                    CustomDialog.setDialogGravity(Gravity.CENTER);
                    CustomDialog.setDialogPosition(0);
                    CustomDialog.setDialogWidth((int) (Settings.P_WIDTH-getResources().getDimension(R.dimen.slidingmenu_offset)));
                    CustomDialog.setDialogHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    final CustomDialog customDialog = CustomDialog.createDialog(DeviceInfoActivity.this);
                    customDialog.setMessage(R.string.force_update_tag);
                    customDialog.setOKButtonClick(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            customDialog.dismiss();
                            new ForceUpdateTask().execute();
                        }
                    });
                    customDialog.show();
                }
            }
        });
    }
    /**
     * 防盗时适配器
     *
     */
    class AntiTheftAdapter extends BaseAdapter {

        private Context mContext;
        private String[] mWeeks;
        private LayoutInflater mInflater;
        /**
         * Holds the same AntiTheftTimeList the activity sorts and refills, so getCount and getView
         * always follow it.
         */
        private AntiTheftTimeList mAntiTheftTimeList;
        
        public AntiTheftAdapter(Context context, AntiTheftTimeList antiTheftTimeList) {
            mContext = context;
            mWeeks = context.getResources().getStringArray(R.array.week_array);
            mInflater = LayoutInflater.from(context);
            mAntiTheftTimeList = antiTheftTimeList;
        }

        @Override
        public int getCount() {
            return mAntiTheftTimeList.antiList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the entry; callers here look entries up in the
            // lists directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled: a new row is inflated and its holder stored as the tag only when
            // convertView is null.
            if (null == convertView) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.schedule_list_item_layout, null);
                viewHolder.startTime = (TextView) convertView
                        .findViewById(R.id.start_time);
                viewHolder.endTime = (TextView) convertView.findViewById(R.id.end_time);
                viewHolder.weeks = (TextView) convertView.findViewById(R.id.weeks);
                viewHolder.enable = (CheckBox) convertView.findViewById(R.id.btn_enable);
                viewHolder.delectBox = (CheckBox) convertView.findViewById(R.id.delete_select);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final AntiTheftTimeInfo antiTheftTimeInfo = mAntiTheftTimeList.antiList.get(position);

            // Invalid start fields show err_time; valid ones get the same mTimeDiff shift as the
            // schedules, so the row shows phone-clock time.
            if (antiTheftTimeInfo.startHour < 0 || antiTheftTimeInfo.startHour >= 24
                    || antiTheftTimeInfo.startMin < 0 || antiTheftTimeInfo.startMin >= 60) {
                viewHolder.startTime.setText(R.string.err_time);
            } else {
                long onTime = CommonUnit.changeDataToMill(antiTheftTimeInfo.startHour, antiTheftTimeInfo.startMin)
                                        - EnoApplaction.mTimeDiff;
                viewHolder.startTime.setText(CommonUnit.toTime(CommonUnit.getHourByMill(onTime), 
                                        CommonUnit.getMinByMill(onTime)));
            }

            // End time uses the same range check and shift as the start time.
            if (antiTheftTimeInfo.endHour < 0 || antiTheftTimeInfo.endHour >= 24
                    || antiTheftTimeInfo.endtMin < 0 || antiTheftTimeInfo.endtMin >= 60) {
                viewHolder.endTime.setText(R.string.err_time);
            } else {
                long offTime = CommonUnit.changeDataToMill(antiTheftTimeInfo.endHour, antiTheftTimeInfo.endtMin)
                                            - EnoApplaction.mTimeDiff;
                viewHolder.endTime.setText(CommonUnit.toTime(CommonUnit.getHourByMill(offTime),
                                            CommonUnit.getMinByMill(offTime)));
            }

            // An empty string here means no repeat day is selected, which the enable check below
            // treats as a one-off entry.
            final String weekString = weeks2String(antiTheftTimeInfo.weeks);
            viewHolder.weeks.setText(weekString);
            // In delete mode the enable box is hidden and the selection box is ticked if the entry
            // is in mDeleteAntiTheftList; both are set on every bind because rows are reused.
            if(mInDelete) {
                viewHolder.enable.setVisibility(View.GONE);
                viewHolder.delectBox.setVisibility(View.VISIBLE);
                if(mDeleteAntiTheftList.contains(antiTheftTimeInfo)) {
                    viewHolder.delectBox.setChecked(true);
                } else {
                    viewHolder.delectBox.setChecked(false);
                }
            } else {
                viewHolder.enable.setVisibility(View.VISIBLE);
                viewHolder.delectBox.setVisibility(View.GONE);
            }
            
            // Ticked when bit 0 is set and the entry either repeats or has not executed yet; a
            // one-off entry with enable 3 shows unticked.
            if ((antiTheftTimeInfo.enable&1) == 1 && (!"".equals(weekString) || !allreadyExcute(antiTheftTimeInfo))) {
                viewHolder.enable.setChecked(true);
            } else {
                viewHolder.enable.setChecked(false);
            }
            final ViewHolder holder = viewHolder;
            // A new listener is set on every bind, so after recycling it still refers to this
            // row's position.
            viewHolder.enable.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    // The list is new but its entries are the shared objects, so changing enable
                    // below also changes the shown entry before the device answers.
                    final AntiTheftTimeList antiTheftTimeList = new AntiTheftTimeList();
                    antiTheftTimeList.antiList.addAll(mAntiTheftTimeList.antiList);
                    // 已开启则关闭
                    if ((antiTheftTimeList.antiList.get(position).enable&1) == 1) {
                        // Turning off needs no prompt and sends enable 0, which clears the
                        // executed bit too.
                        antiTheftTimeList.antiList.get(position).enable = 0;
                        editAntiTheftTask(antiTheftTimeList);
                    } else {
                        // 如果开启了倒计时或定时，先提示确认
                        if (hasCountDown || hasSchedule) {
                            CustomDialog.setDialogGravity(Gravity.CENTER);
                            CustomDialog.setDialogPosition(0);
                            CustomDialog
                                    .setDialogWidth((int) (Settings.P_WIDTH-getResources()
                                            .getDimension(R.dimen.slidingmenu_offset)));
                            CustomDialog.setDialogHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                            final CustomDialog customDialog = CustomDialog
                                    .createDialog(DeviceInfoActivity.this);
                            customDialog.setMessage(R.string.set_anti);
                            customDialog.setNoButtonClick(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // The tap has already ticked the box, so No unticks it to
                                    // match the unchanged entry.
                                    holder.enable.setChecked(false);
                                    customDialog.dismiss();
                                }
                            });
                            customDialog.setYesButtonClick(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Yes sets enable to 1 and sends; the list is redrawn from the
                                    // device's answer in editAntiTheftTask.
                                    antiTheftTimeList.antiList.get(position).enable = 1;
                                    editAntiTheftTask(antiTheftTimeList);
                                    customDialog.dismiss();
                                }
                            });
                            customDialog.show();
                        } else {
                            // With no schedule or countdown present, enabling is sent straight
                            // away.
                            antiTheftTimeList.antiList.get(position).enable = 1;
                            editAntiTheftTask(antiTheftTimeList);
                        }
                    }

                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView startTime;
            TextView endTime;
            TextView weeks;
            CheckBox enable;
            CheckBox delectBox;
        }

    }
 
    
    /**
     * Runs the forced firmware update off the main thread: one update command, then up to eleven
     * version queries 3 s apart (about 33 s at most), stopping as soon as the local version has
     * reached the remote one.
     */
    class ForceUpdateTask extends AsyncTask<Void, Void, SendDataResultInfo> {
        MyProgressDialog myProgressDialog;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgressDialog = MyProgressDialog
                    .createDialog(DeviceInfoActivity.this);
            myProgressDialog.setMessage(R.string.saving);
            myProgressDialog.show();
        }

        @Override
        protected SendDataResultInfo doInBackground(Void... params) {
            byte[] urlbyte = null;
            try {
                urlbyte = "".getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } 
            byte[] forceUpdateBytes = mBlNetworkDataParse.v2SetForceUpdate(urlbyte);
            // Sent directly through EnoApplaction.mBlNetworkUnit, keyed by the device MAC, and
            // blocks this background thread until it returns.
            SendDataResultInfo forceUpdateReslut = EnoApplaction.mBlNetworkUnit.sendData(
                    mCotrolDevice.getDeviceMac(), forceUpdateBytes,
                     1, 5, 3);
            // If the update command itself fails, its result (null or an error code) is returned
            // unchanged for onPostExecute to report.
            if(null != forceUpdateReslut && forceUpdateReslut.getResultCode() == 0) {
                byte[] queryVersion = mBlNetworkDataParse.v2GetDeviceVersionInfo();
                // 如果发送成功多次访问查看是否版本是最新
                for (int i = 0; i <= 10; i++) {
                    // The sleep comes before every query, including the first, so the device gets
                    // 3 s before each check.
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    SendDataResultInfo queResultInfo = EnoApplaction.mBlNetworkUnit.sendData(
                            mCotrolDevice.getDeviceMac(), queryVersion, 
                            1, 3, 3);
                    // A failed query doesn't end the loop; it just moves on to the next round.
                    if(null == queResultInfo || queResultInfo.resultCode != 0) {
                        continue;
                    }
                    V2VersionInfo v2VersionInfo = mBlNetworkDataParse.v2DeviceVersionParse(queResultInfo.data);
                    // Success needs local >= remote; a null parse result also leads to another
                    // round.
                    if(null != v2VersionInfo && v2VersionInfo.localVersion >= v2VersionInfo.remoteVersion) {
                        return queResultInfo;
                    }
                }
                // After rounds 0-10 pass without success the task returns null, which
                // onPostExecute shows as a network error.
                return null;
            }
            return forceUpdateReslut;
        }

        @Override
        protected void onPostExecute(SendDataResultInfo result) {
            myProgressDialog.dismiss();
            
            // A null result covers both no reply and a version that never caught up; a zero code
            // shows update_success.
            if (null == result) {
                CommonUnit.toastShow(DeviceInfoActivity.this, R.string.err_network);
            } else if(result.resultCode == 0 ){
                CommonUnit.toastShow(DeviceInfoActivity.this, R.string.update_success);
            } else {
                CommonUnit.toastShow(DeviceInfoActivity.this,
                   ErrCodeParseUnit.parser(DeviceInfoActivity.this, result.getResultCode()));
            }
        }

    }

 
    /**
     * 定时任务适配器
     * 
     *
     */
    class ScheduleAdapter extends BaseAdapter {

        private Context mContext;
        private String[] mWeeks;
        private LayoutInflater mInflater;
        /**
         * The device's own periodic list, passed in by onCreate; initView sorts it in place and
         * editPeriodicTask refills it in place.
         */
        private ArrayList<BLSP2PeriodicTaskInfo> mScheduleList;
        
        public ScheduleAdapter(Context context, ArrayList<BLSP2PeriodicTaskInfo> scheduleList) {
            mContext = context;
            mWeeks = context.getResources().getStringArray(R.array.week_array);
            mInflater = LayoutInflater.from(context);
            mScheduleList = scheduleList;
        }

        @Override
        public int getCount() {
            return mScheduleList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the task; callers look tasks up in the device's list
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (null == convertView) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.schedule_list_item_layout, null);
                viewHolder.startTime = (TextView) convertView
                        .findViewById(R.id.start_time);
                viewHolder.endTime = (TextView) convertView
                        .findViewById(R.id.end_time);
                viewHolder.weeks = (TextView) convertView.findViewById(R.id.weeks);
                viewHolder.enable = (CheckBox) convertView.findViewById(R.id.btn_enable);
                viewHolder.delectBox = (CheckBox) convertView.findViewById(R.id.delete_select);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final BLSP2PeriodicTaskInfo spTimerInfo = mScheduleList.get(position);
            // onTime stays 0 when the on fields are invalid, so the debug log below then prints
            // the time that 0 ms converts to.
            long onTime = 0;
            if (spTimerInfo.onHour < 0 || spTimerInfo.onHour >= 24
                    || spTimerInfo.onMin < 0 || spTimerInfo.onMin >= 60) {
                viewHolder.startTime.setText(R.string.err_time);
            } else {
                onTime = CommonUnit.changeDataToMill(spTimerInfo.onHour, spTimerInfo.onMin) - EnoApplaction.mTimeDiff;
                viewHolder.startTime.setText(CommonUnit.toTime(CommonUnit.getHourByMill(onTime), 
                        CommonUnit.getMinByMill(onTime)));
            }
            
            if (spTimerInfo.offHour < 0 || spTimerInfo.offHour >= 24
                    || spTimerInfo.offMin < 0 || spTimerInfo.offMin >= 60) {
                viewHolder.endTime.setText(R.string.err_time);
            } else {
                long offTime = CommonUnit.changeDataToMill(spTimerInfo.offHour, spTimerInfo.offMin) - EnoApplaction.mTimeDiff;
                viewHolder.endTime.setText(CommonUnit.toTime(CommonUnit.getHourByMill(offTime), 
                        CommonUnit.getMinByMill(offTime)));
            }
            
            // Debug output of the shown on time and both done flags, under the "_broadlink" tag.
            Log.d("_broadlink",CommonUnit.toTime(CommonUnit.getHourByMill(onTime), 
                    CommonUnit.getMinByMill(onTime)) +"_" + spTimerInfo.onTimeDone + "," + spTimerInfo.offTimeDone);

            // An empty week string means no repeat day is selected, that is, a one-off task.
            final String weekString = weeks2String(spTimerInfo.weeks);
            viewHolder.weeks.setText(weekString);
            if(mInDelete) {
                viewHolder.enable.setVisibility(View.GONE);
                viewHolder.delectBox.setVisibility(View.VISIBLE);
                if(mDeleteScheduleList.contains(spTimerInfo)) {
                    viewHolder.delectBox.setChecked(true);
                } else {
                    viewHolder.delectBox.setChecked(false);
                }
            } else {
                viewHolder.enable.setVisibility(View.VISIBLE);
                viewHolder.delectBox.setVisibility(View.GONE);
            }
            
            // Ticked when enable is 1 and the task still has work: it repeats, or its on or off
            // half isn't done. A one-off task with both halves done shows unticked though enable
            // is still 1.
            if (spTimerInfo.enable == 1 && 
                    (!"".equals(weekString) || spTimerInfo.onTimeDone != 1 || spTimerInfo.offTimeDone != 1)) {
                viewHolder.enable.setChecked(true);
            } else {
                viewHolder.enable.setChecked(false);
            }
            
            final ViewHolder holder = viewHolder;
            viewHolder.enable.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    // A new list holding the shared task objects; changing enable below also
                    // changes the task the adapter shows before the device answers.
                    final ArrayList<BLSP2PeriodicTaskInfo> spTimerInfos = new ArrayList<BLSP2PeriodicTaskInfo>();
                    spTimerInfos.addAll(mScheduleList);
                    if (spTimerInfos.get(position).enable == 1) {
                        // Turning off needs no check; editPeriodicTask also resends the countdown
                        // list, unchanged because the countdown box is unticked outside delete
                        // mode.
                        spTimerInfos.get(position).enable = 0;
                        editPeriodicTask(spTimerInfos);
                    } else {
                        // 开启了防盗时，不让开启定时
                        if (hasAnti) {
                            CustomDialog.setDialogGravity(Gravity.CENTER);
                            CustomDialog.setDialogPosition(0);
                            CustomDialog
                                    .setDialogWidth((int) (Settings.P_WIDTH-getResources()
                                            .getDimension(R.dimen.slidingmenu_offset)));
                            CustomDialog.setDialogHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                            final CustomDialog customDialog = CustomDialog
                                    .createDialog(DeviceInfoActivity.this);
                            customDialog.setMessage(R.string.cannot_set);
                            customDialog.setOKButtonClick(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // The tap has already ticked the box, so OK unticks it to
                                    // match the refused change.
                                    holder.enable.setChecked(false);
                                    customDialog.dismiss();
                                }
                            });
                            customDialog.show();
                        } else {
                            // With no anti-theft period on, enabling is sent straight away and the
                            // list is refreshed from the reply in editPeriodicTask.
                            spTimerInfos.get(position).enable = 1;
                            editPeriodicTask(spTimerInfos);
                        }
                    }
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView startTime;
            TextView endTime;
            TextView weeks;
            CheckBox enable;
            CheckBox delectBox;
        }
        
    }
    
    
}
