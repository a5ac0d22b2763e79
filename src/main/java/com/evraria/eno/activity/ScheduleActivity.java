/*
 * Screen for adding or editing one weekly on/off schedule entry of the device held in
 * EnoApplaction.mControlDevice. onCreate reads the intent extras, binds views and wires listeners,
 * and sets up four cyclic hour and minute wheels. initView then fills the wheels either from the
 * stored entry at the given position or with defaults a few minutes ahead of the phone clock. Day
 * toggles and the two enable boxes write into mWeeks and the enable flags, which saveTimeTask
 * reads together with the wheels when Save is pressed. saveTimeTask builds edited copies of the
 * device's periodic and timer lists and hands them to saveTimerTask, which sends them and replaces
 * the device's lists and closes the screen only on a zero result code.
 */
package com.evraria.eno.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import cn.com.broadlink.blnetworkdataparse.BLSP2PeriodicTaskInfo;
import cn.com.broadlink.blnetworkdataparse.BLSP2TimerTaskInfo;
import cn.com.broadlink.blnetworkunit.SendDataResultInfo;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.evraria.eno.common.CommonUnit;
import com.evraria.eno.common.Constants;
import com.evraria.eno.common.Settings;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.net.data.AsyncTaskCallBack;
import com.evraria.eno.net.data.EditSp2TimerUnit;
import com.evraria.eno.net.data.ErrCodeParseUnit;
import com.evraria.eno.view.CustomDialog;
import com.evraria.eno.view.MyProgressDialog;
import com.evraria.eno.view.NumericWheelAdapter;
import com.evraria.eno.view.OnSingleClickListener;
import com.evraria.eno.view.WheelView;

import java.util.ArrayList;

public class ScheduleActivity extends TitleActivity{
	private WheelView mStartHourView;
	private WheelView mStartMinView;
	private WheelView mEndHourView;
	private WheelView mEndMinView;
	
	private Button mCancelButton;
	private Button mSaveButton;
	private CheckBox mSwitchOnEnableBox;
	private CheckBox mSwitchOffEnableBox;
	
	
	private TextView mSunText;
	private TextView mMonText;
	private TextView mTueText;
	private TextView mWedText;
	private TextView mThuText;
	private TextView mFriText;
	private TextView mSatText;
	
	/**
	 * One slot per day, from Sunday at index 0 to Saturday at index 6; 1 marks the day as selected
	 * and shows its label green, 0 leaves it gray.
	 */
	private int[] mWeeks = new int[7];
	
	/**
	 * Index into the device's periodic task list of the entry being edited; read from the intent
	 * with 0 as default, and not used when adding.
	 */
	private int mEditPostion;
	
	/**
	 * True adds a new entry and false replaces the one at mEditPostion; initView sets it back to
	 * true when the stored entry cannot be read.
	 */
	private boolean mAddNewTask;
	private ManageDevice mControlDevice;
	
	/**
	 * Whether the on time and the off time are written to the entry; a disabled side is saved with
	 * out-of-range hour and minute values.
	 */
	private boolean mPeriodOnTimeEnable = true;
	private boolean mPeriodOffTimeEnable = true;

	/**
	 * When set, Save only shows a message dialog and nothing is sent to the device.
	 */
	private boolean mHasPrompt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_time_layout);
		setTitle(R.string.schedule);
		setBackVisible();
		
		mControlDevice = EnoApplaction.mControlDevice;
		
		// A missing extra means add mode.
		mAddNewTask = getIntent().getBooleanExtra(Constants.INTENT_ADD_TIME_NEW, true);
		mEditPostion = getIntent().getIntExtra(Constants.INTENT_POSITION, 0);
		mHasPrompt = getIntent().getBooleanExtra(Constants.HAS_PROMPT, false);
		
		findView();
		setListener();
		
		// Each range starts at 0, so a wheel's item index equals the hour or minute it shows,
		// which lets initView and saveTimeTask pass values straight to setCurrentItem and read
		// them back from getCurrentItem.
		mStartHourView.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
		mStartMinView.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));

		mEndHourView.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
		mEndMinView.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		
		mStartHourView.setCyclic(true);
		mStartMinView.setCyclic(true);
		mEndHourView.setCyclic(true);
		mEndMinView.setCyclic(true);
		
		// initView must run after the adapters are set, since it positions the wheels by index.
		initView();
		
	}
	private void findView(){
		mStartHourView = (WheelView) findViewById(R.id.start_hour);
		mStartMinView  = (WheelView) findViewById(R.id.start_min);
		mEndHourView   = (WheelView) findViewById(R.id.end_hour);
		mEndMinView    = (WheelView) findViewById(R.id.end_min);
		
		mCancelButton = (Button) findViewById(R.id.btn_cancel);
		mSaveButton = (Button) findViewById(R.id.btn_save);
		
		mSwitchOnEnableBox = (CheckBox) findViewById(R.id.switch_on);
		mSwitchOffEnableBox = (CheckBox) findViewById(R.id.switch_off);
		
		mSunText = (TextView) findViewById(R.id.week_sun);
		mMonText = (TextView) findViewById(R.id.week_mon);
		mTueText = (TextView) findViewById(R.id.week_tue);
		mWedText = (TextView) findViewById(R.id.week_wed);
		mThuText = (TextView) findViewById(R.id.week_thu);
		mFriText = (TextView) findViewById(R.id.week_fri);
		mSatText = (TextView) findViewById(R.id.week_sat);
		
	}
	
	private void setListener(){
		mCancelButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				back();
			}
		});
		
		// The enable flags follow the boxes; initView sets flag and box together so the two agree
		// when editing.
		mSwitchOnEnableBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPeriodOnTimeEnable = isChecked;
			}
		});
		
		mSwitchOffEnableBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPeriodOffTimeEnable = isChecked;
			}
		});
		
		// Each day label toggles its slot in mWeeks between 0 and 1 and recolors itself to match;
		// the same pattern repeats for Monday through Saturday at indexes 1 to 6.
		mSunText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mWeeks[0] == 0){
					mSunText.setTextColor(getResources().getColor(R.color.color_green));
					mWeeks[0] = 1;
				}
				else{
					mSunText.setTextColor(getResources().getColor(R.color.color_gray));
					mWeeks[0] = 0;
				}
			}
		});
		
		mMonText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mWeeks[1] == 0){
					mMonText.setTextColor(getResources().getColor(R.color.color_green));
					mWeeks[1] = 1;
				}
				else{
					mMonText.setTextColor(getResources().getColor(R.color.color_gray));
					mWeeks[1] = 0;
				}
			}
		});
		
		mTueText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mWeeks[2] == 0){
					mTueText.setTextColor(getResources().getColor(R.color.color_green));
					mWeeks[2] = 1;
				}
				else{
					mTueText.setTextColor(getResources().getColor(R.color.color_gray));
					mWeeks[2] = 0;
				}
			}
		});
		
		mWedText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mWeeks[3] == 0){
					mWedText.setTextColor(getResources().getColor(R.color.color_green));
					mWeeks[3] = 1;
				}
				else{
					mWedText.setTextColor(getResources().getColor(R.color.color_gray));
					mWeeks[3] = 0;
				}
			}
		});
		mThuText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mWeeks[4] == 0){
					mThuText.setTextColor(getResources().getColor(R.color.color_green));
					mWeeks[4] = 1;
				}
				else{
					mThuText.setTextColor(getResources().getColor(R.color.color_gray));
					mWeeks[4] = 0;
				}
			}
		});
		
		mFriText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mWeeks[5] == 0){
					mFriText.setTextColor(getResources().getColor(R.color.color_green));
					mWeeks[5] = 1;
				}
				else{
					mFriText.setTextColor(getResources().getColor(R.color.color_gray));
					mWeeks[5] = 0;
				}
			}
		});
		mSatText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mWeeks[6] == 0){
					mSatText.setTextColor(getResources().getColor(R.color.color_green));
					mWeeks[6] = 1;
				}
				else{
					mSatText.setTextColor(getResources().getColor(R.color.color_gray));
					mWeeks[6] = 0;
				}
			}
		});
		
		mSaveButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				// With the prompt flag set, a centered dialog as wide as the screen less the
				// sliding menu offset shows the cannot_set message, and its OK button only
				// dismisses it.
				if(mHasPrompt){
					CustomDialog.setDialogGravity(Gravity.CENTER);
					CustomDialog.setDialogPosition(0);
					CustomDialog.setDialogWidth((int)(Settings.P_WIDTH - getResources().getDimension(R.dimen.slidingmenu_offset)));
					CustomDialog.setDialogHeight(LayoutParams.WRAP_CONTENT);
					final CustomDialog customDialog = CustomDialog.createDialog(ScheduleActivity.this);
					customDialog.setMessage(R.string.cannot_set);
					customDialog.setOKButtonClick(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							customDialog.dismiss();
							
						}
					});
					
					customDialog.show();
				}
				else {
					// Otherwise the wheel, day and enable state are turned into a task list and
					// sent.
					saveTimeTask();
				}
			}
		});
	}
	
	private void initView(){
		if(mAddNewTask){
			initAddView();
		}else{
			try {
				// get throws for a position outside the list, which the catch below turns into add
				// mode.
				BLSP2PeriodicTaskInfo blsp2PeriodicTaskInfo = mControlDevice.getSp2PeriodicTaskList().get(mEditPostion);
				if(blsp2PeriodicTaskInfo != null){
					// mWeeks is a copy of the stored task's days, so toggling a day changes that
					// task only when the edit is saved.
					mWeeks = blsp2PeriodicTaskInfo.weeks.clone();
					
					// An entry counts as having an on time only when its hour is 0 to 23 and its
					// minute is 0 to 59. The 30 and 62 that saveTimeTask writes for a disabled
					// side fail this test, so that side reopens unchecked.
					if(blsp2PeriodicTaskInfo.onHour >=0 && blsp2PeriodicTaskInfo.onHour<24
						&& blsp2PeriodicTaskInfo.onMin >=0 && blsp2PeriodicTaskInfo.onMin<60){
					
						mPeriodOnTimeEnable = true;
						mSwitchOnEnableBox.setChecked(true);
						
						// Subtracts EnoApplaction.mTimeDiff, reversing the addition made in
						// saveTimeTask, before splitting the result into wheel positions.
						long timeMills = CommonUnit.changeDataToMill(blsp2PeriodicTaskInfo.onHour, blsp2PeriodicTaskInfo.onMin) - EnoApplaction.mTimeDiff;
						mStartHourView.setCurrentItem(CommonUnit.getHourByMill(timeMills));
						mStartMinView.setCurrentItem(CommonUnit.getMinByMill(timeMills));
					}else{
						mSwitchOnEnableBox.setChecked(false);
						mPeriodOnTimeEnable = false;
					}
					
					if(blsp2PeriodicTaskInfo.offHour >=0 && blsp2PeriodicTaskInfo.offHour<24
							&& blsp2PeriodicTaskInfo.offMin >=0 && blsp2PeriodicTaskInfo.offMin<60){
					
						mPeriodOffTimeEnable = true;
						mSwitchOffEnableBox.setChecked(true);
						
						long timeMills = CommonUnit.changeDataToMill(blsp2PeriodicTaskInfo.offHour, blsp2PeriodicTaskInfo.offMin) - EnoApplaction.mTimeDiff;
						mEndHourView.setCurrentItem(CommonUnit.getHourByMill(timeMills));
						mEndMinView.setCurrentItem(CommonUnit.getMinByMill(timeMills));
					}else{
						mPeriodOffTimeEnable = false;
						mSwitchOffEnableBox.setChecked(false);
					}
					
					// Only selected days are recolored; unselected labels keep whatever color the
					// layout gives them.
					if(mWeeks[0] == 1){
						mSunText.setTextColor(getResources().getColor(R.color.color_green));
					}
					if(mWeeks[1] == 1){
						mMonText.setTextColor(getResources().getColor(R.color.color_green));
					}
					if(mWeeks[2] == 1){
						mTueText.setTextColor(getResources().getColor(R.color.color_green));
					}
					if(mWeeks[3] == 1){
						mWedText.setTextColor(getResources().getColor(R.color.color_green));
					}
					if(mWeeks[4] == 1){
						mThuText.setTextColor(getResources().getColor(R.color.color_green));
					}
					if(mWeeks[5] == 1){
						mFriText.setTextColor(getResources().getColor(R.color.color_green));
					}
					if(mWeeks[6] == 1){
						mSatText.setTextColor(getResources().getColor(R.color.color_green));
					}
					
				}
			} catch (Exception e) {
				// Any failure reading the task, such as a bad position or a missing list, falls
				// back to add mode and its defaults on the wheels.
				mAddNewTask = true;
				initAddView();
			}
		}
	}
	
	private void initAddView(){
		
		// Defaults the start to the phone's time plus two minutes and the end to five minutes
		// after that, carrying minutes past 59 into the hour and wrapping hour 24 to 0. For
		// example, 23:59 gives minute 61, so the start becomes 00:01 and the end 00:06; 10:55
		// gives a start of 10:57 and an end of 11:02.
		int curentHours = CommonUnit.getPhoneHour();
		
		int curentMin = CommonUnit.getPhoneMin() + 2;
		if(curentMin >= 60){
			curentMin -= 60;
			curentHours ++;
		}
		if(curentHours>23){
			curentHours = 0;
		}
		
		int OffHours = curentHours;
		int OffMin = curentMin + 5;
		if(OffMin >=60){
			OffMin -= 60;
			OffHours ++;
		}
		if(OffHours > 23){
			OffHours = 0;
		}
		
		mStartHourView.setCurrentItem(curentHours);
		mStartMinView.setCurrentItem(curentMin);
		
		mEndHourView.setCurrentItem(OffHours);
		mEndMinView.setCurrentItem(OffMin);
		
	}
	
	private void saveTimeTask(){

		BLSP2PeriodicTaskInfo blsp2PeriodicTaskInfo;
		
		// Works on copies so the device's own lists stay unchanged until the device accepts the
		// new lists.
		final ArrayList<BLSP2PeriodicTaskInfo> sp2PeriodicTasks = new ArrayList<BLSP2PeriodicTaskInfo>();
		final ArrayList<BLSP2TimerTaskInfo> sp2TimerInfos = new ArrayList<BLSP2TimerTaskInfo>();
		
		sp2PeriodicTasks.addAll(mControlDevice.getSp2PeriodicTaskList());
		sp2TimerInfos.addAll(mControlDevice.getSp2TimerTaskInfoList());
		
		if(mAddNewTask){
			
			// Adding is refused with a toast once the list already holds 16 entries; edits replace
			// an entry and skip this check.
			if(sp2PeriodicTasks.size() >= 16 ){
				CommonUnit.toastShow(ScheduleActivity.this, R.string.error_max_16_time_list);
				return;
			}
			blsp2PeriodicTaskInfo = new BLSP2PeriodicTaskInfo();
		}else{
			// Editing also builds a fresh object rather than changing the stored one, so the
			// stored entry keeps its values if sending fails.
			blsp2PeriodicTaskInfo = new BLSP2PeriodicTaskInfo();
		}
		
		// Both done flags are reset, on edits as well as on adds.
		blsp2PeriodicTaskInfo.onTimeDone = 0;
		blsp2PeriodicTaskInfo.offTimeDone = 0;

		// 30 and 62 stay in place when the on time is disabled or the conversion throws, and
		// initView reads these out-of-range values as disabled.
		int onHour = 30;
		int onMin = 62;
		if(mPeriodOnTimeEnable){
			try {
				onHour = mStartHourView.getCurrentItem();
				onMin = mStartMinView.getCurrentItem();
				
				// Adds EnoApplaction.mTimeDiff to the wheel time before splitting it back into
				// hour and minute; initView subtracts the same offset when loading.
				long time = CommonUnit.changeDataToMill(onHour, onMin) + EnoApplaction.mTimeDiff;
				onHour = CommonUnit.getHourByMill(time);
				onMin = CommonUnit.getMinByMill(time);
				
			} catch (Exception e) {
			}
		}
		
		blsp2PeriodicTaskInfo.onHour = onHour;
		blsp2PeriodicTaskInfo.onMin = onMin;
		
		int offHour = 30;
		int offMin = 62;
		if(mPeriodOffTimeEnable){
			try {
				offHour = mEndHourView.getCurrentItem();
				offMin = mEndMinView.getCurrentItem();
				
				long time = CommonUnit.changeDataToMill(offHour, offMin) + EnoApplaction.mTimeDiff;
				
				offHour = CommonUnit.getHourByMill(time);
				offMin = CommonUnit.getMinByMill(time);
				
			} catch (Exception e) {
			}
		}
		
		blsp2PeriodicTaskInfo.offHour = offHour;
		blsp2PeriodicTaskInfo.offMin = offMin;
		
		// The entry holds the same array object as mWeeks, not a copy.
		blsp2PeriodicTaskInfo.weeks = mWeeks;
		
		if(mAddNewTask){
			blsp2PeriodicTaskInfo.enable = 1;
			sp2PeriodicTasks.add(blsp2PeriodicTaskInfo);
		}else{
			// An edit keeps the enabled state of the entry it replaces, while a new entry starts
			// enabled.
			blsp2PeriodicTaskInfo.enable = sp2PeriodicTasks.get(mEditPostion).enable;
			sp2PeriodicTasks.set(mEditPostion, blsp2PeriodicTaskInfo);
		}
		// The timer task list is sent unchanged alongside the edited periodic list.
		saveTimerTask(sp2PeriodicTasks, sp2TimerInfos);

	}
	
	private void saveTimerTask(final ArrayList<BLSP2PeriodicTaskInfo> sp2PeriodicTasks, final ArrayList<BLSP2TimerTaskInfo> spTimerInfos){
		EditSp2TimerUnit editSp2TimerUnit = new EditSp2TimerUnit();
		// The callback shows a saving progress dialog before the request and dismisses it when the
		// result arrives.
		editSp2TimerUnit.editTimerTask(mControlDevice, sp2PeriodicTasks, spTimerInfos, new AsyncTaskCallBack() {
			MyProgressDialog myProgressDialog;
			
			@Override
			public void onPreExecute() {
				myProgressDialog = MyProgressDialog.createDialog(ScheduleActivity.this);
				myProgressDialog.setMessage(R.string.saving);
				myProgressDialog.show();
			}

			@Override
			public void onPostExecute(ManageDevice returnDevice, SendDataResultInfo resultData) {
				myProgressDialog.dismiss();
				// Result code 0 is success: the device's two lists are cleared and refilled from
				// the sent copies, then the screen closes. A nonzero code shows the parsed error
				// message and a null result shows the network error; both leave the device lists
				// and this screen as they were.
				if(resultData != null && resultData.resultCode == 0){
					mControlDevice.getSp2TimerTaskInfoList().clear();
					mControlDevice.getSp2PeriodicTaskList().clear();
					mControlDevice.getSp2PeriodicTaskList().addAll(sp2PeriodicTasks);
					mControlDevice.getSp2TimerTaskInfoList().addAll(spTimerInfos);
					back();
				}else if (resultData != null) {
					CommonUnit.toastShow(ScheduleActivity.this, ErrCodeParseUnit.parser(ScheduleActivity.this, resultData.resultCode));
				}else{
					CommonUnit.toastShow(ScheduleActivity.this, R.string.err_network);
				}
			}
		});
	}
}
