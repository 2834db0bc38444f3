package ru.quametix.armcassa;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import ru.quametix.armcassa.progclass.RegInfoClass;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.Ping;
import ru.quametix.armcassa.util.UtilHelper;

public class FullScrMain extends Activity implements View.OnClickListener, 
 View.OnFocusChangeListener
{
 private static Handler mHandler;
 private Uri uri;
 private boolean needToStopUpdate = false;
 private boolean needToStopReg = false;
 private boolean needToStopUpdateMail = false;
 
 public static SharedPreferences mSettings;

 public static Map<String, String> progParams;
 public static RegInfoClass regInfo;

 private static Marker infoMarker = MarkerFactory.getMarker(FullScrMain.infoMarkerText);
 private static Marker noteMarker = MarkerFactory.getMarker(FullScrMain.noteMarkerText);

 private static Logger LOG = null;

 private static DownloadManager manager;
 private static boolean needToInstall = false;
 private static boolean needToCheckRegFile = false;

 private static String msgToShow = "";

 private static long downloadId = 0;
 private BroadcastReceiver onComplete;
 
 
 private void checkForNewVersion(int typeOfUpdate) // типы 0 - файл обновления данных, 1 - apk программы, 2 - настройки почты, 3 - файл регистрации
 {
  if (needToStopUpdate || needToStopUpdateMail || needToStopReg) return;
  if (downloadId > 0)
  {
   LOG.debug(infoMarker,"checkForNewVersion downloadId > 0");	
   return;
  }
	  
  File sdPath = FileHelper.getDirSdPath(4);
  LOG.debug(infoMarker,"checkForNewVersion sdPath = " + sdPath.getAbsolutePath());
  
  String version = "";
  
  switch (typeOfUpdate)
  {
   case  0: 
    version = "newdata.upd";
    break;
    
   case  1: 	
    version = "ArmCassa_MSCo_release.apk";
    break;

   case  2: 	
    version = "mail.dat";
    break;

   case  3: 	
    if (regInfo.regCode.isEmpty())
     version = "0" + ".reg";
    else
     version = regInfo.shortRegCode + ".reg";
    break;

   default: break;
  }

  File sdFile = new File(sdPath, version);

  try
  {
   if (sdFile.exists()) 
   {
    LOG.debug(infoMarker,"checkForNewVersion File exist");
    sdFile.delete();
    LOG.debug(infoMarker,"checkForNewVersion File deleted");
   }
  }
  catch (Exception e)
  {
   LOG.debug(infoMarker,"checkForNewVersion check for file exists exeption. file = " + sdFile.getAbsolutePath());
   LOG.error(noteMarker,  UtilHelper.exceptionStacktraceToString(e));
   return;
  }

  // куда сохраним скачанный файл
  
  String destination = sdFile.getAbsolutePath(); // путь к файлу
  LOG.debug(infoMarker,"checkForNewVersion destination = " + destination);
  
  uri = Uri.parse("file://" + destination);
  
  String url;
  
  // 1.1 формируем URL 
  
  if (typeOfUpdate == 3 )
   url = "http://updates.example/download/regFiles/"; 
  else
  {
   if (progParams.containsKey("UpdatesPath"))
    url = progParams.get("UpdatesPath");
   else
    url = "http://updates.example/download/armCassa/";
  }
  	
  if (url.isEmpty())
  {
   LOG.debug(infoMarker,"checkForNewVersion url = null");
   return;
  }

  url = url + version;
  LOG.debug(infoMarker,"checkForNewVersion url = " + url);
  
  // 1.0 прверка Достпен ли менеджер загрузок (Download Manager)
  PackageManager pm = getPackageManager();   
  int state = pm.getApplicationEnabledSetting("com.android.providers.downloads");
  switch (state) 
  {
  	case PackageManager.COMPONENT_ENABLED_STATE_DISABLED: 
  	case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER: 
  	case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED: 
     runOnUiThread(new Runnable()
     {
      @Override
      public void run()
      {
       showMessage(getResources().getString(R.string.msgDownloadManDisabled), 1);
      }
     });
  	 LOG.debug(infoMarker,"checkForNewVersion DownloadManager disabled");
  	 return;
  	
  	default:
  	 break;
  }
  
  // 1.2 создаем закачку
  Uri download_uri = Uri.parse(url);
  
  // 1.3 Сообщаем что будем качать файл
  
  manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
  DownloadManager.Request request = new DownloadManager.Request(download_uri);
  request.setDestinationUri(uri);	//здесь мы будем писать файл
  request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);		// разрешены загрузки
  request.setAllowedOverRoaming(false); 
  request.setTitle(getString(R.string.app_name));
  request.setDescription(getResources().getString(R.string.msgUpdLoading));
  
  downloadId = manager.enqueue(request);  // сохраним id загрузки
  
  // 1.4 а здесь уточним статус и получим путь к файлу или ошибку закачки
  
  final int updType = typeOfUpdate;
  
  new Thread(new Runnable()
  { 
   @Override
   public void run() 
   {
    boolean runFlag = true;

    LOG.debug(infoMarker,"checkForNewVersion checkUpdate Thread ");
    
    final int tp = updType;
    String strMsg = "";
    String strLocalUri = "";
    
    while (runFlag)
    {
     DownloadManager.Query query = new DownloadManager.Query();
     query.setFilterById(downloadId);
     Cursor c = manager.query(query); 
     
     if (needToStopUpdate || needToStopReg || needToStopUpdateMail)	// загрузку надо прервать
     {
      LOG.debug(infoMarker,"checkForNewVersion needToStop update = true. thread stop.");
      c.close();
      runFlag = false;
     }
     else if (c.moveToFirst())
     {
      int stIndex;
      
      try
      {
       c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
       c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
       stIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
      }
      catch (Exception e)
      {
       LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
       runFlag = false;
       c.close();
       continue;
      }
       
      final int status;
           
      try
      {
       status = c.getInt(stIndex);
      }
      catch (Exception e)
      {
       LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
       runFlag = false;
       continue;
      }
      
      int reasonIndex;
             
      try
      {
       reasonIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
      }
      catch (Exception e)
      {
       LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
       runFlag = false;	
       c.close();
       continue;
      }
      
      final int reason = c.getInt(reasonIndex);
        
      strMsg = "";
      String strReason;
                   
      if(status==DownloadManager.STATUS_PENDING) 
      {
       strMsg = "STATUS_PENDING";
      }
       
      if(status==DownloadManager.STATUS_RUNNING) 
      {
       strMsg = "STATUS_RUNNING";
      }
       
      if(status==DownloadManager.STATUS_PAUSED) 
      {                	 
       strMsg = "STATUS_PAUSED";
       strReason = Ping.getReasonTextOnPaused(reason);
       if (!strReason.isEmpty())
        strMsg = "STATUS_PAUSED" + strReason;	
      }
       
      if(status==DownloadManager.STATUS_FAILED) 
      {
       needToInstall = false;
       runFlag = false;
       strMsg = "STATUS_FAILED ";
       strReason = Ping.getReasonTextOnFailed(reason);
       if (!strReason.isEmpty())
        strMsg = "STATUS_FAILED " + strReason;
      }
                   
      if(status==DownloadManager.STATUS_SUCCESSFUL) 
      {
       runFlag = false;
       strLocalUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
       
       if (strLocalUri==null)
        strLocalUri = "";
       else
        strLocalUri = new File(Uri.parse(strLocalUri).getPath()).getAbsolutePath();
        
       if (!strLocalUri.isEmpty())
       {
        LOG.debug(infoMarker,"checkForNewVersion Путь к файлу = " + strLocalUri);
     	   
        switch (tp)
        {
         case 0: 
          needToInstall = false;
          break;
     	   
         case 1:
          // скачанную программу можно устанавливать
          needToInstall = true;
          break;
     	   
         case 2:
          needToInstall = false;
          break;
          
         case 3:
          // скачанный файл регистрации надо проверить
          needToInstall = false;	
          needToCheckRegFile = true;
          break;
        }              
       }
       else
        needToInstall = false;
      } // SUCCESSFUL
     	  
      if (tp == 1 )
      {
       final String finalStrMsg = strMsg; 
       runOnUiThread(new Runnable()
       {
        @Override
        public void run()
        {
         if (!finalStrMsg.isEmpty() && !finalStrMsg.contains("PENDING"))
          LOG.debug(infoMarker,"status = " + finalStrMsg);
     		                          
         if (status == DownloadManager.STATUS_FAILED && !msgToShow.isEmpty())
         {
          if (!msgToShow.equals(getResources().getString(R.string.msgStatus) + Ping.checkStatus(status, reason)))
           showMessage(msgToShow, 3);
          else
          {
           msgToShow = getResources().getString(R.string.msgStatus) + Ping.checkStatus(status, reason);
           showMessage(msgToShow, 3);
          }
         }                      
        }
       });
      }
   
      c.close();                 	  
     } //if(c.moveToFirst())
     else
     {
      runFlag = false;
      c.close();
     }
     
    } // while(runFlag)
            
   }// void run()

  }).start(); // Thread checkUpdate 
  
  onComplete = new BroadcastReceiver() 
  {
   @Override
   public void onReceive(Context ctxt, Intent intent) 
   {
    LOG.debug(infoMarker,"checkForNewVersion onReceive onComplete");
   	
    // get the refid from the download manager
    long ref_id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
         
    if(ref_id == downloadId)
    {
     LOG.debug(infoMarker,"checkForNewVersion ref If == downloadId ");
    	
     try	
     {
      unregisterReceiver(this);
      onComplete = null;
     }
     catch (Exception e)
     {
      LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
     }
         
     downloadId = 0;
         
     switch (typeOfUpdate)
     {
      case 0 : analizeForNewVer(); 
               break;
                
      case 1 : new CountDownTimer(1000, 1000) 
               {
                public void onTick(long millisUntilFinished) 
                {
                }
                public void onFinish()
                {
                 LOG.debug(infoMarker,"checkForNewVersion needToInstall in receiver = " + String.valueOf(needToInstall));
                 
                 if (needToInstall)
                 {
                  mHandler.sendEmptyMessage(3);
                  needToStopUpdate = true;
                 }
                 else
                  showMessage(getResources().getString(R.string.msgUpdateErr), 5);
                }
               }.start();
               break;
                 
      case 2 : updateEMailparams(); 
               break;

      case 3 : if (needToCheckRegFile)
               {
        	    updateRegParams();
               }
               else
               {
        	    startTimerMailParams();	
               }
               break;
                
      default: break;
     }
         
    }
   }    
  };
  
  // 1.5 регистрируем получение бродкаста
  
  // register receiver so we can get download complete announcement 
  LOG.debug(infoMarker,"checkForNewVersion register receiver ");
  try
  {	
   registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
  }
  catch (Exception e)
  {
   LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
   LOG.debug(infoMarker,"checkForNewVersion err register receiver ");
  }
    
 }
 
 private void updateEMailparams()
 {
  LOG.debug(infoMarker,"updateEMailParams");
  File sdPath = FileHelper.getDirSdPath(4);
        
  List<String> mailConfStrings = new ArrayList<String>();
  String strTemp;

  File dirs = new File(sdPath, "mail.dat");

  try
  {
   if (!dirs.exists())
   {
    LOG.debug(infoMarker,"mail info file not found");
    saveInfoToLogFile(77,"mail info file not found");
   }
   else
   { 
    BufferedReader br = new BufferedReader(new FileReader(dirs));
    try 
    {
     while ((strTemp = br.readLine()) != null) 
     {
      mailConfStrings.add(strTemp);
     }
        	
    }
    catch (Exception e)
    {
     LOG.debug(infoMarker,"updateEMailparams Read eMail error");
     LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
    }
    finally
    {
     br.close();
    }
   }	
  }
  catch (Exception e)
  {
   LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
   LOG.debug(infoMarker,"err reading mail info file");
   saveInfoToLogFile(78,"err reading mail info file");
  }

  if ( (mailConfStrings.size() < 4) )
  {
   saveInfoToLogFile(79,"mail info file not full data");
  }
  else
  {
   SharedPreferences.Editor editor = mSettings.edit();
    
   int s = mailConfStrings.size();
    
   for ( int i = 0; i < s; i++)
   {
    strTemp = mailConfStrings.get(i);
    if (strTemp.isEmpty())
     continue;
    		
    int indxEq = strTemp.indexOf("=");
    if (indxEq <= 0)
     continue;
    
    if ( strTemp.substring(0, indxEq).equals("from") )
    {	
     if ( strTemp.length() > indxEq+1 )
     {
      progParams.put("EMailFrom",strTemp.substring(indxEq+1));
      editor.putString("EMailFrom", strTemp.substring(indxEq+1));
     }
    }
    	    
    if ( strTemp.substring(0, indxEq).equals("to") )
    {	
     if ( strTemp.length() > indxEq+1 )
     {  
      progParams.put("EMailTo",strTemp.substring(indxEq+1));
      editor.putString("EMailTo", strTemp.substring(indxEq+1));
     }
    }

    if ( strTemp.substring(0, indxEq).equals("smtp") )
    {	
     if ( strTemp.length() > indxEq+1 )
     { 
      progParams.put("EMailSmtp",strTemp.substring(indxEq+1));
      editor.putString("EMailSmtp", strTemp.substring(indxEq+1));
     }
    }
   
    if ( strTemp.substring(0, indxEq).equals("port") )
    {	
     if ( strTemp.length() > indxEq+1 )
     {  
      progParams.put("EMailPort", strTemp.substring(indxEq+1));
      editor.putString("EMailPort", strTemp.substring(indxEq+1));
     }
    }
   	   
   }// for 
    
   try
   {
    editor.apply();
   }
   catch (Exception e)
   {
    showMessage(e.getMessage(), 1);	
   }
    
  }// else (fullData)  
   
  mailConfStrings.clear();

  try
  {
   if (dirs.exists())
    dirs.delete();
  }
  catch (Exception e)
  {
   LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
  }
 
 }
 
 
}
