package app.ui;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import sk.tellator.evrp2.DeviceListActivity;

/**
 * Scan button: opens the system Bluetooth settings under requestCodeBluetoothSettings, which makes
 * DeviceListActivity recreate itself on return, so the paired list is read again.
 */
public final class BluetoothSettingsClickListener implements View.OnClickListener
{
    public final DeviceListActivity activity;

    public BluetoothSettingsClickListener (DeviceListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick (View view)
    {
        this.activity.startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS),
                DeviceListActivity.requestCodeBluetoothSettings);
    }
}
