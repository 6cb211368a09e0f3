/*
 * Stateless dialog button handler that cancels its dialog; one shared instance serves every
 * dialog.
 */
package app.ui;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnClickListener {
    public static final CancelListener instance = new CancelListener();
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
