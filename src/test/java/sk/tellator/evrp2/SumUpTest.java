/*
 * Drives the SumUp activity with ACTION_VIEW intents: the purchase URI a cash-register app sends,
 * and result URIs carrying smp-status and smp-tx-code. open() builds the activity and idles the
 * looper. sumUpLicence stores the use and licence flags. The tests check the outgoing payment
 * intent, the dialogs shown when the payment app is missing or unlicensed, the slip captured by
 * the RecordingSocket shadow, and the response URI started back. A result is approved and printed
 * only after a purchase was opened first in the same test.
 */
package sk.tellator.evrp2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J9 (a card payment asked by the cash-register app) and J10 (SumUp's answer). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PairedPrinter.RecordingSocket.class)
public class SumUpTest {
    /**
     * The purchase test expects the amount 1250 to become total 12.5 (1250 / 100) and the currency
     * code to become EUR. It also expects a fixed callback of this app's own, so backUrl is not
     * passed on.
     */
    static final String PURCHASE = "com.aevi.payment://purchase?amount=1250&currencyCode=978&backUrl=vrp://back";

    /**
     * The looper is idled so work the activity posts runs before callers read started activities,
     * dialogs or toasts.
     */
    static SumUp open(String uri) {
        SumUp sumUp = Robolectric.buildActivity(SumUp.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
        shadowOf(getMainLooper()).idle();
        return sumUp;
    }

    /**
     * commit writes synchronously, so both flags are stored before the next activity reads them.
     */
    static void sumUpLicence(boolean licensed) {
        PairedPrinter.prefs().edit().putBoolean("pouzit_sumup", true).putBoolean("platna_licencia_sumup", licensed).commit();
    }

    @Test
    public void purchaseStartsSumUp() {
        sumUpLicence(true);
        // Only the next started activity is read, so the payment intent must be the first one
        // SumUp starts.
        Uri pay = shadowOf(open(PURCHASE)).getNextStartedActivity().getData();
        assertEquals("sumupmerchant://pay/1.0", pay.getScheme() + "://" + pay.getAuthority() + pay.getPath());
        assertEquals("12.5", pay.getQueryParameter("total"));
        assertEquals("EUR", pay.getQueryParameter("currency"));
        assertEquals("sk.evrp.tellator.sumup://result", pay.getQueryParameter("callback"));
    }

    /**
     * checkActivities(true) makes starting an activity that nothing resolves fail, which simulates
     * a missing payment app. Only the store intent is registered to resolve.
     */
    @Test
    public void withoutSumUpAppOrLicence() {
        sumUpLicence(true);
        shadowOf(PairedPrinter.app()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kaching.merchant"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store";
        storeApp.activityInfo.name = "Store";
        shadowOf(PairedPrinter.app().getPackageManager()).addResolveInfoForIntent(store, storeApp);

        SumUp sumUp = open(PURCHASE);
        // Confirming the not-installed dialog starts the store URI and finishes SumUp.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(store.getData(), shadowOf(sumUp).getNextStartedActivity().getData());
        assertTrue(sumUp.isFinishing());

        sumUp = open(PURCHASE);
        AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
        // Declining the dialog only finishes SumUp.
        notFound.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(sumUp.isFinishing());

        // Without the licence, an appcompat dialog is shown and nothing is started, even though
        // the payment app check is still on.
        sumUpLicence(false);
        sumUp = open(PURCHASE);
        assertTrue(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(sumUp).getNextStartedActivity());
    }

    @Test
    public void paymentResultPrintsTheSlip() {
        PairedPrinter.licensedPrinter();
        sumUpLicence(true);
        // The purchase must come first. A success answer with no pending purchase is answered
        // ERROR and prints nothing, as the second half shows.
        assertTrue(open(PURCHASE).isFinishing());
        SumUp sumUp = open("sk.evrp.tellator.sumup://result?smp-status=success&smp-tx-code=TX1");
        String slip = PairedPrinter.written();
        assertTrue(slip.contains("Platba KARTOU\n"));
        assertTrue(slip.contains("Suma celkom: 12.5 €\n"));
        assertTrue(slip.contains("Kód transakcie TX1\n"));
        assertTrue(slip.contains("DIČ: 2012345678\n"));
        assertEquals("sk.financnasprava.vrp.app://response?state=APPROVED&transactionId=TX1",
                shadowOf(sumUp).getNextStartedActivity().getDataString());
        assertEquals(sumUp.getString(R.string.odoslane_tlac), ShadowToast.getTextOfLatestToast());

        // the same answer once more, for no payment of this app's: nothing printed or approved
        PairedPrinter.RecordingSocket.written.reset();
        sumUp = open("sk.evrp.tellator.sumup://result?smp-status=success&smp-tx-code=TX1");
        assertEquals("sk.financnasprava.vrp.app://response?state=ERROR&transactionId=TX1",
                shadowOf(sumUp).getNextStartedActivity().getDataString());
        // Zero holds only because the recorded bytes were reset above; otherwise the first slip
        // would still be counted.
        assertEquals(0, PairedPrinter.written().length());

        // transaction-failed maps to DECLINED and transaction-canceled maps to ERROR. In both
        // cases the transaction code is passed back unchanged.
        sumUp = open("sk.evrp.tellator.sumup://result?smp-status=transaction-failed&smp-tx-code=TX2");
        assertEquals("sk.financnasprava.vrp.app://response?state=DECLINED&transactionId=TX2",
                shadowOf(sumUp).getNextStartedActivity().getDataString());
        sumUp = open("sk.evrp.tellator.sumup://result?smp-status=transaction-canceled&smp-tx-code=TX3");
        assertEquals("sk.financnasprava.vrp.app://response?state=ERROR&transactionId=TX3",
                shadowOf(sumUp).getNextStartedActivity().getDataString());
    }

    @Test
    public void slipWithoutBluetoothPermission() {
        PairedPrinter.licensedPrinter();
        sumUpLicence(true);
        // With BLUETOOTH_CONNECT denied, the slip fails with the restart_tlac toast, yet the
        // payment is still answered APPROVED, so a print failure does not change the answer.
        shadowOf(PairedPrinter.app()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        open(PURCHASE);
        SumUp sumUp = open("sk.evrp.tellator.sumup://result?smp-status=success&smp-tx-code=TX1");
        assertEquals(sumUp.getString(R.string.restart_tlac), ShadowToast.getTextOfLatestToast());
        assertEquals("sk.financnasprava.vrp.app://response?state=APPROVED&transactionId=TX1",
                shadowOf(sumUp).getNextStartedActivity().getDataString());
    }
}
