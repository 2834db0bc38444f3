/*
 * Base activity that, while visible, keeps a card-terminal session alive through a Cashbox and two
 * broadcast receivers. onCreate picks a device-name prefix from the TermType parameter and obtains
 * the Cashbox. onStart initialises it, connects, and registers the receivers; onStop unregisters
 * them and onDestroy releases services. Connection progress is published in the shared static
 * termConnected code and shown to the user as toasts.
 */
package ru.quametix.armcassa;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.ru.ingenico.jarcus2.OperationList;
import com.ru.ingenico.jarcus2.exception.DirectoryNotWritableException;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.UtilHelper;
import ru.ixrovo.jarcus2.Cashbox;

public abstract class ArmCassaBase extends Activity {
//------------------- ВНИМАНИЕ !!!!--------------------//
// Если Вы переопределяете onDestroy, 
// обязательно включайте вызов super.onDestroy
//--------------------------------------//

	private static String infoMarkerText = "Info";
	private static String noteMarkerText = "NOTE!";
	/**
	 * Status code shared by every instance: 1 is set in onCreate, 3 on connect timeout, 0 on
	 * CONNECTED, 4 on DISCONNECTED, 2 on standby.
	 */
	public static int termConnected = 1;
	
	private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
	private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
	/**
	 * Logger writing into the SD-card log directory, with the file size limited by the "1MB"
	 * argument.
	 */
	private static Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath( FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa", "1MB", "r.m.a.ArmCassaBase");

	protected Cashbox cashbox;
	
	private BtReceiver btReceiver;
	private TerminalConnectedReceiver terminalConnectedReceiver;
	/**
	 * Subclasses set this to have onDestroy also stop the services, not only release them.
	 */
	protected boolean stopServicesOnDestroy = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.debug(noteMarker,"getLogger ArmCassaBase OK");
		String termName = "";
		// The TermType parameter must hold a decimal integer; values 0 and 1 both give the "iSMP-"
		// prefix, 2 gives "iCMP-", and anything else gives an empty prefix.
		int TermType = Integer.valueOf(FullScrMain.progParams.get("TermType"));
		switch (TermType) {
		case 0:
			termName = "iSMP-";
			break;
		case 1:
			termName = "iSMP-";
			break;
		case 2:                                        
			termName = "iCMP-";
			break;
		default:
			termName = "";
			break;
		}
		LOG.debug(infoMarker,"termName= "+ termName);
		// Reset to 1 on each creation so a code left by an earlier activity does not carry over.
		termConnected = 1;
		cashbox = Cashbox.getInstance(this, this.getApplicationContext(),termName, 9301);
		cashbox.getServicesInstance();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		cashbox.initPclUtils();
		cashbox.initPclServices();
		cashbox.connection();
		// The connect-wait receiver, with its 10-second timer, is created only when no connection
		// exists yet; otherwise the field stays null and onStop skips it.
		if(cashbox.getArcusConnection()==false){
			terminalConnectedReceiver = new TerminalConnectedReceiver();
			registerReceiver(terminalConnectedReceiver, terminalConnectedReceiver.getFilter());     	
		}
		
        //Создание приёмника для отслеживания состояния соединения
		btReceiver = new BtReceiver();
     	registerReceiver(btReceiver, btReceiver.getFilter());   	
	}
	
	@Override
	protected void onStop() {		
		super.onStop();
		
		// unregisterReceiver throws if the receiver is not registered, so the exception is logged
		// and onStop carries on to the second receiver.
		try {
			unregisterReceiver(btReceiver);
        } catch(Exception e) {
        	LOG.debug(infoMarker,"onStop unregisterReceiver btReceiver exception");
        	LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
        }
		if(terminalConnectedReceiver != null){
			try {
				// The timer is cancelled first so its onFinish cannot set code 3 and show a toast
				// after the activity has stopped.
				terminalConnectedReceiver.timer.cancel();
				unregisterReceiver(terminalConnectedReceiver);
	        } catch(Exception e) {
	        	LOG.debug(infoMarker,"onStop unregisterReceiver terminalConnectedReceiver exception");
	        	LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
	        }	
			terminalConnectedReceiver = null;
        }
	}
	
	@Override
	protected void onDestroy() {
		// Services are released on every destroy; stopServices runs only when the subclass asked
		// for it.
		super.onDestroy();	
		if (cashbox!=null) {
		
			cashbox.releaseServices();
		
			if (stopServicesOnDestroy) {
				cashbox.stopServices();
			}
		}
	}
	
	class TerminalConnectedReceiver extends BroadcastReceiver
	{ 	  
		private IntentFilter iFilter = new IntentFilter(); 
		private CountDownTimer timer;

		public IntentFilter getFilter(){
		    return iFilter;
		}	
	    	    
	    public TerminalConnectedReceiver(){
			iFilter.addAction("com.alnolix.pclservice.intent.action.STATE_CHANGED");
			
			// Counts 10000 ms in 1000 ms ticks; ticks are ignored and only expiry without a
			// CONNECTED broadcast matters.
			timer = new CountDownTimer(10000, 1000) {
			     public void onTick(long l) {}
			     public void onFinish() {
			    	 termConnected = 3;
			    	 showMessage(getResources().getString(R.string.cant_activate_the_terminal),1);    	
			     }
			};
			LOG.debug(infoMarker,"TerminalConnected Receiver 22_2");
			
			timer.start();
	    }
	    
		@Override
		public void onReceive(Context arg0, Intent intent) {			
	    	String state = intent.getStringExtra("state");

	    	// On CONNECTED the timer is cancelled and this receiver unregisters itself through the
	    	// outer field, so later broadcasts cannot repeat the set-up.
	    	if (state.equals("CONNECTED")) {	    		
	    		cashbox.initArcusServices();
	    		timer.cancel();
	    		
				if(terminalConnectedReceiver != null){
					unregisterReceiver(terminalConnectedReceiver);
					terminalConnectedReceiver = null;
		        }
				try {
					// The operation list reads its configuration from the app's external files
					// directory and is then created for the terminal's software type; if the
					// directory is not writable, the error is only logged and the terminal is
					// still reported as activated.
					OperationList.setConfigFilePath(getExternalFilesDir(null).getPath());
					OperationList.getInstance(cashbox.getSwType());
				} catch (DirectoryNotWritableException e) {
					LOG.debug(infoMarker,"onReceive setConfigFilePath exception");
					LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
				}
				termConnected = 0;
				showMessage(getResources().getString(R.string.terminal_activated),2);
		    } else if (state.equals("DISCONNECTED")) {
		    	termConnected = 4;
		    	showMessage(getResources().getString(R.string.terminal_deactivated),3);
		    	cashbox.stopServices();
		    }
		 }
	}

	class BtReceiver extends BroadcastReceiver
	{ 	  
		private final IntentFilter iFilter= new IntentFilter(); 
    	    
	    public BtReceiver() {
	    	iFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
			iFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			iFilter.addAction("jarcus2.android.action.STANDBY");	
	    }
		
		public IntentFilter getFilter(){
		    return iFilter;
		}	
	    	
		public void onReceive(Context context, Intent intent) {
			// ACL_DISCONNECTED and STANDBY intents carry no adapter state, so the default 0 is used,
			// which matches no case below.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
		    switch(state) {
		      case BluetoothAdapter.STATE_OFF:
		    	startBluetooth();
		        break;
		      case BluetoothAdapter.STATE_TURNING_OFF:
		        cashbox.stopServices();
		        break;
		      case BluetoothAdapter.STATE_ON:
		    	// Both receivers are unregistered before onStart is called again, because onStart
		    	// registers them afresh.
		    	unregisterReceiver(btReceiver);
		    	if (terminalConnectedReceiver != null) {
		    		terminalConnectedReceiver.timer.cancel();
		    		unregisterReceiver(terminalConnectedReceiver);
		    		terminalConnectedReceiver = null;
		    	}
		    	onStart();
		        break;
		    }
		    
		    if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())){
		    	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		    	
		    	/* React only when the disconnected device is the terminal */
		    	String dName = device.getName();
		    	LOG.debug(infoMarker,"onReceive dName = " + dName);
		    	// Matches names case-insensitively, so a device whose name begins with the "iCMP-"
		    	// prefix chosen in onCreate lowercases to contain "icmp" and passes.
		    	if(dName == null || dName.isEmpty() || 
		    			!(dName.toLowerCase().contains("ismp") || dName.toLowerCase().contains("icmp")))
		        	return;
		    	else {
		    		cashbox.onBTDisconnected();
		    	}
		    }

		    if ("jarcus2.android.action.STANDBY".equals(intent.getAction())) {
		    	cashbox.stopServices();
		    	termConnected = 2;
		    	showMessage(getResources().getString(R.string.msgTermStandBy),3);
		    }
		}
		
		private void startBluetooth(){
			BluetoothAdapter mbtAdapter = BluetoothAdapter.getDefaultAdapter();
			// Only when the adapter is off does this start the system request that asks the user
			// to enable Bluetooth.
			if (!mbtAdapter.isEnabled()) {        	
	        	Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	        	startActivityForResult(enableBT, 64);    		
	    	}
		}
	}
	
	/**
	 * A delay of 0 gives a short standard toast; any other value is passed to
	 * UtilHelper.displayToast, and the calls here pass 1, 2 or 3.
	 */
	private void showMessage(String msg, int delay) {
    	if (delay == 0) { 
    		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    	} else {
    		UtilHelper.displayToast(getApplicationContext(), msg, delay, 0);
    	}
	}
}
