/*
 * Runs a named looper thread at foreground priority whose handler turns printer status and data
 * messages into error-level log lines. The handler exists only once onLooperPrepared has run on
 * this thread. A what-4 message stores the device name in deviceName, which later labels what-2
 * messages.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Objects;

public final class PrinterThread extends HandlerThread
{
    public Handler mHandler;
    public String deviceName = null;

    public PrinterThread()
    {
        super("PrintHandlerThread", Process.THREAD_PRIORITY_FOREGROUND);
    }

    @SuppressLint("HandlerLeak")
    @Override
    public final void onLooperPrepared()
    {
        super.onLooperPrepared();

        // mHandler stays null until the looper is prepared, so nothing can be posted before then.
        this.mHandler = new Handler(){
            @Override
            public final void handleMessage(@NonNull Message message)
            {
                String string = null;
                CharSequence charSequence = null;

                switch (message.what)
                {
                    case 5:
                        string = message.getData().getString("toast");
                        // A what-5 message without a toast string throws NullPointerException
                        // here, on the handler thread.
                        Objects.requireNonNull(string);
                        charSequence = string;
                        break;
                    case 4:
                        PrinterThread.this.deviceName = message.getData().getString("device_name");
                        charSequence = "Connected to " + PrinterThread.this.deviceName;
                        break;
                    case 3:
                        // Bytes are decoded with the platform default charset.
                        string = new String((byte[]) message.obj);
                        charSequence = "Me:  " + string;
                        break;

                    case 2:
                        string = new String((byte[]) message.obj, 0, message.arg1);
                        // Before any what-4 message, deviceName is null and the prefix reads
                        // "null".
                        charSequence = PrinterThread.this.deviceName + ":  " + string;
                        break;
                    case 1:
                        // Case 1 has no break, so after logging the state it falls into default
                        // and returns, skipping the shared log below; states other than 0 to 3 log
                        // nothing.
                        switch (message.arg1)
                        {
                            case 3:
                                logMessage(PrinterThread.this, "connected");
                                break;
                            case 2:
                                logMessage(PrinterThread.this, "connecting");
                                break;
                            case 0:
                            case 1:
                                logMessage(PrinterThread.this, "title_not_connected");
                                break;
                        }

                    default:
                        // Unknown codes return without logging.
                        return;
                }

                Log.e("PrintHandlerThread", String.valueOf(charSequence));
            }
        };
    }

    /**
     * Logs at error level under the handler's tag; it throws NullPointerException for a null
     * thread and otherwise does not use it.
     */
    public static void logMessage (PrinterThread printThread, CharSequence charSequence)
    {
        Objects.requireNonNull(printThread);
        Log.e("PrintHandlerThread", String.valueOf(charSequence));
    }
}
