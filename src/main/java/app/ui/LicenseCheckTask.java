/*
 * Checks a licence by sending a HEAD request to a URL off the main thread, then updates
 * MainActivity on the main thread according to the mode given at construction. doInBackground maps
 * the HTTP status to a small code: 1 for 200, 2 for 406, 3 for 403, and 0 for any other status or
 * failure. onPostExecute reads that code and, depending on the mode, shows a purchase dialog or a
 * toast, stores a validity flag in activity.prefs and calls applyLicenceState. execute must be
 * called with the URL string as its first argument.
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import sk.tellator.evrp2.MainActivity;
import sk.tellator.evrp2.R;

public final class LicenseCheckTask extends AsyncTask {
    /**
     * Held weakly so a pending request does not keep a destroyed activity alive; onPostExecute
     * checks it before touching any UI.
     */
    public final WeakReference<MainActivity> activityRef;
    /**
     * Selects the result handling: 1 and 2 write different preference keys, 3 delegates to
     * saveLicence, and any other value does nothing.
     */
    public final int mode;
    @Override
    public final Object doInBackground(Object[] params) {
        String[] strArr = (String[]) params;
        int resultCode = 0;
        try {
            // This is a static setting, so it turns off redirect following for every
            // HttpURLConnection in the process; a redirect response therefore yields code 0.
            HttpURLConnection.setFollowRedirects(false);
            URL url = new URL(strArr[0]);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("HEAD");
            System.out.println(con.getResponseCode());
            if (con.getResponseCode() == 200) {
                resultCode = 1;
            } else if (con.getResponseCode() == 406) {
                resultCode = 2;
            } else if (con.getResponseCode() == 403) {
                resultCode = 3;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Statuses other than 200, 406 and 403, a malformed URL and a network error all leave the
        // code at 0.
        return resultCode;
    }
    @Override
    public final void onPostExecute(Object result) {
        int num = (Integer) result;
        MainActivity activity = this.activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Mode 1, in the else branch below, writes platna_licencia; only code 1 (HTTP 200) counts
        // as valid there.
        if (this.mode != 1) {
            if (this.mode != 2) {
                // Mode 3 stores nothing itself: codes 2 and 3 go to saveLicence(true), while 1 and
                // 0 show a dialog or toast and then mark the licence inactive.
                if (this.mode == 3) {
                    if (num == 1) {
                        AlertDialog.Builder builder =
                        new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.licencia_nebola_zakupena)).setCancelable(false).setPositiveButton(activity.getString(R.string.zakupit_licenciu), new OpenProductPageListener(activity)).setNegativeButton(activity.getString(R.string.close), new CancelDialogListener());
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else if (num == 0) {
                        activity.showToast(activity.getString(R.string.licenica_nepripojene));
                    } else {
                        activity.saveLicence(true);
                        return;
                    }
                    activity.applyLicenceState(false);
                }
            } else {
                // Mode 2 writes platna_licencia_sumup: here code 1 opens the purchase dialog and
                // only code 2 is stored as valid. Every branch sets the flag, and the single
                // apply() below commits it.
                SharedPreferences.Editor edit = activity.prefs.edit();
                if (num == 1) {
                    AlertDialog.Builder builder =
                    new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.licencia_sumup_nebola_zakupena)).setCancelable(false).setPositiveButton(activity.getString(R.string.zakupit_licenciu), new OpenWebsiteListener(activity)).setNegativeButton(activity.getString(R.string.close), new DismissListener());
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    edit.putBoolean("platna_licencia_sumup", false);
                    activity.applyLicenceState(false);
                } else if (num == 0) {
                    activity.showToast(activity.getString(R.string.licenica_nepripojene));
                    edit.putBoolean("platna_licencia_sumup", false);
                    activity.applyLicenceState(false);
                } else if (num == 3) {
                    activity.showToast(activity.getString(R.string.licenica_nespravna));
                    edit.putBoolean("platna_licencia_sumup", false);
                    activity.applyLicenceState(false);
                } else {
                    edit.putBoolean("platna_licencia_sumup", true);
                    activity.applyLicenceState(true);
                    activity.showToast(activity.getString(R.string.licenica_platna));
                }
                edit.apply();
            }
        } else {
            // Codes 2, 0 and 3 fall through to store false and show autoIdLabel, autoIdInput and
            // autoLicButton again; code 1 stores true, hides them and returns early.
            SharedPreferences.Editor edit2 = activity.prefs.edit();
            if (num == 2) {
                AlertDialog.Builder builder =
                new AlertDialog.Builder(activity, R.style.DialogeTheme).setMessage(activity.getString(R.string.licencia_nebola_zakupena)).setCancelable(false).setPositiveButton(activity.getString(R.string.zakupit_licenciu), new BuyLicenseListener(activity)).setNegativeButton(activity.getString(R.string.set_lic), CancelListener.instance);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else if (num == 0) {
                activity.showToast(activity.getString(R.string.licenica_nepripojene));
            } else if (num == 3) {
                activity.showToast(activity.getString(R.string.licenica_nespravna));
            } else {
                edit2.putBoolean("platna_licencia", true);
                activity.applyLicenceState(true);
                activity.showToast(activity.getString(R.string.licenica_platna));
                activity.autoIdLabel.setVisibility(View.GONE);
                activity.autoIdInput.setVisibility(View.GONE);
                activity.autoLicButton.setVisibility(View.GONE);
                edit2.apply();
                return;
            }
            edit2.putBoolean("platna_licencia", false);
            activity.autoIdLabel.setVisibility(View.VISIBLE);
            activity.autoIdInput.setVisibility(View.VISIBLE);
            activity.autoLicButton.setVisibility(View.VISIBLE);
            edit2.apply();
        }
    }
    /**
     * The cast throws ClassCastException unless the caller passes a MainActivity.
     */
    public LicenseCheckTask(Activity activity, int mode) {
        this.activityRef = new WeakReference<>((MainActivity) activity);
        this.mode = mode;
    }
}
