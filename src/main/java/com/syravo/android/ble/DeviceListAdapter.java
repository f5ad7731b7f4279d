/*
 * Holds the Bluetooth devices found by a scan in a list without repeats and shows each one in a
 * ListView row with its name and address. addDevice and clearDevices only change the list, so the
 * caller must call notifyDataSetChanged after them. getView reuses row views through a ViewHolder
 * kept in each view's tag.
 */
package com.syravo.android.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syravo.android.R;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {

	private ArrayList<BluetoothDevice> devices;
	private LayoutInflater inflater;
	private Context context;

	static class ViewHolder {
		TextView deviceName;
		TextView deviceAddress;
		ImageView deviceImage;
	}

	public DeviceListAdapter(Context context) {
		this.context = context;
		devices = new ArrayList<BluetoothDevice>();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public BluetoothDevice getDevice(int position) {
		return devices.get(position);
	}


	public void clearDevices() {
		devices.clear();
	}

	/**
	 * contains relies on BluetoothDevice.equals, so a device that a scan reports many times is
	 * stored once.
	 */
	public void addDevice(BluetoothDevice device) {
		if (!devices.contains(device))
			devices.add(device);
	}

	public ArrayList<BluetoothDevice> getDevices() {
		return (devices == null) ? new ArrayList<BluetoothDevice>() : devices;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int i) {
		return devices.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		// General ListView optimization code.
		ViewHolder viewHolder;
		if (view == null) {
			// A row is inflated only when the ListView offers no view to recycle; its child views
			// are looked up once and cached in the tag.
			view = inflater.inflate(R.layout.devise_scan, null);
			viewHolder = new ViewHolder();
			viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
			viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
			viewHolder.deviceImage = (ImageView) view.findViewById(R.id.deviceimage);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		BluetoothDevice device = devices.get(i);
		final String deviceName = device.getName();
		// A null or empty name shows the fixed text unknown_device instead.
		if (deviceName != null && deviceName.length() > 0) {
			viewHolder.deviceName.setText(deviceName);
		} else {
			viewHolder.deviceName.setText("unknown_device");
		}
		viewHolder.deviceAddress.setText(device.getAddress());

		return view;
	}

	
}
