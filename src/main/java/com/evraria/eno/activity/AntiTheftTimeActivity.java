/*
 * Lets the user create or edit one entry of the anti-theft time list held in EnoApplaction, then
 * sends the whole updated list to the controlled device. onCreate builds a working
 * AntiTheftTimeInfo, either from defaults or as a copy of the chosen entry. onResume then paints
 * the hour and minute wheels and the count and weekday labels from it. Count and weekday taps
 * write the working copy at once, while wheel positions are read only when OK is pressed, shifted
 * by the shared time offset and passed to saveAntiTheftTask. That method sends a copied list and
 * moves it into the shared list only when the device reports result code 0, then closes the
 * screen.
 */
package com.evraria.eno.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.broadlink.blnetworkdataparse.AntiTheftTimeInfo;
import cn.com.broadlink.blnetworkdataparse.AntiTheftTimeList;
import cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse;
import cn.com.broadlink.blnetworkunit.SendDataResultInfo;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.evraria.eno.common.CommonUnit;
import com.evraria.eno.common.Constants;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.net.data.AsyncTaskCallBack;
import com.evraria.eno.net.data.ErrCodeParseUnit;
import com.evraria.eno.net.data.NewModuleNetUnit;
import com.evraria.eno.view.MyProgressDialog;
import com.evraria.eno.view.NumericWheelAdapter;
import com.evraria.eno.view.OnSingleClickListener;
import com.evraria.eno.view.WheelView;

import java.util.ArrayList;

public class AntiTheftTimeActivity extends TitleActivity {

	/**
	 * Hour and minute pickers; their item index is used directly as the hour or minute value,
	 * which works because every adapter range set in onCreate starts at 0.
	 */
	private WheelView mStartHourView;
	private WheelView mStartMinView;
	private WheelView mEndHourView;
	private WheelView mEndMinView;
	
	/**
	 * Labels for runTime values 1 to 8. The label equal to runTime is green and the rest are gray,
	 * so exactly one is lit when runTime is in that range and none otherwise.
	 */
	private TextView mTimesOne;
	private TextView mTimesTwo;
	private TextView mTimesThree;
	private TextView mTimesFour;
	private TextView mTimesFive;
	private TextView mTimesSix;
	private TextView mTimesSeven;
	private TextView mTimesEight;
	
	/**
	 * Weekday toggles mapped to weeks[0] (Sunday) through weeks[6] (Saturday); a label is green
	 * when its slot holds 1.
	 */
	private TextView mSunText;
	private TextView mMonText;
	private TextView mTueText;
	private TextView mWedText;
	private TextView mThuText;
	private TextView mFriText;
	private TextView mSatText;
	
	private Button mCancelButton;
	private Button mOKButton;
	
	/**
	 * True when creating an entry, which is also the default when the intent carries no flag;
	 * false when editing the entry at mEditPostion.
	 */
	private boolean mAddNewTask;
	/**
	 * Index into the shared list of the entry being edited, read from the intent and defaulting to
	 * 0; it is ignored when adding.
	 */
	private int mEditPostion;
	private ManageDevice mCotrolDevice;
	/**
	 * Shared list from EnoApplaction; it is read to build the outgoing list, and its contents are
	 * rewritten only after a successful send.
	 */
	private AntiTheftTimeList mAntiTheftTimeList;
	private NewModuleNetUnit mNewModuleNetUnit;
	private BLNetworkDataParse mBlNetworkDataParse;
	/**
	 * Working copy edited by this screen, kept apart from the list entry so a cancelled or failed
	 * save leaves the shared list unchanged.
	 */
	private AntiTheftTimeInfo mNewAntiTheftTimeInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.anti_theft_time_layout);
		setTitle(R.string.anti_theft_time);
		setBackVisible();
		
		// Both values come from static fields of the application, so whatever screen opens this
		// one must have set them first.
		mCotrolDevice = EnoApplaction.mControlDevice;
		mAntiTheftTimeList = EnoApplaction.mAntiTheftTimeList;
		mAddNewTask = getIntent().getBooleanExtra(Constants.INTENT_ADD_TIME_NEW, true);
		mEditPostion = getIntent().getIntExtra(Constants.INTENT_POSITION, 0);
		
		mNewModuleNetUnit = new NewModuleNetUnit();
		mBlNetworkDataParse = new BLNetworkDataParse();
		
		// Builds the working entry before the views exist; the views are painted from it later in
		// initView, since onResume runs after onCreate.
		getAntiTheftTimeInfo();
		
		findView();
		setListener();
		
		// Adapters must be in place before onResume calls setCurrentItem through initView. Hours
		// run 0 to 23 and minutes 0 to 59, shown with two digits, so 7 appears as 07.
		mStartHourView.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
		mStartMinView.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		mEndHourView.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
		mEndMinView.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		
		mStartHourView.setCyclic(true);
		mStartMinView.setCyclic(true);
		mEndHourView.setCyclic(true);
		mEndMinView.setCyclic(true);
	}

	/**
	 * A new entry starts at 00:00 to 00:00, with runTime 1, no weekdays and enable 0. An edited
	 * entry is copied field by field from the shared list. weeks gets seven slots here because
	 * copyAntiTheftInfo writes into the existing array rather than replacing it.
	 */
	private void getAntiTheftTimeInfo() {
		mNewAntiTheftTimeInfo = new AntiTheftTimeInfo();
		mNewAntiTheftTimeInfo.weeks = new int[7];
		
		if (mAddNewTask) {
			mNewAntiTheftTimeInfo.startHour = 0;
			mNewAntiTheftTimeInfo.startMin = 0;
			mNewAntiTheftTimeInfo.endHour = 0;
			mNewAntiTheftTimeInfo.endtMin = 0;
			mNewAntiTheftTimeInfo.runTime = 1;
			mNewAntiTheftTimeInfo.enable = 0;
		} else {
			copyAntiTheftInfo(mAntiTheftTimeList.antiList.get(mEditPostion),
					mNewAntiTheftTimeInfo);
		}
	}
	
	/**
	 * Repaints from the working copy on every resume. Wheel moves not yet confirmed with OK are
	 * reset, while count and weekday taps survive because they already wrote the copy.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initView();
	}
	
	/**
	 * Stored times carry the offset that the OK handler adds, so the same offset is subtracted
	 * here before the value is split into hour and minute for the wheels.
	 */
	private void initView() {
		long startTime = CommonUnit.changeDataToMill(
				mNewAntiTheftTimeInfo.startHour, mNewAntiTheftTimeInfo.startMin)
				- EnoApplaction.mTimeDiff;
		
		mStartHourView.setCurrentItem(CommonUnit.getHourByMill(startTime));
		mStartMinView.setCurrentItem(CommonUnit.getMinByMill(startTime));
		
		long endTime = CommonUnit.changeDataToMill(
				mNewAntiTheftTimeInfo.endHour, mNewAntiTheftTimeInfo.endtMin)
				- EnoApplaction.mTimeDiff;
		
		mEndHourView.setCurrentItem(CommonUnit.getHourByMill(endTime));
		mEndMinView.setCurrentItem(CommonUnit.getMinByMill(endTime));
		
		// Each of the eight checks lights only the label equal to runTime. A runTime outside 1 to
		// 8, such as the 0 left when copyAntiTheftInfo returns early, leaves all eight gray.
		if (mNewAntiTheftTimeInfo.runTime == 1) {
			mTimesOne.setTextColor(getResources().getColor(R.color.color_green));
		} else {
			mTimesOne.setTextColor(getResources().getColor(R.color.color_gray));
		}
		
		if (mNewAntiTheftTimeInfo.runTime == 2) {
			mTimesTwo.setTextColor(getResources().getColor(R.color.color_green));
		} else {
			mTimesTwo.setTextColor(getResources().getColor(R.color.color_gray));
		}
		
		if (mNewAntiTheftTimeInfo.runTime == 3) {
			mTimesThree.setTextColor(getResources().getColor(R.color.color_green));
		} else {
			mTimesThree.setTextColor(getResources().getColor(R.color.color_gray));
		}
		
		if (mNewAntiTheftTimeInfo.runTime == 4) {
			mTimesFour.setTextColor(getResources().getColor(R.color.color_green));
		} else {
			mTimesFour.setTextColor(getResources().getColor(R.color.color_gray));
		}
		
		if (mNewAntiTheftTimeInfo.runTime == 5) {
			mTimesFive.setTextColor(getResources().getColor(R.color.color_green));
		} else {
			mTimesFive.setTextColor(getResources().getColor(R.color.color_gray));
		}
		
		if (mNewAntiTheftTimeInfo.runTime == 6) {
			mTimesSix.setTextColor(getResources().getColor(R.color.color_green));
		} else {
			mTimesSix.setTextColor(getResources().getColor(R.color.color_gray));
		}
		
		if (mNewAntiTheftTimeInfo.runTime == 7) {
			mTimesSeven.setTextColor(getResources().getColor(R.color.color_green));
		} else {
			mTimesSeven.setTextColor(getResources().getColor(R.color.color_gray));
		}
		
		if (mNewAntiTheftTimeInfo.runTime == 8) {
			mTimesEight.setTextColor(getResources().getColor(R.color.color_green));
		} else {
			mTimesEight.setTextColor(getResources().getColor(R.color.color_gray));
		}
		
		// Only a value of exactly 1 shows green; any other value, including an unexpected one like
		// 2, shows gray.
		if (mNewAntiTheftTimeInfo.weeks[0] == 1) {
			mSunText.setTextColor(getResources().getColor(R.color.color_green));
		} else {
			mSunText.setTextColor(getResources().getColor(R.color.color_gray));
		}
		
		if (mNewAntiTheftTimeInfo.weeks[1] == 1) {
			mMonText.setTextColor(getResources().getColor(R.color.color_green));
		} else {
			mMonText.setTextColor(getResources().getColor(R.color.color_gray));
		}
		
		if (mNewAntiTheftTimeInfo.weeks[2] == 1) {
			mTueText.setTextColor(getResources().getColor(R.color.color_green));
		} else {
			mTueText.setTextColor(getResources().getColor(R.color.color_gray));
		}
		
		if (mNewAntiTheftTimeInfo.weeks[3] == 1) {
			mWedText.setTextColor(getResources().getColor(R.color.color_green));
		} else {
			mWedText.setTextColor(getResources().getColor(R.color.color_gray));
		}
		
		if (mNewAntiTheftTimeInfo.weeks[4] == 1) {
			mThuText.setTextColor(getResources().getColor(R.color.color_green));
		} else {
			mThuText.setTextColor(getResources().getColor(R.color.color_gray));
		}

		if (mNewAntiTheftTimeInfo.weeks[5] == 1) {
			mFriText.setTextColor(getResources().getColor(R.color.color_green));
		} else {
			mFriText.setTextColor(getResources().getColor(R.color.color_gray));
		}
		
		if (mNewAntiTheftTimeInfo.weeks[6] == 1) {
			mSatText.setTextColor(getResources().getColor(R.color.color_green));
		} else {
			mSatText.setTextColor(getResources().getColor(R.color.color_gray));
		}
	}
	
	/**
	 * Must run before setListener and before the adapters are set in onCreate, since both use
	 * these fields.
	 */
	private void findView() {
		mStartHourView = (WheelView) findViewById(R.id.start_hour);
		mStartMinView = (WheelView) findViewById(R.id.start_min);
		mEndHourView = (WheelView) findViewById(R.id.end_hour);
		mEndMinView = (WheelView) findViewById(R.id.end_min);
		mTimesOne = (TextView) findViewById(R.id.times_one);
		mTimesTwo = (TextView) findViewById(R.id.times_two);
		mTimesThree = (TextView) findViewById(R.id.times_three);
		mTimesFour = (TextView) findViewById(R.id.times_four);
		mTimesFive = (TextView) findViewById(R.id.times_five);
		mTimesSix = (TextView) findViewById(R.id.times_six);
		mTimesSeven = (TextView) findViewById(R.id.times_seven);
		mTimesEight = (TextView) findViewById(R.id.times_eight);
		mSunText = (TextView) findViewById(R.id.week_sun);
		mMonText = (TextView) findViewById(R.id.week_mon);
		mTueText = (TextView) findViewById(R.id.week_tue);
		mWedText = (TextView) findViewById(R.id.week_wed);
		mThuText = (TextView) findViewById(R.id.week_thu);
		mFriText = (TextView) findViewById(R.id.week_fri);
		mSatText = (TextView) findViewById(R.id.week_sat);
		mCancelButton = (Button) findViewById(R.id.btn_cancel);
		mOKButton = (Button) findViewById(R.id.btn_ok);
	}
	
	private void setListener() {
		// Cancel leaves through back() without sending anything, so both the shared list and the
		// device stay as they were.
		mCancelButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				back();
			}
		});
		
		// Reads the four wheels and treats each index as the hour or minute. enable is forced to
		// 1, so any entry saved from here is enabled, including a new one that started at 0.
		mOKButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				int startHour = mStartHourView.getCurrentItem();
				int startMin = mStartMinView.getCurrentItem();
				int endHour = mEndHourView.getCurrentItem();
				int endMin = mEndMinView.getCurrentItem();
				
				// Adds EnoApplaction.mTimeDiff, the reverse of the subtraction in initView. Each
				// time goes to milliseconds, is shifted, then is split back, so the stored fields
				// come from the shifted value rather than from the raw wheel indices.
				long startTime = CommonUnit.changeDataToMill(startHour, startMin) + EnoApplaction.mTimeDiff;
				long endTime = CommonUnit.changeDataToMill(endHour, endMin) + EnoApplaction.mTimeDiff;
				
				mNewAntiTheftTimeInfo.startHour = CommonUnit.getHourByMill(startTime);
				mNewAntiTheftTimeInfo.startMin = CommonUnit.getMinByMill(startTime);
				mNewAntiTheftTimeInfo.endHour = CommonUnit.getHourByMill(endTime);
				mNewAntiTheftTimeInfo.endtMin = CommonUnit.getMinByMill(endTime);
				mNewAntiTheftTimeInfo.enable = 1;
				
				// The working copy is passed by reference, so this same object ends up in the
				// outgoing list. If the send fails it keeps the shifted times, which initView
				// shifts back on the next resume.
				saveAntiTheftTask(mNewAntiTheftTimeInfo);
			}
		});
		
		// Count labels act as a single choice: each sets runTime to its own number and recolors
		// all eight so that only itself is green.
		mTimesOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNewAntiTheftTimeInfo.runTime = 1;
				mTimesOne.setTextColor(getResources().getColor(R.color.color_green));
				mTimesTwo.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesThree.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesFour.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesFive.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesSix.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesSeven.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesEight.setTextColor(getResources().getColor(R.color.color_gray));
			}
		});
		
		mTimesTwo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNewAntiTheftTimeInfo.runTime = 2;
				mTimesOne.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesTwo.setTextColor(getResources().getColor(R.color.color_green));
				mTimesThree.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesFour.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesFive.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesSix.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesSeven.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesEight.setTextColor(getResources().getColor(R.color.color_gray));
			}
		});
		
		mTimesThree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNewAntiTheftTimeInfo.runTime = 3;
				mTimesOne.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesTwo.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesThree.setTextColor(getResources().getColor(R.color.color_green));
				mTimesFour.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesFive.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesSix.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesSeven.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesEight.setTextColor(getResources().getColor(R.color.color_gray));
			}
		});
		
		mTimesFour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNewAntiTheftTimeInfo.runTime = 4;
				mTimesOne.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesTwo.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesThree.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesFour.setTextColor(getResources().getColor(R.color.color_green));
				mTimesFive.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesSix.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesSeven.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesEight.setTextColor(getResources().getColor(R.color.color_gray));
			}
		});
		
		mTimesFive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNewAntiTheftTimeInfo.runTime = 5;
				mTimesOne.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesTwo.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesThree.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesFour.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesFive.setTextColor(getResources().getColor(R.color.color_green));
				mTimesSix.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesSeven.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesEight.setTextColor(getResources().getColor(R.color.color_gray));
			}
		});
		
		mTimesSix.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNewAntiTheftTimeInfo.runTime = 6;
				mTimesOne.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesTwo.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesThree.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesFour.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesFive.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesSix.setTextColor(getResources().getColor(R.color.color_green));
				mTimesSeven.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesEight.setTextColor(getResources().getColor(R.color.color_gray));
			}
		});
		
		mTimesSeven.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNewAntiTheftTimeInfo.runTime = 7;
				mTimesOne.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesTwo.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesThree.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesFour.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesFive.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesSix.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesSeven.setTextColor(getResources().getColor(R.color.color_green));
				mTimesEight.setTextColor(getResources().getColor(R.color.color_gray));
			}
		});
		
		mTimesEight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNewAntiTheftTimeInfo.runTime = 8;
				mTimesOne.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesTwo.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesThree.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesFour.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesFive.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesSix.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesSeven.setTextColor(getResources().getColor(R.color.color_gray));
				mTimesEight.setTextColor(getResources().getColor(R.color.color_green));
			}
		});
		
		// Weekday labels toggle independently. A 0 becomes 1 and turns green; any other value
		// becomes 0 and turns gray, so a stray value like 2 is cleared by one tap.
		mSunText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNewAntiTheftTimeInfo.weeks[0] == 0) {
					mSunText.setTextColor(getResources().getColor(R.color.color_green));
					mNewAntiTheftTimeInfo.weeks[0] = 1;
				} else {
					mSunText.setTextColor(getResources().getColor(R.color.color_gray));
					mNewAntiTheftTimeInfo.weeks[0] = 0;
				}
			}
		});
		
		mMonText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNewAntiTheftTimeInfo.weeks[1] == 0) {
					mMonText.setTextColor(getResources().getColor(R.color.color_green));
					mNewAntiTheftTimeInfo.weeks[1] = 1;
				} else {
					mMonText.setTextColor(getResources().getColor(R.color.color_gray));
					mNewAntiTheftTimeInfo.weeks[1] = 0;
				}
			}
		});
		
		mTueText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNewAntiTheftTimeInfo.weeks[2] == 0) {
					mTueText.setTextColor(getResources().getColor(R.color.color_green));
					mNewAntiTheftTimeInfo.weeks[2] = 1;
				} else {
					mTueText.setTextColor(getResources().getColor(R.color.color_gray));
					mNewAntiTheftTimeInfo.weeks[2] = 0;
				}
			}
		});
		
		mWedText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNewAntiTheftTimeInfo.weeks[3] == 0) {
					mWedText.setTextColor(getResources().getColor(R.color.color_green));
					mNewAntiTheftTimeInfo.weeks[3] = 1;
				} else {
					mWedText.setTextColor(getResources().getColor(R.color.color_gray));
					mNewAntiTheftTimeInfo.weeks[3] = 0;
				}
			}
		});
		
		mThuText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNewAntiTheftTimeInfo.weeks[4] == 0) {
					mThuText.setTextColor(getResources().getColor(R.color.color_green));
					mNewAntiTheftTimeInfo.weeks[4] = 1;
				} else {
					mThuText.setTextColor(getResources().getColor(R.color.color_gray));
					mNewAntiTheftTimeInfo.weeks[4] = 0;
				}
			}
		});
		
		mFriText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNewAntiTheftTimeInfo.weeks[5] == 0) {
					mFriText.setTextColor(getResources().getColor(R.color.color_green));
					mNewAntiTheftTimeInfo.weeks[5] = 1;
				} else {
					mFriText.setTextColor(getResources().getColor(R.color.color_gray));
					mNewAntiTheftTimeInfo.weeks[5] = 0;
				}
			}
		});
		
		mSatText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNewAntiTheftTimeInfo.weeks[6] == 0) {
					mSatText.setTextColor(getResources().getColor(R.color.color_green));
					mNewAntiTheftTimeInfo.weeks[6] = 1;
				} else {
					mSatText.setTextColor(getResources().getColor(R.color.color_gray));
					mNewAntiTheftTimeInfo.weeks[6] = 0;
				}
			}
		});
	}
	
	/**
	 * Builds a fresh list holding the same entry objects as the shared list, then appends the
	 * working copy when adding or puts it in slot mEditPostion when editing. Copying first keeps
	 * the shared list untouched until the device accepts the change.
	 */
	private void saveAntiTheftTask(final AntiTheftTimeInfo antiTheftTimeInfo) {
		final AntiTheftTimeList antiTheftTimeList = new AntiTheftTimeList();
		antiTheftTimeList.antiList = new ArrayList<AntiTheftTimeInfo>();
		antiTheftTimeList.antiList.addAll(mAntiTheftTimeList.antiList);
		if (mAddNewTask) {
			// A list that already holds 8 or more entries refuses a new one with a toast and sends
			// nothing. Editing never reaches this check, and set keeps the size unchanged.
			if (antiTheftTimeList.antiList.size() >= 8) {
				CommonUnit.toastShow(this, R.string.error_max_8_time_list);
				return;
			} else {
				antiTheftTimeList.antiList.add(antiTheftTimeInfo);
			}
		} else {
			// set replaces the entry in place, so the list size and the order of the other entries
			// stay the same.
			antiTheftTimeList.antiList.set(mEditPostion, antiTheftTimeInfo);
		}
		
		// The whole list, not just the changed entry, is encoded by enoSetAntiTimerList and sent
		// to the controlled device.
		mNewModuleNetUnit.sendData(mCotrolDevice, mBlNetworkDataParse.enoSetAntiTimerList(
				antiTheftTimeList), new AsyncTaskCallBack() {
			// Shown while the send runs: created and shown in onPreExecute, and dismissed first
			// thing in onPostExecute whatever the outcome.
			MyProgressDialog myProgressDialog;
			
			@Override
			public void onPreExecute() {
				myProgressDialog = MyProgressDialog.createDialog(AntiTheftTimeActivity.this);
				myProgressDialog.setMessage(R.string.saving);
				myProgressDialog.show();
			}
			
			@Override
			public void onPostExecute(ManageDevice controlDevice, 
					SendDataResultInfo resultData) {
				myProgressDialog.dismiss();
				// A null result is reported as a network error, and a nonzero result code shows
				// the message from ErrCodeParseUnit. In both cases the screen stays open so the
				// user can retry.
				if (resultData != null) {
					if (resultData.resultCode == 0) {
						// The contents are swapped into the existing shared list object rather
						// than replacing the reference, so any code holding this object, including
						// this activity's mAntiTheftTimeList, sees the new entries.
						EnoApplaction.mAntiTheftTimeList.antiList.clear();
						EnoApplaction.mAntiTheftTimeList.antiList.addAll(antiTheftTimeList.antiList);
						finish();
					} else {
						CommonUnit.toastShow(AntiTheftTimeActivity.this, 
								ErrCodeParseUnit.parser(AntiTheftTimeActivity.this, 
										resultData.resultCode));
					}
				} else {
					CommonUnit.toastShow(AntiTheftTimeActivity.this, R.string.err_network);
				}
			}
		});
	}
	
	/**
	 * Copies fields one by one into an existing object. If either side is null it returns without
	 * copying, which on the edit path leaves the new entry with zeroed fields and no count label
	 * lit. dirInfo.weeks must already exist and be at least as long as srcInfo.weeks;
	 * getAntiTheftTimeInfo gives it seven slots.
	 */
	private void copyAntiTheftInfo(AntiTheftTimeInfo srcInfo, AntiTheftTimeInfo dirInfo) {
		if (srcInfo == null || dirInfo == null) {
			return;
		}
		
		dirInfo.startHour = srcInfo.startHour;
		dirInfo.startMin = srcInfo.startMin;
		dirInfo.endHour = srcInfo.endHour;
		dirInfo.endtMin = srcInfo.endtMin;
		dirInfo.runTime = srcInfo.runTime;
		// The loop bound comes from the source, so a source with seven day flags fills the
		// destination exactly; the values are copied without checking that they are 0 or 1.
		for (int i = 0; i < srcInfo.weeks.length; i++) {
			dirInfo.weeks[i] = srcInfo.weeks[i];
		}
		dirInfo.enable = srcInfo.enable;
	}

}
