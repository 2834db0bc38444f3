package ru.quametix.armcassa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.dataModule.DbTOperators;
import ru.quametix.armcassa.dataModule.DbTStDoc;
import ru.quametix.armcassa.dataModule.DemoSprClass;
import ru.quametix.armcassa.dataModule.SysDbHelper;
import ru.quametix.armcassa.progclass.CheckInfoClass;
import ru.quametix.armcassa.progclass.GlobalParamsClass;
import ru.quametix.armcassa.progclass.OperatorsClass;
import ru.quametix.armcassa.util.DateHelper;
import ru.quametix.armcassa.util.DeviceHelper;
import ru.quametix.armcassa.util.DialogsHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.MyProgressDialog;
import ru.quametix.armcassa.util.UtilHelper;

@SuppressWarnings("deprecation")
public class FullScrMain extends Activity implements View.OnClickListener, View.OnFocusChangeListener
{

	private static Marker infoMarker = 	MarkerFactory.getMarker(FullScrMain.infoMarkerText);
	
	private static Marker noteMarker = 	MarkerFactory.getMarker(FullScrMain.noteMarkerText);
	
	private static Logger LOG = null;
	
	public static CheckInfoClass checkInfo;

	public static GlobalParamsClass globalParams; 

	public static Map<String, String> dopParams; 
	
	private static Map<String, Integer> generatedId;
	
	public static Map<String, String> progParams;
	
	private static boolean loginToProgPassed = false; 

	private	MyProgressDialog progressDialog;
	
	private	boolean isOnPauseSignaled = false;
	
	AlertDialog	currentDialog = null;
	
	private int dialogPassZaprosShowing = 0;
	
	
	//----------------------------------------------------------------------
	private void showPassZapros() {
		LOG.debug(infoMarker,"in showpasszapros");
		if (dialogPassZaprosShowing == 1) {
			LOG.debug(noteMarker,"dialog pass zapros already showing");
			return;
		}

		AlertDialog.Builder alertLoginBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);

		// ------------------------------
		alertLoginBuilder.setCancelable(false);
		
		TextView myMsg = new TextView(this);
		String titlePwdMsg = getResources().getString(R.string.msgEnterPwd);
		titlePwdMsg = UtilHelper.getBoolValueOnKeyWithMapCheck(dopParams, "LoginOnFio", false) ? getResources().getString(R.string.msgEnterFio) : titlePwdMsg;
		DialogsHelper.setTitleDialogParams(myMsg,
									titlePwdMsg,
									getResources().getColor(R.color.dark_blue),
									10, 10, 10, 10, Gravity.CENTER,
									Color.WHITE, DeviceHelper.getPixelHeightFromMm(this, 3.0f));
		alertLoginBuilder.setCustomTitle(myMsg);

		// убрать клавиатуру при закрытии диалога
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			alertLoginBuilder
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getWindow()
									.getDecorView().getWindowToken(), 2);
						}
					});

		}
		
		// -------------------------------
		DialogInterface.OnCancelListener onCancelList = new DialogInterface.OnCancelListener() {
			// обработчик необходим для отработки Back - на диалоге запроса
			// пароля, и повторного его вызова

			@Override
			public void onCancel(DialogInterface dialog) {
				showMessage(getResources().getString(R.string.msgEnterPwd), 5);
				dialogPassZaprosShowing = 0;
				showPassZapros();
			}
		};
		
		// ------------------------------
		LinearLayout dialogLayParams = new LinearLayout(this);
		LinearLayout.LayoutParams paramsMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsMain.setMargins(3, 3, 3, 3);

		DialogsHelper.setDialogLinearLayoutParams(dialogLayParams,
				getResources().getColor(R.color.medium2_gray));
		
		EditText editTextPwd = new EditText(this);

		// назначим дополнительно Id для EditText, чтобы далее в обработчике
		// нажатия Ок вытащить оттуда, что нужно
		int vIdLayoutPwd;
		int vIdPwd;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			vIdLayoutPwd = View.generateViewId(); 
			vIdPwd = View.generateViewId(); 
		} else {
			vIdLayoutPwd = 5001;
			vIdPwd = 5002;
		}

		dialogLayParams.setId(vIdLayoutPwd);
		generatedId.put("EdLayoutPwd",vIdLayoutPwd);
		
		generatedId.put("EdTextInputPwd",vIdPwd);
		
		String nameFieldPwd = getResources().getString(R.string.msgDefPwd);
		
		int inputTypeEdit = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
		float defSizeEdit = 4.5f;
		
		if (UtilHelper.getBoolValueOnKeyWithMapCheck(dopParams, "LoginOnFio", false)) {
			String erstFioStr = getFioFromFile();
			if (!erstFioStr.isEmpty()) {
				editTextPwd.setText(erstFioStr);
			}
			nameFieldPwd = getResources().getString(R.string.msgDefFio);
			inputTypeEdit = InputType.TYPE_CLASS_TEXT;
			defSizeEdit = 3.5f;
		}
		
		
		DialogsHelper.setInputDialogParams(
				this, editTextPwd, inputTypeEdit,
				vIdPwd,
				Color.parseColor("#FFCC0000"),
				1, DeviceHelper.getPixelHeightFromMm(this, defSizeEdit),
				getResources().getColor(R.color.light_gray), 50, 10, 50, 10,
				paramsMain, Gravity.CENTER, "");
		dialogLayParams.addView(editTextPwd);
		TextView instructText = new TextView(this);
		DialogsHelper.setTextOnDialogParamsWithColor(instructText,
				getResources().getColor(R.color.blue_ach),
				nameFieldPwd,
				getResources().getColor(R.color.ash_gray),
				DeviceHelper.getPixelHeightFromMm(this, 2.0f),
				Gravity.CENTER);
		dialogLayParams.addView(instructText);
		// ------------------------------

		alertLoginBuilder.setView(dialogLayParams);

		alertLoginBuilder.setOnCancelListener(onCancelList);
		alertLoginBuilder.setIcon(R.drawable.ic_launcher);

		// ---------------

		alertLoginBuilder.setPositiveButton(
				getResources().getString(R.string.msgEnter),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
							dialogPassZaprosShowing = 0;
						}

						checkForPwd(dialogLayParams);

						// тут включить датчик обратно
						DeviceHelper.enableOrientSensor(FullScrMain.this);

					}

				});

		// ---------------
		
		if (!isOnPauseSignaled) {
			dialogPassZaprosShowing = 1;
			currentDialog  = alertLoginBuilder.show();
			DeviceHelper.disableOrientSensor(this);
		} 

	}

	// ----------------------------
	private void createAllDemoSpr() {
		
		progParams.put("ImpFormat", "1");

		if (DemoSprClass.createDemoSpr(getApplicationContext()) == 0) {
			// значит, что не нужно создавать
			LOG.debug(infoMarker,"createAllDemoSpr. no need to create spr");
		}

	}

	// -----------------------------
	private void checkForPwd(View dialogView) {
		String searchStr;

		// чтобы было значение по умолчанию
		globalParams.nameKassira = getResources().getString(R.string.strAdmin);
		globalParams.numKassira = 1;
		globalParams.isAdmin = false;

		// пароль вытягиваем из поля ввода
		// ----------------------------
		boolean noPwd = false;
		EditText edi = null;
		int vIdPwd;
		if (generatedId.size() > 1) {
			vIdPwd = generatedId.get("EdTextInputPwd");
			LOG.debug(infoMarker,"vIdPwd = " + String.valueOf(vIdPwd)); 
		} else {
			LOG.debug(infoMarker,"Size of generatedId = 0");
			vIdPwd = 0;
		}
		edi = ((EditText) dialogView.findViewById(vIdPwd));

		if (edi == null) {
			noPwd = true;
		} 
		searchStr = edi.getText().toString();
		if (searchStr.isEmpty()) {
			noPwd = true;
		}
		
		if (noPwd) {
			String msgEnterF = UtilHelper.getBoolValueOnKeyWithMapCheck(dopParams, "LoginOnFio", false) ? getResources().getString(R.string.msgFioBlank) :  getResources().getString(R.string.msgPwdBlank); 
			showMessage(msgEnterF, 1);
			showPassZapros();
			return;
		}

		/* ------------------------------ */
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			LOG.debug(infoMarker,"SD-card not available: " + state);
			showMessage(getResources().getString(R.string.errSdCard), 1);
			return;
		} 

		/* ******************** */
		File pathArmMobkass;
		String cassirSprName = "sprCassir";

		pathArmMobkass = FileHelper.getDirSdPath(0);

		/* *******************/
		File file;
		try {
			file = new File(pathArmMobkass, cassirSprName);
			if (!file.exists()) {
				String msErSprCNE = getResources().getString(R.string.strSprCassNEx);
				showMessage(msErSprCNE, 5);
				String admPwd2 = "111";
				if (searchStr.equals(admPwd2)) {
					// если пароль админа 2
					globalParams.isAdmin = true;

					LOG.debug(infoMarker,"Is 111 Admin");

					saveInfoToLogFile(9, getResources()
							.getString(R.string.logPrAdmin));
					// пока создадим все демо
					createAllDemoSpr();
					// и разблокируем кнопки
					makeButtonsEnable();
				} else {
					showPassZapros();
				}
				return;
			}
		} catch (Exception e) {
			LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
			return;
		}
		/* ************************** */
		String pwdAdminBase = DateHelper
				.getDateStringOnType(7);
		pwdAdminBase = pwdAdminBase + "5077305";

		String pwdAdmin = pwdAdminBase
				+ DateHelper.getDateStringOnType(8);
		// ------------------------
		String pwdDelBase = DateHelper
				.getDateStringOnType(7);
		pwdDelBase = pwdDelBase + "6" + 719705;

		String pwdDel = pwdDelBase
				+ DateHelper.getDateStringOnType(8);
		/* ************************** */

		String pwdAdmin2 = "Администратор";
		boolean checkPwdAdmin = searchStr.equals((UtilHelper.getBoolValueOnKeyWithMapCheck(dopParams, "LoginOnFio", false) ? pwdAdmin2 : pwdAdmin));

		if (checkPwdAdmin) {
			// значит, что это админ
			globalParams.isAdmin = true;
			globalParams.numKassira = 1;
			globalParams.nameKassira = getResources().getString(R.string.strAdmin);

			LOG.debug(infoMarker,"Is Super Admin");

			saveInfoToLogFile(9, getResources()
					.getString(R.string.logPrAdmin));

			checkInfo.nameKassira = globalParams.nameKassira;
			checkInfo.nomerKassira = String.valueOf(globalParams.numKassira);

			saveGlobalParams(1);
			saveCheckInfo(1);

			showMessage(checkInfo.nameKassira, 2);

			makeButtonsEnable();

		} else

		if (searchStr.equals(pwdDel)) {
			// значит что у нас пароль удаления базы
			// ==========
			LOG.debug(noteMarker,"searchStr = pwdDelBase");

			String msgForDelete = getResources().getString(R.string.msgDelDb);

			showDialogOK(msgForDelete, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						try {
							
							if (FullScrMain.this.deleteDatabase("sysdb.db")) {
								LOG.debug(noteMarker,"DataBase deleted!!!");
							} else {
								LOG.debug(noteMarker,"DataBase delete problem");
							}
							showPassZapros();
						} catch (Exception e) {
							LOG.debug(infoMarker,"DataBase delete exception");
							LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
						}

						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked
						showPassZapros();
						break;
					}

				}
			});
			/* ***************************** */

		} else {

			if (UtilHelper.getBoolValueOnKeyWithMapCheck(dopParams, "LoginOnFio", false)) {
				globalParams.isAdmin = false;
				globalParams.numKassira = Integer.valueOf(DateHelper.getDateStringOnType(8));
				globalParams.nameKassira = UtilHelper.getFioOnString(searchStr); 
				LOG.debug(infoMarker,"Logged cassir on Fio"); 
				
				checkInfo.nameKassira = globalParams.nameKassira;
				checkInfo.nomerKassira = String.valueOf(globalParams.numKassira);

				saveGlobalParams(1);
				saveCheckInfo(1);
				
				saveFioInfo(UtilHelper.getFioOnStringModified(globalParams.nameKassira));
				
				showMessage(checkInfo.nameKassira, 2);

				makeButtonsEnable();
			} else {

			//-------------------------------
			// Show waiting dialog and search operator in background
			showWaitProgressDialog(searchStr);
			}
		}
	}

	
	// ------------------------------------------------------------------
	private void showWaitProgressDialog(final String searchStr) {
		progressDialog = new MyProgressDialog(this, R.style.CustomAlertDialogStyle);

		TextView myMsg = new TextView(this);

		String dbOper = getResources().getString(R.string.msgDbOper);
		
		DialogsHelper.setTitleDialogParams(myMsg,
				dbOper,
				getResources().getColor(R.color.dark_blue),
				10, 10, 10, 15, Gravity.CENTER,
				Color.WHITE, DeviceHelper.getPixelHeightFromMm(this, 3.0f));

		progressDialog.setCustomTitle(myMsg);

		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		String dbWaitMsg =  getResources().getString(R.string.msgDbWait);

		SpannableString text = new SpannableString(dbWaitMsg);
		text.setSpan(new RelativeSizeSpan(2f), 0, text.length(), 0);
		text.setSpan(new ForegroundColorSpan(Color.CYAN), 0, text.length(), 0);
		progressDialog.setMessage(text);

		progressDialog.setCancelable(false);
		progressDialog.setIcon(R.drawable.ic_launcher);
		progressDialog.setCanceledOnTouchOutside(false);

		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources()
				.getString(R.string.butOtmenaCh),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int id) {
						// спросить подтверждение отмены
						
						// ------------------------------
						AlertDialog.Builder alertLoginBuilder = new AlertDialog.Builder(FullScrMain.this, android.R.style.Theme_Holo_Dialog);

						// ------------------------------
						alertLoginBuilder.setCancelable(false);
						
						TextView myMsg = new TextView(FullScrMain.this);
						
						String dbOtmenStr = getResources().getString(R.string.msgDbStop);
						
						DialogsHelper.setTitleDialogParams(myMsg,
								dbOtmenStr,
								getResources().getColor(R.color.dark_gray),
								10, 10, 10, 10, Gravity.CENTER,
								Color.WHITE, DeviceHelper.getPixelHeightFromMm(FullScrMain.this, 3.0f));
						alertLoginBuilder.setCustomTitle(myMsg);
							
						// ---------------

						alertLoginBuilder.setPositiveButton(
								getResources().getString(R.string.msgYes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogSure,
											int which) {
										// тут обработка ответа Да, по кнопке
										saveInfoToLogFile(
												103,
												"Otmena pressed on enter pwd db get data");
										
										if (progressDialog != null) progressDialog.dismiss();
										
										if (currentDialog != null) currentDialog.cancel();
									}
								});

						alertLoginBuilder.setNegativeButton(
								getResources().getString(R.string.msgNo),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogNo,
											int which) {
										if (!isOnPauseSignaled) progressDialog.show();
										
										if (currentDialog != null) currentDialog.cancel();
									}
								});

						if (!isOnPauseSignaled) currentDialog = alertLoginBuilder.show();
						
					}
				});
		progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogI) {
				float defSize = 0.8f;
				MyProgressDialog dialog = progressDialog;
				dialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX , UtilHelper.setOptimizedSizeOfTextRetInt(dialog.getButton(ProgressDialog.BUTTON_NEGATIVE), 
						dialog.getButton(ProgressDialog.BUTTON_NEGATIVE).getHeight(), dialog.getButton(ProgressDialog.BUTTON_NEGATIVE).getWidth()) * defSize );
				dialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setBackgroundColor(getResources().getColor(R.color.dark_blue));
				dialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
            }
		});	
		LOG.debug(infoMarker,"before show progress dialog "); 
		if (!isOnPauseSignaled) progressDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {

				// --------------------------------------------------------------------------------

				final OperatorsClass operatorParams = DbTOperators.getOperatorParams(
						getApplicationContext(), 3, searchStr);
	

				if (operatorParams == null) {
					// нет такого пароля, кассир не найден
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// dismiss the dialog
							if (progressDialog != null) progressDialog.dismiss();
							
							showMessage(
									getResources().getString(
											R.string.msgPwdCassNotFound), 1);
							
							globalParams.isAdmin = false;
							
							showPassZapros();
						}
					});

				} else {

					// параметры получили - логиним
					if (SysDbHelper.needToUpdateStatusStDoc) {
						DbTStDoc.updateStDocStatusStDoc(
								getApplicationContext(),
								15,
								0);

						SysDbHelper.needToUpdateStatusStDoc = false;
					}
					// dismiss the dialog
					if (progressDialog != null) progressDialog.dismiss();

					globalParams.numKassira = operatorParams.codeOperator;
					globalParams.pwdKassira = searchStr;
					
					if (operatorParams.nameOperator.isEmpty()) {
						String nameCass = getResources().getString(
								R.string.strCassir);
						globalParams.nameKassira = 	nameCass + " " + String.valueOf(operatorParams.codeOperator);
					} else {
						globalParams.nameKassira = operatorParams.nameOperator;
					}
					
					if (globalParams.nameKassira.length() > 20) {
						globalParams.nameKassira = UtilHelper.getFioOnString(globalParams.nameKassira);
					}

					if (operatorParams.statusOperator == 1) {
						globalParams.isAdmin = true;

						LOG.debug(infoMarker,"Is Admin");

					} else {
						globalParams.isAdmin = false;
						LOG.debug(infoMarker,"Is not Admin");
					}

					
					
					saveInfoToLogFile(10,
							getResources().getString(R.string.strCassir) + ": "
									+ globalParams.nameKassira);

					checkInfo.nameKassira = globalParams.nameKassira;
					checkInfo.nomerKassira = String
							.valueOf(globalParams.numKassira);

					saveGlobalParams(1);
					saveCheckInfo(1);
					loginToProgPassed = true;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showMessage(checkInfo.nameKassira, 2);

							makeButtonsEnable();

							LOG.debug(infoMarker,"Cassir = "
											+ checkInfo.nameKassira
											+ " "
											+ globalParams.nameKassira);

							startTimerCheckRegInfo();
							startTimerUpdates();
						}
					});

				}

			}
		}).start();

	}

}
