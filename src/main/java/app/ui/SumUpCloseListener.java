/*
 * Dialog button handler that cancels the dialog and then finishes the SumUp activity that owns it,
 * closing that screen.
 */
package app.ui;

import android.content.DialogInterface;

import sk.tellator.evrp2.SumUp;

public final class SumUpCloseListener implements DialogInterface.OnClickListener
{
    public final SumUp activity;

    public SumUpCloseListener (SumUp activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick (DialogInterface dialog, int which)
    {
        dialog.cancel();
        this.activity.finish();
    }
}
