/*
 * Dialog button handler that opens a fixed product web page through an ACTION_VIEW intent, or
 * shows the R.string.licenica_nie_je_platna toast when no installed activity can handle that
 * intent.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import sk.tellator.evrp2.MainActivity;
import sk.tellator.evrp2.R;

public final class BuyLicenseListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Intent intent =
        new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example/product/print-service-license/"));
        // A null result means no activity matches, so startActivity would throw
        // ActivityNotFoundException.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            activity.showToast(activity.getString(R.string.licenica_nie_je_platna));
        }
    }
    public BuyLicenseListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
