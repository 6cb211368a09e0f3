/*
 * Lets the user pick a Bluetooth device. onCreate first makes sure Bluetooth is usable: on Android
 * S and later it asks for BLUETOOTH_CONNECT, and in any case it asks the user to turn a disabled
 * adapter on. It then lists bonded devices and registers discoveryReceiver for discovery
 * broadcasts. A granted permission, an adapter turned on, or a return under
 * requestCodeBluetoothSettings calls recreate(), so onCreate runs again with the new state instead
 * of patching the screen. Rows read as name, newline, MAC address.
 */
package sk.tellator.evrp2;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ui.BluetoothSettingsClickListener;
import app.ui.DeviceSelectListener;

import java.util.Objects;
import java.util.Set;

public class DeviceListActivity extends Activity {

	public static final int resultCanceled= Activity.RESULT_CANCELED;
	/**
	 * Request codes that tell the enable-Bluetooth prompt apart from the permission dialog.
	 * requestCodeBluetoothSettings is public, and any return under it recreates the screen.
	 */
	private static final int bluetoothActivityRequestCode= 1, requestCodeBluetoothPermission= 2;
	public static final int requestCodeBluetoothSettings = 3;
	/**
	 * Holds rows for unbonded devices found during discovery, plus a none_found row when discovery
	 * ends with nothing.
	 */
	public ArrayAdapter<String> newDevicesAdapter;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BluetoothManager bluetoothManager=
				(BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
		Objects.requireNonNull(bluetoothManager, "Cannot get BluetoothManager");
		BluetoothAdapter btAdapter= bluetoothManager.getAdapter();

		// Below S the adapter calls need no runtime permission, so only the enabled state is
		// checked. A disabled adapter opens the system enable prompt, whose answer comes back
		// under bluetoothActivityRequestCode.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			if (btAdapter != null) {
				if (!btAdapter.isEnabled()) {
					Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBT, bluetoothActivityRequestCode);
				}
			} else {
				Toast.makeText(DeviceListActivity.this, getString(R.string.bluetooth_not_supported),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// On S and later the permission is checked before the adapter is touched, so the
			// enable prompt waits until the permission is granted.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
					!= PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(DeviceListActivity.this, getString(R.string.error_find_bt_device),
						Toast.LENGTH_LONG).show();
				// The answer arrives in onRequestPermissionsResult under
				// requestCodeBluetoothPermission. A grant there recreates the activity so this
				// branch runs again.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.BLUETOOTH_CONNECT}, requestCodeBluetoothPermission);
			}else if (btAdapter != null) {
				if (!btAdapter.isEnabled()) {
					Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBT, bluetoothActivityRequestCode);
				}
			} else {
				Toast.makeText(DeviceListActivity.this, getString(R.string.bluetooth_not_supported),
						Toast.LENGTH_SHORT).show();
			}
		}

		// Android throws if a window feature is requested after content is set, so this call must
		// come before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_device_list);
		// Until something else sets a result, closing this screen reports RESULT_CANCELED, and
		// MainActivity's btReqCode branch ignores that result.
		setResult(resultCanceled);
		Button scanButton= this.findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new BluetoothSettingsClickListener(this));

		ArrayAdapter<String> pairedDevicesArrayAdapter= new ArrayAdapter<>(this, R.layout.device_name);
		newDevicesAdapter= new ArrayAdapter<>(this, R.layout.device_name);
		ListView pairedListView= this.findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		// itemClickListener is a field initializer, so it already exists here even though it is
		// declared at the end of the class.
		pairedListView.setOnItemClickListener(this.itemClickListener);

		IntentFilter filter= new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// One receiver is registered for both actions; onReceive tells them apart by the intent
		// action, and onDestroy unregisters it.
		this.registerReceiver(discoveryReceiver, filter);

		filter= new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(discoveryReceiver, filter);

		Set<BluetoothDevice> pairedDevices;
		// On S and later without the permission, and on a device without Bluetooth,
		// pairedDevices stays null and the list is left empty, with no none_paired row.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)== PackageManager.PERMISSION_GRANTED && btAdapter != null)
				pairedDevices= btAdapter.getBondedDevices();
			else
				pairedDevices= null;
		}else {
			pairedDevices= btAdapter != null ? btAdapter.getBondedDevices() : null;
		}

		if (pairedDevices != null) {
			// An empty bonded set shows a single none_paired row and leaves the header hidden. For
			// example, two bonded devices give two rows and a visible title_paired_devices.
			if (pairedDevices.size() > 0) {
				findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
				for (BluetoothDevice device : pairedDevices) {
					// For example, a device named P with address AA:BB:CC:DD:EE:FF gives the row
					// "P\nAA:BB:CC:DD:EE:FF".
					pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else {
				pairedDevicesArrayAdapter.add(this.getResources().getText(R.string.none_paired).toString());
			}
		}
	}

	/**
	 * Recreating reruns onCreate. A declined enable prompt leaves the list as it is, so the user can
	 * go back.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case requestCodeBluetoothSettings:{
				recreate();
			} break;
			case bluetoothActivityRequestCode: {
				if (resultCode == Activity.RESULT_OK)
					recreate();
			} break;
		}
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		if (requestCode == requestCodeBluetoothPermission) {
			// Android passes an empty grantResults array when the request is interrupted, and this
			// check treats that case as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Povolenie udelené
				recreate();
			} else {
				// Povolenie zamietnuté
				Toast.makeText(DeviceListActivity.this,
						getString(R.string.bluetooth_not_povolene), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		// unregisterReceiver throws if the receiver is not registered. Any exception is swallowed
		// here, so teardown continues.
		try {
			this.unregisterReceiver(this.discoveryReceiver);
		} catch (Exception e) {
			// ignore exception
		}

	}

	public final BroadcastReceiver discoveryReceiver= new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action= intent.getAction();
			// A null EXTRA_DEVICE is ignored, and bonded devices are left out because onCreate
			// already lists them.
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device= intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// On S and later, reading a device's name and bond state needs
					// BLUETOOTH_CONNECT, so without it found devices are dropped silently.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
						if(device != null && device.getBondState() != BluetoothDevice.BOND_BONDED )
						newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
					}else {
						if(device != null && device.getBondState() != BluetoothDevice.BOND_BONDED )
						newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
						}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				DeviceListActivity.this.setProgressBarIndeterminateVisibility(false);
				DeviceListActivity.this.setTitle(R.string.select_device);
				// The none_found row is added only to an empty adapter, so a second
				// DISCOVERY_FINISHED does not add a duplicate.
				if (newDevicesAdapter.getCount() == 0) {
					String noDevices= getResources().getText(R.string.none_found).toString();
					newDevicesAdapter.add(noDevices);
				}

			}
		}
	};

	public final DeviceSelectListener itemClickListener= new DeviceSelectListener(this);

}
