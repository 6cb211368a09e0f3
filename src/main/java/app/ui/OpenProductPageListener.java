/*
 * Dialog button handler that opens a fixed product page in an app able to view it, or shows a
 * toast through MainActivity when no app can.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import sk.tellator.evrp2.MainActivity;
import sk.tellator.evrp2.R;

public final class OpenProductPageListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;

    public OpenProductPageListener (MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick (DialogInterface dialog, int which)
    {
        Intent openWebsite = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://shop.example/product/print-service-license/")
        );

        // resolveActivity is null when no installed app can view the URL; checking it first keeps
        // startActivity from throwing ActivityNotFoundException.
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
