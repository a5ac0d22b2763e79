/*
 * Shows the shared device list in a drag-sortable list where devices can be reordered and checked
 * for deletion. A drop reorders the list and its check state in place. The delete task removes
 * each checked device from the database and the network unit in the background, and from the list
 * on the UI thread. Leaving the screen writes each device's list index back as its stored order on
 * a separate thread. mDeviceList is EnoApplaction.allDeviceList itself, so each change here is
 * made to the app-wide list.
 */
package com.evraria.eno.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.evraria.eno.adapter.EditDeviceAdapter;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.db.data.dao.ManageDeviceDao;
import com.evraria.eno.view.MyProgressDialog;
import com.evraria.eno.view.OnSingleClickListener;
import com.mobeta.android.dslv.DragSortListView;

import java.sql.SQLException;
import java.util.List;

public class EditDeviceListActivity extends TitleActivity {
	private List<ManageDevice> mDeviceList;
	private EditDeviceAdapter mEditDeviceAdapter;
	private DragSortListView mDragSortListView;
	private ImageButton mDeleteButton;
	private ManageDeviceDao mManageDeviceDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_device_list_layout);
		setBackVisible();
		setTitle(R.string.devices);
		mDragSortListView = (DragSortListView) findViewById(R.id.drag_list_view);
		mDeleteButton = (ImageButton) findViewById(R.id.btn_delete);
		setListener();
		mDeviceList = EnoApplaction.allDeviceList;
		mEditDeviceAdapter = new EditDeviceAdapter(this, mDeviceList);
		mDragSortListView.setAdapter(mEditDeviceAdapter);
	}

	private void setListener() {
		mDragSortListView.setDropListener(new DragSortListView.DropListener() {

			@Override
			public void drop(int from, int to) {
				// Example: a drop from 0 to 2 on [A, B, C] removes A, giving [B, C], and inserts
				// it at 2, giving [B, C, A].
				if (from != to) {
					// Remove then insert moves the item. The check state and the adapter's tick are
					// moved too, so a selection follows its device.
					ManageDevice item = mDeviceList.get(from);
					mDeviceList.remove(from);
					mDeviceList.add(to, item);
					mEditDeviceAdapter.notifyDataSetChanged();
					mDragSortListView.moveCheckState(from, to);
					mEditDeviceAdapter.mSelectedList.add(to, mEditDeviceAdapter.mSelectedList.remove(from));
				}
			}
		});

		mDeleteButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				new DeleteDeviceTask().execute();
			}
		});
	}

	/**
	 * Creates the DAO on first use; the delete task and the order thread both call this before
	 * touching the database.
	 */
	private void initDB() {
		try {
			if (mManageDeviceDao == null) {
				mManageDeviceDao = new ManageDeviceDao(getHelper());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void back() {
		// The order is saved on its own thread, so finishing the screen does not wait for the
		// database writes.
		new UpdateDeviceOrderThread().start();
		overridePendingTransition(R.anim.roll, R.anim.roll);
		finish();
	}

	class DeleteDeviceTask extends AsyncTask<Void, Void, Void> {
		MyProgressDialog myProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			myProgressDialog = MyProgressDialog.createDialog(EditDeviceListActivity.this);
			myProgressDialog.setMessage(R.string.deleting);
			myProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			initDB();
			final List<Boolean> selectedList = mEditDeviceAdapter.getSelectDevice();
			// Iterate backwards so removals don't shift the remaining indexes
			for (int i = selectedList.size() - 1; i >= 0; i--) {
				if (selectedList.get(i)) {
					// Each device is removed from the database, then from the network
					// unit, then from the shared list on the UI thread that draws it; one
					// that fails stays, and the rest are still deleted.
					try {
						mManageDeviceDao.deleteById(mDeviceList.get(i).getDeviceMac());
						EnoApplaction.mBlNetworkUnit.removeDevice(mDeviceList.get(i).getDeviceMac());
						// Runnables run in the order they are posted, and indexes are posted from
						// high to low, so each removal leaves the lower indexes valid; with checks
						// [F, T, F, T], index 3 is removed, then index 1.
						final int position = i;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// This is the same lock the order thread holds, so writing the
								// order never sees the list partway through a removal.
								synchronized (mDeviceList) {
									mDeviceList.remove(position);
									selectedList.remove(position);
								}
								mEditDeviceAdapter.notifyDataSetChanged();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			myProgressDialog.dismiss();
			mEditDeviceAdapter.notifyDataSetChanged();
		}
	}

	class UpdateDeviceOrderThread extends Thread {

		@Override
		public void run() {
			super.run();
			initDB();
			synchronized (mDeviceList) {
				// Each device's order becomes its current index, counting up from 0; a device that
				// fails to save is skipped and the rest are still written.
				for (int i = 0; i < mDeviceList.size(); i++) {
					try {
						ManageDevice device = mDeviceList.get(i);
						device.setOrder(i);
						mManageDeviceDao.createOrUpdate(device);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
