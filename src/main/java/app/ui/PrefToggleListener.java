/*
 * Switch listener that saves the new checked state as a boolean in the settings activity's
 * preferences, under a key chosen by mode.
 */
package app.ui;

import android.widget.CompoundButton;

import sk.tellator.evrp2.MoreSettingsActivity;

public final class PrefToggleListener implements CompoundButton.OnCheckedChangeListener
{
    public final MoreSettingsActivity activity;
    public final int mode;

    public PrefToggleListener (MoreSettingsActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged (CompoundButton compoundButton, boolean checked)
    {
        // A fresh editor is taken for each change and stored on the activity, replacing any editor
        // it held.
        this.activity.editor = this.activity.prefs.edit();

        // Mode 0 writes pouzit_noz; any other mode writes pouzit_sumup.
        switch (this.mode)
        {
            case 0:
                this.activity.editor.putBoolean(
                        "pouzit_noz", checked
                );
                break;

            default:
                this.activity.editor.putBoolean(
                        "pouzit_sumup", checked
                );
                break;
        }

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        this.activity.editor.apply();
    }
}
