// Stand-in for the Honeywell Dolphin SDK decoder (com.honeywell.decodemanager.DecodeManager), not available from any registry.
// The simulated imager sees the barcode text held in the system property "honeywell.decoder.barcode" (none when unset).
package com.honeywell.decodemanager;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;

import com.honeywell.decodemanager.barcode.DecodeResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

/**
 * Decoder session bound to a handler: doDecode reads the barcode in view within the timeout and
 * posts message 4096 with a DecodeResult; the bytes of the last read are kept for
 * getBarcodeByteData. After release every call fails.
 */
public class DecodeManager {
    private static final int MESSAGE_DECODE_DONE = 4096;
    private static final String BARCODE_IN_VIEW = "honeywell.decoder.barcode";

    private final Handler handler;
    private final Set<Integer> symbologies = new TreeSet<>();
    private byte[] lastBarcode;
    private boolean released = false;

    public DecodeManager(Context context, Handler handler) {
        this.handler = handler;
    }

    public void enableSymbology(int symbologyId) throws RemoteException {
        checkService();
        symbologies.add(symbologyId);
    }

    public void doDecode(int timeoutMs) throws RemoteException {
        checkService();
        String inView = System.getProperty(BARCODE_IN_VIEW);
        if (symbologies.isEmpty() || inView == null || inView.isEmpty()) {
            return; // nothing readable within the timeout: no result is posted
        }
        lastBarcode = inView.getBytes(StandardCharsets.UTF_8);
        DecodeResult result = new DecodeResult();
        result.barcodeData = inView;
        result.length = lastBarcode.length;
        handler.obtainMessage(MESSAGE_DECODE_DONE, result).sendToTarget();
    }

    public void cancelDecode() throws RemoteException {
        checkService();
        handler.removeMessages(MESSAGE_DECODE_DONE);
    }

    public byte[] getBarcodeByteData() throws RemoteException {
        checkService();
        return lastBarcode;
    }

    public SymConfigActivityOpeartor getSymConfigActivityOpeartor() {
        return new SymConfigActivityOpeartor(this);
    }

    Set<Integer> enabledSymbologies() {
        return symbologies;
    }

    public void release() throws IOException {
        if (released) {
            throw new IOException("decoder already released");
        }
        released = true;
    }

    private void checkService() throws RemoteException {
        if (released) {
            throw new RemoteException("decoder released");
        }
    }
}
