package app.ui;

import android.widget.CompoundButton;

import sk.tellator.evrp2.DemoTestPrintActivity;

/**
 * Saves a switch of the demo print screen into one boolean preference, chosen by mode: 0
 * "pouzit_noz", 1 "cash_drawer".
 */
public final class PrefCheckListener implements CompoundButton.OnCheckedChangeListener
{
    public final DemoTestPrintActivity activity;
    public final int mode;

    public PrefCheckListener (DemoTestPrintActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged (CompoundButton compoundButton, boolean checked)
    {
        this.activity.preferencesEditor = this.activity.preferences.edit();
        this.activity.preferencesEditor.putBoolean(
                this.mode == 0 ? "pouzit_noz" : "cash_drawer", checked
        );
        this.activity.preferencesEditor.apply();
    }
}
