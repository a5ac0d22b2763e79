/*
 * Lets the user tick devices from the shared EnoApplaction.allDeviceList, which mDevices points to
 * directly, and reset them. The title-bar button turns every checkbox on or off together. The
 * reset button asks for confirmation when at least one device is ticked and then runs
 * ResetSelectedDeviceTask. That task sends each ticked device the reset command, unregisters it
 * from the network unit and deletes it from the database in the background, then removes it from
 * the shared list on the UI thread. Selection entries are matched to devices by index, so both
 * lists must keep the same order and length.
 */
package com.evraria.eno.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;

import cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.evraria.eno.adapter.EditDeviceAdapter;
import com.evraria.eno.common.BitMapHelpUnit;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.db.data.dao.ManageDeviceDao;
import com.evraria.eno.view.CustomDialog;
import com.evraria.eno.view.MyProgressDialog;
import com.evraria.eno.view.OnSingleClickListener;
import com.lidroid.xutils.BitmapUtils;

import java.sql.SQLException;
import java.util.List;

public class ResetDeviceActivity extends TitleActivity {
    ListView mDeviceList;
    ImageButton mResetButton;
    private List<ManageDevice> mDevices;
    private EditDeviceAdapter mEditDeviceAdapter;
    /**
     * The select-all state, flipped by the title-bar button; it starts as false.
     */
    private Boolean allChecked;
    /**
     * Message 1, sent when the reset task ends, refreshes the list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mEditDeviceAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_device);

        setBackVisible();
        setTitle(R.string.reset_device);

        mDeviceList = (ListView) findViewById(R.id.reset_device_list);
        mResetButton = (ImageButton) findViewById(R.id.btn_reset_device);

        mDevices = EnoApplaction.allDeviceList;
        mEditDeviceAdapter = new EditDeviceAdapter(this, mDevices);
        mDeviceList.setAdapter(mEditDeviceAdapter);
        allChecked = false;
        setRightButtonClickListener(R.drawable.no_select, new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                if (allChecked) {
                    allChecked = false;
                    ((ImageButton) view).setImageResource(R.drawable.no_select);
                } else {
                    allChecked = true;
                    ((ImageButton) view).setImageResource(R.drawable.select);
                }
                // Writes the new state into the adapter's selection at every index below
                // mDevices.size, which must not exceed the size of mSelectedList. getChildAt
                // counts only the rows currently laid out and returns null past them, so only
                // those checkboxes are set directly.
                for (int i = 0; i < mDevices.size(); i++) {
                    mEditDeviceAdapter.mSelectedList.set(i, allChecked);
                    View visibleView = mDeviceList.getChildAt(i);
                    if (visibleView != null) {
                        ((CheckBox) visibleView.findViewById(R.id.delete_select)).setChecked(allChecked);
                    }

                }
            }
        });
        setListener();
    }

    private void setListener() {
        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If nothing is ticked, the click does nothing and no dialog appears.
                final List<Boolean> selectedlist = mEditDeviceAdapter.getSelectDevice();
                boolean selected = false;
                for (Boolean enable : selectedlist) {
                    if (enable) {
                        selected = true;
                        break;
                    }
                }

                if (selected) {
                    CustomDialog.setDialogAboveView(mResetButton);
                    final CustomDialog customDialog = CustomDialog.createDialog(ResetDeviceActivity.this);
                    customDialog.setMessage(R.string.reset_hint);
                    customDialog.setNoButtonClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            customDialog.dismiss();
                        }
                    });
                    customDialog.setYesButtonClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The selection list captured when the reset button was clicked is
                            // handed to the task.
                            new ResetSelectedDeviceTask().execute(selectedlist);
                            customDialog.dismiss();
                        }
                    });
                    customDialog.show();
                }

            }
        });

    }

    class ResetSelectedDeviceTask extends AsyncTask<List<Boolean>, Void, Void> {
        MyProgressDialog myProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            myProgressDialog = MyProgressDialog.createDialog(ResetDeviceActivity.this);
            myProgressDialog.setMessage(R.string.reseting);
            myProgressDialog.show();
        }

        @Override
        protected Void doInBackground(final List<Boolean>... params) {
            // Indexes in selectedlist are used directly on mDevices.
            if (params.length >= 1) {
                final List<Boolean> selectedlist = params[0];
                try {
                    BitmapUtils bitmapUtils = BitMapHelpUnit.getBitmapUtils(ResetDeviceActivity.this);
                    BLNetworkDataParse bLNetworkDataParse = new BLNetworkDataParse();
                    byte[] resetData = bLNetworkDataParse.enoDeviceReset();
                    ManageDeviceDao manageDeviceDao = new ManageDeviceDao(getHelper());

                    ManageDevice deviceItem;
                    for (int i = 0; i < selectedlist.size(); i++) {
                        if (selectedlist.get(i)) {
                            deviceItem = mDevices.get(i);
                            // The reset command goes out while the device is still registered;
                            // only after that is it removed from the network unit and the
                            // database. The numeric arguments are passed unchanged to sendData.
                            EnoApplaction.mBlNetworkUnit.sendData(deviceItem.getDeviceMac(), resetData, 1, 3, 3);
                            EnoApplaction.mBlNetworkUnit.removeDevice(deviceItem.getDeviceMac());
                            manageDeviceDao.deleteDevice(deviceItem);
                        }
                    }

                    // The shared list changes on the UI thread that draws it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 从后往前删除，避免下标错位
                            for (int i = selectedlist.size() - 1; i >= 0; i--) {
                                // Removing the same index from selectedlist keeps its remaining
                                // entries aligned with mDevices.
                                if (selectedlist.get(i)) {
                                    mDevices.remove(i);
                                    selectedlist.remove(i);
                                }
                            }
                            mEditDeviceAdapter.notifyDataSetChanged();
                        }
                    });

                    // Clearing the caches does not wait for the posted list update to run.
                    bitmapUtils.clearCache();
                    bitmapUtils.clearMemoryCache();
                } catch (SQLException e) {
                    // A failure stops the loop. Devices handled before it are already reset and
                    // deleted, but the list update was never posted, so they stay listed.
                    e.printStackTrace();
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after the background work ends; the extra refresh is followed
            // by closing the progress dialog.
            handler.sendEmptyMessage(1);
            myProgressDialog.dismiss();
        }
    }

}
