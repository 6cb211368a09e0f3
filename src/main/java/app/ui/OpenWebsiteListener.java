/*
 * Dialog button handler that opens the vendor home page when some app can view it, and otherwise
 * shows the same toast through MainActivity.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import sk.tellator.evrp2.MainActivity;
import sk.tellator.evrp2.R;

public final class OpenWebsiteListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;

    public OpenWebsiteListener (MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick (DialogInterface dialog, int which)
    {
        Intent openWebsite = new Intent(
                Intent.ACTION_VIEW, Uri.parse("http://vendor.example/")
        );

        // Without this check, startActivity would throw ActivityNotFoundException on a device with
        // no app for the URL.
        if (openWebsite.resolveActivity(
                this.activity.getPackageManager()
        ) != null)
        {
            this.activity.startActivity(openWebsite);
        }
        else this.activity.showToast(
                this.activity.getString(R.string.licenica_sumup_nie_je_platna)
        );
    }
}
