/*
 * Shows a product list read from the sprTov file on external storage as a grid of buttons, and
 * returns the chosen product's raw file line to the caller. onCreate takes the filter type,
 * department and price from the Intent and builds the grid through showElements. onPause saves the
 * filter type, department and search text to the armcassa_settings preferences, and onResume
 * restores them and rebuilds unless filtering by exact price. Every rebuild after onCreate first
 * empties LinLayVertKnopki, because showElements only appends rows and refills selectedTov, which
 * the shared click listener reads by button id.
 */
package ru.quametix.armcassa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.DeviceHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.UtilHelper;

public class SprTov extends Activity {

	/**
	 * Built once when the class loads, writing to the log directory found through FileHelper;
	 * calls here tag entries with one of the two markers below.
	 */
	private static Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa", "1MB", "r.m.a.SprTov");

	/**
	 * Position of the item picked in a type-1 spinner; reset to 0 by addSpinnerPodr.
	 */
	private int codeGroupSelected;
	
	//тип отбора: 0-все, 1-по названию, 2-по названию или цене, 3-по цене
	public int typeOtbor = 0;
	
	/**
	 * Department code the list is limited to: a line is shown only when its department field, or
	 * this value when that field is empty, equals it. Comes from the Intent in onCreate and, after
	 * the first pause, from preferences in onResume.
	 */
	public int tovSelPodr = 1;
	
	//признак первого запуска активити
	private boolean isFirstRun = true;
	
	//строки-метки
	private String noteMarkerText = "NOTE!";

	private String infoMarkerText = "Info";

	/**
	 * Markers attached to log calls so routine traces and exception reports can be told apart in
	 * the log file.
	 */
	private Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
	
	private Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);

	/**
	 * Maps each generated button id to the whole semicolon-separated line it was built from;
	 * cleared at the start of every showElements so ids from an earlier build don't resolve.
	 */
	private Map<Integer, String> selectedTov = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_spr_tov);

		Intent intent = getIntent();

		//тип отбора, отдел и цена для отбора могут прийти во входных параметрах
		if (intent.hasExtra("SPRTOV_TYPE_OTBOR_EXTRA")) {
			typeOtbor = intent.getIntExtra("SPRTOV_TYPE_OTBOR_EXTRA", 0);
		}
		if (intent.hasExtra("SPRTOV_TOV_OTDEL")) {
			tovSelPodr = intent.getIntExtra("SPRTOV_TOV_OTDEL", 1);
			LOG.debug(infoMarker, " tovSelPodr onCreate = " + String.valueOf(tovSelPodr));
		}
		// A price passed in only prefills the search box, and only for exact-price mode;
		// showElements reads it back from edSearch.
		if ((typeOtbor==3)&&(intent.hasExtra("SPRTOV_TOV_PRICE"))) {
			String strSearch = intent.getStringExtra("SPRTOV_TOV_PRICE");
			if (!strSearch.isEmpty()) {
				((EditText) findViewById(R.id.edSearch)).setText(strSearch);
			}
		}

		LOG.debug(infoMarker, " getLogger SprTov OK");

		// Builds the grid at once; onResume may rebuild it when the saved filter type is above 0.
		showElements();		

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Сохранение настроек
		SharedPreferences.Editor editor = getSharedPreferences("armcassa_settings", MODE_PRIVATE).edit();
		// Values are stored as strings, and onResume parses them back with Integer.valueOf.
		editor.putString("APP_SPRTOV_TYPE_OTBOR", String.valueOf(typeOtbor));
		editor.putString("APP_SPRTOV_TOV_OTDEL", String.valueOf(tovSelPodr));
		LOG.debug(infoMarker, " tovSelPodr onPause = " + String.valueOf(tovSelPodr));
		if (typeOtbor > 0) {
			editor.putString("APP_SPRTOV_STRING_OTBOR", ((EditText) findViewById(R.id.edSearch)).getText().toString());
		}
		else {
			//без отбора запишем пустую строку
			editor.putString("APP_SPRTOV_STRING_OTBOR", "");
		}
		editor.apply();
	    // From here on onResume also restores the department, so the Intent's department only wins
	    // on the first resume after onCreate.
	    isFirstRun = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (typeOtbor==3) {
			//отбор по цене задается через Intent, а не через настройки - ничего не восстанавливаем
			return;
		}
		// Считывание настроек.
		SharedPreferences myPrefs = this.getSharedPreferences("armcassa_settings", MODE_PRIVATE);
        if (myPrefs.contains("APP_SPRTOV_TYPE_OTBOR")) {
        	// The saved filter type replaces the one from the Intent on every resume, the first
        	// included; only a type of 3 escapes this through the early return above.
        	typeOtbor = Integer.valueOf(myPrefs.getString("APP_SPRTOV_TYPE_OTBOR", "0"));
        	LOG.debug(infoMarker, " typeOtbor = " + String.valueOf(typeOtbor));
        	if (!isFirstRun) {
        		if (myPrefs.contains("APP_SPRTOV_TOV_OTDEL")) {
        			tovSelPodr = Integer.valueOf(myPrefs.getString("APP_SPRTOV_TOV_OTDEL", "1"));
        			LOG.debug(infoMarker, " tovSelPodr onResume = " + String.valueOf(tovSelPodr));
        		}
        	}
        	if (typeOtbor > 0) {
        		String strOtbor = myPrefs.getString("APP_SPRTOV_STRING_OTBOR", "");
        		// An empty saved string leaves whatever edSearch already holds.
        		if (!strOtbor.isEmpty()) {
        			((EditText) findViewById(R.id.edSearch)).setText(strOtbor);
        		}
        		//очистим все старые, и перерисуем с новым условием отбора
    	        LinearLayout buttonLinLayVert = (LinearLayout) findViewById(R.id.LinLayVertKnopki);
    	        buttonLinLayVert.removeAllViews();
        		showElements();
        	}
        }	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_spr_tov, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void addSpinnerPodr() {
		codeGroupSelected = 0;
	   	List<String> spinnerArray =  new ArrayList<>();
	}
	
	/**
	 * Binds spinnerList to mySpinner through an ArrayAdapter with the item and dropdown layouts
	 * and sets the prompt. The listener depends on type: type 1 stores the chosen position in
	 * codeGroupSelected, and any other type only logs.
	 */
	private void setSpinnerParams (int type, Spinner mySpinner, String strPrompt, List<String> spinnerList) {

    	final int typeX = type;

		ArrayAdapter<String> mySpinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.list_item_spinner, spinnerList);
		
		mySpinnerArrayAdapter.setDropDownViewResource(R.layout.list_item_spinner_dropdown);

	    mySpinner.setAdapter(mySpinnerArrayAdapter);

	    mySpinner.setPrompt(strPrompt);
	    mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    	public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
	    		//в зависимости от типа спинера присвоим значение кода
	    		switch (typeX) {
				case 1:// группа товаров
				codeGroupSelected=position;
					break;
				default:
					LOG.debug(infoMarker, "onItemSelected type = " + String.valueOf(typeX));
					break;
				}
	    		LOG.debug(infoMarker, "onItemSelected selected = " + String.valueOf(position));
	    	}
	    	public void onNothingSelected(AdapterView <?> parent) {
	    	}
	    });
	}

	/**
	 * Appends rows of product buttons without removing existing ones, so callers must empty
	 * LinLayVertKnopki first to avoid duplicates. It sizes the search frame and filter buttons,
	 * then streams sprTov: the first line is skipped, and each further line is split on ';',
	 * checked against the department and the current filter, and made into a button when format 1
	 * or 2 gives it a non-empty code in field 0.
	 */
	void showElements() {
		// One listener serves every button; it looks up the clicked button's line in selectedTov
		// by view id and returns it as strSelectedTov. With an empty map it still finishes with
		// RESULT_OK, but with no extra.
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View view) {
				Intent data = new Intent();

				if (selectedTov.size()>0) {
					//очистим строку отбора и вернем строку выбранного товара
					((EditText) findViewById(R.id.edSearch)).setText("");
					data.putExtra("strSelectedTov", selectedTov.get(view.getId()));
				}
				setResult(RESULT_OK, data);
				finish();
			}
		};

		if (selectedTov.size()>0) {
			selectedTov.clear();
		}
		LinearLayout buttonLinLayVert = (LinearLayout) findViewById(R.id.LinLayVertKnopki);

		int width = DeviceHelper.getScreenWidthInPixels(this);
		int height = DeviceHelper.getScreenHeightInPixels(this);
		int hGapPx  = DeviceHelper.getPixelHeightFromMm(this, 2);
		LinearLayout.LayoutParams paramsBut = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		FrameLayout linLoutPoisk = (FrameLayout) findViewById(R.id.FrLayPoisk);
		
		boolean orientation = DeviceHelper.isLandscapeMode(this);
		//зарезервируем 11мм для горизонтальной ориентации и 18мм для вертикальной
		int heightTemp = height;
		if (orientation) 
			heightTemp = height - DeviceHelper.getPixelHeightFromMm(this, 11); 	
		else
			heightTemp = height - DeviceHelper.getPixelHeightFromMm(this, 18);
		
		//кнопок товаров в одном ряду
		final int dpCalc;
		if (orientation) 
			dpCalc = 3; 	
		else
			dpCalc = 2;
		int vGapPx = DeviceHelper.getPixelHeightFromMm(this, 2);
		int btnHeightPx = DeviceHelper.getPixelHeightFromMm(this, 11);

		// Rows that fit in the reserved height, each btnHeightPx + vGapPx tall, plus one extra
		// vGapPx. Example: heightTemp 1600, btnHeightPx 132, vGapPx 24 gives 10 rows, since
		// 10*156 + 24 = 1584 <= 1600.
		int numBaseElements = (heightTemp / (btnHeightPx+vGapPx));
		if ((numBaseElements*(btnHeightPx+vGapPx)+vGapPx ) > heightTemp) numBaseElements--;
		// At least one row is kept even when a single row doesn't fit.
		if (numBaseElements<1) numBaseElements = 1;

		// The search frame gets whatever height is left after the button rows and two vGapPx gaps.
		int sizeDisplayForFrame = (btnHeightPx+vGapPx)*numBaseElements + vGapPx*2;
		// With the example above and height 1816 (1600 plus 18 mm at 12 px/mm),
		// sizeDisplayForFrame is 1560 + 48 = 1608 and the frame gets 208 px.
		linLoutPoisk.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height - sizeDisplayForFrame));

		//рассчитаем размер кнопок
		setButtonParams(orientation, hGapPx, vGapPx, width, height, sizeDisplayForFrame);
		
		//определим путь к справочнику
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Without mounted external storage only a log entry is written and the grid stays
			// empty.
			LOG.debug(infoMarker, "SD-card not available: " + Environment.getExternalStorageState());
		}
		else {
			File dirSdPath = FileHelper.getDirSdPath(FileHelper.DirSprVal);
			File fileSpr0 = new File(dirSdPath,	       "sprTov");
			
			try {
				if (!fileSpr0.exists()) {
					// A missing file stops the build after a toast, leaving the grid empty.
					showMessage(getResources().getString(R.string.strSprTNEx));
					return;
				}
			}
			catch (Exception e) {
				LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
				LOG.debug(noteMarker, "showElements exception");
				return;
			}

			// Caps both the buttons made in one build and the lines read for one row; 300 is
			// passed as the fallback value.
			int maxTovLimit = UtilHelper.getIntValueOnKeyWithMapCheck(FullScrMain.progParams, "MaxTovLimit", 300);
			
			String strSearch = "";
			//строка отбора берется только при заданном типе отбора
			if (typeOtbor>0) {
				// With typeOtbor 0 the search text is ignored even if the box isn't empty.
				strSearch = ((EditText) findViewById(R.id.edSearch)).getText().toString();
			}
			
			LOG.debug(infoMarker, "showElements 4");
			
			BufferedReader readerSpr = null;
			try {
		    	readerSpr = new BufferedReader(new FileReader(fileSpr0));
		    	// The format sets the field positions used below; numParams is the least field
		    	// count a line needs for that format.
		    	int iImpFormat = Integer.valueOf(FullScrMain.progParams.get("ImpFormat"));
		    	//минимальное число полей в строке справочника для формата импорта
		    	int numParams = 0;
		    	switch(iImpFormat){
		    		case 0:
		    			numParams = 0;
		    			break;
					default:
		    			numParams = 0;
		    			break;
					case 1:
						numParams = 14;
						break;
					case 2:
						numParams = 20;
						break;
		    	}
		    	//всего добавлено кнопок товаров
		    	int positionX = 0;
		    	// cycle turns false when the file runs out inside a row; flagShowMessage makes the
		    	// format toast appear once.
		    	boolean cycle=true;
		    	boolean flagShowMessage = true;
		    	//на проходе с i == -1 только читается строка файла
	    		int i = -2;
	    		String line;
		    	while (cycle) {
			    	// Example: a header plus 5 matching products at 2 per row gives rows at i 0, 1
			    	// and 2, the last holding one button, after which cycle ends the loop.
			    	if (++i!=-1) {
			    		if ((numParams==0)&&(flagShowMessage)) {
			    			showMessage(getResources().getString(R.string.msgImpFormatNotDef));
		    				flagShowMessage = false;
		    				// For format 0 or an unknown format the pass at i 0 is spent on the
		    				// toast; later passes still read every line but leave the code empty,
		    				// so no buttons appear.
		    				continue;
			    		}
		    			//ряд кнопок
		    			ArrayList<Button> arrayButton0 = new ArrayList<>();
		    			LinearLayout linLayBase = new LinearLayout(this);
		    			linLayBase.setGravity(Gravity.CENTER);
		    			// Each pass adds a new centred row even if no line becomes a button, so
		    			// the last row can be empty.
		    			buttonLinLayVert.addView(linLayBase);
		    			//позиция в базовом LinearLayout 
		    			int positBase = 0;
		    			// Reads until dpCalc buttons are placed, the file ends, or maxTovLimit
		    			// lines have been looked at for this row.
		    			for (int t = 1; t <= maxTovLimit; t++) {
		    				if ((line = readerSpr.readLine()) == null) {
			    				cycle = false;
			    				break;
			    			}
		    				// String.split drops trailing empty fields, so a line whose last
		    				// columns are empty can come out shorter than numParams and be
		    				// skipped.
		    				String result[] = line.split(";");
		    				if (result.length < numParams) {
		    					LOG.debug(infoMarker, "not good format! iNumParams=" + String.valueOf(numParams));
		    				}
		    				else {
		    					// The department defaults to tovSelPodr, so a line with an empty
		    					// department field always passes the department check.
		    					String priceTov = "", numDefPodr = String.valueOf(tovSelPodr), nameTov = "";
				    			//в разных форматах импорта места полей в строке разные
								switch (iImpFormat) {
									case 0:
									default:
										break;
									case 1:
										nameTov = result[2];
										priceTov = result[4];
										if (!result[8].isEmpty()) {
											numDefPodr = result[8];
										}
										break;
									case 2:
										nameTov = result[1];
										priceTov = result[6];
										if (!result[16].isEmpty()) {
											numDefPodr = result[16];
										}
										break;
								}

								if (i == 1) {
									LOG.debug(infoMarker, "numDefPodr=" + tovSelPodr);
								}

								// Lines from other departments are skipped without taking a button
								// slot.
								if (numDefPodr.equals(String.valueOf(tovSelPodr))) {
									// With an empty search string every line of the department is
									// shown.
									if ((typeOtbor > 0) && (!strSearch.isEmpty())) {
										if (typeOtbor == 1) {//по вхождению в название
											// Case-insensitive substring match; a line with an
											// empty name is never filtered out.
											if ((!nameTov.isEmpty()) && (nameTov.toLowerCase().indexOf(strSearch.toLowerCase()) < 0)) {
												continue;
											}
										} else if (typeOtbor == 2) {//по вхождению в название или в цену
											if ((!nameTov.isEmpty()) && (nameTov.toLowerCase().indexOf(strSearch.toLowerCase()) < 0)) {
												// The price, passed through
												// UtilHelper.makeDelimiterTochka, is tried only when
												// the name doesn't contain the text.
												if ((UtilHelper.makeDelimiterTochka(priceTov).indexOf(strSearch) < 0)) {
													continue;
												}
											}
										} else if (typeOtbor == 3) {//по точному совпадению цены
											// Exact string equality, so the price from the Intent
											// must match the converted price character for
											// character.
											if (UtilHelper.makeDelimiterTochka(priceTov).equals(strSearch)) {
												//цена совпала
											} else {
												continue;
											}
										}
									}
									String strKodH = "";
									switch (iImpFormat) {
										case 0:
											break;
										case 1:
											strKodH = result[0];
											break;
										case 2:
											strKodH = result[0];
											break;
									}

									// A UTF-8 byte-order mark is stripped from the code only while
									// the first row is being filled, before its first button is
									// placed.
									if ((i == 0) && (positBase == 0)) strKodH = UtilHelper.removeUTF8BOM(strKodH);

									// Lines with an empty code take no slot, leaving positBase
									// where it was.
									if (!strKodH.isEmpty()) {
										arrayButton0.add(new Button(this));
										// Half a gap on each side puts neighbouring buttons one
										// full gap apart.
										paramsBut.setMargins(hGapPx / 2, vGapPx / 2, hGapPx / 2, vGapPx / 2);
										arrayButton0.get(positBase).setLayoutParams(paramsBut);
										positionX++;

										// The text-size choice looks at field 2, which is the name
										// in format 1 but not in format 2; positionX becomes the
										// id fallback on older devices.
										setButtonParamsOnAdd(arrayButton0, positBase, addPriceToTovInfo(nameTov, priceTov), result[2], width, dpCalc, hGapPx, vGapPx, btnHeightPx, positionX);
										// Must follow setButtonParamsOnAdd, which assigns the id
										// used as the key here.
										selectedTov.put(arrayButton0.get(positBase).getId(), line);
										arrayButton0.get(positBase).setOnClickListener(listener);

										linLayBase.addView(arrayButton0.get(positBase));
										// Once the row holds dpCalc buttons the for loop ends and
										// the next pass starts a new row.
										if (positBase >= dpCalc - 1) {
											break;
										}
										positBase++;
									}
								}
							}
						}
		    			arrayButton0.clear();
		    			// Example: maxTovLimit 300 at 2 per row stops after 150 full rows with a
		    			// toast; later lines aren't read.
		    			if (positionX>=maxTovLimit) {
		    				showMessage(getResources().getString(R.string.msgMaxLimitSpr));
		    				break;
		    			}
			    	}
			    	else if (readerSpr.readLine() == null) {
			    		break;
			    	}
		    	}
			}
			catch (FileNotFoundException f) {
				// Read errors are only logged; rows built so far stay on screen.
				LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(f));
				LOG.debug(infoMarker, "showElements FileNotFoundException");
			} 
			catch (IOException e) {
				LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
				LOG.debug(infoMarker, "showElements IOException");
			}
			finally {
				// The reader is closed however the loop ends, an exception included.
				if (readerSpr != null) {
					try {
						readerSpr.close();
					}
					catch (IOException e) {
						LOG.error(noteMarker,UtilHelper.exceptionStacktraceToString(e));
					}
				}
			}
		}
	}

	/**
	 * Builds the label as name, a line break, then the price and the strValuta text, e.g. name Tea
	 * and price 50.00 give Tea over 50.00 and the currency text.
	 */
	private String addPriceToTovInfo (String nameTov, String priceTov) {
		String strResult = nameTov;

		strResult += "\n";
		strResult += priceTov;
		strResult += " ";
		strResult += getResources().getString(R.string.strValuta);

		return strResult;
	}

	/**
	 * Styles one freshly added button and gives it an id; i is the running total of buttons and
	 * feeds ids below API level 17.
	 */
	private void setButtonParamsOnAdd (ArrayList<Button> arrayButton, int positionX, String nameTov, String nameForSize, int width, int numElements, int hGapPx, int vGapPx, int btnHeightPx, int i) {
		arrayButton.get(positionX).setText(nameTov);
		arrayButton.get(positionX).setGravity(Gravity.CENTER);
	    // paramsBut is one object shared by every button, so this width and height apply to all of
	    // them. Example: width 1080, hGapPx 24, two per row gives (1080 - 3*24) / 2 = 504 px.
	    arrayButton.get(positionX).getLayoutParams().width = (width-(numElements+1)*hGapPx)/numElements;
	    arrayButton.get(positionX).getLayoutParams().height = btnHeightPx;
	    // setBackground needs API 16; older devices get a flat colour instead.
	    if (android.os.Build.VERSION.SDK_INT>=16) {
	        arrayButton.get(positionX).setBackground(getResources().getDrawable(R.drawable.button_background2));
	    }
	    else
	    {
	    	arrayButton.get(positionX).setBackgroundColor(getResources().getColor(R.color.material_deep_teal_500));
	    }
	    arrayButton.get(positionX).setPadding(hGapPx / 2, vGapPx / 2, hGapPx / 2, vGapPx / 2);
	    arrayButton.get(positionX).setTextColor(getResources().getColor(R.color.text_color));
	    //не более 4 строк текста на кнопке
	    arrayButton.get(positionX).setMaxLines(4);
        
        // Example: btnHeightPx 132 gives 22 px text when nameForSize is longer than 23 characters
        // and 26 px otherwise.
        if (nameForSize.length()>23) {
        	arrayButton.get(positionX).setTextSize(TypedValue.COMPLEX_UNIT_PX, btnHeightPx/6);
        }
        else {
        	arrayButton.get(positionX).setTextSize(TypedValue.COMPLEX_UNIT_PX, btnHeightPx/5);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	// Ids must differ within one build because selectedTov is keyed by them; 1100 plus the
        	// running count keeps them distinct on older devices.
        	arrayButton.get(positionX).setId(View.generateViewId());
        }
        else {
            arrayButton.get(positionX).setId(1100 + i);
        }        
	}
	 
	/**
	 * Applies the same sizing to the search, filter and clear buttons.
	 */
	private void setButtonParams (boolean orientation, int hGapPx, int vGapPx, int width, int height, int sizeDisplayForFrame) {
		setOneButtonParams(R.id.btnPoisk, orientation, hGapPx, vGapPx, width, height, sizeDisplayForFrame);
		setOneButtonParams(R.id.btnOtbor, orientation, hGapPx, vGapPx, width, height, sizeDisplayForFrame);
		setOneButtonParams(R.id.btnClear, orientation, hGapPx, vGapPx, width, height, sizeDisplayForFrame);
	}


	/**
	 * Gives a filter button the search frame's height and a width of 85% of a third of the screen
	 * in portrait, or a quarter in landscape. Example: width 1080 in portrait gives 306 px, and
	 * width 1920 in landscape gives 480 px.
	 */
	private void setOneButtonParams (int idElement, boolean orientation, int hGapPx, int vGapPx, int width, int height, int sizeDisplayForFrame){
		Button btnOtbor = (Button) findViewById(idElement);
		btnOtbor.setPadding(hGapPx/2,vGapPx/2,hGapPx/2,vGapPx/2);
		if (!orientation) {
			int btnWidth = (int) (0.85*width/3);//3 кнопки в один ряд
			btnOtbor.setWidth(btnWidth);
			btnOtbor.setHeight(height - sizeDisplayForFrame); 

			UtilHelper.setOptimizedSizeOfTextRetInt(btnOtbor, height - sizeDisplayForFrame, btnWidth);
		}
		else {
			int btnWidth = (int) (0.25*width);
			btnOtbor.setWidth(btnWidth);
			btnOtbor.setHeight(height - sizeDisplayForFrame);

			UtilHelper.setOptimizedSizeOfTextRetInt(btnOtbor, height - sizeDisplayForFrame, btnWidth);
		} 			
	}
	
	/**
	 * Click handler for the three filter buttons, chosen by view id. btnOtbor and btnPoisk set the
	 * type to 2 or 1, clear the grid, rebuild it from the current search text and hide the
	 * keyboard. btnClear empties the box and rebuilds unfiltered only when a filter was active.
	 */
	public void btnTextOtbor (View v) {
	    LinearLayout buttonLinLayVert;
		switch (v.getId()) {
		case R.id.btnOtbor: //по названию или цене
			typeOtbor = 2;
		    buttonLinLayVert = (LinearLayout) findViewById(R.id.LinLayVertKnopki);
			buttonLinLayVert.removeAllViews();
			showElements();				
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// HIDE_NOT_ALWAYS leaves the keyboard up if it was opened with a forced show.
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case R.id.btnPoisk: //по названию
			typeOtbor = 1;
		    buttonLinLayVert = (LinearLayout) findViewById(R.id.LinLayVertKnopki);
			buttonLinLayVert.removeAllViews();
			showElements();
			InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm2.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case R.id.btnClear://Все
			((EditText) findViewById(R.id.edSearch)).setText("");
		    // With no filter active the grid already lists every line, so no rebuild is needed.
		    if (typeOtbor>0) {
			    typeOtbor = 0;
			    buttonLinLayVert = (LinearLayout) findViewById(R.id.LinLayVertKnopki);
				buttonLinLayVert.removeAllViews();
				showElements();
		    }
			break;
		}
	}
	

	/**
	 * Shows a short toast and writes the same text to logcat and to the file log.
	 */
	private void showMessage(String msgText) {
		Toast myMSG = Toast.makeText(getApplicationContext(), msgText, Toast.LENGTH_SHORT);
		myMSG.show();
		Log.d("MESSAGE:", msgText);
		LOG.debug(infoMarker, "message = " + msgText);
	}	
}
