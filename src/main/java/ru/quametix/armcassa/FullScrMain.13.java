package ru.quametix.armcassa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.dataModule.DbTOperators;
import ru.quametix.armcassa.progclass.GlobalParamsClass;
import ru.quametix.armcassa.progclass.OperatorsClass;
import ru.quametix.armcassa.util.CustomExceptionHandler;
import ru.quametix.armcassa.util.DateHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.MyProgressDialog;
import ru.quametix.armcassa.util.SharedPrefsHelper;
import ru.quametix.armcassa.util.UtilHelper;

public class FullScrMain extends Activity implements View.OnClickListener, View.OnFocusChangeListener{

	/**
	 * Static, so one value is shared by every instance of this activity and by the background
	 * threads.
	 */
	public static GlobalParamsClass globalParams;
	public static Map<String, String> progParams;
	
	private static Marker infoMarker = MarkerFactory.getMarker(FullScrMain.infoMarkerText);
	private static Marker noteMarker = MarkerFactory.getMarker(FullScrMain.noteMarkerText);
	private static Logger LOG = null;

	private MyProgressDialog progressDialog;
	public static boolean isOnBreakSignaled = false;
	
	private boolean isOnPauseSignaled = false;
	
	/**
	 * Holds the cancel confirmation so that either of its buttons can close it.
	 */
	AlertDialog currentDialog = null;

	private boolean impSprCassirToBase()	//import spr kassirs
	{

		// All operators are made inactive first, so if the import brings nothing they all stay
		// inactive and false is returned.
		DbTOperators.setAllOperatorsNotActive(getApplicationContext());
		
		//import get data to operators temp database
		if (DbTOperators.importOperators(getApplicationContext()) == 0) {
			return false;
		}else
		{
			//now del temp operator data from db
			DbTOperators.deleteOperatorOnParam(getApplicationContext(), new OperatorsClass(), 
												4, "0");
			
			//check that the current cassir from setts is present
			if( null == DbTOperators.getOperatorParams(getApplicationContext(), 
														1, 
														String.valueOf(globalParams.numKassira)))
			{
				// A missing current cashier only raises a notice; the import still counts as a
				// success.
				showMessage(getResources().getString(R.string.msgAttCassirNotFound), 1);
			}
			return true;
		}
	}

	private boolean impSprKeyWordsToBase()		//import spr other
	{
		return true;
	}

	private boolean impSprPodrToBase()			//import spr division
	{
		return true;
	}

	private boolean impSprGroupsToBase()		//import spr pos groups
	{
		return true;
	}


	private void showWaitProgressDialogImp( final int typeFileToImport)
	{
		// The flag is static and shared, so it is cleared before every run; otherwise a cancel
		// from an earlier run would mark this one as cancelled too.
		isOnBreakSignaled = false;
		
	    progressDialog = new MyProgressDialog(this, R.style.CustomAlertDialogStyle); 

	    TextView progTitle = new TextView(this);
	    progTitle.setText(getResources().getString(R.string.msgDbOper));
	    progTitle.setBackgroundColor(getResources().getColor(R.color.dark_blue));
	    progTitle.setPadding(10, 10, 10, 15);
	    progTitle.setGravity(android.view.Gravity.CENTER);
	    progTitle.setTextColor(Color.WHITE);
	    progTitle.setTextSize(20);
	    progressDialog.setCustomTitle(progTitle);

	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
	    String strWaitingMessage = getResources().getString(R.string.msgDbWait);
	    SpannableString ssbuilder = new SpannableString(strWaitingMessage); 
	    ssbuilder.setSpan(new RelativeSizeSpan((float)2.0), 0, ssbuilder.length(),0); 
	    ssbuilder.setSpan(new ForegroundColorSpan(Color.CYAN), 0, ssbuilder.length(), 0);
	    
	    progressDialog.setMessage(ssbuilder);  
	    progressDialog.setCancelable(false);
	    progressDialog.setIcon(R.drawable.ic_launcher);
	    progressDialog.setCanceledOnTouchOutside(false);
	    
	    progressDialog.setButton( ProgressDialog.BUTTON_NEGATIVE,  getResources().getString(R.string.butOtmenaCh), 
		   	    	new DialogInterface.OnClickListener() {
		   	        public void onClick(DialogInterface dialog, int which) {
		   	    		String otm_message = getResources().getString(R.string.msgDbStop);
			   	 		AlertDialog.Builder builder;
			   	 		builder = new AlertDialog.Builder(FullScrMain.this,android.R.style.Theme_Holo_Dialog);

			   	 	    TextView otm_title = new TextView(FullScrMain.this);
			   	 		otm_title.setText(otm_message);
			   	 		otm_title.setBackgroundColor(getResources().getColor(R.color.dark_gray));
			   	 		otm_title.setPadding(10, 10, 10, 10);
			   	 		otm_title.setGravity(android.view.Gravity.CENTER);
			   	 		otm_title.setTextColor(Color.WHITE);
			   	 		otm_title.setTextSize(20);
			   	 	    builder.setCustomTitle(otm_title);
		   	    		
			   	 	    builder.setCancelable(false);
			   	 	    
			   	 		builder.setPositiveButton(getResources().getString(R.string.msgYes), 
			   	 				new DialogInterface.OnClickListener() {
			   	 		    public void onClick(DialogInterface dialog, int which) {
			   	
			   	 		    	saveInfoToLogFile(104, "Otmena pressed on imp cassir db get data");
			   	 		    	
			   	 		    	// Set before the dialogs are closed; the background thread reads
			   	 		    	// it only after the import returns.
			   	 		    	FullScrMain.isOnBreakSignaled = true;
			   	 		    	
			   	 		    	if (progressDialog != null)
			   	 		    		progressDialog.dismiss();
			   	 		    	if (currentDialog != null)
			   	 		    		currentDialog.cancel();
			   	 		    }
			   	      	});

			   	 		builder.setNegativeButton(getResources().getString(R.string.msgNo), 
			   	 				new DialogInterface.OnClickListener() {
			   	 		    // A button click closes the progress dialog, so "No" shows it again
			   	 		    // unless the activity is paused.
			   	 		    public void onClick(DialogInterface dialog, int which) {
			   	 		    	//reShowProgress if application is not on pause
			   	 		    	
			   	 		    	if (!isOnPauseSignaled)
			   	 		    		progressDialog.show();
			   	 		    	
			   	 		    	if (currentDialog != null)
			   	 		    		currentDialog.cancel();
			   	 		    }
			   	      	}); 			
			   	 		
			   	 		// While paused no confirmation is shown, and the import keeps running
			   	 		// under the closed spinner.
			   	 		if (!isOnPauseSignaled)
			   	 			currentDialog = builder.show();
		   		    }
		   	      });
	  
	    // Button width and height are known only once the dialog is laid out, so the text is sized
	    // here; the size is given in pixels at 80% of the fitted value.
	    progressDialog.setOnShowListener(new DialogInterface.OnShowListener() { 
	      @Override 
	      public void onShow(DialogInterface dialog) { 
				progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, 
						UtilHelper.setOptimizedSizeOfTextRetInt(progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE), 
								progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).getHeight(), 
								progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).getWidth()) * 0.8F);
				progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setBackgroundColor(getResources().getColor(R.color.dark_blue));
				progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
	      } 
	    }); 

	    LOG.debug(infoMarker, "before show progress dialog ");

    	if (!isOnPauseSignaled)
    		progressDialog.show();

	    // The import runs off the UI thread so the spinner stays live, and results reach the
	    // screen only through runOnUiThread.
	    Thread backgroundThread = new Thread(new Runnable() {
	    	
	    	  public void run() {
	    						
			    	String errorMessage = "";
			    	// 5 marks a failed import and 2 a successful one; cases 3, 4 and 5 always take
			    	// the success branch because their import methods return true.
			    	int typeMessage = 5;
			    	
			    	switch( typeFileToImport)
				    {
				    case 2:
				    	if (!impSprCassirToBase())
				    	{
				    		errorMessage = getResources().getString(R.string.strImpSprCassPr);
				    	}else
				    	{
				    		typeMessage = 2;
				    		errorMessage = getResources().getString(R.string.strImpSprCassGood);
				    	}
	
				    	break;

				  	case 5:
				  		if (!impSprKeyWordsToBase())
				  		{
				    		errorMessage = getResources().getString(R.string.strImpSprKWPr);
				  		}else
				  		{
				    		typeMessage = 2;
				    		errorMessage = getResources().getString(R.string.strImpSprKWGood);
				  		}
				  		break;

				  	case 3:
				  		if (!impSprPodrToBase())
				    	{
				    		errorMessage = getResources().getString(R.string.strImpSprOtdPr);
				    	}else
				    	{
				    		typeMessage = 2;
				    		errorMessage = getResources().getString(R.string.strImpSprOtdGood);
				    	}
				  		break;

				  	case 4:
				  		if (!impSprGroupsToBase())
				    	{
				    		errorMessage = getResources().getString(R.string.strImpSprGrPr);
				    	}else
				    	{
				    		typeMessage = 2;
				    		errorMessage = getResources().getString(R.string.strImpSprGrGood);
				    	}
				  		break;

				    default:
				    		break;
				    }	//switch( typeFileToImport)
			    	
			    	// A cancel only swaps the final text, and typeMessage keeps the value the
			    	// import left; the import itself is never interrupted by isOnBreakSignaled.
			    	if (isOnBreakSignaled)
			    	{
			    		errorMessage = getResources().getString(R.string.msgImpCanceledByUser);
			    	}
			    	
			    	// errorMessage stays empty only for an unknown typeFileToImport, and then no
			    	// message is shown.
			    	if (!errorMessage.isEmpty())
			    	{
			  		  final String finStr = errorMessage;
			  		  final int finColor = typeMessage;
					  runOnUiThread( new Runnable() {
			              @Override
			              public void run() {
			            	  showMessage( finStr, finColor);
			              }
					  });	    		
			    	}	    	
			    	
			            	if( progressDialog != null )
			            		progressDialog.dismiss();
			  		}
	      }); //end of runnable   
	    
	    backgroundThread.start();
	}
	

	/**
	 * The settings.pls flag file asks for one export; it is deleted only after a successful save,
	 * so a failed save is tried again on the next call.
	 */
	private static void saveAllParamsToFile( final Context cont)
	{
		File dir = FileHelper.getDirSdPath( 12);
		final File sdFileFlag = new File(dir, 	"settings.pls"); 
		
		if ( !sdFileFlag.exists() )
		{
			LOG.debug(infoMarker, "saveAllParamsToFile settings.pls not exists");
			return;
		}

		final File sdFile = new File(dir, 	"settings_of_armCassa.txt"); 
		
		Thread backgroundThread = new Thread(new Runnable() {
	    	  public void run() {
			
				if (SharedPrefsHelper.saveAllSettingsToFile(sdFile, cont))
				{
					LOG.debug(infoMarker, "saveAllParamsToFile saveAllSettingsToFile good");
					if ( sdFileFlag.exists() )
					{
						try {
							//file exists. delete it
							sdFileFlag.delete();
							LOG.debug(infoMarker, "saveAllParamsToFile settings.pls delete good");
						} catch (Exception e) {
							LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
							LOG.debug(infoMarker, "saveAllParamsToFile delete file flag exception");
						}					
					}
					
				}		
	    	  }
		});

		backgroundThread.start();
		
	}

	/**
	 * The import file is deleted only when the update succeeds; on failure it stays and is applied
	 * again on the next call.
	 */
	private void checkForSettingsFromFile()
	{
		File dir = FileHelper.getDirSdPath( 4);
		File updateSettingsFile = new File(dir, 	"settings_to_import.txt"); 
		
		if ( !updateSettingsFile.exists() )
		{
			LOG.debug(infoMarker, "checkForSettingsFromFile updateSettingsFile not exists");
			return;
		}

		if (SharedPrefsHelper.updateSettingsOnFile(updateSettingsFile, getApplicationContext()))
		{
			LOG.debug(infoMarker, "checkForSettingsFromFile updateSettingsOnFile good");
			try {
				//file exists. delete it
				updateSettingsFile.delete();
			} catch (Exception e) {
				LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
				LOG.debug(infoMarker, "checkForSettingsFromFile delete file exception");
			}
		}
		
	}

	/**
	 * Returns the parsed first line of fio.txt, or "" when the file cannot be read; an exception
	 * also ends in "" because the list stays empty.
	 */
	private String getFioFromFile()
	{
		final String noName = "";
		
		List<String> versionInfo = new ArrayList<String>();
		
		File dir;
		try {
			dir = FileHelper.getDirSdPath( 12);
			
			if (!FileHelper.getStringListFromFile(new File(dir, "fio.txt"), versionInfo))
			{
				LOG.debug(infoMarker, "getFioFromFile getStringListFromFile err");
				return noName;
			}
		} catch (Exception e) {
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			LOG.debug(infoMarker, "create getFioFromFile exception");
		}
		
		LOG.debug(infoMarker, "getFioFromFile getStringListFromFile good");
		
		return (versionInfo.size() > 0) ? UtilHelper.getFioOnString(versionInfo.get(0)) : noName;
	}
	
	private void saveFioInfo( final String fioInfo )
	{
		List<String> fioData = new ArrayList<String>();
		
		fioData.add( fioInfo );
		
		File dir;
		
		try {
			dir = FileHelper.getDirSdPath( 12);
			
			if (!FileHelper.saveStringListToFile(new File(dir, "fio.txt"), fioData, true, false))
			{
				LOG.debug(infoMarker, "saveFioInfo saveStringListToFile err");
			}else
			{
				LOG.debug(infoMarker, "saveFioInfo saveStringListToFile good");
			}
		} catch (Exception e) {
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));

			LOG.debug(infoMarker, "create saveFioInfo exception");
		}	
	}

	/**
	 * armCassa.ver holds two lines: the version code first, then the version name.
	 */
	private void saveVersionInfo()
	{
		List<String> versionInfo = new ArrayList<String>();
		
		versionInfo.add(String.valueOf(UtilHelper.getVersionCodeOfDevice(getApplicationContext())));
		versionInfo.add(UtilHelper.getVersionNameOfDevice(getApplicationContext()));
		
		File dir;
		
		try {
			dir = FileHelper.getDirSdPath( 12);
			
			if (!FileHelper.saveStringListToFile(new File(dir, "armCassa.ver"), versionInfo, true, false))
			{
				LOG.debug(infoMarker, "saveVersionInfo saveStringListToFile err");
			}else
			{
				LOG.debug(infoMarker, "saveVersionInfo saveStringListToFile good");
			}
		} catch (Exception e) {
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));

			LOG.debug(infoMarker, "create verInfo exception");
		}
	}

	private void expLogKkmForLastSmena()
	{
		// A single one-second delay; onTick does nothing and only onFinish runs the export, on the
		// thread that started the timer.
		new CountDownTimer(1000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				LOG.debug(infoMarker, "send kkm log started");

				// Export type 1 is the KKM log, 2 the network diagnostics log, and 3 the CRM file.
				if (!expLogForLastSmena(1))
				{
					LOG.debug(infoMarker, "kkm log export err");
				}
			}
		}.start();

	}

	private void expLogNetDiagForLastSmena()
	{
		new CountDownTimer(1000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				LOG.debug(infoMarker, "send net diag log started");

				if (!expLogForLastSmena(2))
				{
					LOG.debug(infoMarker, "net diag log export err");
				}
			}
		}.start();

	}

	private void expCrmForLastSmena()
	{
		new CountDownTimer(1000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				LOG.debug(infoMarker, "send crm file started");

				if (!expLogForLastSmena(3))
				{
					LOG.debug(infoMarker, "crm file export err");
				}
			}
		}.start();

	}

	private void prepareCrashThread()
	{
		String fullTempCrashPath = FileHelper.getDirSdPath( 
				9).getAbsolutePath();
		
		LOG.debug(infoMarker, "path to crashes = " + fullTempCrashPath);
		
		String BUGLOG_TARGET_URL = "http://crashreports.example/?act=send6";

		String allDevInfo = getResources().getString(R.string.msgCurVer) + ": " + 
								UtilHelper.getVersionNameOfDevice(getApplicationContext());
		
		allDevInfo += " Android v: "; 
		allDevInfo += String.valueOf(android.os.Build.VERSION.SDK_INT) ;
		
		String devInfo = "";
		devInfo += Build.MANUFACTURER;
		devInfo += " ";
		devInfo += Build.MODEL;
		
		// Keeps an already installed CustomExceptionHandler, so repeated calls install only one.
		if (Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)
			return;
		
		Thread.setDefaultUncaughtExceptionHandler( new CustomExceptionHandler(
				fullTempCrashPath, BUGLOG_TARGET_URL, 
				 allDevInfo, devInfo));
	}

	/**
	 * Returns 0 when ModelKkm is not in progParams.
	 */
	public static int getModelKkm()
	{
		return UtilHelper.getIntValueOnKeyWithMapCheck( progParams, 
				"ModelKkm", 0);
	}
	
	/**
	 * Builds date + "_crm_" + TermId + "_" + shift + ".crm"; with TermId "T1" and shift 12 this is
	 * "<date>_crm_T1_12.crm". The TermId part is left out when progParams is null or TermId is
	 * empty. globalParams must be set before the call.
	 */
	public static String getCrmFileName()
	{
		String fileName = DateHelper.getDateStringOnType( 3) + "_crm_";
		
		if( (progParams != null) && 
				!progParams.get( "TermId").isEmpty())
		{
			fileName += progParams.get( "TermId") + "_";
		}
		
		fileName += String.valueOf( globalParams.smenaNum);
		
		return fileName + ".crm";
	}	
	
	/**
	 * Only logs the id of the clicked view.
	 */
	public void onClick(View v) {
		int id = v.getId();

		LOG.debug(infoMarker, "v.getId = " + String.valueOf( id));
		
	}
	
	public void onFocusChange(View v, boolean hasFocus) {
		int id = v.getId();

		if (hasFocus)
			LOG.debug(infoMarker, "onFocusChange in focus v.getId = " + String.valueOf( id));
		else
			LOG.debug(infoMarker, "onFocusChange no focus v.getId = " + String.valueOf( id));
		
	}

	/**
	 * Returning true with no items added gives an empty options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
