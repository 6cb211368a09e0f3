package app.ui;

import android.content.DialogInterface;

import sk.tellator.evrp2.MainActivity;

public final class CancelListener implements DialogInterface.OnClickListener {
    public static final CancelListener instance = new CancelListener();
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        String packageName = MainActivity.packageName;
        dialogInterface.cancel();
    }
}
