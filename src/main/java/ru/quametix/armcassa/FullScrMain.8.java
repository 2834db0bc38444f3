package ru.quametix.armcassa;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import ru.quametix.armcassa.progclass.GlobalParamsClass;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.MyProgressDialog;
import ru.quametix.armcassa.util.StringHelper;
import ru.quametix.armcassa.util.UtilHelper;

public class FullScrMain extends Activity implements View.OnClickListener, View.OnFocusChangeListener {
	private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
	private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
	private static Logger LOG = null;
	public static Map<String,String> kkmParams;
	public static Map<String,String> progParams;
	private static Handler mHandler;
	public static GlobalParamsClass globalParams;
	private MyProgressDialog progressDialog;

	public boolean exportLogs(final int typeLog) {
		File dir=null;
		// Only types 0 to 3 are handled. Any other value leaves dir null.
		switch(typeLog) {
		case 0: dir = FileHelper.getDirSdPath(3);
        	break;
		case 1: dir = FileHelper.getDirSdPath(3);
	        break;
		case 2: dir = FileHelper.getDirSdPath(3);
	        break;
		case 3: dir = FileHelper.getDirSdPath(6);
	        break;
		}
        // A missing directory is created for the next call, but this call still reports that
        // nothing was exported.
        if(!dir.exists()) {
        	if(typeLog==3)
				showMessage(getResources().getString(R.string.msgCrmFilesDirNotExist), 5);
        	else 
				showMessage(getResources().getString(R.string.msgLogFilesDirNotExist), 5);
        	try {
        		dir.mkdirs();
        	} catch (Exception e) {
        		LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
        	}
        	return false;
        }
        // Renaming happens before the directory is listed. A failed rename stops the export before
        // any thread starts.
        if(typeLog==1) {
        	if(!renameKkmLog()) {
        		LOG.debug(infoMarker,"renameLogProblem");
        		return false;
        	}
		}
        final File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
        		String suffFile = ".log";
            	switch(typeLog) {
            	case 0: suffFile = ".log";
					break;
            	case 1: suffFile = ".log";
					break;
            	case 2: suffFile = ".log";
					break;
            	case 3: suffFile = ".crm";
	        		break;
	        	}
            	return name.toLowerCase().endsWith(suffFile);
            }
        });
        // Types 0, 1 and 2 collect ".log" files and type 3 collects ".crm" files, matched
        // case-insensitively.
        if(files.length<1) {
			showMessage(getResources().getString(R.string.msgNothingToExpLogs), 5);
        	return false;
        }
        String strPathTo = UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "PathToLogs", "192.168.0.44/Obmen/Logs");
        if((strPathTo==null)||(strPathTo.isEmpty())) {
			showMessage(getResources().getString(R.string.strPathToLogsNotDef), 5);
	    	return false;
        }
	    new Thread(new Runnable(){
	        public void run(){
	        	int err=0;
	            String strPath0 = StringHelper.checkForLastDelimiter(progParams.get("PathToLogs"));
	            String strPath = "smb://" + strPath0; 
	            // name part that selects the files to export for this log type
	            String strFileName1 = "";
	            switch(typeLog) {
	            // With TermId "40000128" and smenaNum 5 the pattern is "40000128_4.log", so only
	            // files for shift number smenaNum - 1 are sent.
	            case 0: String strTermLogName = UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "TermId", "40000128").toLowerCase() + "_";
	            		String strNumSmena = String.valueOf(globalParams.smenaNum - 1);
	            		strFileName1 = strTermLogName + strNumSmena + ".log"; 
						break;
	            case 1: int modelKkm = getModelKkm();
	            		String strType ="_"; 
	            		// Any other model leaves strType as "_". For smenaNum 5 the pattern is
	            		// then "_4.log", which matches every local log with that ending.
	            		switch(modelKkm) {
	            		case 1: strType = strType + "shtrih54_";
	            			break;
	            		case 2: strType = strType + "atol_";
	        			break;
		        		case 3: strType = strType + "zebra_";
	        			break;
	            		}
	            		strNumSmena = String.valueOf(globalParams.smenaNum - 1);
	            		strFileName1 = strType + strNumSmena + ".log"; 
						break;
	            case 2: String strTermId = UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "TermId", "40000128").toLowerCase() + "_";
	    				// strTermId already ends in "_", so this gives, for example,
	    				// "40000128__netdiag_4.log" with a double underscore.
	    				String strTypeDiag = strTermId + "_netdiag_";
	            		strNumSmena = String.valueOf(globalParams.smenaNum - 1);
	            		strFileName1 = strTypeDiag + strNumSmena + ".log"; 
						break;
	            case 3: strFileName1 = "_crm_"; 
		    				break;
		    	}
	    		ArrayList<String> exportedFn = new ArrayList<String>();
	    		exportedFn.add(strFileName1);
	            for(int i=0; i<files.length; i++) {
	        		if(files[i].getName().toLowerCase().contains(strFileName1)) {
        	            String strPath1 = strPath + files[i].getName();
        				Config.setProperty("jcifs.encoding", "UTF-8");
        				SmbFile file = null;
	        			try {
		        			NtlmPasswordAuthentication auth = null;
	        				String user = (String) progParams.get("LogsLogin")+":"+(String) progParams.get("LogsPwd");
	        				// The string is ":" only when both settings are empty strings, and
	        				// then anonymous credentials are used. A missing setting becomes
	        				// "null" here instead.
	        				if(user.equals(":")) {
	        					auth = new NtlmPasswordAuthentication (null, null, null);
	        				} else {
		        				// An empty password sends the login alone. Otherwise jcifs parses
		        				// the "login:password" string.
		        				if(progParams.get("LogsPwd").isEmpty()) {
		        					auth = new NtlmPasswordAuthentication (null, (String)progParams.get("LogsLogin"), null);
		        				} else
		        					auth = new NtlmPasswordAuthentication (user);
	        				}
	        				SmbFile smbFld = new SmbFile(strPath,auth);
	        				// A failed mkdirs is counted, but the file is still tried below.
	        				if(!smbFld.exists()) {
	    	        			try {
	            					smbFld.mkdirs();
	    	        				LOG.debug(infoMarker,"mkdirs url: " + smbFld.getName());
	    	        			} catch (Exception e) {
	    	        				LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
	    	        				err++;
	    	        			}
	        				}
	        				// Share access 0 asks the server for exclusive access while the file
	        				// is open.
	        				file = new SmbFile(strPath1, auth , 0);
	        				LOG.debug(infoMarker,"url: " + strPath1);
	        			} catch (Exception e) {
	        				LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
	        				err++;
	        			}
	        			// A failed construction was already counted above. err is only tested for
	        			// being above zero, so counting it twice changes nothing.
	        			if(file==null) {
	        				LOG.debug(infoMarker,"file = null: ");
			   				err++;
			   				continue;
	        			}
        				try {
        					if(file.exists()) {
        						// Only a remote file whose lowercase name equals the match pattern
        						// itself is deleted and rewritten. Any other existing remote file
        						// is left as it is and skipped without counting an error.
        						if(exportedFn.contains(file.getName().toLowerCase())) {
		        					try {
		        						file.delete();
				        				LOG.debug(infoMarker,"deleted file: " + file.getName());		        				
		        					} catch (Exception e) {
		        						LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
		        						LOG.debug(infoMarker,"err deleting file: " + file.getName());		        				
		        						err++;
		        					}
		        				} else {
		        					continue;
		        				}
        					}
        				} catch (Exception e) {
        					LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
        					err++;
        					continue;
        				}
    					try {
        					file.createNewFile(); 
	        				LOG.debug(infoMarker,"CreateNewFileSmb");		        				
    					} catch (Exception e) {
    						LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
    						LOG.debug(infoMarker,"CreateNewFileSmb exception");		        				
							err++;
    						continue;		        				
    					}
    					try {
        					if(!file.exists()) {
        						LOG.debug(infoMarker,"Smb File not exist");
        						err++;
        						continue;
        					} else { // File Exist
        						LOG.debug(infoMarker,"FileSmb Created");		        				
        					}
    					} catch (Exception e) {
    						LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
    						continue;
    					}
    					try {
        					// A remote path that is not a plain file gets nothing written and is
        					// not counted as an error.
        					if(file.isFile()) {
        						LOG.debug(infoMarker,"SmbFile is file");		        				
        						
        						if(!file.canWrite()) {
        							LOG.debug(infoMarker,"not can write");
        					        err++;		        				
        							continue;
        						}
    					        LOG.debug(infoMarker,"SmbFile can write to file");
    					        BufferedReader inputStream = null;
        						SmbFileOutputStream sos = new SmbFileOutputStream(file);
								LOG.debug(infoMarker,"reading input log file");
								try {
									inputStream = new BufferedReader(new FileReader(files[i]));
						            String l;
									int ll = 0;
									// Each line is re-terminated with "\n" whatever its original
									// ending, and written as UTF-8.
									while((l = inputStream.readLine()) != null) {
										sos.write(l.getBytes("UTF-8"));
										sos.write("\n".getBytes());
										// The count is checked after each line is written, so at
										// most 10001 lines are copied before the marker line, and
										// the rest of the file is dropped.
										if(++ll>10000) {
											sos.write("Max limit. End log.\n".getBytes());
											break;
										}
								    }
								} catch (FileNotFoundException fnf) {
									LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(fnf));		        				
									err++;
								} catch (IOException e1) {
									LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e1));
									err++;
								} finally {
									if (inputStream != null) 
										inputStream.close();
								}
								LOG.debug(infoMarker,"closing output log file");
    							sos.flush();
    							sos.close();
    						}
        				} catch (Exception e) {
    						LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));		        				
    						err++;
        				}
	        		}
	            }
	            exportedFn.clear();
	            if(err>0) {
	            	LOG.debug(infoMarker,"exportLogs problem. typeLog = " + String.valueOf(typeLog));
	                runOnUiThread(new Runnable() {
				        public void run() {
				            if(typeLog==3)
				    			showMessage(getResources().getString(R.string.msgCrmTransErr), 5);
				            else
				    			showMessage(getResources().getString(R.string.msgLogsTransErr), 5);
				        }
				    });
	            } else {
	            	LOG.debug(infoMarker,"exportLogs good. typeLog = " + String.valueOf(typeLog));
	                runOnUiThread(new Runnable() {
				        public void run() {
				            if(typeLog==3)
				    			showMessage(getResources().getString(R.string.msgCrmTransferred), 2);
				            else
				    			showMessage(getResources().getString(R.string.msgLogsTransferred), 2);
				        }
				    });
	            }
				if (progressDialog!=null) {
					LOG.debug(infoMarker,"progressDialog dismiss (1)");
					progressDialog.dismiss();
				}
				// The message code picks the handler's next step and is sent whether or not the
				// transfer had errors. Type 0 sends 11 when ExpKkmLog is set, else 12 when
				// ExpNetDiagLog is set, else 14. Type 1 sends 12 only when both flags are set.
				switch(typeLog) {
				case 0:
					if(!UtilHelper.getBoolValueOnKeyWithMapCheck(kkmParams, "ExpKkmLog", false)) {
				    	if(UtilHelper.getBoolValueOnKeyWithMapCheck(progParams, "ExpNetDiagLog", false)) {
				    		mHandler.sendEmptyMessage(12);
				    	} else {
							mHandler.sendEmptyMessage(14);
				    	}
					} else {
						mHandler.sendEmptyMessage(11);
					}
					break;
				case 1:
			    	if(UtilHelper.getBoolValueOnKeyWithMapCheck(progParams, "ExpNetDiagLog", false)
			    			&& UtilHelper.getBoolValueOnKeyWithMapCheck(kkmParams, "ExpKkmLog", false)) {
			    		mHandler.sendEmptyMessage(12);
	        		} else {
						mHandler.sendEmptyMessage(14);
	        		}
					break;
				case 2:
					mHandler.sendEmptyMessage(14);
					break;
				case 3:
					mHandler.sendEmptyMessage(0);
					break;
				}
	        }
	    }).start() ;
    	// True only means the upload thread was started. Its outcome reaches the user through the
    	// messages posted from that thread.
    	return true;
	} // exportLogs
	
    public static void doRestart(Context context) {
        try {
            if (context != null) {
                LOG.debug(infoMarker,"restart application requested!");
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    Intent mStartActivity = pm.getLaunchIntentForPackage(
                            context.getPackageName()
                    );
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        int mPendingIntentId = 25454232;
                        PendingIntent mPendingIntent = PendingIntent
                                .getActivity(context, mPendingIntentId, mStartActivity,
                                        PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) context
                                .getSystemService(Context.ALARM_SERVICE);
                        // The relaunch is scheduled 100 ms ahead, and System.exit then ends this
                        // process so the app starts fresh. RTC alarms do not wake a sleeping
                        // device.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
                                mPendingIntent);
                        System.exit(0);
                    } else {
                        LOG.debug(infoMarker,"Was not able to restart application, mStartActivity null");
                    }
                } else {
                    LOG.debug(infoMarker,"Was not able to restart application, PM null");
                }
            } else {
                LOG.debug(infoMarker,"Was not able to restart application, Context null");
            }
        }
        catch (Exception ex) {
            LOG.debug(infoMarker,"Was not able to restart application");
        }
	}

}
