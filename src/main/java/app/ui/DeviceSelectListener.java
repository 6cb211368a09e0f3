package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import sk.tellator.evrp2.DeviceListActivity;

/**
 * Row click of the paired list: returns the address after the row's line break as
 * "device_address" (empty for a row without one, such as none_paired) and closes the list.
 */
public final class DeviceSelectListener implements AdapterView.OnItemClickListener
{
    public final DeviceListActivity activity;

    public DeviceSelectListener (DeviceListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onItemClick (AdapterView<?> parent, View view, int position, long id)
    {
        String row = String.valueOf(parent.getItemAtPosition(position));
        int lineBreak = row.indexOf('\n');
        Intent intent = new Intent();
        intent.putExtra("device_address", lineBreak < 0 ? "" : row.substring(lineBreak + 1));
        this.activity.setResult(Activity.RESULT_OK, intent);
        this.activity.finish();
    }
}
