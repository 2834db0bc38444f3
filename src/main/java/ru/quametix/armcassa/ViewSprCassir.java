/*
 * Shows the list of operators stored in the local SQLite `operators` table, one inflated row per
 * record sorted by name, and lets an admin open, add or delete them. `onCreate` builds the screen
 * and posts a handler message that opens a wait dialog and starts a worker thread to load rows.
 * The worker adds each row to the layout on the UI thread and records its view id and operator
 * code in `generatedId`. Row taps, row swipes, the draggable add button and results from
 * `ViewSelectedCassir` all work through that map, and `isOnPauseSignaled` keeps dialogs from
 * opening while the activity is paused.
 */
package ru.quametix.armcassa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.dataModule.DbTOperators;
import ru.quametix.armcassa.dataModule.SysDbHelper;
import ru.quametix.armcassa.elements.FloatingActionButton;
import ru.quametix.armcassa.progclass.OperatorsClass;
import ru.quametix.armcassa.progclass.SettingsClass;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.UtilHelper;

public class ViewSprCassir extends AppCompatActivity {
    /**
     * First view id for rows on devices below API 17, where `View.generateViewId` is missing; each
     * further row takes the next number, so rows get 2500, 2501 and so on.
     */
    private static final int sdvigViewCountMain = 2500;
    private static String infoMarkerText = "Info";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static String noteMarkerText = "NOTE!";
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    private static Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(
            FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()),"armCassa", "1MB", "r.m.a.ViewSprCassir");
    private static final int REQUEST_SEL_CASSIR = 50;
    private SysDbHelper mSysDbHelper;
    /**
     * Maps each row's view id to its operator code as a string. Entries for deleted rows are set
     * to "0", and the click and delete handlers ignore a code of 0. The field is static, yet each
     * constructor call replaces it, so only the newest activity instance's rows are mapped.
     */
    private static Map<Integer, String> generatedId;
    /**
     * Start point of the current gesture, shared by two touch listeners. The add button's listener
     * stores the button's own position here, and the row listener stores the touch point inside
     * the row.
     */
    private int beginX;
    private int beginY;
    /**
     * Created on the main thread in `onCreate`. Message 1 opens the wait dialog and starts a load,
     * and message 0 dismisses that dialog.
     */
    private static Handler mHandler;
    private ProgressDialog progressDialog;
    /**
     * Set between `onPause` and `onResume` and checked before any dialog or the add button is
     * shown, so nothing is shown on a paused screen.
     */
    private boolean isOnPauseSignaled = false;
    /**
     * The confirmation dialog last shown, kept so that the buttons of the cancel-load dialog can
     * close it.
     */
    AlertDialog currentDialog = null;
    /**
     * Both flags are volatile because the loader thread reads or writes them while the UI thread
     * does too. The break flag stops the row loop, and the finished flag stops the wait dialog
     * from being shown again.
     */
    private volatile boolean isOnBreakSignaled = false;
    private volatile boolean isLoadFinished = false;

    /**
     * Each new instance starts with an empty id map.
     */
    public ViewSprCassir() {
        generatedId = new HashMap<Integer, String>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.debug(noteMarker, "getLogger ViewSprCassir OK");
        setContentView(R.layout.activity_view_spr_cassir);
        Button butClose = (Button) findViewById(R.id.butCloseVCassirList);
        butClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Switching on `msg.what` lets a delayed message reach the dialog code after `onCreate`
        // has returned. Other message codes are ignored.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        progressDialog.dismiss();
                        break;
                    case 1:
                        showWaitProgressDialog();
                        break;
                    default:
                }
            }
        };
        initLayout();
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        final int razmerX, razmerY;
        razmerX = metrics.widthPixels;
        razmerY = metrics.heightPixels;

        // `dpi * mm * 10 / 254` converts millimetres to pixels, because an inch is 25.4 mm. At 320
        // dpi, 12 mm gives 320*120/254 = 151 px (`mvY`) and 4 mm gives 320*40/254 = 50 px (`mvX`).
        int dpi = metrics.densityDpi;
        double plotVertY = ((double) dpi) *12*10/254;
        final int mvY = (int) plotVertY;
        double plotHorizX = ((double) dpi) *4*10/254;
        final int mvX = (int) plotHorizX;

        // Button diameter of 12 mm, worked out the same way, so the button has the same physical
        // size on any screen density.
        double plotDiam = ((double)  dpi) *12*10/254;
        int  mPlotDiam = (int) plotDiam;

        // The button starts hidden and is attached to the vertical layout; the timer below shows
        // it.
        final FloatingActionButton fabButton = new FloatingActionButton.Builder(this)
                .withDrawable(getResources().getDrawable(R.mipmap.fab_add))
                .withButtonColor(Color.RED)
                .withGravity(Gravity.BOTTOM | Gravity.RIGHT)
                .withMargins(0, 0, 0, 0)
                .withButtonSize(mPlotDiam)
                .withVisibility(false)
                .create(R.id.LinLayVertVSprCassir);

        // The add button can be dragged. On release it counts as a tap only if it moved less than
        // a tenth of the screen on both axes.
        fabButton.setOnTouchListener(new View.OnTouchListener() {
            private float x;
            private float y;
            private int deltaX;
            private int deltaY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int eventAction = motionEvent.getAction();

                switch (eventAction) {
                    // Stores the finger offset inside the button and the button's position at the
                    // start of the press.
                    case MotionEvent.ACTION_DOWN:
                        x = motionEvent.getX();
                        y = motionEvent.getY();
                        beginX = (int) fabButton.getX();
                        beginY = (int) fabButton.getY();
                        break;
                    // Moves the button by the finger's shift since the press. `getX` is relative
                    // to the button, so the stored offset is subtracted.
                    case MotionEvent.ACTION_MOVE:
                        float movedX, movedY;

                        movedX = motionEvent.getX();
                        movedY = motionEvent.getY();

                        movedX = fabButton.getX() + (movedX - x);
                        movedY = fabButton.getY() + (movedY - y);
                        fabButton.setX(movedX); // сдвигает кнопку по X
                        fabButton.setY(movedY); // сдвигает кнопку по Y
                        break;
                    // On a 1080x1920 screen the limits are 108 px and 192 px. A release after
                    // moving 40 px right and 30 px down counts as a tap, but a drag of 300 px does
                    // not.
                    case MotionEvent.ACTION_UP:
                        deltaX = ((int) fabButton.getX()) - beginX;
                        if (deltaX < 0)
                            deltaX = deltaX * -1;
                        deltaY = ((int) fabButton.getY()) - beginY;
                        if (deltaY < 0)
                            deltaY = deltaY * -1;

                        if ((deltaX < (razmerX / 10) && (deltaY < (razmerY / 10)))) {
                            // Only admins may open the editor. The code 0 is passed as the
                            // selected operator, unlike row taps, which pass a real code.
                            if (FullScrMain.globalParams.isAdmin) {
                                Intent iSelCas = new Intent(ViewSprCassir.this,ViewSelectedCassir.class);
                                iSelCas.putExtra("sSelectedCassir",0);
                                startActivityForResult(iSelCas,REQUEST_SEL_CASSIR);
                            } else
                                showMessage(getResources().getString(R.string.msgAllowAdminOnly), 5);
                        }
                        break;
                    default:
                        // Any other action, such as a cancel, is left unconsumed.
                        return false;
                }
                return true;
            }
        });

        // The button appears two seconds after the screen opens.
        int countOfSeconds = 2;   //количество секунд задержки отображения кнопки в виде FAB

        new CountDownTimer(countOfSeconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {

            }
            // If the screen is paused when the timer ends, the button is not shown, and nothing
            // here shows it later. Once shown, it is lifted 12 mm up and 4 mm left from its
            // bottom-right corner.
            public void onFinish() {
                if (!isOnPauseSignaled) {
                    fabButton.showFloatingActionButton();
                    fabButton.setX(fabButton.getX() - mvX);
                    fabButton.setY(fabButton.getY() - mvY);
                }
            }
        }.start();

        // The load starts through the handler 100 ms later, after `onCreate` has returned and the
        // layout exists.
        mHandler.sendEmptyMessageDelayed(1, 100);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // A running load keeps its database: the worker closes it when the load ends.
    }

    /**
     * Only the wait dialog is dismissed. A running load is not stopped because the break flag is
     * left as it is.
     */
    @Override
    public void onPause() {
        super.onPause();
        LOG.debug(infoMarker, "ViewSprCassir: OnPause");
        isOnPauseSignaled = true;
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        isOnPauseSignaled = false;
    }

    /**
     * Resets both load flags before each load, so an earlier cancel or finish does not affect this
     * one.
     */
    private void showWaitProgressDialog() {
        isOnBreakSignaled = false;
        isLoadFinished = false;

        progressDialog = new ProgressDialog(ViewSprCassir.this, R.style.CustomAlertDialogStyle);

        TextView mProgressDBOperText = new TextView(ViewSprCassir.this);
        mProgressDBOperText.setText(getResources().getString(R.string.msgDbOper));
        mProgressDBOperText.setBackgroundColor(getResources().getColor(R.color.dark_blue));
        mProgressDBOperText.setPadding(10, 10, 10, 15);
        mProgressDBOperText.setGravity(Gravity.CENTER);
        mProgressDBOperText.setTextColor(Color.WHITE);
        mProgressDBOperText.setTextSize(20);
        progressDialog.setCustomTitle(mProgressDBOperText);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        String pdt = getResources().getString(R.string.msgDbWait);
        SpannableString messageProgressDialogText = new SpannableString(pdt);
        messageProgressDialogText.setSpan(new RelativeSizeSpan(2f),0,messageProgressDialogText.length(),0);
        messageProgressDialogText.setSpan(new ForegroundColorSpan(Color.CYAN),0,messageProgressDialogText.length(),0);
        progressDialog.setMessage(messageProgressDialogText);
        // The dialog cannot be closed with the back key or an outside touch; only its cancel
        // button leads away from it.
        progressDialog.setCancelable(false);

        progressDialog.setIcon(R.drawable.ic_launcher);
        progressDialog.setCanceledOnTouchOutside(false);

        // Any dialog button closes its dialog, so pressing cancel hides the wait dialog first. A
        // Yes/No confirmation then opens over the screen.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.butOtmenaCh), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ViewSprCassir.this, android.R.style.Theme_Holo_Dialog);
                TextView mProgressDBBreakDialogText = new TextView(ViewSprCassir.this);
                mProgressDBBreakDialogText.setText(getResources().getString(R.string.msgDbStop));
                mProgressDBBreakDialogText.setBackgroundColor(getResources().getColor(R.color.dark_gray));
                mProgressDBBreakDialogText.setPadding(10, 10, 10, 10);
                mProgressDBBreakDialogText.setGravity(Gravity.CENTER);
                mProgressDBBreakDialogText.setTextColor(Color.WHITE);
                mProgressDBBreakDialogText.setTextSize(20);
                builder.setCustomTitle(mProgressDBBreakDialogText);
                builder.setCancelable(false);

                // Yes sets the break flag, which the loader checks before each row. Rows already
                // added stay in the list.
                builder.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FullScrMain.saveInfoToLogFile(102,"Otmena pressed on sp cassir db get data");
                        isOnBreakSignaled = true;
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        if (currentDialog != null)
                            currentDialog.cancel();
                    }
                });
                // No shows the wait dialog again, unless the screen is paused or the load ended
                // while the question was open.
                builder.setNegativeButton(getResources().getString(R.string.msgNo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isOnPauseSignaled && !isLoadFinished)
                            progressDialog.show();
                        if (currentDialog != null)
                            currentDialog.cancel();
                    }
                });
                if (!isOnPauseSignaled)
                    currentDialog = builder.show();
            }
        });

        // The button's size is known only once the dialog is shown. Its text is then set to 80% of
        // the size that `UtilHelper` computes for the button's height and width.
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilHelper.setOptimizedSizeOfTextRetInt(progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE), progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getHeight(), progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getWidth()) * 8 / 10);
                progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(getResources().getColor(R.color.dark_blue));
                progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);

            }
        });

        LOG.debug(infoMarker, "before show progress dialog ");
        if (!isOnPauseSignaled)
            progressDialog.show();

        // Fire off a thread to do some work that we shouldn't do directly in the UI thread
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String res = "";
                switch (addInfoToCassirListFromBase()) {
                    case 0:
                        break;
                    case 1:
                        res = getResources().getString(R.string.dbConnErr);
                        break;
                    case 2:
                        res = getResources().getString(R.string.msgNoSmToShow);
                        break;
                    case 3:
                        res = getResources().getString(R.string.msgDbCursorErr);
                        break;
                    case 4:
                        res = getResources().getString(R.string.dbCloseErr);
                }
                if (!res.isEmpty()) {
                    final String finStr = res;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Toasts must be shown from the UI thread, so the message is posted
                            // there.
                            showMessage(finStr, 1);
                        }
                    });
                }
                // Marks the load as finished before the dialog is dismissed, so a later No press
                // in the cancel dialog will not show it again.
                isLoadFinished = true;
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        });
        t.start();
    }

    /**
     * Runs on the loader thread. It opens the database, builds one row view per operator, posts
     * each row to the layout, then closes the cursor and the database, and returns one of the
     * result codes listed above.
     */
    private int addInfoToCassirListFromBase() {
        mSysDbHelper = new SysDbHelper(getApplicationContext());
        SQLiteDatabase mDb = mSysDbHelper.getWritableDatabase();

        if (mDb == null) {
            LOG.debug(infoMarker, "SysDb connect error");
            return 1;
        }

        int resCode = 0;
        Cursor c = null;
        // Clears the map so that a reload after an add does not keep ids of rows that were
        // removed.
        generatedId.clear();
        int viewCount = sdvigViewCountMain;
        // Row counter starting at -1. If it is still -1 after the loop, the query returned no
        // rows.
        int i = -1;
        final LinearLayout llMain = (LinearLayout) findViewById(R.id.LinLayVertVCassirList);
        LayoutInflater vInflater = getLayoutInflater();

        // A tap looks up the row's operator code by view id. A row marked deleted has "0" and does
        // nothing; a missing entry makes `Integer.valueOf` throw, and that error is shown as a
        // message.
        OnClickListener ocl = new OnClickListener() {
            @Override
            public void onClick(View v) {
                String sCassNum = "";
                int cassNum = 0;
                if (generatedId.size() > 0) {
                    sCassNum = generatedId.get(v.getId());
                    try {
                        cassNum = Integer.valueOf(sCassNum);
                    } catch (Exception e) {
                        showMessage(e.getMessage(), 1);
                    }
                    if (cassNum > 0) {
                        LOG.debug(infoMarker, "vId = " + String.valueOf(v.getId()) + " cassNum = " + String.valueOf(cassNum));
                        if (FullScrMain.globalParams.isAdmin) {
                            Intent iSelCas = new Intent(ViewSprCassir.this, ViewSelectedCassir.class);
                            iSelCas.putExtra("sSelectedCassir", cassNum);
                            startActivityForResult(iSelCas, REQUEST_SEL_CASSIR);
                        } else
                            showMessage(getResources().getString(R.string.msgAllowAdminOnly), 5);
                    }
                }
            }
        };

        // сдвиг по строке вбок предлагает удалить кассира, короткое касание открывает его
        OnTouchListener otl = new OnTouchListener() {
            private float x;
            private float y;
            private int deltaX;
            private int deltaY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only press and release are handled; other events return false and are not
                // consumed.
                int eventAction = motionEvent.getAction();

                switch (eventAction) {
                    case MotionEvent.ACTION_DOWN:
                        x = motionEvent.getX();
                        y = motionEvent.getY();
                        // Stores the touch point inside the row, which overwrites the button's
                        // start values in the shared fields.
                        beginX = (int) motionEvent.getX();
                        beginY = (int) motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        deltaX = ((int) motionEvent.getX()) - beginX;
                        if (deltaX < 0)
                            deltaX = deltaX * -1;
                        deltaY = ((int) motionEvent.getY()) - beginY;
                        if (deltaY < 0)
                            deltaY = deltaY * -1;
                        LOG.debug(infoMarker, "item deltaX = " + String.valueOf(deltaX));
                        LOG.debug(infoMarker, "item deltaY = " + String.valueOf(deltaY));
                        LOG.debug(infoMarker, "item v width = " + String.valueOf(view.getWidth()));
                        LOG.debug(infoMarker, "item v height = " + String.valueOf(view.getHeight()));

                        // For a row 1000 px wide and 120 px high, moving 250 px sideways and 30 px
                        // down passes both checks (250 > 200 and 30 < 120) and asks about
                        // deleting. Moving 150 px counts as a tap and runs the click handler.
                        if (deltaX > (view.getWidth() / 5) && deltaY < view.getHeight()) {
                            LOG.debug(infoMarker, "item getId = " + String.valueOf(view.getId()));
                            if (FullScrMain.globalParams.isAdmin)
                                showDialogDelCassir(view.getId());
                            else
                                showMessage(getResources().getString(R.string.msgAllowAdminOnly), 5);
                        } else
                            view.callOnClick();
                        break;
                    default:
                        return false;
                }
                return true;
            }
        };

        // Row background colours alternate by the row counter: even rows use ash gray with brown
        // names, odd rows use light gray with teal names.
        int rowColorId[] = new int[2];
        rowColorId[0] = getResources().getColor(R.color.ash_gray);
        rowColorId[1] = getResources().getColor(R.color.light_gray);

        try {
            c = (mDb.rawQuery("SELECT _id, codeOperator, nameOperator, statusOpr FROM operators ORDER BY nameOperator", null));
            while (c.moveToNext()) {
                i++;
                // The counter rises before this check, so a cancel on the first row leaves it at 0
                // and does not report an empty list.
                if (isOnBreakSignaled)
                    break;
                String tmpString;
                tmpString = c.getString(c.getColumnIndex("nameOperator"));
                // Inflated with the layout as parent but not attached, so the layout params exist
                // and can be widened before the row is added on the UI thread.
                final View item = vInflater.inflate(R.layout.item_cassir_list, llMain, false);
                TextView textVTmp = (TextView) item.findViewById(R.id.textViewCassirName);
                textVTmp.setBackgroundColor(rowColorId[i % 2]);
                if (i % 2 == 0)
                    textVTmp.setTextColor(getResources().getColor(R.color.brown_ach));
                else
                    textVTmp.setTextColor(getResources().getColor(R.color.material_deep_teal_500));
                textVTmp.setText(tmpString);

                textVTmp = (TextView) item.findViewById(R.id.textViewCassirNum);
                textVTmp.setText(String.valueOf(c.getInt(c.getColumnIndex("codeOperator"))));
                textVTmp.setBackgroundColor(rowColorId[i % 2]);
                textVTmp.setTextColor(getResources().getColor(R.color.dark_blue));

                textVTmp = (TextView) item.findViewById(R.id.textViewCassirType);
                textVTmp.setBackgroundColor(rowColorId[i % 2]);
                textVTmp.setTextColor(getResources().getColor(R.color.dark_blue));
                textVTmp.setText(SettingsClass.getTypeCassirOnNum(c.getInt(c.getColumnIndex("statusOpr"))));

                ViewGroup.LayoutParams vLayoutPar = item.getLayoutParams();
                vLayoutPar.width = LinearLayout.LayoutParams.MATCH_PARENT;
                item.setBackgroundColor(rowColorId[i % 2]);
                // Below API 17 the ids come from the counter that starts at 2500.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    item.setId(View.generateViewId());
                else
                    item.setId(viewCount++);
                // The key is the id set just above, and the value is the code shown in the row.
                // Later updates and deletes find the row through this entry.
                generatedId.put(item.getId(), String.valueOf(c.getInt(c.getColumnIndex("codeOperator"))));

                item.setOnClickListener(ocl);
                item.setOnTouchListener(otl);
                // Only the UI thread may change the attached layout, so each row is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        llMain.addView(item);
                    }
                });

            }
            if (i == -1)
                resCode = 2;
        } catch (Exception e) {
            LOG.debug(infoMarker, "addInfoToCassirListFromBase exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        // The cursor and the database are closed even after an exception or a cancel. If both
        // closes fail, the database error runs last and the result is 4.
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                resCode = 3;
                LOG.debug(infoMarker, "addInfoToCassirListFromBase close cursor error exception");
                LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            }
        }

        try {
            mDb.close();
        } catch (Exception e) {
            resCode = 4;
            LOG.debug(infoMarker, "SysDb close error");
            LOG.debug(infoMarker, "addInfoToCassirListFromBase close db error exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }

        mSysDbHelper = null;
        return resCode;
    }

    /**
     * Confirms deleting the row with this view id. The operator code is read from the map only
     * when Yes is pressed, so a row marked deleted by then yields 0 and is skipped.
     */
    private void showDialogDelCassir(int vId) {
        String deleteCassirMessage = getResources().getString(R.string.msgDelCassir);
        LOG.debug(infoMarker, "showDialog item id = " + String.valueOf(vId));
        AlertDialog.Builder builder = new AlertDialog.Builder(ViewSprCassir.this, R.style.CustomAlertDialogStyle);
        builder.setIcon(R.drawable.ic_launcher);

        TextView titleFlagTextView = new TextView(ViewSprCassir.this);
        titleFlagTextView.setText(getResources().getString(R.string.msgQuestion));
        titleFlagTextView.setBackgroundColor(Color.DKGRAY);
        titleFlagTextView.setPadding(10, 10, 10, 10);
        titleFlagTextView.setGravity(Gravity.CENTER);
        titleFlagTextView.setTextColor(Color.CYAN);
        titleFlagTextView.setTextSize(20);
        builder.setCustomTitle(titleFlagTextView);

        LinearLayout lila1 = new LinearLayout(ViewSprCassir.this);
        lila1.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.setMargins(3, 3, 3, 3);
        lila1.setBackgroundColor(getResources().getColor(R.color.medium2_gray));

        TextView tv1 = new TextView(ViewSprCassir.this);
        tv1.setTextAppearance(ViewSprCassir.this, R.style.shadoweffectWhite);
        tv1.setBackgroundColor(getResources().getColor(R.color.medium2_gray));
        tv1.setText(deleteCassirMessage);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Text height is 3 mm in pixels. At 320 dpi, 3*10*320/254 = 37 px after integer division.
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX,(3*10*metrics.densityDpi)/254);
        tv1.setGravity(Gravity.CENTER);
        lila1.addView(tv1);
        builder.setView(lila1);
        final int viewId = vId;
        builder.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                int codeOp = 0;
                try {
                    // A missing entry makes this throw, and the code is then treated as 0.
                    codeOp = Integer.valueOf(generatedId.get(viewId));
                } catch (Exception e) {
                    LOG.debug(infoMarker, "showDialogDelCassir int generatedId exception");
                    LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
                    codeOp = 0;
                }
                LOG.debug(infoMarker, "showDialog codeOp = " + String.valueOf(codeOp));
                if (codeOp > 0) {
                    delCassir(codeOp);
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.msgNo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                showMessage(getResources().getString(R.string.msgActionCanceled), 3);
            }
        });
        if (!isOnPauseSignaled)
            currentDialog = builder.show();
    }

    /**
     * Deletes through `DbTOperators`. The row is marked deleted only if the call returns a count
     * above zero; otherwise an error message is shown.
     */
    private void delCassir(int codeOperator) {
        OperatorsClass oc = new OperatorsClass();
        oc.codeOperator = codeOperator;
        if (oc.codeOperator > 0) {
            if (DbTOperators.deleteOperatorOnParam(getApplicationContext(), oc, 1, "") > 0)
                deleteCassirInfo(String.valueOf(oc.codeOperator));
            else
                showMessage(getResources().getString(R.string.msgDelRecordErr), 1);
        }
    }

    /**
     * Mode 0 shows a plain short toast. Any other mode is passed to `UtilHelper.displayToast`.
     * Every message is also logged.
     */
    private void showMessage(String messtxt, int messmode) {
        switch (messmode) {
            case 0:
                Toast.makeText(getApplicationContext(), messtxt, Toast.LENGTH_SHORT).show();
                break;
            default:
                UtilHelper.displayToast(getApplicationContext(), messtxt, messmode, Toast.LENGTH_SHORT);
        }
        LOG.debug(infoMarker, "message = " + messtxt);
    }

    /**
     * The editor's OK and Canceled results are handled alike. Both extras must be present and
     * non-empty; the action then selects a reload, a row refresh or a deletion mark. Other result
     * codes and requests are ignored.
     */
    @Override
    public void onActivityResult(int _request_, int result, Intent intent) {
        LOG.debug(infoMarker, "_request_ = " + String.valueOf(_request_) + ", result: " + String.valueOf(result));
        switch (_request_) {
            case REQUEST_SEL_CASSIR:
                switch (result) {
                    case RESULT_OK: // -1
                    case RESULT_CANCELED: // 0
                        if (intent != null) {
                            String vCodeOperator = "";
                            String vActionOperator = "";
                            vCodeOperator = intent.getExtras().getString("CODE_OPERATOR");
                            vActionOperator = intent.getExtras().getString("ACTION_OPERATOR");
                            if (!vCodeOperator.isEmpty() && !vActionOperator.isEmpty()) {
                                switch (vActionOperator) {
                                    case "ADD":
                                        addCassirInfo();
                                        break;
                                    case "UPDATE":
                                        updateCassirInfo(vCodeOperator);
                                        break;
                                    case "DELETE":
                                        deleteCassirInfo(vCodeOperator);
                                }
                            }
                        }
                    default:

                }
            default:
        }
    }

    /**
     * Finds the row through the map and reloads the operator from the database. It writes the
     * name, code and type into that row and colours the name red to show the edit.
     */
    private void updateCassirInfo(String sCodeOper) {
        int codeOper;
        try {
            // A code that is not a number becomes 0 and is passed on to the database lookup.
            codeOper = Integer.valueOf(sCodeOper);
        } catch (Exception e) {
            codeOper = 0;
            LOG.debug(infoMarker, "updateCassirInfo exception");
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
        int key = UtilHelper.getKeyByStringValue(generatedId, sCodeOper);

        // Row ids start at 2500 or come from `generateViewId`, which returns positive values, so a
        // key of 0 or less means no row was found.
        if (key > 0) {
            View v = (View) findViewById(key);
            if (v != null) {
                OperatorsClass op = DbTOperators.getOperatorParams(getApplicationContext(), 1, String.valueOf(codeOper));
                if (op != null) {
                    TextView textVTmp = (TextView) v.findViewById(R.id.textViewCassirName);
                    textVTmp.setText(op.nameOperator);
                    textVTmp.setTextColor(Color.RED);
                    textVTmp = (TextView) v.findViewById(R.id.textViewCassirNum);
                    textVTmp.setText(String.valueOf(op.codeOperator));
                    textVTmp = (TextView) v.findViewById(R.id.textViewCassirType);
                    textVTmp.setText(SettingsClass.getTypeCassirOnNum(op.statusOperator));
                }
            }
        }
    }

    /**
     * Shows the deleted label and hides the code and type, keeping the row in place so that the
     * alternating colours do not shift.
     */
    private void deleteCassirInfo(String sCodeOper) {
        int key = UtilHelper.getKeyByStringValue(generatedId, sCodeOper);
        if (key > 0) {
            View v = (View) findViewById(key);
            if (v != null) {
                TextView textVTmp = (TextView) v.findViewById(R.id.textViewCassirName);
                textVTmp.setText(getResources().getString(R.string.msgDeleted));
                textVTmp = (TextView) v.findViewById(R.id.textViewCassirNum);
                textVTmp.setVisibility(View.INVISIBLE);
                textVTmp = (TextView) v.findViewById(R.id.textViewCassirType);
                textVTmp.setVisibility(View.INVISIBLE);
            }
            // Setting "0" makes later taps and delete swipes on this row do nothing. The entry is
            // changed even if the view is no longer found.
            generatedId.put(key, "0");
        }
    }

    /**
     * After an add, the whole list is cleared and loaded again through handler message 1, so the
     * new operator appears in its place in the name order.
     */
    private void addCassirInfo() {
        final LinearLayout llMain = (LinearLayout) findViewById(R.id.LinLayVertVCassirList);
        llMain.removeAllViews();
        mHandler.sendEmptyMessageDelayed(1, 100);
    }

    private void initLayout() {
    }


}
