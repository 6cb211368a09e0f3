package util;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import sk.tellator.evrp2.SumUp;

/**
 * Opens the SumUp app's store page, or shows a toast when no app can open it, then finishes the
 * SumUp activity.
 */
public final class SumUpInstallListener implements DialogInterface.OnClickListener
{
    public final SumUp activity;

    public SumUpInstallListener (SumUp activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick (DialogInterface dialog, int which)
    {
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.kaching.merchant")
        );

        if (intent.resolveActivity(
                this.activity.getPackageManager()
        ) != null)
        {
            this.activity.startActivity(intent);
        }
        else Toast.makeText(
                this.activity,
                "Obchod s aplikáciami sa nenašiel",
                Toast.LENGTH_LONG
        ).show();

        this.activity.finish();
    }
}
