package app.ui;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * One RFCOMM connection to the printer. State: 0 none, 1 listening, 2 connecting, 3 connected.
 * Reports to a PrinterThread's handler: what 1 state change (arg1), 3 bytes written (obj), 4
 * connected device (bundle "device_name"), 5 failure text (bundle "toast"). connect runs on the
 * caller's thread: every caller is a background task.
 */
public final class BluetoothService {
    // Serial Port Profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private final Handler handler;
    private BluetoothSocket socket;
    private volatile int state = 0;

    /**
     * The handler can still be null just after its thread starts: then nothing is reported.
     */
    public BluetoothService(Context context, Handler handler) {
        this.handler = handler;
    }

    public int getState() {
        return state;
    }

    private void setState(int newState) {
        state = newState;
        if (handler != null) {
            handler.obtainMessage(1, newState, -1).sendToTarget();
        }
    }

    private void report(int what, String key, String text) {
        if (handler != null) {
            Message message = handler.obtainMessage(what);
            Bundle bundle = new Bundle();
            bundle.putString(key, text);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    /**
     * Readies the service for a new connection.
     */
    public void start() {
        closeSocket();
        setState(1);
    }

    public void connect(BluetoothDevice device) {
        closeSocket();
        setState(2);
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
        } catch (IOException e) {
            closeSocket();
            setState(1);
            report(5, "toast", "Nepodarilo sa pripojiť k tlačiarni");
            return;
        }
        setState(3);
        report(4, "device_name", device.getName());
    }

    /**
     * Writes all bytes and flushes them before it returns; nothing is written unless connected.
     */
    public void write(byte[] out) {
        if (state != 3) {
            return;
        }
        try {
            OutputStream stream = socket.getOutputStream();
            stream.write(out);
            stream.flush();
            if (handler != null) {
                handler.obtainMessage(3, -1, -1, out).sendToTarget();
            }
        } catch (IOException e) {
            report(5, "toast", "Spojenie s tlačiarňou sa prerušilo");
        }
    }

    public void stop() {
        closeSocket();
        setState(0);
    }
}
