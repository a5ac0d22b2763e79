/*
 * Lets the user rename the current control device and pick its icon from a grid of icon files,
 * adding new icons from the camera or gallery through a crop screen. The grid shows each icon path
 * read by initData plus a final add cell, and mSelectPostion indexes into that list, with -1
 * meaning the icon is left as it is. Camera and gallery results go to CropActivity, and its result
 * is made round, saved under a random name, appended and selected. Saving sends the new name to
 * the device on a background task. Only on success does it store the name, write the selected icon
 * as the device's on and gray off images, and close.
 */
package com.evraria.eno.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.blnetworkdataparse.BLDeviceInfo;
import cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse;
import cn.com.broadlink.blnetworkunit.SendDataResultInfo;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.evraria.eno.common.BitMapHelpUnit;
import com.evraria.eno.common.BitmapUtil;
import com.evraria.eno.common.CommonUnit;
import com.evraria.eno.common.Constants;
import com.evraria.eno.common.FileUtils;
import com.evraria.eno.common.Settings;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.db.data.dao.ManageDeviceDao;
import com.evraria.eno.net.data.ErrCodeParseUnit;
import com.evraria.eno.view.BLListAlert;
import com.evraria.eno.view.CustomDialog;
import com.evraria.eno.view.MyProgressDialog;
import com.evraria.eno.view.OnSingleClickListener;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class EditDeviceActivity extends TitleActivity {
	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult: camera capture,
	 * gallery pick and crop.
	 */
	private static final int PHOTOHRAPH = 1;
	private static final int PHOTOZOOM = 2;
	private static final int PHOTO_CODE = 3;
	/**
	 * This is the same object as EnoApplaction.mControlDevice, so setting the name on it after a
	 * save changes the shared control device itself.
	 */
	private ManageDevice mDeviceData;
	private EditText mDeviceNameText;
	private GridView mIconGridView;
	private DeviceIconAdapter mDeviceIconAdapter;
	private BitmapUtils mBitmapUtils;
	private TextView mTextViewOK;
	private List<String> mDeviceIconNameList = new ArrayList<String>();
	/**
	 * Index into mDeviceIconNameList of the chosen icon; -1 means no icon was picked and the
	 * device's saved icon files are not rewritten.
	 */
	private int mSelectPostion = -1;
	/**
	 * File name under Settings.CACHE_PATH that the camera writes to and the crop step reads back
	 * from.
	 */
	private String mTempImage = Constants.TEMP_IMAGE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_device_layout);
		setBackVisible();
		setTitle(R.string.name_and_logo);
		mBitmapUtils = BitMapHelpUnit.getBitmapUtils(this);
		mDeviceData = EnoApplaction.mControlDevice;
		// initData must run before the adapter is attached, because the grid's cell count comes
		// from mDeviceIconNameList.
		initData();
		findView();
		setListener();
		mDeviceIconAdapter = new DeviceIconAdapter();
		mIconGridView.setAdapter(mDeviceIconAdapter);
		// Columns are how many 80 dp cells fit in Settings.P_WIDTH, rounded down by integer
		// division; for example, 1080 px with 240 px per 80 dp gives 4 columns.
		int num = Settings.P_WIDTH / CommonUnit.dip2px(this, 80);
		mIconGridView.setNumColumns(num);
		initView();
	}

	private void findView() {
		mTextViewOK = (TextView) findViewById(R.id.tv_save);
		mDeviceNameText = (EditText) findViewById(R.id.device_name);
		mIconGridView = (GridView) findViewById(R.id.icon_grildview);
	}

	private void initView() {
		mDeviceNameText.setText(EnoApplaction.mControlDevice.getDeviceName().trim());
	}

	private void setListener() {
		setRightButtonClickListener(R.drawable.update_selector, new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				Intent i = new Intent(EditDeviceActivity.this, FirmwareUpdateActivity.class);
				startActivity(i);
			}

		});

		mTextViewOK.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// With no icon chosen and the name text equal to the stored name, nothing is sent
				// and the screen just goes back.
				if (mSelectPostion == -1 && TextUtils.equals(mDeviceNameText.getText().toString(), EnoApplaction.mControlDevice.getDeviceName())) {
					back();
				} else {
					new SaveTask().execute();
				}
			}
		});

		mIconGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cell at index list size is the trailing add cell; tapping the icon that is
				// already selected does nothing.
				if (position == mDeviceIconNameList.size()) {
					setCustomImage();
				} else if (position != mSelectPostion) {
					mSelectPostion = position;
					mDeviceIconAdapter.notifyDataSetChanged();
				}
			}
		});

		mIconGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// Only icons after the first 12 can be deleted; the last cell is the "add" button
				if (position >= 12 && position != mDeviceIconNameList.size()) {
					CustomDialog.setDialogGravity(Gravity.CENTER);
					CustomDialog.setDialogPosition(0);
					CustomDialog.setDialogWidth((int) (Settings.P_WIDTH - getResources().getDimension(R.dimen.slidingmenu_offset)));
					CustomDialog.setDialogHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					final CustomDialog customDialog = CustomDialog.createDialog(EditDeviceActivity.this);
					customDialog.setMessage(R.string.delete_icon);
					customDialog.setNoButtonClick(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							customDialog.dismiss();
						}
					});

					customDialog.setYesButtonClick(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							File f = new File(mDeviceIconNameList.get(position));
							if (f.exists()) {
								f.delete();
							}
							// When the removed icon was the selected one, the selection falls back
							// to the first icon; a selection after it moves down with its icon.
							mDeviceIconNameList.remove(position);
							if (mSelectPostion == position) {
								mSelectPostion = 0;
							} else if (mSelectPostion > position) {
								mSelectPostion--;
							}
							mDeviceIconAdapter.notifyDataSetChanged();
							customDialog.dismiss();
						}
					});
					customDialog.show();
				}
				// Returning true consumes the long press on every cell, so no item click follows
				// it.
				return true;
			}
		});
	}

	@Override
	public void back() {
		super.back();
	}

	private void setCustomImage() {
		// Item 0 of the choice list opens the camera and item 1 the gallery; any other choice is
		// ignored.
		BLListAlert.showAlert(EditDeviceActivity.this, "", this.getResources().getStringArray(R.array.chose_icon_array), null, new BLListAlert.OnAlertSelectId() {
			@Override
			public void onClick(int whichButton) {
				switch (whichButton) {
				case 0:
					initCamera();
					break;
				case 1:
					starrtToImage();
					break;
				}
			}
		}, null).show();
	}

	private void initData() {
		File f = new File(Settings.DEVICE_ALL_ICON_PATH);
		String[] iconName = f.list();
		// Only names containing ICON_TYPE are kept, oldest first: the 12 default icons, copied at the
		// first start, then the added icons in the order they were added.
		Arrays.sort(iconName, new Comparator<String>() {

			@Override
			public int compare(String lhs, String rhs) {
				// Files are ordered by last-modified time, and ties are broken by name so that
				// files with equal times keep a fixed order.
				int order = Long.compare(new File(f, lhs).lastModified(), new File(f, rhs).lastModified());
				return order != 0 ? order : lhs.compareTo(rhs);
			}
		});
		for (String string : iconName) {
			if (string.contains(Constants.ICON_TYPE)) {
				mDeviceIconNameList.add(Settings.DEVICE_ALL_ICON_PATH + File.separator + string);
			}
		}
	}

	private void initCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		// The camera writes the full image to the temp file instead of returning it in the intent,
		// so its result may come back with no data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Settings.CACHE_PATH, mTempImage)));
		startActivityForResult(intent, PHOTOHRAPH);
	}

	private void starrtToImage() {
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, PHOTOZOOM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera, gallery or crop ends here.
		if (resultCode == RESULT_CANCELED) {
			return;
		}

		if (requestCode == PHOTOHRAPH) {
			// The camera result is cropped from the temp file path; this runs before the null
			// check because a camera result can arrive without an intent.
			startPhotoZoom(null, Settings.CACHE_PATH + File.separator + mTempImage);
		}
		if (data == null) {
			return;
		}

		if (requestCode == PHOTOZOOM) {
			startPhotoZoom(data.getData(), null);
		}
		if (requestCode == PHOTO_CODE) {
			if (resultCode == RESULT_OK) {
				// CropActivity returns the cropped file's path in the "data" extra. The bitmap is
				// made round and stored in the icon folder under a random UUID name, so it does
				// not replace an existing icon, and is then appended and selected.
				Bitmap bitMap = BitmapUtil.getBitmapFromFile(new File(data.getStringExtra("data")));
				Bitmap toImageCircle = BitmapUtil.toImageCircle(bitMap);
				String path = Settings.DEVICE_ALL_ICON_PATH + File.separator + UUID.randomUUID() + Constants.ICON_TYPE;
				FileUtils.saveBitmapToFile(toImageCircle, path);
				mDeviceIconNameList.add(path);
				mSelectPostion = mDeviceIconNameList.size() - 1;
				mDeviceIconAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Exactly one of uri (gallery) or path (camera file) is set. The crop screen gets both, along
	 * with a 160 by 160 crop size, and reports back under PHOTO_CODE.
	 */
	public void startPhotoZoom(Uri uri, String path) {
		Intent i = new Intent();
		i.putExtra(Constants.INTENT_CROP_X, 160);
		i.putExtra(Constants.INTENT_CROP_Y, 160);
		i.putExtra(Constants.INTENT_IMAGE_URI, uri);
		i.putExtra(Constants.INTENT_IMAGE_PATH, path);
		i.setClass(this, CropActivity.class);
		startActivityForResult(i, PHOTO_CODE);
	}

	/**
	 * One cell per icon path plus a final add cell, which is why the count is size + 1 and the
	 * item for that last position is null.
	 */
	class DeviceIconAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDeviceIconNameList.size() + 1;
		}

		@Override
		public String getItem(int position) {
			if (position < mDeviceIconNameList.size()) {
				return mDeviceIconNameList.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.select_device_item_layout, null);
				holder.deviceIcon = (ImageView) convertView.findViewById(R.id.device_icon);
				holder.select = (ImageView) convertView.findViewById(R.id.icon_selected);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (position == mSelectPostion) {
				holder.select.setVisibility(View.VISIBLE);
			} else {
				holder.select.setVisibility(View.GONE);
			}
			if (position == mDeviceIconNameList.size()) {
				holder.deviceIcon.setImageResource(R.drawable.logo_add_selector);
			} else {
				// The ImageView's tag remembers which path it shows, so a recycled view that
				// already shows this path is not loaded again.
				if (!getItem(position).equals(holder.deviceIcon.getTag())) {
					mBitmapUtils.display(holder.deviceIcon, getItem(position));
					holder.deviceIcon.setTag(getItem(position));
				}
			}
			return convertView;
		}

		class ViewHolder {
			ImageView deviceIcon;
			ImageView select;
		}

	}

	class SaveTask extends AsyncTask<Void, Void, SendDataResultInfo> {
		MyProgressDialog myProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			myProgressDialog = MyProgressDialog.createDialog(EditDeviceActivity.this);
			myProgressDialog.setMessage(R.string.saving);
			myProgressDialog.show();
		}

		@Override
		protected SendDataResultInfo doInBackground(Void... params) {
			// Builds a device info packet from the new name bytes and the current lock value, then
			// sends it to the device by MAC; the result goes to onPostExecute.
			byte[] nameByte = null;
			try {
				nameByte = mDeviceNameText.getText().toString().getBytes(Constants.NEW_NAME_ENCODE);
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}
			BLNetworkDataParse blNetworkDataParse = new BLNetworkDataParse();
			BLDeviceInfo blDeviceInfo = new BLDeviceInfo();
			blDeviceInfo.deviceLock = EnoApplaction.mControlDevice.getDeviceLock();
			blDeviceInfo.deviceName = nameByte;

			byte[] sendData = blNetworkDataParse.BLSetV2DeviceInfoBytes(blDeviceInfo);
			return EnoApplaction.mBlNetworkUnit.sendData(EnoApplaction.mControlDevice.getDeviceMac(), sendData, 1, 3, 3);
		}

		@Override
		protected void onPostExecute(SendDataResultInfo resultData) {
			super.onPostExecute(resultData);
			// A resultCode of 0 is success. Other codes are turned into a message by
			// ErrCodeParseUnit, and a null result is shown as a network error.
			if (resultData != null && resultData.resultCode == 0) {
				mDeviceData.setDeviceName(mDeviceNameText.getText().toString());
				try {
					ManageDeviceDao dao = new ManageDeviceDao(getHelper());
					dao.createOrUpdate(mDeviceData);
				} catch (SQLException e) {
					e.printStackTrace();
				}

				if (mSelectPostion != -1) {
					// "1" suffix is the on-state icon, "0" the grayed off-state icon
					String onPath = Settings.DEVICE_ICON_PATH + File.separator + mDeviceData.getDeviceMac() + 1 + Constants.ICON_TYPE;
					String offPath = Settings.DEVICE_ICON_PATH + File.separator + mDeviceData.getDeviceMac() + 0 + Constants.ICON_TYPE;

					Bitmap toImageCircle = BitmapUtil.getBitmapFromFile(new File(mDeviceIconNameList.get(mSelectPostion)));
					FileUtils.saveBitmapToFile(toImageCircle, onPath);
					Bitmap toBitmapGray = BitmapUtil.toBitmapGray(toImageCircle);
					FileUtils.saveBitmapToFile(toBitmapGray, offPath);
					mBitmapUtils.clearCache(onPath);
					mBitmapUtils.clearMemoryCache(onPath);
					mBitmapUtils.clearCache(offPath);
					mBitmapUtils.clearMemoryCache(offPath);
				}
				EditDeviceActivity.this.finish();
			} else if (resultData != null) {
				CommonUnit.toastShow(EditDeviceActivity.this, ErrCodeParseUnit.parser(EditDeviceActivity.this, resultData.resultCode));
			} else {
				CommonUnit.toastShow(EditDeviceActivity.this, R.string.err_network);
			}
			// The progress dialog is dismissed on all three paths, including after finish on
			// success.
			myProgressDialog.dismiss();
		}
	}
}
