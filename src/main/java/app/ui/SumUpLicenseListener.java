/*
 * Dialog button handler that opens the vendor web page when some app can view it, otherwise shows
 * a long toast, and in both cases finishes the SumUp activity.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import sk.tellator.evrp2.R;
import sk.tellator.evrp2.SumUp;

public final class SumUpLicenseListener implements DialogInterface.OnClickListener
{
    public final SumUp activity;

    public SumUpLicenseListener (SumUp activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick (DialogInterface dialog, int which)
    {
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://vendor.example/")
        );

        // Checking resolveActivity first keeps startActivity from throwing
        // ActivityNotFoundException when no app handles the URL.
        if (intent.resolveActivity(
                this.activity.getPackageManager()
        ) != null)
        {
            this.activity.startActivity(intent);
        }
        else Toast.makeText(
                this.activity,
                this.activity.getString(R.string.licenica_sumup_nie_je_platna_alebo),
                Toast.LENGTH_LONG
        ).show();

        // Runs after either branch, so the screen closes even when only the toast was shown.
        this.activity.finish();
    }
}
