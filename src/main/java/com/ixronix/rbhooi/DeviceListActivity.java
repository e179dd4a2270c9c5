/*
 * Shows a pick list whose first entry is simulation mode, followed by every bonded Bluetooth
 * device, and returns the choice as an Intent extra. Entries are numbered from 1 as "no name
 * address". A tap finishes with RESULT_OK and EXTRA_SELECT_DEVICE set; leaving without a tap keeps
 * RESULT_CANCELED.
 */
package com.ixronix.rbhooi;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

public class DeviceListActivity extends Activity 
{
	public static String EXTRA_SELECT_DEVICE = "select_device";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setResult(Activity.RESULT_CANCELED);
		setContentView(R.layout.activity_device_list);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

		BluetoothAdapter BTAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without a Bluetooth adapter only simulation mode is listed.
		Set<BluetoothDevice> devices = (BTAdapter != null) ? BTAdapter.getBondedDevices() : new HashSet<BluetoothDevice>();
		int no = 1;
		adapter.add(String.valueOf(no) + " " + RBHooi.SIMULATION_DEVICE);
		for (BluetoothDevice device : devices)
		{
			no++;
			adapter.add(String.valueOf(no) + " " + device.getName() + " " + device.getAddress());
		}

		ListView listView = (ListView)findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				ListView listView = (ListView)parent;
				String item = (String)listView.getItemAtPosition(position);

				Intent intent = new Intent();
				// For the first entry "1 シミュレーションモード", dropping the leading "1 " returns the mode
				// label, which lets the caller tell simulation apart from a device address.
				if (position == 0)
					intent.putExtra(EXTRA_SELECT_DEVICE, item.substring(2));
				else
					// The device address is the last 17 characters of the entry
					intent.putExtra(EXTRA_SELECT_DEVICE, item.substring(item.length() - 17));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
}
