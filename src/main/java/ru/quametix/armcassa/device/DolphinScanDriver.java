/*
 * Drives a barcode decoder from hardware key events and hands decoded bytes to a listener. A
 * DecodeManager is created with a Handler that receives the decoder's messages. startScan, on
 * key-down of the scan key or codes 87/88, starts a decode with the set timeout, and stopScan
 * cancels it on key-up. Results and failures reach the listener from the handler and from the scan
 * calls. onPause and onDestroy release the manager and onResume recreates it, so the host must
 * forward these lifecycle calls.
 */
package ru.quametix.armcassa.device;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;

import com.honeywell.decodemanager.DecodeManager;
import com.honeywell.decodemanager.barcode.DecodeResult;

import java.io.IOException;

public class DolphinScanDriver {
	public interface IScanListener {
		void onOkScanResult(final byte[] data);
		void onScanError(final Exception e);
	}

	/**
	 * Слушатель по умолчанию: результаты и ошибки сканирования игнорируются.
	 */
	public class DefaultListener implements IScanListener {
		public DefaultListener() {
			super();
		}
		@Override
		public void onOkScanResult(final byte[] data) {
		};
		@Override
		public void onScanError(final Exception e) {
		};
	}

	private final int ID_SCANSETTING = 18;
	private final int ID_CLEAR_SCREEN = 19;

	private DecodeManager mDecodeManager = null;
	/**
	 * Default 148, which resetScanKey restores. Scan codes 87 and 88 trigger scanning in addition
	 * to this key.
	 */
	private int SCANKEY = 148; //скан-код кнопки сканирования
	/**
	 * Passed to doDecode on every scan. The default is 5000 and scanTimeout replaces it.
	 */
	private int SCANTIMEOUT = 5000;

    protected void scanTimeoutPlaceholder() {
    }

    public void scanTimeout (int timeout) {
    	this.SCANTIMEOUT = timeout;
    }

	public void setScanKey (int scanKey) {
		this.SCANKEY = scanKey;
	}
	public void resetScanKey() {
		this.SCANKEY = 148;
	}

	private IScanListener listener = new DefaultListener();
	/**
	 * A null argument is ignored, so listener always holds an object and the callbacks need no
	 * null checks.
	 */
	public void setListener(final IScanListener el) {
		if (el != null)
			this.listener = el;
	}

	/**
	 * The manager is created only when it has been released. The context comes from the
	 * constructor.
	 */
	public void onResume() {
		if (mDecodeManager == null) {
			mDecodeManager = new DecodeManager(context, ScanResultHandler);
		}
	}

	public void onPause() {
		if (mDecodeManager != null) {
			try {
				// The field is cleared only after release succeeds. After an IOException the old
				// instance stays, so onResume will not create a new one.
				mDecodeManager.release();
				mDecodeManager = null;
			} catch (IOException e) {
				e.printStackTrace();
				listener.onScanError(e);
			}
		}
	}

	public void onDestroy() {

		if (mDecodeManager != null) {
			try {
				mDecodeManager.release();
				mDecodeManager = null;
			} catch (IOException e) {
				e.printStackTrace();
				listener.onScanError(e);
			}
		}
	}

    //обработчик сообщений от декодера
    private Handler ScanResultHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {

                case 4096: //результат декодирования
                    try {
                    	// The listener gets the raw bytes before msg.obj is read. On
                    	// RemoteException the handler returns and the DecodeResult is never
                    	// touched.
                    	final byte[] bytes = mDecodeManager.getBarcodeByteData();
                    	listener.onOkScanResult(bytes);
    					System.out.println("Scan res: " +  bytes);
                    } catch (RemoteException e) {
                    	listener.onScanError(e);
                    	return;
                    }

                    DecodeResult obj = (DecodeResult) msg.obj;
                    byte codeId = obj.codeId;
                    byte aimId = obj.aimId;
                    int length = obj.length;

					String decodeResult = "Decode Result::" + obj.barcodeData
                            + "\r\n" + "codeid::(" + (char) codeId + "/"
                            + (char) aimId + ")" + "\r\n" + "Length:: "
                            + length;

					break;
                
                case 4098:
					mDecodeManager.getSymConfigActivityOpeartor().getAllSymbologyId().isEmpty();
					break;
				default:
					super.handleMessage(msg);
				}
			}
    };

	private Context context = null;
	/**
	 * startScan sets this to false once a decode starts, and stopScan sets it back to true. While
	 * the key is held, repeated key-down events therefore start no new scan.
	 */
	private boolean mbKeyDown = true; //признак того, что кнопка сканирования отпущена

	public DolphinScanDriver(Context context) {
        if (mDecodeManager == null) {
            mDecodeManager = new DecodeManager(context, ScanResultHandler);
        }
        this.context = context;
	}
	
	/**
	 * Acts only on action 1, the value of KeyEvent.ACTION_UP. Returns true for any key with that
	 * action, and false only for other actions or when cancelling fails.
	 */
	public boolean stopScan (int action, KeyEvent event) {
		
        if (action != KeyEvent.ACTION_UP) {
            return false;
        }
        if (event.getScanCode() == SCANKEY || ((event.getScanCode() == 87) || (event.getScanCode() == 88))) {
			try {
				mbKeyDown = true;
				cancelScan();
			} catch (Exception e) {
				listener.onScanError(e);
				return false;
			}

		}
		return true;
	}
	
	public boolean startScan(int action, KeyEvent event) throws Exception {
		
        // 0 is KeyEvent.ACTION_DOWN. Any other key with this action still returns true without
        // scanning.
        if (action != 0) {
            return false;
        }
        if ((event.getScanCode() == SCANKEY) || (event.getScanCode() == 87)
                || (event.getScanCode() == 88)) {
        	//повторный запуск только после отпускания кнопки
        	if (mbKeyDown)	{
				DoScan();
				mbKeyDown = false;
        	}
			}
		return true;
	}
	
	private void DoScan() throws Exception {
		try {
			mDecodeManager.enableSymbology(17);
			// Only RemoteException is reported to the listener. Other exceptions propagate out of
			// startScan.
			mDecodeManager.doDecode(SCANTIMEOUT);
		} catch (RemoteException e) {
			listener.onScanError(e);
		}
	}

	/** Прерывает текущее сканирование */
	private void cancelScan () throws Exception {
		mDecodeManager.cancelDecode();
	}
}
