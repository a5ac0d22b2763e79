/*
 * Backs a device list whose rows show an icon, name, network badge and a delete checkbox, with a
 * parallel list of checked flags. getView reuses row views through ViewHolder, builds each icon
 * file path from the device MAC and switch state, and shows the network state from the
 * application-wide network unit. sp2SwitchControl flips a device's switch: it sets a pending
 * state, sends a control packet, then stores the final state or reverts it, refreshing the list
 * before and after the send.
 */
package com.evraria.eno.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.blnetworkdataparse.BLNetworkDataParse;
import cn.com.broadlink.blnetworkunit.SendDataResultInfo;

import com.evraria.eno.EnoApplaction;
import com.evraria.eno.R;
import com.evraria.eno.common.BitMapHelpUnit;
import com.evraria.eno.common.CommonUnit;
import com.evraria.eno.common.Constants;
import com.evraria.eno.common.FileUtils;
import com.evraria.eno.common.Settings;
import com.evraria.eno.db.data.ManageDevice;
import com.evraria.eno.net.data.AsyncTaskCallBack;
import com.evraria.eno.net.data.ErrCodeParseUnit;
import com.evraria.eno.net.data.NewModuleNetUnit;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditDeviceAdapter extends BaseAdapter {

    /**
     * Replaced in the constructor by the caller's list itself, so items the caller adds or removes
     * appear after notifyDataSetChanged.
     */
    private List<ManageDevice> mDeviceList = new ArrayList<ManageDevice>();
    /**
     * Must stay the same length as mDeviceList: sized in the constructor, and whoever removes a
     * device removes its flag too, so getView's get(position) has one flag for every device.
     */
    public List<Boolean> mSelectedList = new ArrayList<Boolean>();

    private Context mContext;
    private LayoutInflater mInflater;
    private BitmapUtils mBitmapUtils;

    private BLNetworkDataParse mBlNetworkDataParse;
    private NewModuleNetUnit mNewModuleNetUnit;


    /**
     * Flags are sized to the list only here, so any device added later needs a false flag
     * appended, or getView fails on get(position).
     */
    public EditDeviceAdapter(Context ctx, List<ManageDevice> deviceList) {
        mContext = ctx;
        mInflater = LayoutInflater.from(mContext);
        mDeviceList = deviceList;

        // Shares the single BitmapUtils kept by BitMapHelpUnit instead of building one per
        // adapter.
        mBitmapUtils = BitMapHelpUnit.getBitmapUtils(ctx);

        mBlNetworkDataParse = new BLNetworkDataParse();
        mNewModuleNetUnit = new NewModuleNetUnit();

        for (int i = 0; i < deviceList.size(); i++) {
            mSelectedList.add(false);
        }
    }

    /**
     * Returns the live flag list, so a caller reads the current checkbox states and can edit them
     * in place.
     */
    public List<Boolean> getSelectDevice() {
        return mSelectedList;
    }

    @Override
    public int getCount() {
        return mDeviceList.size();
    }

    @Override
    public ManageDevice getItem(int position) {
        return mDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so it moves with the row when earlier items are removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // Inflate and look up the child views once per new row; a recycled row carries its
        // ViewHolder in its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.edit_device_list_item_layout, null);
            viewHolder.deviceIcon = (ImageView) convertView.findViewById(R.id.device_icon);
            viewHolder.deviceState = (ImageView) convertView.findViewById(R.id.device_state);
            viewHolder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
            viewHolder.deviceTime = (TextView) convertView.findViewById(R.id.device_time);
            viewHolder.delectBox = (CheckBox) convertView.findViewById(R.id.delete_select);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Only states 0 and 1 pick an icon; any other value, such as the pending -1 or -2 set by
        // sp2SwitchControl, leaves the recycled image as it was.
        if (mDeviceList.get(position).getSwitchState() == 0) {
            // For MAC "ABC" and state 0 the path is DEVICE_ICON_PATH + "/ABC0.png"; state 1 gives
            // "ABC1.png", so each state has its own file.
            String offPath = Settings.DEVICE_ICON_PATH
                    + File.separator
                    + mDeviceList.get(position).getDeviceMac() + 0 + Constants.ICON_TYPE;
            File fileIcon = new File(offPath);
            if (fileIcon.exists()) {
                mBitmapUtils.display(viewHolder.deviceIcon, offPath);
            } else {
                // A missing file gets the default bulb image written to that path but not
                // displayed now; a later getView finds the file and shows it.
                FileUtils.saveBitmapToFile(
                        BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bulb),
                        offPath);
            }
        } else if (mDeviceList.get(position).getSwitchState() == 1) {
            String onPath = Settings.DEVICE_ICON_PATH
                    + File.separator
                    + mDeviceList.get(position).getDeviceMac() + 1 + Constants.ICON_TYPE;
            File fileIcon = new File(onPath);
            if (fileIcon.exists()) {
                mBitmapUtils.display(viewHolder.deviceIcon, onPath);
            } else {
                FileUtils.saveBitmapToFile(
                        BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bulb),
                        onPath);
            }
        }
        viewHolder.deviceName.setText(mDeviceList.get(position).getDeviceName());
        // When the network unit is null the badge keeps whatever background the recycled row had.
        if (EnoApplaction.mBlNetworkUnit != null) {
            int netState = EnoApplaction.mBlNetworkUnit.getDeviceNetState(mDeviceList.get(position)
                    .getDeviceMac());
            // State 3 shows the no-connection badge, 1 the wifi badge, and every other value the
            // mobile badge.
            if (netState == 3) {
                viewHolder.deviceState.setBackgroundResource(R.drawable.wifi_no_connection);
            } else if (netState == 1) {
                viewHolder.deviceState.setBackgroundResource(R.drawable.wifi);
            } else {
                viewHolder.deviceState.setBackgroundResource(R.drawable.mobile_1);
            }
        }

        // The background circle follows the same rule as the icon: only 0 and 1 change it.
        if (mDeviceList.get(position).getSwitchState() == 0) {
            viewHolder.deviceIcon.setBackgroundResource(R.drawable.off_backcircle);
        } else if (mDeviceList.get(position).getSwitchState() == 1) {
            viewHolder.deviceIcon.setBackgroundResource(R.drawable.on_backcircle);
        }
        // 复用的视图仍带着旧位置的监听器，先解除再设置选中状态
        viewHolder.delectBox.setOnCheckedChangeListener(null);
        // The checkbox shows the stored flag for this row, and the new listener writes to the
        // final position captured for this call.
        viewHolder.delectBox.setChecked(mSelectedList.get(position));
        viewHolder.delectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSelectedList.set(position, isChecked);
            }
        });

        return convertView;
    }

    /**
     * Holds each row's child views so getView skips findViewById on recycled rows.
     */
    class ViewHolder {
        ImageView deviceIcon;
        ImageView deviceState;
        TextView deviceName;
        TextView deviceTime;
        CheckBox delectBox;
    }

    /**
     * Any state other than 1, including 0 or a pending value, targets 1; state 1 targets 0. While
     * waiting, the device holds -2 (turning off) or -1 (turning on).
     */
    private void sp2SwitchControl(final ManageDevice contrDevice) {
        final int switchState;
        byte[] sendData;
        if (contrDevice.getSwitchState() == 1) {
            switchState = 0;
            sendData = mBlNetworkDataParse.BLSP2SwitchControlBytes(0);
            contrDevice.setSwitchState(-2);

        } else {
            switchState = 1;
            sendData = mBlNetworkDataParse.BLSP2SwitchControlBytes(1);
            contrDevice.setSwitchState(-1);
        }

        // onPreExecute refreshes so the pending state is drawn at once; onPostExecute works on the
        // device the callback hands back.
        mNewModuleNetUnit.sendData(contrDevice, sendData, new AsyncTaskCallBack() {
            @Override
            public void onPreExecute() {
                EditDeviceAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onPostExecute(ManageDevice manageDevice, SendDataResultInfo resultData) {
                if (resultData != null) {
                    // Code 0 stores the target; any other code stores the opposite of the target,
                    // for example target 1 becomes 0, and shows the parsed error.
                    if (resultData.getResultCode() == 0) {
                        manageDevice.setSwitchState(switchState);
                    } else {
                        if (switchState == 1) {
                            manageDevice.setSwitchState(0);
                        } else {
                            manageDevice.setSwitchState(1);
                        }
                        CommonUnit.toastShow(mContext, ErrCodeParseUnit.parser(mContext,
                                resultData.getResultCode()));
                    }
                } else {
                    CommonUnit.toastShow(mContext, R.string.err_network);
                }
                EditDeviceAdapter.this.notifyDataSetChanged();
            }
        });
    }

}
