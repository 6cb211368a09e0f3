/*
 * Dialog button handler that cancels the dialog and then finishes the SumUp activity, so the
 * screen behind it closes too.
 */
package app.ui;

import android.content.DialogInterface;

import sk.tellator.evrp2.SumUp;

public final class SumUpDismissListener implements DialogInterface.OnClickListener
{
    public final SumUp activity;

    public SumUpDismissListener (SumUp activity)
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
