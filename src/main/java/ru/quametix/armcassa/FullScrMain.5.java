package ru.quametix.armcassa;

import android.app.Activity;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.MD5;
import ru.quametix.armcassa.util.UtilHelper;

public class FullScrMain extends Activity implements View.OnClickListener, View.OnFocusChangeListener {
	
	private static Marker infoMarker = MarkerFactory.getMarker(FullScrMain.infoMarkerText);
	private static Marker noteMarker = MarkerFactory.getMarker(FullScrMain.noteMarkerText);
	private static Logger LOG = null;

	public static Map<String, String> progParams;
	
	private boolean readFromSamba(int vidSpr) {
	        File sdDir = FileHelper.getDirSdPath(0); // Рабочий каталог
	        File dirsdMounted = FileHelper.getDirSdPath(4);
	        
	        String strSpr = "";
	        String strMachineSpr = "";
	        String strSprMd5sum = ""; // Резервная копия справочника
	        boolean errSambaCon = false;
	        // Any other vidSpr leaves all three names empty.
	        switch (vidSpr) {
	         case 0:
	             strSpr = "md5sum";
	             strMachineSpr = "MD5SUM.dat";
	             strSprMd5sum = "md5sum.rzv";
	        	break;
	         case 1:
	             strSpr = "sprTov";
	             strMachineSpr = "sprTov.csv";
	             strSprMd5sum = "sprTov.rzv";
	        	break;
	         case 2:
	             strSpr = "sprCassir";
	             strMachineSpr = "sprCassir.csv";
	             strSprMd5sum = "sprCassir.rzv";
	        	break;
	         case 3:
	             strSpr = "sprOtdel";
	             strMachineSpr = "sprOtdel.csv";
	             strSprMd5sum = "sprOtdel.rzv";
	        	break;
	         case 4:
	             strSpr = "sprGroups";
	             strMachineSpr = "sprGroups.csv";
	             strSprMd5sum = "sprGroups.rzv";
	        	break;
	         case 5:
	             strSpr = "sprKeywords";
	             strMachineSpr = "sprKeywords.csv";
	             strSprMd5sum = "sprKeywords.rzv";
	        	break;
	        }
	        
	        File sdFileSpr = new File(sdDir, strSpr);
	        File sdFileSprMd5sum = new File(sdDir, strSprMd5sum);
	        
	        // Any failure further on calls makeOtkatFromRzv, which only restores what this step
	        // leaves in the .rzv file, so this move must happen before the new file is written.
	        if (sdFileSpr.exists()) { // старый справочник переносим в резервную копию
	        	if (sdFileSprMd5sum.exists()) {
	        		try {
	        			sdFileSprMd5sum.delete();
	        		}
	        		catch (Exception ex ) {
	        			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
	        			LOG.debug(infoMarker, "err delete " + sdFileSprMd5sum.getPath());
	        		}
	        	}
	        	try { 
	        		if (sdFileSpr.renameTo(sdFileSprMd5sum)) {
        				LOG.debug(infoMarker, "rzv copy spr is in " + sdFileSprMd5sum.getPath());
	        		}
	        	}
	        	catch (Exception ex) {
	        		LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
        			LOG.debug(infoMarker, "err rename " + sdFileSprMd5sum.getPath());
	        	}
	        }
	        // Reached when the rename failed. The old file is deleted anyway, so the import always
	        // starts from an empty file.
	        if (sdFileSpr.exists()) {
        		try {
        			if (sdFileSpr.delete()) LOG.debug(infoMarker, "spr is deleted");
        		}
        		catch (Exception ex) {
        			LOG.debug(infoMarker, "spr delete error");
        		}
	        }
	        
	        // создаем пустой файл справочника
	        try
	        {
	        	sdFileSpr.createNewFile();
	        } 
	        catch (IOException e) {
	            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
	            LOG.debug(infoMarker, "spr create error" + sdFileSpr.getPath());
	        }
	        
	        // ImportSposob - 0 - папка ImpPathLocalFolder, 1 - каталог getDirSdPath(4), иначе samba (по умолчанию 2)
	        boolean propPutSdZnSh = UtilHelper.getIntValueOnKeyWithMapCheck(progParams, "ImportSposob", 2) == 0
	        		|| UtilHelper.getIntValueOnKeyWithMapCheck(progParams, "ImportSposob", 2) == 1;

	        boolean propPutUseHash = UtilHelper.getBoolValueOnKeyWithMapCheck(progParams, "UseHashImp", false);
	        
	        String propPutSdPath = "";
	        if (propPutSdZnSh) {
        		if (UtilHelper.getIntValueOnKeyWithMapCheck(progParams, "ImportSposob", 2) == 0)
	        		propPutSdPath = UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "ImpPathLocalFolder", "/storage/sdcard1/Download/Vendor/");
	        	else
	        		propPutSdPath = dirsdMounted.getAbsolutePath();
		    }
	        else
	        	propPutSdPath = UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "PathToImpFiles", "192.168.0.44/Obmen/Import");

			// No import path is set. The backup is restored, and the message depends on whether
			// the restore succeeded.
			if (propPutSdPath.isEmpty()) { // проверяем задан ли путь импорта
				runOnUiThread(new Runnable() { public void run() {
					showMessage(getResources().getString(R.string.strImpPathNInfo), 5);
				}});
				if (makeOtkatFromRzv(sdFileSpr, sdFileSprMd5sum)) {
					runOnUiThread(new Runnable() { public void run() {
						showMessage(getResources().getString(R.string.msgVosstFromRzv), 5);
					}}); 
				}
				else {
					runOnUiThread(new Runnable() { public void run() {
						showMessage(getResources().getString(R.string.msgVosstFromRzvErr), 5);
					}}); 
				}
				return false;
			}
			else {
				propPutSdPath = FileHelper.checkForLastDelimiterPath(propPutSdPath);
				if (propPutSdZnSh) { // на локале (в папке)
					File sdFolderLocal = new File(propPutSdPath);
			        File sdFileLocal = new File(sdFolderLocal, strMachineSpr);
		            if (!sdFileLocal.exists()) {
						LOG.debug(infoMarker, "sdFileLocal not exists path = " + sdFileLocal.getAbsolutePath());
						makeOtkatFromRzv(sdFileSpr, sdFileSprMd5sum);
						return false;
		            }
		            try {
		            	FileHelper.copyFileUsingStreamWithEncoding(sdFileLocal, sdFileSpr, UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "ImpCodePage", "0"));		            	
		            } catch (Exception e) {
		        		LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			        	// The null marks a failed copy for the check below.
			        	sdFileLocal = null;
			        }
		            if (sdFileLocal == null) {
			        	LOG.debug(infoMarker, "sdFileLocal == null");
						makeOtkatFromRzv(sdFileSpr, sdFileSprMd5sum);
						return false;
		            }
		            errSambaCon = false;
				}
				else { // на удаленном узле (samba)
					// This is a global jcifs setting and is set again before every samba read.
					Config.setProperty("jcifs.encoding","UTF-8");
					FileOutputStream fileOutputSgoSpr = null;
					try {
						fileOutputSgoSpr = new FileOutputStream(sdFileSpr.toString());
						String url = "smb://" + propPutSdPath + strMachineSpr;
						String loginPwd = UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "ImpLogin", "") + ":" + UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "ImpPwd", "");
						LOG.debug(infoMarker, "loginInfo = " + UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "ImpLogin", ""));
						// An empty login and password give ":" and an auth built from nulls. A
						// login with no password passes only the user name. Otherwise the
						// "login:pwd" string is used.
						NtlmPasswordAuthentication auth = loginPwd.equals(":") ? new NtlmPasswordAuthentication(null, null, null) : 
							UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "ImpPwd", "").isEmpty() ? 
									new NtlmPasswordAuthentication(null, UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "ImpLogin", ""), null) : 
									new NtlmPasswordAuthentication(loginPwd);
				        SmbFile sdFile = new SmbFile(url, auth);
				        LOG.debug(infoMarker, "url: " + url);
				        // A missing remote file restores the backup without a message.
				        if (!sdFile.exists()) { // проверка load файла
				        	LOG.debug(infoMarker, "5_1");
							makeOtkatFromRzv(sdFileSpr, sdFileSprMd5sum);
							return false;
						}
				        else {
				        	LOG.debug(infoMarker, "5_0");
				        	try {
				        		// The whole file is read into memory and decoded per ImpCodePage,
				        		// then written with the platform default charset, so its bytes can
				        		// differ from the source.
				        		fileOutputSgoSpr.write(FileHelper.readFileContent(sdFile, new StringBuilder(), UtilHelper.getStringValueOnKeyWithMapCheck(progParams, "ImpCodePage", "0")).toString().getBytes());
				    			fileOutputSgoSpr.flush();
				    			fileOutputSgoSpr.close();
				    			LOG.debug(infoMarker, "good priem = " + sdFile.getPath());
				    			errSambaCon = false;
				        	} catch (Exception e) {
				        		LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
				        		errSambaCon = true;
				        	}
				        	
				        	// копия файла для проверки хэша
				        	if (progParams.get("UseHashImp").equals("1") && vidSpr > 0) {
					        	File pathTmpFile = new File(dirsdMounted, "imptmpfile");
					        	if (pathTmpFile.exists())
					        		try {
					        			pathTmpFile.delete();
					        		}
					        		catch (Exception e) {
					        			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
					        			LOG.debug(infoMarker, "err imptmp delete = " + pathTmpFile.getPath());
					        		}
					        	try {
					        		pathTmpFile.createNewFile();
					        	}
					        	catch (Exception e) {
					        		LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
					        		LOG.debug(infoMarker, "err imptmp create = " + pathTmpFile.getPath());
					        	}
					        	try {
				        			LOG.debug(infoMarker, "begin priem = " + pathTmpFile.getPath());
				        			FileOutputStream fosObmenTmp = new FileOutputStream(pathTmpFile);    			
				        	        InputStream in = sdFile.getInputStream();
				        	        // 2*1024*1024 = 2097152 bytes per read.
				        	        byte[] buffer = new byte[2*1024*1024];
				        	        int i;
				        	        while ((i = in.read(buffer)) > 0) {
				        	        	fosObmenTmp.write(buffer, 0, i);
				        	        }
				                	in.close();
				                	fosObmenTmp.close();
				        			LOG.debug(infoMarker, "good priem = " + pathTmpFile.getPath());
					            } catch (Exception e) {
					            	LOG.debug(infoMarker, "Error imptmpfile.dat" + e);
					            }
				        	}
						}		        
					} catch (IOException e) {
						LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
						errSambaCon = true;
					}
				}
				if (errSambaCon) {
					runOnUiThread(new Runnable() { public void run() {
						showMessage(getResources().getString(R.string.msgImpFileSmbPr), 1);
					}});
					makeOtkatFromRzv(sdFileSpr, sdFileSprMd5sum);
					return false;
				}
				// The md5sum list is read from sdDir/md5sum, which is written by an earlier import
				// with vidSpr 0.
				if (propPutUseHash && vidSpr > 0) {
	    			File sdFileSprMd5sumSam = new File(sdDir, "md5sum");
		        	if (!sdFileSprMd5sumSam.exists()) {
						runOnUiThread(new Runnable() { public void run() {
							showMessage(getResources().getString(R.string.msgMd5FileNFound), 1);
						}});
		        		makeOtkatFromRzv(sdFileSpr, sdFileSprMd5sum);
		        		return false;
		        	}
		        	// true means a mismatch or a failed check.
		        	if (checkForMD5Sum(sdFileSprMd5sumSam, vidSpr, dirsdMounted, "imptmpfile")) {
						runOnUiThread(new Runnable() { public void run() {
							showMessage(getResources().getString(R.string.msgMd5HashPr), 1);
						}});
		        		makeOtkatFromRzv(sdFileSpr, sdFileSprMd5sum);
		        		return false;
		        	}
		        }
				// Only the goods list (vidSpr 1) carries a date in its first line.
				if (vidSpr == 1) {
	            	sdFileSpr = new File(sdDir, strSpr);
					if (!sdFileSpr.exists()) {
						runOnUiThread(new Runnable() { public void run() {
							showMessage(getResources().getString(R.string.strSprTNEx), 1);
						}});
		        		makeOtkatFromRzv(sdFileSpr, sdFileSprMd5sum);
		        		return false;
		        	}
		        	sdFileSpr = new File(sdDir, strSpr);
		        	if (checkForDateSpr(sdFileSpr)) {
		        		makeOtkatFromRzv(sdFileSpr, sdFileSprMd5sum);
		        		return false;
		        	}
				}
			}
			return true;
	    }
	
	// true - первая строка справочника не прошла проверку (дата из будущего, нет даты или ошибка чтения)
	private boolean checkForDateSpr(File sdFileSpr) {
		try {
	    	BufferedReader reader = new BufferedReader(new FileReader(sdFileSpr));
	    	try {
	    		String strStringLine = reader.readLine();
	    		if (strStringLine == null) {
	    			return false;
	    		}
	    		if (!strStringLine.isEmpty() && strStringLine.split(";").length >= 2) {
	    			if (strStringLine.split(";")[1].isEmpty()) {
	    				return false;
	    			}
	    			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
				    // If parsing fails, startDate keeps this time. The later new Date() is equal
				    // or later, so before() is false and the line is accepted.
				    Date startDate = new Date();
				    try {
				    	startDate = sdf.parse(strStringLine.split(";")[1]);
				    } catch (ParseException e) {
			    		LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
				    }
	    			if (!new Date().before(startDate)) {
	    				return false;
	    			}
					runOnUiThread(new Runnable() { public void run(){ 
						showMessage(getResources().getString(R.string.msgImpSprDateErr), 5);
                	}});
	    		}
	    		return true;
	    	} catch (Exception e) {
	    		LOG.debug(infoMarker, "sdFileSpr Read spr error");
	    		LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
	    		// An error while reading accepts the file. If the reader cannot be opened, or
	    		// close throws, the outer catch gives true.
	    		return false;
	    	}
    		finally {
	    		reader.close();
	    	}
	    }
	    catch(Exception e) {
	    	LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
	    }
		return true;
	}
	
	// true - хэш файла не совпал с записью в md5sum или проверка не удалась
	private boolean checkForMD5Sum(File sdFileSprMd5sumSam, int vidSpr, File pathSamba, String strImpTmpFileName) {
		try {
    		BufferedReader reader = new BufferedReader(new FileReader(sdFileSprMd5sumSam));
    		try {
			    boolean errReadSpr = false;
			    while (true) {
			    	String str = reader.readLine();
				    if (str == null) {
				    	break;
				    }
				    else if (!str.isEmpty()) {
				    	// A non-empty line without the two-space separator has no linesStr[1]. It
				    	// throws, is caught, and the method returns true.
				    	String[] linesStr = str.split("  ");
				    	if (!linesStr[1].isEmpty()) {
				    		switch (vidSpr) {
				    			case 1:
					    			if (linesStr[1].equals("sprTov.csv") && (linesStr[0].isEmpty() || 
					    					!new File(pathSamba, strImpTmpFileName).exists() ||
					    					!MD5.checkMD5(linesStr[0],
					    						new File(pathSamba, strImpTmpFileName)))) {
					    				errReadSpr = true;					    				
					    			}
					    			break;
				    			case 2:
					    			if (linesStr[1].equals("sprCassir.csv") && (linesStr[0].isEmpty() || 
					    					!new File(pathSamba, strImpTmpFileName).exists() ||
					    					!MD5.checkMD5(linesStr[0],
					    						new File(pathSamba, strImpTmpFileName)))) {
					    				errReadSpr = true;					    				
					    			}
					    			break;
				    			case 3:
					    			if (linesStr[1].equals("sprOtdel.csv") && (linesStr[0].isEmpty() || 
					    					!new File(pathSamba, strImpTmpFileName).exists() ||
					    					!MD5.checkMD5(linesStr[0],
					    						new File(pathSamba, strImpTmpFileName)))) {
					    				errReadSpr = true;					    				
					    			}
					    			break;
				    		}
				    	}
				    }
			    }
				// Every matching line is checked. One bad entry is enough to fail.
				return errReadSpr;
    		}
    		catch (Exception e) {
    			LOG.debug(infoMarker, "sdFileMd5 exception");
	    		LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
    		} finally {
    			reader.close();
    		}
    	}
    	catch (Exception ex) {
    		LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(ex));
    	}		
		return true;
	}
	
	/**
	 * The new file is removed first so the backup can take its name. The backup is consumed by the
	 * rename. The result is true when no backup exists, even though nothing is restored.
	 */
	private boolean makeOtkatFromRzv(File sdFileSpr, File sdFileSprMd5sum) {
		if (sdFileSpr.exists()) { 
    		try {
    			sdFileSpr.delete();
			} catch (Exception e) {
		    	LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
		    	LOG.debug(infoMarker, "spr delete error on rename from rzv");
			}
        }
		if (sdFileSprMd5sum.exists()) {
			try {
				sdFileSprMd5sum.renameTo(sdFileSpr);
			} catch (Exception e) {
		    	LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
		    	LOG.debug(infoMarker, "spr rename error on rename from rzv");
		    	return false;
			}
		}
		return true;
	}
	
}
