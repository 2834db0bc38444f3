package ru.quametix.armcassa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.kkm.Atol;
import ru.quametix.armcassa.kkm.ServerCh;
import ru.quametix.armcassa.kkm.Shtrih54;
import ru.quametix.armcassa.kkm.Zebra54;
import ru.quametix.armcassa.progclass.CsfType15LineType1;
import ru.quametix.armcassa.progclass.CsfType15LineType2;
import ru.quametix.armcassa.progclass.ErrorsClass;
import ru.quametix.armcassa.progclass.MSCoSstOstatkiType1Class;
import ru.quametix.armcassa.progclass.MSCoSstOstatkiType2Class;
import ru.quametix.armcassa.progclass.PayInfoClass;
import ru.quametix.armcassa.progclass.SelectedInfoClass;
import ru.quametix.armcassa.progclass.SettingsClass;
import ru.quametix.armcassa.progclass.XteCheckTypes;
import ru.quametix.armcassa.progclass.XteFormatClass;
import ru.quametix.armcassa.progclass.XteFormatLine1AddClass;
import ru.quametix.armcassa.progclass.XteOplataTypes;
import ru.quametix.armcassa.progclass.XteStatusCheka;
import ru.quametix.armcassa.progclass.XteTovarClass;
import ru.quametix.armcassa.ralmedex.RalmedexBeznal;
import ru.quametix.armcassa.reports.RepFpkTov;
import ru.quametix.armcassa.util.DateHelper;
import ru.quametix.armcassa.util.FileHelper;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.Ping;
import ru.quametix.armcassa.util.SharedPrefsHelper;
import ru.quametix.armcassa.util.UtilHelper;

/**
 * Окно продажи: чек из товаров справочника (SprTov) и ЕТК, оплата наличными или картой,
 * возврат, X- и Z-отчёты, внесение и выплата. Документ печатает драйвер ККМ по ModelKkm
 * (0 - без ККМ, 1 Штрих, 2 Атол, 3 Зебра, 4 сервер чеков; UseServCh=1 при заданной ККМ -
 * сервер чеков), закрытый документ пишется в журнал смены ArmCassaObmen/shift_N.csv.
 * Фискальная работа с ККМ идёт только через проверку регистрации checkLicenceGate().
 * Результат для FullScrMain (запрос 5): RESULT_OK, 106 после Z-отчёта (номер смены уже
 * увеличен), 107 потеряна связь BT с ККМ, 108 нужен вход кассира.
 */
public class Sale extends Activity {

    private static String infoMarkerText = "Info";
    private static String noteMarkerText = "NOTE!";
    private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
    private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);
    private static Logger LOG = LogbackConfig.configure(FileHelper.checkForLastDelimiterPath(FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath()), "armCassa", "1MB", "r.m.a.Sale");

    // коды запросов к окнам, открываемым из продажи
    static final int REQUEST_SPRTOV = 1;
    static final int REQUEST_BEZNAL = 2;
    static final int REQUEST_SCAN_ETK = 3;
    static final int REQUEST_VIEW_BN_CHECK = 4;

    // ответы окон безналичной оплаты (ArcusBeznal, AzurBeznal, RalmedexBeznal)
    static final String STR_BEZNAL_REZULT = "STR_BEZNAL_REZULT";
    static final String STR_BEZNAL_CHECK = "STR_BEZNAL_CHECK";
    static final String STR_PAY_INFO = "STR_PAY_INFO";
    static final int BEZNAL_OTVET_GOOD = 1000;
    static final int BEZNAL_OTVET_TIMEOUT = 1001;
    static final int BEZNAL_OTVET_LAST_DOC = 1003;
    static final int BEZNAL_OTVET_ERR = 1175;

    // операции окон безналичной оплаты
    static final int BEZNAL_OPER_OPLATA = 1;
    static final int BEZNAL_OPER_OTMENA = 2;
    static final int BEZNAL_OPER_VOZVRAT = 3;
    static final int BEZNAL_OPER_CLOSE_DAY = 4;

    static final int KKM_OTVET_WAIT = -123;               // сервер чеков ещё не ответил
    private static final int KKM_CONNECT_TIMEOUT = 30000; // мс на подключение к ККМ
    private static final int KKM_POLL_DELAY = 500;
    private static final int NET_DIAG_PERIOD = 60000;     // мс между опросами сетевых узлов (ExpNetDiagLog)
    private Timer timerNetDiag = null;

    private static final String RETURN_INFO_LAST_PAY = "lastPayInfo";

    // общее с приёмниками ConnectivityChangeReceiver и KeyPressChangeReceiver
    private static Handler mHandler = null;
    private Handler saleHandler;
    private static String kkmBtAddr = "";
    private static boolean kkmDisconnectRequested = false;
    private static boolean saleZebraConnected = false;
    private static boolean saleZebraDisConnected = false;
    private static boolean saleZebraNeedToDisconnect = false;

    // состав текущего чека
    final ArrayList<CheckSostav> arrTovar = new ArrayList<>();
    int typeCheck = XteCheckTypes.SALE;

    // параметры документа, который печатается сейчас
    int opTypeCheck = XteCheckTypes.SALE;
    int opTypeOplata = XteOplataTypes.NAL;
    double opSumNal = 0;
    double opSumBeznal = 0;
    double opSumDoc = 0;
    String opPayInfo = "";
    int opDocNum = 0;       // ZAPRCHFNBYNUM: номер документа в ФН
    String opText = "";     // TEXTDOC: строки текстового документа

    // операции ККМ в списке кнопки «Операции ККМ», по порядку arrSaleKkmOper
    static final int[] KKM_OPERATIONS = {XteCheckTypes.REPSOSTRASCH, XteCheckTypes.XOTDELREPORTS, XteCheckTypes.REPKASSIR,
            XteCheckTypes.SETDATETIME, XteCheckTypes.ZAPRKOLNEPDOC, XteCheckTypes.CORRCHPRIHOD, XteCheckTypes.CORRCHRASHOD,
            XteCheckTypes.ZAPRCHFNBYNUM};
    // данные ОФД: количество неотправленных документов (36) и дата первого из них (40)
    int ofdNepDocCount = 0;
    String ofdDateFirstNepDoc = "";
    // слип банка, который печатается на ККМ после чека
    String bnCheckToPrint = "";
    // комбинированная оплата: наличная часть, остаток - картой
    double kombSumNal = 0;

    // безналичная операция, ожидающая ответа
    int beznalKind = SettingsClass.BEZNAL_TERMINAL;
    int beznalOperation = BEZNAL_OPER_OPLATA;
    // одобренная банком оплата текущего чека, ещё не напечатанного на ККМ
    String bnPaidPayInfo = "";

    int modelKkm = SettingsClass.MODEL_NO_KKM;
    boolean kkmConnected = false;
    // документ отдан драйверу ККМ, ответа ещё нет
    private boolean kkmPrinting = false;
    private long kkmConnectBegin = 0;

    private Map<String, String> etkParams = new HashMap<>();
    private SharedPreferences mSetReturnInfo;
    private String etkNumFromScan = "";
    private String etkSumEntered = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale);
        LOG.debug(noteMarker, "getLogger Sale OK");

        mSetReturnInfo = getSharedPreferences(SettingsClass.APP_PREF_RETURN_INFO, Context.MODE_PRIVATE);
        readEtkParams();

        // кассир чека - вошедший в программу
        FullScrMain.checkInfo.nomerKassira = String.valueOf(FullScrMain.globalParams.numKassira);
        FullScrMain.checkInfo.nameKassira = FullScrMain.globalParams.nameKassira;
        FullScrMain.saveCheckInfo(0);

        saleHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // ответ драйвера после закрытия окна не показывается
                if (isDestroyed()) {
                    return;
                }
                switch (msg.what) {
                    case SettingsClass.MSG_initSaleKkm:
                        connectKkm();
                        break;
                    case SettingsClass.MSG_checkKkmConnection:
                        checkKkmConnection();
                        break;
                    case SettingsClass.MSG_printCheck:
                        onKkmOtvet(msg.arg1);
                        break;
                    case SettingsClass.MSG_makeOplataAfterBn:
                        makeOplataAfterBn();
                        break;
                    case SettingsClass.MSG_showDialogOfdData:
                        showOfdDataDialog();
                        break;
                    case SettingsClass.MSG_showMsgErrKkmCode:
                        showErrKkm(msg.arg1);
                        break;
                    case SettingsClass.MSG_showMsgDisconnecting:
                        disconnectKkm();
                        break;
                    case SettingsClass.MSG_makeBtOff:
                        closeSaleOnBtOff();
                        break;
                    case SettingsClass.MSG_closeSale:
                        closeSale(RESULT_OK);
                        break;
                    case SettingsClass.MSG_closeSaleOnZRep:
                        closeSale(FullScrMain.SALE_OTVET_Z_REP);
                        break;
                    case SettingsClass.MSG_closeSaleOnCassir:
                        closeSale(FullScrMain.SALE_OTVET_NEED_CASSIR);
                        break;
                    case SettingsClass.MSG_startTimerNetDiag:
                        startTimerNetDiag();
                        break;
                }
            }
        };
        mHandler = saleHandler;

        modelKkm = getKkmModelForWork();
        // адрес Bluetooth - только у ККМ, подключаемых по Bluetooth (Штрих, Атол, Зебра)
        kkmBtAddr = ((modelKkm == SettingsClass.MODEL_SHTRIH) || (modelKkm == SettingsClass.MODEL_ATOL)
                || (modelKkm == SettingsClass.MODEL_ZEBRA))
                ? UtilHelper.getStringValueOnKeyWithMapCheck(FullScrMain.progParams, SettingsClass.Zebra_BT_Addr, "") : "";
        saleZebraNeedToDisconnect = false;
        saleZebraConnected = false;
        saleZebraDisConnected = false;

        findViewById(R.id.butOplataQr).setVisibility(isRalmedexAllowed() ? View.VISIBLE : View.GONE);
        findViewById(R.id.butEtk).setVisibility(isEtkEnabled() ? View.VISIBLE : View.GONE);
        findViewById(R.id.butKkmOper).setVisibility((modelKkm != SettingsClass.MODEL_NO_KKM) ? View.VISIBLE : View.GONE);

        FullScrMain.saveInfoToLogFile(11, "Sale opened, ModelKkm = " + modelKkm);
        if (UtilHelper.getBoolValueOnKeyWithMapCheck(FullScrMain.progParams, SettingsClass.ExpNetDiagLog, false)) {
            saleHandler.sendEmptyMessage(SettingsClass.MSG_startTimerNetDiag);
        }
        showCheck();

        if (modelKkm != SettingsClass.MODEL_NO_KKM) {
            // до подключения к ККМ - проверка регистрации
            if (checkLicenceGate()) {
                saleHandler.sendEmptyMessage(SettingsClass.MSG_initSaleKkm);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // после нажатия Home связь с ККМ разрывается; по возвращении - подключаемся снова
        if (saleZebraNeedToDisconnect) {
            saleZebraNeedToDisconnect = false;
            if ((modelKkm != SettingsClass.MODEL_NO_KKM) && !kkmConnected && checkLicenceGate()) {
                saleHandler.sendEmptyMessage(SettingsClass.MSG_initSaleKkm);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        saleHandler.removeCallbacksAndMessages(null);
        if (timerNetDiag != null) {
            timerNetDiag.cancel();
        }
        // обработчик общий с приёмниками; другое окно продажи уже могло поставить свой
        if (mHandler == saleHandler) {
            mHandler = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (arrTovar.isEmpty()) {
            closeSale(RESULT_OK);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);
        builder.setTitle(getResources().getString(R.string.msgQuestion));
        builder.setMessage(getResources().getString(R.string.msgSaleExitWithTov));
        builder.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeSale(RESULT_OK);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.msgNo), null);
        builder.show();
    }

    // ---------------------------------------------------------------------------
    // Кнопки окна (android:onClick="btnSaleButton")
    public void btnSaleButton(View v) {
        if (kkmPrinting) {
            LOG.debug(infoMarker, "btnSaleButton ignored: document is printing");
            return;
        }
        // чек оплачен картой, но не напечатан: менять его нельзя, только допечатать
        if (!bnPaidPayInfo.isEmpty() && ((v.getId() == R.id.butAddTov) || (v.getId() == R.id.butReturn)
                || (v.getId() == R.id.butOplataNal) || (v.getId() == R.id.butOplataKomb) || (v.getId() == R.id.butEtk))) {
            showMessage(getResources().getString(R.string.msgSaleBnPaid), 1);
            return;
        }
        switch (v.getId()) {
            case R.id.butAddTov:
                startSprTov();
                break;
            case R.id.butReturn:
                if (!arrTovar.isEmpty()) {
                    showMessage(getResources().getString(R.string.msgSaleCheckNotEmpty), 1);
                    break;
                }
                typeCheck = (typeCheck == XteCheckTypes.SALE) ? XteCheckTypes.RETURN : XteCheckTypes.SALE;
                showCheck();
                break;
            case R.id.butOplataNal:
                showOplataNalDialog();
                break;
            case R.id.butOplataBeznal:
            case R.id.butOplataQr:
                // весь чек - картой; после одобренной оплаты - только допечатка чека
                if (bnPaidPayInfo.isEmpty()) {
                    kombSumNal = 0;
                }
                makeOplataBeznal((v.getId() == R.id.butOplataQr) ? SettingsClass.BEZNAL_RALMEDEX : getBeznalKindForCard());
                break;
            case R.id.butOplataKomb:
                showOplataKombDialog();
                break;
            case R.id.butKkmOper:
                showKkmOperDialog();
                break;
            case R.id.butEtk:
                showEtkDialog();
                break;
            case R.id.butXReport:
                prepareOperation(XteCheckTypes.XREPORT, XteOplataTypes.NAL, 0, 0, 0, "");
                makeFiscalOperation();
                break;
            case R.id.butZReport:
                showZReportDialog();
                break;
            case R.id.butVnesenie:
                showCashDocDialog(XteCheckTypes.PRIHORDER, SettingsClass.getTypeChNameOnNum(XteCheckTypes.PRIHORDER));
                break;
            case R.id.butVyplata:
                showCashDocDialog(XteCheckTypes.RASHORDER, SettingsClass.getTypeChNameOnNum(XteCheckTypes.RASHORDER));
                break;
            case R.id.butBankDay:
                showBankDayDialog();
                break;
            case R.id.butBnChecks:
                showBnChecks();
                break;
            case R.id.butChangeCassir:
                saleHandler.sendEmptyMessage(SettingsClass.MSG_closeSaleOnCassir);
                break;
            case R.id.butCloseSale:
                onBackPressed();
                break;
        }
    }

    // ---------------------------------------------------------------------------
    // Товары

    private void startSprTov() {
        Intent intent = new Intent(this, SprTov.class);
        intent.putExtra(SettingsClass.SPRTOV_TYPE_OTBOR_EXTRA, 0);
        intent.putExtra(SettingsClass.SPRTOV_TOV_OTDEL, getDefPodr());
        intent.putExtra(SettingsClass.SPRTOV_TOV_PRICE, "");
        startActivityForResult(intent, REQUEST_SPRTOV);
    }

    /**
     * Строка справочника sprTov (выбранная в SprTov) разбирается по ImpFormat: 1 - 14 полей,
     * 2 - 20 полей. Товар добавляется в чек с количеством 1.
     */
    boolean addTovarFromSprLine(String strLine) {
        if ((strLine == null) || strLine.isEmpty()) {
            return false;
        }
        String line = UtilHelper.removeUTF8BOM(strLine);
        SelectedInfoClass sic = new SelectedInfoClass();
        sic.selOtdel = getDefPodr();
        CheckSostav cs = new CheckSostav();
        int impFormat = UtilHelper.getIntValueOnKeyWithMapCheck(FullScrMain.progParams, SettingsClass.ImpFormat, 0);
        switch (impFormat) {
            case SettingsClass.FORMAT_SPR_TOV_MSCO_TYPE1: {
                MSCoSstOstatkiType1Class tov = new MSCoSstOstatkiType1Class();
                tov.getMSCoSstOstatkiParams(line);
                cs.updateTovarInfoOnMSCoSst1(tov, sic, FullScrMain.dopParams);
                break;
            }
            case SettingsClass.FORMAT_SPR_TOV_MSCO_TYPE2: {
                MSCoSstOstatkiType2Class tov = new MSCoSstOstatkiType2Class();
                tov.getMSCoSstOstatkiParams(line);
                cs.updateTovarInfoOnMSCoSst2(tov, sic, FullScrMain.dopParams);
                break;
            }
            default:
                showMessage(getResources().getString(R.string.msgImpFormatNotDef), 1);
                return false;
        }
        if (cs.pluTov <= 0) {
            showMessage(getResources().getString(R.string.msgSaleTovNotParsed), 1);
            return false;
        }
        cs.kolvoTov = 1;
        cs.sumTov = UtilHelper.rRoundTo(cs.realPriceSTov * cs.kolvoTov, 2);
        setKkmDefaultsToTovar(cs);
        arrTovar.add(cs);
        LOG.debug(infoMarker, "addTovar plu = " + cs.pluTov + " price = " + cs.realPriceSTov);
        showCheck();
        return true;
    }

    private void setKkmDefaultsToTovar(CheckSostav cs) {
        cs.predmRasch = UtilHelper.getIntValueOnKeyWithMapCheck(FullScrMain.kkmParams, "PredmRaschDef", 0) + 1;
        cs.sposobRasch = UtilHelper.getIntValueOnKeyWithMapCheck(FullScrMain.kkmParams, "SposobRaschDef", 3) + 1;
    }

    /**
     * Количество товара; 0 убирает строку из чека.
     */
    void setKolvoTovar(int index, double kolvo) {
        if ((index < 0) || (index >= arrTovar.size())) {
            return;
        }
        if (kolvo <= 0.0005) {
            arrTovar.remove(index);
        } else {
            CheckSostav cs = arrTovar.get(index);
            cs.kolvoTov = UtilHelper.rRoundTo(kolvo, 3);
            cs.sumTov = UtilHelper.rRoundTo(cs.realPriceSTov * cs.kolvoTov, 2);
        }
        showCheck();
    }

    private void showKolvoDialog(final int index) {
        if (kkmPrinting) {
            return;
        }
        if (!bnPaidPayInfo.isEmpty()) {
            showMessage(getResources().getString(R.string.msgSaleBnPaid), 1);
            return;
        }
        CheckSostav cs = arrTovar.get(index);
        showInputDialog(cs.cassaNameTov + "\n" + getResources().getString(R.string.strSaleKolvo),
                formatKolvo(cs.kolvoTov), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                new InputListener() {
                    @Override
                    public void onInput(String value) {
                        double kolvo = UtilHelper.getDoubleValueOnStringWithDef(UtilHelper.makeDelimiterTochka(value), -1, "kolvo");
                        if (kolvo < 0) {
                            showMessage(getResources().getString(R.string.msgSaleBadValue), 1);
                            return;
                        }
                        setKolvoTovar(index, kolvo);
                    }
                });
    }

    double getItogCheka() {
        double itog = 0;
        for (CheckSostav cs : arrTovar) {
            itog += cs.sumTov;
        }
        return UtilHelper.rRoundTo(itog, 2);
    }

    /**
     * Строки чека, итог, тип чека и сведения о смене на экране.
     */
    void showCheck() {
        LinearLayout linLay = (LinearLayout) findViewById(R.id.LinLaySaleLines);
        linLay.removeAllViews();
        int[] colors = {getResources().getColor(R.color.ash_gray), getResources().getColor(R.color.light_gray)};
        for (int i = 0; i < arrTovar.size(); i++) {
            CheckSostav cs = arrTovar.get(i);
            TextView tv = new TextView(this);
            tv.setText(String.valueOf(i + 1) + ". " + cs.cassaNameTov + "\n"
                    + formatKolvo(cs.kolvoTov) + " x " + fmtSum(cs.realPriceSTov) + " = " + fmtSum(cs.sumTov));
            tv.setBackgroundColor(colors[i % 2]);
            tv.setTextColor(getResources().getColor(R.color.dark_blue));
            tv.setPadding(8, 8, 8, 8);
            final int index = i;
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showKolvoDialog(index);
                }
            });
            linLay.addView(tv);
        }
        ((TextView) findViewById(R.id.tViewItogo)).setText(getResources().getString(R.string.strSaleItogo) + " " + fmtSum(getItogCheka()));
        ((TextView) findViewById(R.id.tViewTypeCheck)).setText(SettingsClass.getTypeChNameOnNum(typeCheck));
        ((Button) findViewById(R.id.butReturn)).setText(typeCheck == XteCheckTypes.SALE
                ? SettingsClass.getTypeChNameOnNum(XteCheckTypes.RETURN) : SettingsClass.getTypeChNameOnNum(XteCheckTypes.SALE));
        ((TextView) findViewById(R.id.tViewSaleInfo)).setText(getResources().getString(R.string.strShift) + " "
                + FullScrMain.globalParams.smenaNum + "  " + getResources().getString(R.string.strCheckNo) + " "
                + FullScrMain.globalParams.numCheck + "  " + FullScrMain.globalParams.nameKassira);
    }

    // ---------------------------------------------------------------------------
    // Оплата наличными, внесение, выплата, отчёты

    private void showOplataNalDialog() {
        if (arrTovar.isEmpty()) {
            showMessage(getResources().getString(R.string.msgSaleCheckEmpty), 1);
            return;
        }
        final double itog = getItogCheka();
        showInputDialog(getResources().getString(R.string.strSaleItogo) + " " + fmtSum(itog) + "\n"
                        + getResources().getString(R.string.strSaleSumNal), fmtSum(itog),
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, new InputListener() {
                    @Override
                    public void onInput(String value) {
                        double sumNal = UtilHelper.getDoubleValueOnStringWithDef(UtilHelper.makeDelimiterTochka(value), -1, "sumNal");
                        makeOplataNal(sumNal);
                    }
                });
    }

    /**
     * Оплата чека наличными: принятая сумма не меньше итога, сдача показывается после печати.
     */
    void makeOplataNal(double sumNal) {
        if (arrTovar.isEmpty()) {
            showMessage(getResources().getString(R.string.msgSaleCheckEmpty), 1);
            return;
        }
        double itog = getItogCheka();
        if (sumNal < itog - 0.001) {
            showMessage(getResources().getString(R.string.msgSaleSumLess), 1);
            return;
        }
        // при возврате выдаётся ровно сумма чека
        if (typeCheck == XteCheckTypes.RETURN) {
            sumNal = itog;
        }
        prepareOperation(typeCheck, XteOplataTypes.NAL, UtilHelper.rRoundTo(sumNal, 2), 0, itog, "");
        makeFiscalOperation();
    }

    // документ на сумму, которую вводит кассир: внесение, выплата, чеки коррекции
    private void showCashDocDialog(final int type, String name) {
        showInputDialog(name + "\n" + getResources().getString(R.string.strTovSum), "",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, new InputListener() {
                    @Override
                    public void onInput(String value) {
                        double sum = UtilHelper.getDoubleValueOnStringWithDef(UtilHelper.makeDelimiterTochka(value), 0, "sumDoc");
                        if (sum < 0.01) {
                            showMessage(getResources().getString(R.string.msgSaleBadValue), 1);
                            return;
                        }
                        prepareOperation(type, XteOplataTypes.NAL, UtilHelper.rRoundTo(sum, 2), 0, UtilHelper.rRoundTo(sum, 2), "");
                        makeFiscalOperation();
                    }
                });
    }

    private void showZReportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);
        builder.setTitle(getResources().getString(R.string.msgQuestion));
        builder.setMessage(getResources().getString(R.string.msgSaleZQuestion));
        builder.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prepareOperation(XteCheckTypes.ZREPORT, XteOplataTypes.NAL, 0, 0, 0, "");
                makeFiscalOperation();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.msgNo), null);
        builder.show();
    }

    private void showOplataKombDialog() {
        if (arrTovar.isEmpty()) {
            showMessage(getResources().getString(R.string.msgSaleCheckEmpty), 1);
            return;
        }
        showInputDialog(getResources().getString(R.string.kombPayment) + "\n" + getResources().getString(R.string.strSaleItogo) + " "
                        + fmtSum(getItogCheka()) + "\n" + getResources().getString(R.string.strSaleSumNal), "",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, new InputListener() {
                    @Override
                    public void onInput(String value) {
                        makeOplataKomb(UtilHelper.getDoubleValueOnStringWithDef(UtilHelper.makeDelimiterTochka(value), 0, "sumNal"));
                    }
                });
    }

    /**
     * Комбинированная оплата: часть наличными (меньше итога), остаток картой; чек печатается
     * один раз с обеими суммами (XteOplataTypes.KOMB_OPL) после одобрения банком.
     */
    void makeOplataKomb(double sumNal) {
        if ((sumNal < 0.01) || (sumNal > getItogCheka() - 0.01)) {
            showMessage(getResources().getString(R.string.msgSaleBadValue), 1);
            return;
        }
        kombSumNal = UtilHelper.rRoundTo(sumNal, 2);
        makeOplataBeznal(getBeznalKindForCard());
    }

    private void showKkmOperDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);
        builder.setTitle(getResources().getString(R.string.lblSaleKkmOper));
        builder.setItems(R.array.arrSaleKkmOper, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startKkmOperation(KKM_OPERATIONS[which], getResources().getStringArray(R.array.arrSaleKkmOper)[which]);
            }
        });
        builder.show();
    }

    /**
     * Операция ККМ из списка: коррекция - с суммой, документ ФН - с номером, которые вводит
     * кассир; остальные - сразу. Данные ОФД: 36, затем 40 (onKkmPrintResult).
     */
    void startKkmOperation(final int type, String name) {
        if ((type == XteCheckTypes.CORRCHPRIHOD) || (type == XteCheckTypes.CORRCHRASHOD)) {
            showCashDocDialog(type, name);
            return;
        }
        if (type == XteCheckTypes.ZAPRCHFNBYNUM) {
            showInputDialog(name + "\n" + getResources().getString(R.string.strSaleFnDocNum), "", InputType.TYPE_CLASS_NUMBER, new InputListener() {
                @Override
                public void onInput(String value) {
                    int num = UtilHelper.getIntValueOnStringWithDef(value, 0, "fnDocNum");
                    if (num <= 0) {
                        showMessage(getResources().getString(R.string.msgSaleBadValue), 1);
                        return;
                    }
                    prepareOperation(type, XteOplataTypes.NAL, 0, 0, 0, "");
                    opDocNum = num;
                    makeFiscalOperation();
                }
            });
            return;
        }
        prepareOperation(type, XteOplataTypes.NAL, 0, 0, 0, "");
        makeFiscalOperation();
    }

    /**
     * Параметры документа, который будет напечатан: тип, вид оплаты, наличные (принятые),
     * безнал, сумма документа (итог чека или сумма внесения/выплаты), ответ банка (PayInfo).
     */
    void prepareOperation(int type, int typeOplata, double sumNal, double sumBeznal, double sumDoc, String payInfo) {
        opTypeCheck = type;
        opTypeOplata = typeOplata;
        opSumNal = sumNal;
        opSumBeznal = sumBeznal;
        opSumDoc = sumDoc;
        opPayInfo = (payInfo == null) ? "" : payInfo;
    }

    // ---------------------------------------------------------------------------
    // Проверка регистрации и фискальная работа

    /**
     * Драйвер ККМ по настройкам: ModelKkm 0..4. UseServCh=1 при заданной ККМ ведёт печать
     * через сервер чеков; без ККМ (ModelKkm 0) не печатает никто.
     */
    static int getKkmModelForWork() {
        int model = FullScrMain.getModelKkm();
        if ((model != SettingsClass.MODEL_NO_KKM)
                && (UtilHelper.getIntValueOnKeyWithMapCheck(FullScrMain.dopParams, SettingsClass.UseServCh, 0) == 1)) {
            model = SettingsClass.MODEL_SERVER_CH;
        }
        return model;
    }

    /**
     * Проверка регистрации перед фискальной работой. Без ККМ работа разрешена; с ККМ решает
     * FullScrMain.checkRegInfo(), и при отказе работа не начинается.
     */
    boolean checkLicenceGate() {
        if (modelKkm == SettingsClass.MODEL_NO_KKM) {
            return true;
        }
        if (FullScrMain.checkRegInfo()) {
            return true;
        }
        FullScrMain.saveInfoToLogFile(17, "fiscal work refused: registration not confirmed");
        showMessage(getResources().getString(R.string.msgSaleRegNotConfirmed), 0);
        return false;
    }

    /**
     * Вход в фискальную работу для подготовленного документа (prepareOperation).
     */
    void makeFiscalOperation() {
        if (!checkLicenceGate()) {
            return;
        }
        runFiscalOperation();
    }

    /**
     * За проверкой регистрации: строит список XTE и отдаёт его драйверу ККМ (в отдельном потоке,
     * ответ - MSG_printCheck); без ККМ документ сразу считается напечатанным.
     */
    void runFiscalOperation() {
        if (kkmPrinting) {
            LOG.debug(infoMarker, "runFiscalOperation ignored: document is printing");
            return;
        }
        final ArrayList<String> xteList = buildXteList(opTypeCheck);
        FullScrMain.checkInfo.nameCsf = UtilHelper.getNameCsf(
                UtilHelper.getStringValueOnKeyWithMapCheck(FullScrMain.progParams, SettingsClass.CassaNum, "1"),
                String.valueOf(FullScrMain.globalParams.numCheck), DateHelper.getDateStringOnType(3));
        updateCheckInfo(XteStatusCheka.Status_REGISTRATION);

        if (modelKkm == SettingsClass.MODEL_NO_KKM) {
            onKkmPrintResult(ErrorsClass.NoProblem);
            return;
        }
        if (!kkmConnected) {
            showErrKkm(ErrorsClass.NoKassaConnect);
            saleHandler.sendEmptyMessage(SettingsClass.MSG_initSaleKkm);
            return;
        }
        kkmPrinting = true;
        FullScrMain.globalParams.checkIsPrinting = true;
        FullScrMain.saveGlobalParams(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = printXteOnKkm(xteList);
                Handler h = saleHandler;
                if (h != null) {
                    h.obtainMessage(SettingsClass.MSG_printCheck, code, 0).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Список строк документа для драйвера: [0] - шапка XTE + "$@$" + дополнительная строка,
     * далее строки товаров (XteTovarClass).
     */
    ArrayList<String> buildXteList(int type) {
        ArrayList<String> xteList = new ArrayList<>();
        boolean isCheck = (type == XteCheckTypes.SALE) || (type == XteCheckTypes.RETURN);
        double itog = isCheck ? getItogCheka() : opSumDoc;
        String dtNow = DateHelper.getDateStringOnType(0);

        PayInfoClass pic = new PayInfoClass();
        pic.getPayInfoParamsFromLine(opPayInfo);

        // наличные: при оплате картой - 0, в комбинированной - наличная часть
        double sumNal = (opTypeOplata == XteOplataTypes.BEZNAL) ? 0 : (isCheck ? opSumNal : opSumDoc);
        XteFormatClass xte = new XteFormatClass();
        xte.p1TypeCheck = String.valueOf(type);
        xte.p2TypeOplata = String.valueOf(opTypeOplata);
        xte.p5SumOplata = fmtSum(sumNal + opSumBeznal);
        xte.p6NomerCassira = FullScrMain.checkInfo.nomerKassira;
        xte.p7NameCassira = FullScrMain.checkInfo.nameKassira;
        xte.p9NumCreditCard = pic.numCard;
        // документ ФН запрашивается по номеру, который ввёл кассир
        xte.p10NumCheka = String.valueOf((type == XteCheckTypes.ZAPRCHFNBYNUM) ? opDocNum : FullScrMain.globalParams.numCheck);
        xte.p11ItogCheka = fmtSum(itog);
        // новые дата и время ККМ - часы устройства
        xte.p12NameDisCard = (type == XteCheckTypes.SETDATETIME) ? dtNow : "";
        xte.p14SumBeznal = fmtSum(opSumBeznal);
        xte.p16SumNal = fmtSum(sumNal);
        xte.p19CodeOperator = FullScrMain.checkInfo.nomerKassira;
        xte.p21NumSmena = String.valueOf(FullScrMain.globalParams.smenaNum);
        xte.p30SnoTaxType = String.valueOf(UtilHelper.getIntValueOnKeyWithMapCheck(FullScrMain.kkmParams, "SnoKkmDef", 0));
        xte.p31PriznakAgenta1057 = String.valueOf(getPriznakAgentaCheka());

        XteFormatLine1AddClass xteAdd = new XteFormatLine1AddClass();
        xteAdd.p1NumMag = UtilHelper.getStringValueOnKeyWithMapCheck(FullScrMain.progParams, SettingsClass.MagNum, "1");
        xteAdd.p2NumCassa = UtilHelper.getStringValueOnKeyWithMapCheck(FullScrMain.progParams, SettingsClass.CassaNum, "1");
        xteAdd.p3NumShift = String.valueOf(FullScrMain.globalParams.smenaNum);
        xteAdd.p4NumCheka = String.valueOf(FullScrMain.globalParams.numCheck);
        xteAdd.p5IdCashHead = String.valueOf(FullScrMain.globalParams.iCashHeadNum);
        xteAdd.p6SummTov = fmtSum(itog);
        xteAdd.p7SummKOplate = fmtSum(itog);
        xteAdd.p8SummSkTotal = fmtSum(0);
        xteAdd.p14KolPos = String.valueOf(isCheck ? arrTovar.size() : 0);
        xteAdd.p15QuantPos = formatKolvo(isCheck ? getKolvoAll() : 0);
        xteAdd.p16StatusCheka = String.valueOf(XteStatusCheka.Status_REGISTRATION);
        xteAdd.p17DateTimeOfCheka = dtNow;
        xteAdd.p20Sdacha = fmtSum(getSdacha());
        xteAdd.p25SumBeznal = fmtSum(opSumBeznal);
        xteAdd.p31FioCassira = FullScrMain.checkInfo.nameKassira;
        xteAdd.p35VerProg = UtilHelper.getVersionNameOfDevice(getApplicationContext());
        xteList.add(xte.getStrLineFromAllParams() + "$@$" + xteAdd.getStrLineAddFromAllParams());

        if (isCheck) {
            for (CheckSostav cs : arrTovar) {
                xteList.add(getXteTovar(cs).getStrLineFromAllParams());
            }
        }
        if (type == XteCheckTypes.TEXTDOC) {
            for (String s : opText.split("\n")) {
                xteList.add(s);
            }
        }
        return xteList;
    }

    private XteTovarClass getXteTovar(CheckSostav cs) {
        XteTovarClass t = new XteTovarClass();
        t.p1TovName = cs.nameTov;
        t.p2TovKolvo = formatKolvo(cs.kolvoTov);
        t.p3TovPrice = fmtSum(cs.priceTov);
        t.p4TovPodr = String.valueOf(cs.otdelTov);
        t.p5TovSkidkaPr = fmtSum(0);
        t.p6TovSkidkaRub = fmtSum(0);
        t.p7TovPlu = String.valueOf(cs.pluTov);
        t.p8TovBarcode = cs.bcdTov;
        t.p9CodeNG = String.valueOf(cs.codeNGTov);
        t.p10RealPriceS = fmtSum(cs.realPriceSTov);
        t.p21PriznVesTov = cs.isXY ? "1" : "0";
        t.p22PredmRasch = String.valueOf(cs.predmRasch);
        t.p23SposobRasch = String.valueOf(cs.sposobRasch);
        t.p25InnPostav1226 = cs.innPostav1226;
        t.p26NaimPostav1225 = cs.naimPostav1225;
        t.p27TelPostav1171 = cs.telPostav1171;
        t.p28PriznakAgentaPoPredmRasch = String.valueOf(cs.priznakAgenta);
        t.p29_1044_PayingAgentOperation = cs.ffd_1044_PayingAgentOperation;
        t.p30_1073_PayingAgentPhone = cs.ffd_1073_PayingAgentPhone;
        t.p31_1074_ReceivePaymentsOperatorPhone = cs.ffd_1074_ReceivePaymentsOperatorPhone;
        t.p32_1075_MoneyTransferOperatorPhone = cs.ffd_1075_MoneyTransferOperatorPhone;
        t.p33_1026_MoneyTransferOperatorName = cs.ffd_1026_MoneyTransferOperatorName;
        t.p34_1005_MoneyTransferOperatorAddress = cs.ffd_1005_MoneyTransferOperatorAddress;
        t.p35_1016_MoneyTransferOperatorINN = cs.ffd_1016_MoneyTransferOperatorINN;
        if (cs.priznakAgenta > 0) {
            t.prepareAgentInfo();
        }
        t.p36_groupTov = cs.groupTov;
        t.p37_edIzm = cs.edIzm;
        t.p38_cassaNameTov = cs.cassaNameTov;
        return t;
    }

    private int getPriznakAgentaCheka() {
        for (CheckSostav cs : arrTovar) {
            if (cs.priznakAgenta > 0) {
                return cs.priznakAgenta;
            }
        }
        return UtilHelper.getIntValueOnKeyWithMapCheck(FullScrMain.kkmParams, "PrAgentaKkmDef", 0);
    }

    /**
     * За проверкой регистрации: печать списка XTE драйвером по ModelKkm. Возвращает код
     * драйвера (0 - успешно, -125 - отмена); сервер чеков отвечает позже (-123).
     */
    int printXteOnKkm(ArrayList<String> xteList) {
        LOG.debug(infoMarker, "printXteOnKkm model = " + modelKkm + " type = " + opTypeCheck);
        try {
            switch (modelKkm) {
                case SettingsClass.MODEL_SHTRIH: {
                    Shtrih54 sh = Shtrih54.getInstance();
                    sh.set_needAutoOtmena(false);
                    return sh.printCheck(xteList);
                }
                case SettingsClass.MODEL_ATOL: {
                    Atol atol = Atol.getInstance();
                    atol.set_needAutoOtmena(false);
                    return atol.printCheck(xteList);
                }
                case SettingsClass.MODEL_ZEBRA: {
                    Zebra54 zebra = Zebra54.getInstance();
                    zebra.set_needAutoOtmena(false);
                    return zebra.printCheck(xteList, FullScrMain.kkmParams, FullScrMain.globalParams);
                }
                case SettingsClass.MODEL_SERVER_CH:
                    return ServerCh.getInstance().printCheck(xteList);
                default:
                    return ErrorsClass.NoProblem;
            }
        } catch (Exception e) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            LOG.debug(infoMarker, "printXteOnKkm exception");
            return ErrorsClass.DriverKkmErr;
        }
    }

    // ответ потока печати; сервер чеков опрашивается, пока не ответит
    private void onKkmOtvet(int code) {
        if ((code == KKM_OTVET_WAIT) && (modelKkm == SettingsClass.MODEL_SERVER_CH)) {
            int otvet = ServerCh.getInstance().get_iRezultOtvet();
            if (otvet == KKM_OTVET_WAIT) {
                saleHandler.sendMessageDelayed(saleHandler.obtainMessage(SettingsClass.MSG_printCheck, KKM_OTVET_WAIT, 0), KKM_POLL_DELAY);
                return;
            }
            code = otvet;
        }
        onKkmPrintResult(code);
    }

    /**
     * За проверкой регистрации: итог печати документа. 0 - документ закрыт: данные ККМ,
     * счётчики смены, журнал, отчёт ФПК; после Z-отчёта смена переходит на следующую и окно
     * закрывается с 106. Иначе показывается текст ошибки ККМ, чек остаётся открытым.
     */
    void onKkmPrintResult(int code) {
        kkmPrinting = false;
        FullScrMain.globalParams.checkIsPrinting = false;
        LOG.debug(infoMarker, "onKkmPrintResult code = " + code);
        if (code != ErrorsClass.NoProblem) {
            FullScrMain.globalParams.numErrChCount++;
            FullScrMain.saveGlobalParams(1);
            FullScrMain.saveInfoToLogFile(16, "KKM error " + code + " type " + opTypeCheck);
            updateCheckInfo(code == ErrorsClass.OtmenaDetected ? XteStatusCheka.Status_OTMENA : XteStatusCheka.Status_REGISTRATION);
            showErrKkm(code);
            return;
        }
        readKkmValues();
        switch (opTypeCheck) {
            case XteCheckTypes.ZAPRKOLNEPDOC:
                // затем дата первого неотправленного документа, обе - одним сообщением
                prepareOperation(XteCheckTypes.ZAPRDATEFIRSTNEPDOC, XteOplataTypes.NAL, 0, 0, 0, "");
                runFiscalOperation();
                return;
            case XteCheckTypes.ZAPRDATEFIRSTNEPDOC:
                saleHandler.sendEmptyMessage(SettingsClass.MSG_showDialogOfdData);
                return;
            case XteCheckTypes.TEXTDOC:
            case XteCheckTypes.SETDATETIME:
            case XteCheckTypes.ZAPRCHFNBYNUM:
                // не документы смены: в журнал не пишутся
                FullScrMain.saveGlobalParams(1);
                showMessage(getResources().getString(R.string.msgSaleKkmOperDone), 2);
                return;
            default:
                break;
        }
        closeDocument();
        // слип банка - на ККМ текстовым документом после чека
        if (!bnCheckToPrint.isEmpty()) {
            printBnCheckOnKkm();
        }
    }

    private void showOfdDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);
        builder.setTitle(getResources().getStringArray(R.array.arrSaleKkmOper)[4]);
        builder.setMessage(getResources().getString(R.string.msgSaleOfdData, ofdNepDocCount, ofdDateFirstNepDoc));
        builder.setPositiveButton(getResources().getString(R.string.msgYes), null);
        builder.show();
    }

    // значения ККМ после печати документа
    private void readKkmValues() {
        switch (modelKkm) {
            case SettingsClass.MODEL_SHTRIH: {
                Shtrih54 sh = Shtrih54.getInstance();
                setKkmValues(sh.get_Shtrih54ShiftNumber(), sh.get_Shtrih54CheckNumber(), sh.get_Shtrih54SumChKkmInKop(),
                        sh.get_Shtrih54fz54docnumber(), sh.get_Shtrih54fz54dateFirstDoc(), sh.get_modelNameKkm(), sh.get_serialNumKkm());
                break;
            }
            case SettingsClass.MODEL_ATOL: {
                Atol atol = Atol.getInstance();
                setKkmValues(atol.get_Atol54ShiftNumber(), atol.get_Atol54CheckNumber(), atol.get_Atol54SumChKkmInKop(),
                        atol.get_Atol54fz54docnumber(), atol.get_Atol54fz54dateFirstDoc(), atol.get_modelNameKkm(), atol.get_serialNumKkm());
                break;
            }
            case SettingsClass.MODEL_ZEBRA: {
                Zebra54 zebra = Zebra54.getInstance();
                setKkmValues(zebra.get_Zebra54ShiftNumber(), zebra.get_Zebra54CheckNumber(), zebra.get_Zebra54SumChKkmInKop(),
                        zebra.get_Zebra54fz54docnumber(), zebra.get_Zebra54fz54dateFirstDoc(), zebra.get_modelNameKkm(), zebra.get_serialNumKkm());
                break;
            }
            case SettingsClass.MODEL_SERVER_CH: {
                ServerCh servCh = ServerCh.getInstance();
                setKkmValues(servCh.get_ShiftNumber(), servCh.get_CheckNumber(), servCh.get_SumChKkmInKop(),
                        servCh.get_fz54docnumber(), servCh.get_dateFirstDoc(), servCh.get_modelNameKkm(), servCh.get_serialNumKkm());
                break;
            }
            default:
                break;
        }
    }

    private String kkmModelAndNum = "";

    private void setKkmValues(int shiftNum, int chNum, long sumInKop, int fdNum, String dateFirstDoc, String modelName, String serial) {
        // запросы данных ОФД: номер ФД драйвер отдаёт количеством неотправленных документов
        if (opTypeCheck == XteCheckTypes.ZAPRKOLNEPDOC) {
            ofdNepDocCount = fdNum;
            return;
        }
        if (opTypeCheck == XteCheckTypes.ZAPRDATEFIRSTNEPDOC) {
            ofdDateFirstNepDoc = dateFirstDoc;
            return;
        }
        FullScrMain.globalParams.cassaShiftNum = shiftNum;
        FullScrMain.globalParams.cassaChNum = chNum;
        FullScrMain.globalParams.sumChKkmInKop = sumInKop;
        FullScrMain.globalParams.fdNumFromFn = fdNum;
        FullScrMain.globalParams.fZ54docnumberOnStatus = fdNum;
        kkmModelAndNum = (modelName + " " + serial).trim();
    }

    /**
     * Документ напечатан: счётчики и суммы смены, журнал, очистка чека.
     */
    private void closeDocument() {
        int type = opTypeCheck;
        double itog = ((type == XteCheckTypes.SALE) || (type == XteCheckTypes.RETURN)) ? getItogCheka() : opSumDoc;
        double sdacha = getSdacha();
        String dtNow = DateHelper.getDateStringOnType(0);
        if (FullScrMain.globalParams.dtFirstCheck.isEmpty()) {
            FullScrMain.globalParams.dtFirstCheck = dtNow;
        }
        FullScrMain.globalParams.dtLastCheck = dtNow;

        double sign = (type == XteCheckTypes.RETURN || type == XteCheckTypes.RASHORDER) ? -1 : 1;
        switch (type) {
            case XteCheckTypes.SALE:
            case XteCheckTypes.RETURN: {
                double nal = (opTypeOplata == XteOplataTypes.NAL) ? itog : ((opTypeOplata == XteOplataTypes.KOMB_OPL) ? opSumNal : 0);
                double beznal = itog - nal;
                FullScrMain.globalParams.summTov += sign * itog;
                FullScrMain.globalParams.summNal += sign * nal;
                FullScrMain.globalParams.summBeznal += sign * beznal;
                FullScrMain.globalParams.summDeneg += sign * itog;
                if (opTypeOplata == XteOplataTypes.NAL) {
                    FullScrMain.globalParams.numGoodChNal++;
                } else {
                    if (opTypeOplata == XteOplataTypes.KOMB_OPL) {
                        FullScrMain.globalParams.numGoodChKomb++;
                    } else {
                        FullScrMain.globalParams.numGoodChBezNal++;
                    }
                    saveLastPayInfo(opPayInfo);
                }
                if (UtilHelper.getIntValueOnKeyWithMapCheck(FullScrMain.dopParams, SettingsClass.FpkRepSaleEnabled, 1) == 1) {
                    int rez = new RepFpkTov().updateFpkReportOnCurCheckParams(arrTovar, type, opTypeOplata);
                    LOG.debug(infoMarker, "updateFpkReportOnCurCheckParams rez = " + rez);
                }
                break;
            }
            case XteCheckTypes.PRIHORDER:
            case XteCheckTypes.RASHORDER:
                FullScrMain.globalParams.summNal += sign * itog;
                FullScrMain.globalParams.summDeneg += sign * itog;
                break;
            case XteCheckTypes.XREPORT:
            case XteCheckTypes.ZREPORT:
                FullScrMain.globalParams.reportNum++;
                itog = FullScrMain.globalParams.summDeneg;
                break;
            default:
                break;
        }
        FullScrMain.globalParams.summTov = UtilHelper.rRoundTo(FullScrMain.globalParams.summTov, 2);
        FullScrMain.globalParams.summNal = UtilHelper.rRoundTo(FullScrMain.globalParams.summNal, 2);
        FullScrMain.globalParams.summBeznal = UtilHelper.rRoundTo(FullScrMain.globalParams.summBeznal, 2);
        FullScrMain.globalParams.summDeneg = UtilHelper.rRoundTo(FullScrMain.globalParams.summDeneg, 2);

        writeDocToJournal(type, itog, sdacha, dtNow);
        FullScrMain.saveInfoToLogFile(12, SettingsClass.getTypeChNameOnNum(type) + " N " + FullScrMain.globalParams.numCheck
                + " sum " + fmtSum(itog));

        updateCheckInfo(XteStatusCheka.Status_OK_CLOSED);
        FullScrMain.globalParams.numCheck++;
        FullScrMain.globalParams.iCashHeadNum++;

        if ((type == XteCheckTypes.SALE) || (type == XteCheckTypes.RETURN)) {
            arrTovar.clear();
            bnPaidPayInfo = "";
            kombSumNal = 0;
            typeCheck = XteCheckTypes.SALE;
            ((TextView) findViewById(R.id.tViewSdacha)).setText((sdacha > 0.001)
                    ? getResources().getString(R.string.strSdacha) + " " + fmtSum(sdacha) : "");
        }

        if (type == XteCheckTypes.ZREPORT) {
            moveToNextShift();
            FullScrMain.saveGlobalParams(1);
            FullScrMain.saveCheckInfo(1);
            saleHandler.sendEmptyMessage(SettingsClass.MSG_closeSaleOnZRep);
            return;
        }
        FullScrMain.saveGlobalParams(1);
        FullScrMain.saveCheckInfo(1);
        showCheck();
    }

    // после Z-отчёта: следующая смена, суммы и счётчики с нуля, лишние файлы журнала удаляются
    private void moveToNextShift() {
        FullScrMain.saveInfoToLogFile(14, "Z report, shift " + FullScrMain.globalParams.smenaNum + " closed");
        FullScrMain.globalParams.smenaNum++;
        FullScrMain.globalParams.numCheck = 1;
        FullScrMain.globalParams.summNal = 0;
        FullScrMain.globalParams.summDeneg = 0;
        FullScrMain.globalParams.summTov = 0;
        FullScrMain.globalParams.summBeznal = 0;
        FullScrMain.globalParams.numGoodChNal = 0;
        FullScrMain.globalParams.numGoodChBezNal = 0;
        FullScrMain.globalParams.numGoodChKomb = 0;
        FullScrMain.globalParams.numErrChCount = 0;
        FullScrMain.globalParams.dtFirstCheck = "";
        FullScrMain.globalParams.dtLastCheck = "";
        int maxSmSave = UtilHelper.getIntValueOnKeyWithMapCheck(FullScrMain.progParams, SettingsClass.MaxSmSave,
                Integer.valueOf(SettingsClass.DEF_MaxSmSave));
        File dirSd = FileHelper.getDirSdPath(FileHelper.DirSprVal);
        UtilHelper.deleteFilesOnMaskSortOnDate(dirSd, maxSmSave, "shift_");
        UtilHelper.deleteFilesOnMaskSortOnDate(dirSd, maxSmSave, "bncheck_");
    }

    private void updateCheckInfo(int status) {
        FullScrMain.checkInfo.typeCheck = opTypeCheck;
        FullScrMain.checkInfo.typeOplata = opTypeOplata;
        FullScrMain.checkInfo.sumOplata = fmtSum(opTypeOplata == XteOplataTypes.NAL ? opSumNal : opSumBeznal);
        FullScrMain.checkInfo.itogCheka = fmtSum(opSumDoc);
        FullScrMain.checkInfo.sumKOplateNal = fmtSum(opTypeOplata == XteOplataTypes.NAL ? opSumDoc : 0);
        FullScrMain.checkInfo.sumBeznal = fmtSum(opSumBeznal);
        PayInfoClass pic = new PayInfoClass();
        pic.getPayInfoParamsFromLine(opPayInfo);
        FullScrMain.checkInfo.numCreditCard = pic.numCard;
        FullScrMain.checkInfo.statusCheka = status;
        FullScrMain.saveCheckInfo(1);
    }

    private double getSdacha() {
        if ((opTypeCheck == XteCheckTypes.SALE) && (opTypeOplata == XteOplataTypes.NAL)) {
            double sdacha = UtilHelper.rRoundTo(opSumNal - opSumDoc, 2);
            return (sdacha > 0) ? sdacha : 0;
        }
        return 0;
    }

    private double getKolvoAll() {
        double kolvo = 0;
        for (CheckSostav cs : arrTovar) {
            kolvo += cs.kolvoTov;
        }
        return kolvo;
    }

    // ---------------------------------------------------------------------------
    // Журнал смены: ArmCassaObmen/shift_<N>.csv

    static File getShiftFile(int smenaNum) {
        return new File(FileHelper.getDirSdPath(FileHelper.DirSprVal), "shift_" + smenaNum + ".csv");
    }

    /**
     * Первая строка - сведения о смене (шапка XTE + "$@$" + дополнительная строка), затем для
     * каждого документа строка $1 и строки $2 (товары) и $3 (оплата картой).
     */
    private void writeDocToJournal(int type, double itog, double sdacha, String dtNow) {
        File shiftFile = getShiftFile(FullScrMain.globalParams.smenaNum);
        List<String> lines = new ArrayList<>();
        FileHelper.getStringListFromFile(shiftFile, lines);
        if (!lines.isEmpty() && lines.get(0).contains("$@$")) {
            lines.remove(0);
        }
        lines.add(0, getShiftHeaderLine());

        boolean isCheck = (type == XteCheckTypes.SALE) || (type == XteCheckTypes.RETURN);
        PayInfoClass pic = new PayInfoClass();
        pic.getPayInfoParamsFromLine(opPayInfo);
        String numCheck = String.valueOf(FullScrMain.globalParams.numCheck);
        String idCashHead = String.valueOf(FullScrMain.globalParams.iCashHeadNum);

        CsfType15LineType1 l1 = new CsfType15LineType1();
        l1.p2IdCashHead = idCashHead;
        l1.p3IdShift = String.valueOf(FullScrMain.globalParams.smenaNum);
        l1.p4NumCheka = numCheck;
        l1.p5DateCheka = dtNow;
        l1.p6SumCheka = fmtSum(itog);
        l1.p7SumSkTotal = fmtSum(0);
        l1.p8TypeCheka = String.valueOf(type);
        l1.p9IdNumCassira = FullScrMain.checkInfo.nomerKassira;
        l1.p10NumKCard = pic.numCard;
        l1.p12TypeOplata = String.valueOf(opTypeOplata);
        l1.p13SkPrNaCheck = fmtSum(0);
        l1.p14SkRubNaCheck = fmtSum(0);
        l1.p15SumkOplate = fmtSum(itog);
        l1.p16NumPos = String.valueOf(isCheck ? arrTovar.size() : 0);
        l1.p17QuantPos = formatKolvo(isCheck ? getKolvoAll() : 0);
        l1.p19Sdacha = fmtSum(sdacha);
        l1.p22StatusCheka = String.valueOf(XteStatusCheka.Status_OK_CLOSED);
        l1.p27CodeOperator = FullScrMain.checkInfo.nomerKassira;
        l1.p28SumBeznal = fmtSum(opSumBeznal);
        l1.p33NameCsf = FullScrMain.checkInfo.nameCsf;
        l1.p34ModelAndNumKkm = kkmModelAndNum;
        l1.p35NameKassir = FullScrMain.checkInfo.nameKassira;
        // номер и сумма чека ККМ - только у чеков; у кассовых документов и отчётов - свои
        boolean isKkmCheck = isCheck || (type == XteCheckTypes.CORRCHPRIHOD) || (type == XteCheckTypes.CORRCHRASHOD);
        l1.p37NumChKkm = isKkmCheck ? String.valueOf(FullScrMain.globalParams.cassaChNum) : "0";
        l1.p38SumChKkm = fmtSum(isKkmCheck ? FullScrMain.globalParams.sumChKkmInKop / 100.0 : opSumDoc);
        l1.p42SnoTaxType = String.valueOf(UtilHelper.getIntValueOnKeyWithMapCheck(FullScrMain.kkmParams, "SnoKkmDef", 0));
        l1.p46PriznakAgenta1057 = String.valueOf(isCheck ? getPriznakAgentaCheka() : 0);
        lines.add(l1.getStrLineFromAllParams());

        if (isCheck) {
            for (int i = 0; i < arrTovar.size(); i++) {
                CheckSostav cs = arrTovar.get(i);
                CsfType15LineType2 l2 = new CsfType15LineType2();
                l2.p2IdCashDoc = String.valueOf(i + 1);
                l2.p3IdCashHead = idCashHead;
                l2.p5IdPodr = String.valueOf(cs.otdelTov);
                l2.p7IdPlu = String.valueOf(cs.pluTov);
                l2.p8Kolvo = formatKolvo(cs.kolvoTov);
                l2.p9PriceSale = fmtSum(cs.priceTov);
                l2.p10SumZ = fmtSum(UtilHelper.rRoundTo(cs.priceZakTov * cs.kolvoTov, 2));
                l2.p11SumS = fmtSum(cs.sumTov);
                l2.p12CassaNameTov = cs.cassaNameTov;
                l2.p13SumSkTovRub = fmtSum(0);
                l2.p15CodeGrNalog = String.valueOf(cs.codeNGTov);
                l2.p19PrSkTov = fmtSum(cs.skidkaPrTov);
                l2.p20StatusDoc = "0";
                l2.p21RealPriceS = fmtSum(cs.realPriceSTov);
                l2.p22RealBcd = cs.bcdTov;
                l2.p27DateOpl = dtNow;
                l2.p28predmRasch = String.valueOf(cs.predmRasch);
                l2.p29sposobRasch = String.valueOf(cs.sposobRasch);
                l2.p30priznakAgenta = String.valueOf(cs.priznakAgenta);
                l2.p31ffd_1044_PayingAgentOperation = cs.ffd_1044_PayingAgentOperation;
                l2.p32ffd_1073_PayingAgentPhone = cs.ffd_1073_PayingAgentPhone;
                l2.p33ffd_1074_ReceivePaymentsOperatorPhone = cs.ffd_1074_ReceivePaymentsOperatorPhone;
                l2.p34ffd_1075_MoneyTransferOperatorPhone = cs.ffd_1075_MoneyTransferOperatorPhone;
                l2.p35ffd_1026_MoneyTransferOperatorName = cs.ffd_1026_MoneyTransferOperatorName;
                l2.p36ffd_1005_MoneyTransferOperatorAddress = cs.ffd_1005_MoneyTransferOperatorAddress;
                l2.p37ffd_1016_MoneyTransferOperatorINN = cs.ffd_1016_MoneyTransferOperatorINN;
                lines.add(l2.getStrLineFromAllParams());
            }
            if (opTypeOplata != XteOplataTypes.NAL) {
                CsfType15LineType2 l3 = new CsfType15LineType2();
                l3.p1LinePriznak = "$3";
                l3.p3IdCashHead = idCashHead;
                l3.p5IdPodr = String.valueOf(pic.bankShift);
                l3.p11SumS = fmtSum(opSumBeznal);
                l3.p12CassaNameTov = pic.namePay;
                l3.p17NumBankCh = pic.numBankCh;
                l3.p20StatusDoc = String.valueOf(pic.statusDoc);
                l3.p22RealBcd = pic.rrnCode;
                l3.p23BigBaseCode = pic.authCode;
                l3.p24SertNum = pic.numCard;
                l3.p25TransCode = String.valueOf(pic.transCode);
                l3.p26TOplata = String.valueOf(pic.tOplata);
                l3.p27DateOpl = pic.dateBankCh;
                lines.add(l3.getStrLineFromAllParams());
            }
        }
        boolean isNewFile = !shiftFile.exists();
        if (!FileHelper.saveStringListToFile(shiftFile, lines, true, false)) {
            showMessage(getResources().getString(R.string.msgSaleJournalErr), 1);
        }
        if (isNewFile) {
            int maxSmSave = UtilHelper.getIntValueOnKeyWithMapCheck(FullScrMain.progParams, SettingsClass.MaxSmSave,
                    Integer.valueOf(SettingsClass.DEF_MaxSmSave));
            UtilHelper.deleteFilesOnMaskSortOnDate(FileHelper.getDirSdPath(FileHelper.DirSprVal), maxSmSave, "shift_");
        }
    }

    // сведения о смене: сумма денег, сумма товаров, кассир, время первого чека
    private String getShiftHeaderLine() {
        XteFormatClass head = new XteFormatClass();
        head.p5SumOplata = fmtSum(FullScrMain.globalParams.summDeneg);
        head.p6NomerCassira = FullScrMain.checkInfo.nomerKassira;
        head.p7NameCassira = FullScrMain.checkInfo.nameKassira;
        head.p10NumCheka = String.valueOf(FullScrMain.globalParams.numCheck);
        head.p11ItogCheka = fmtSum(FullScrMain.globalParams.summTov);
        head.p14SumBeznal = fmtSum(FullScrMain.globalParams.summBeznal);
        head.p16SumNal = fmtSum(FullScrMain.globalParams.summNal);
        head.p21NumSmena = String.valueOf(FullScrMain.globalParams.smenaNum);
        XteFormatLine1AddClass body = new XteFormatLine1AddClass();
        body.p1NumMag = UtilHelper.getStringValueOnKeyWithMapCheck(FullScrMain.progParams, SettingsClass.MagNum, "1");
        body.p2NumCassa = UtilHelper.getStringValueOnKeyWithMapCheck(FullScrMain.progParams, SettingsClass.CassaNum, "1");
        body.p3NumShift = String.valueOf(FullScrMain.globalParams.smenaNum);
        body.p4NumCheka = String.valueOf(FullScrMain.globalParams.numCheck);
        body.p6SummTov = fmtSum(FullScrMain.globalParams.summTov);
        body.p17DateTimeOfCheka = FullScrMain.globalParams.dtFirstCheck;
        body.p25SumBeznal = fmtSum(FullScrMain.globalParams.summBeznal);
        body.p30ModelAndNumKkm = kkmModelAndNum;
        body.p31FioCassira = FullScrMain.checkInfo.nameKassira;
        body.p36NumSmenaKkm = String.valueOf(FullScrMain.globalParams.cassaShiftNum);
        return head.getStrLineFromAllParams() + "$@$" + body.getStrLineAddFromAllParams();
    }

    // ---------------------------------------------------------------------------
    // Безналичная оплата: выбор окна, запуск и разбор ответа

    /**
     * Окно оплаты картой по настройкам: ККМ Штрих Azur-01F (или сервер чеков Штрих Azur) -
     * AzurBeznal; иначе TermType 1 (iSMP) или 2 (iCMP) - ArcusBeznal; TermType 0 - терминала
     * нет (-1). QR-оплата Ralmedex - отдельная кнопка при RalmedexAllowed=1.
     */
    static int getBeznalKindForCard() {
        int model = FullScrMain.getModelKkm();
        int subModel = UtilHelper.getIntValueOnKeyWithMapCheck(FullScrMain.kkmParams, "SubModelKkm", 0);
        if (((model == SettingsClass.MODEL_SHTRIH) && (subModel == SettingsClass.SUB_MODEL_SHTRIH_AZUR))
                || ((model == SettingsClass.MODEL_SERVER_CH) && (subModel == SettingsClass.SUB_MODEL_SERVCH_SHTRIH_AZUR))) {
            return SettingsClass.BEZNAL_AZUR;
        }
        int termType = UtilHelper.getIntValueOnKeyWithMapCheck(FullScrMain.progParams, SettingsClass.TermType, 0);
        if ((termType == 1) || (termType == 2)) {
            return SettingsClass.BEZNAL_TERMINAL;
        }
        return -1;
    }

    private boolean isRalmedexAllowed() {
        SharedPreferences sp = getSharedPreferences(SettingsClass.APP_PREF_RALMEDEX_PARAMS, Context.MODE_PRIVATE);
        return SharedPrefsHelper.getStringValueFromSettings(sp, SettingsClass.RalmedexAllowed, "0").equals("1");
    }

    /**
     * Оплата (или возврат) текущего чека картой или QR: проверка регистрации, для возврата -
     * данные исходной оплаты, затем окно оплаты.
     */
    void makeOplataBeznal(final int kind) {
        if (kind < 0) {
            showMessage(getResources().getString(R.string.msgSaleTermNotDef), 1);
            return;
        }
        if (arrTovar.isEmpty()) {
            showMessage(getResources().getString(R.string.msgSaleCheckEmpty), 1);
            return;
        }
        if (!checkLicenceGate()) {
            return;
        }
        // оплата уже одобрена банком - только печать чека, без повторного списания
        if (!bnPaidPayInfo.isEmpty()) {
            makeOplataAfterBn();
            return;
        }
        final long sumKop = Math.round((getItogCheka() - kombSumNal) * 100);
        if (typeCheck == XteCheckTypes.SALE) {
            startBeznal(kind, BEZNAL_OPER_OPLATA, sumKop, "");
            return;
        }
        // возврат: ссылка на исходную оплату (для Arcus - "<номер чека> <4 цифры карты>")
        final PayInfoClass last = new PayInfoClass();
        last.getPayInfoParamsFromLine(SharedPrefsHelper.getStringValueFromSettings(mSetReturnInfo, RETURN_INFO_LAST_PAY, ""));
        final String defRef = getReturnRef(kind, last);
        showInputDialog(getResources().getString(R.string.msgSaleBnRetRef), defRef, InputType.TYPE_CLASS_TEXT, new InputListener() {
            @Override
            public void onInput(String value) {
                String ref = value.trim();
                // ArcusBeznal ждёт два поля через пробел: номер чека и 4 последние цифры карты
                if (ref.isEmpty() || ((kind == SettingsClass.BEZNAL_TERMINAL) && (ref.split(" ").length < 2))) {
                    showMessage(getResources().getString(R.string.msgSaleBadValue), 1);
                    return;
                }
                int oper = BEZNAL_OPER_VOZVRAT;
                if (ref.equals(defRef) && (last.progShift == FullScrMain.globalParams.smenaNum)) {
                    oper = BEZNAL_OPER_OTMENA;
                }
                startBeznal(kind, oper, sumKop, ref);
            }
        });
    }

    private static String getReturnRef(int kind, PayInfoClass last) {
        switch (kind) {
            case SettingsClass.BEZNAL_TERMINAL:
                return last.numBankCh.isEmpty() ? "" : (last.numBankCh + " " + last.numCard);
            case SettingsClass.BEZNAL_AZUR:
                return (last.transCode > 0) ? String.valueOf(last.transCode) : "";
            case SettingsClass.BEZNAL_RALMEDEX:
                return last.numBankCh;
            default:
                return "";
        }
    }

    /**
     * Единственное место запуска окон безналичной оплаты. kind - SettingsClass.BEZNAL_TERMINAL
     * (ArcusBeznal), BEZNAL_AZUR (AzurBeznal), BEZNAL_RALMEDEX (RalmedexBeznal); operation -
     * 1 оплата, 2 отмена, 3 возврат, 4 закрытие дня; retRef - данные исходной оплаты для
     * возврата. Ответ разбирает onBeznalResult.
     */
    void startBeznal(int kind, int operation, long sumKop, String retRef) {
        beznalKind = kind;
        beznalOperation = operation;
        int numSimv = UtilHelper.getIntValueOnKeyWithMapCheck(FullScrMain.kkmParams, "NumSimvStrKkm", 0);
        if (numSimv <= 0) {
            numSimv = SettingsClass.DEF_LEN_STR_KKM;
        }
        FullScrMain.checkInfo.typeCheck = typeCheck;
        FullScrMain.saveCheckInfo(1);
        Intent intent;
        switch (kind) {
            case SettingsClass.BEZNAL_AZUR:
                intent = new Intent(this, AzurBeznal.class);
                intent.putExtra(SettingsClass.AzurSumKOplate, (int) sumKop);
                intent.putExtra(SettingsClass.AzurNumCheka, FullScrMain.globalParams.numCheck);
                intent.putExtra(SettingsClass.AzurNumShift, FullScrMain.globalParams.smenaNum);
                intent.putExtra(SettingsClass.AzurTypeOperation, operation);
                intent.putExtra(SettingsClass.AzurNumSimv, numSimv);
                intent.putExtra(SettingsClass.AzurNumErn, UtilHelper.getIntValueOnStringWithDef(retRef, 0, "AzurNumErn"));
                break;
            case SettingsClass.BEZNAL_RALMEDEX:
                intent = new Intent(this, RalmedexBeznal.class);
                intent.putExtra(SettingsClass.RalmedexSumKOplate, (int) sumKop);
                intent.putExtra(SettingsClass.RalmedexNumCheka, FullScrMain.globalParams.numCheck);
                intent.putExtra(SettingsClass.RalmedexNumShift, FullScrMain.globalParams.smenaNum);
                intent.putExtra(SettingsClass.RalmedexTypeOperation, operation);
                intent.putExtra(SettingsClass.RalmedexNumSimv, numSimv);
                intent.putExtra(SettingsClass.RalmedexTermNumCheka, UtilHelper.getIntValueOnStringWithDef(retRef, 0, "RalmedexTermNumCheka"));
                break;
            default:
                intent = new Intent(this, ArcusBeznal.class);
                intent.putExtra("sumToPayBeznal", (operation == BEZNAL_OPER_CLOSE_DAY) ? "" : fmtSum(sumKop / 100.0));
                intent.putExtra("paramsToRetBeznal", (retRef == null) ? "" : retRef);
                break;
        }
        LOG.debug(infoMarker, "startBeznal kind = " + kind + " operation = " + operation + " sumKop = " + sumKop);
        startActivityForResult(intent, REQUEST_BEZNAL);
    }

    /**
     * Ответ окна безналичной оплаты: STR_BEZNAL_REZULT (1000 одобрено, 1003 последний документ,
     * 1175 отказ, 1001 таймаут), STR_BEZNAL_CHECK (слип), STR_PAY_INFO (PayInfoClass). Одобренная
     * оплата чека закрывает чек на ККМ (runFiscalOperation).
     */
    void onBeznalResult(int resultCode, Intent data) {
        int rezult = BEZNAL_OTVET_ERR;
        String bnCheck = "";
        String payInfo = "";
        if (data != null) {
            rezult = data.getIntExtra(STR_BEZNAL_REZULT, BEZNAL_OTVET_ERR);
            if (data.getStringExtra(STR_BEZNAL_CHECK) != null) bnCheck = data.getStringExtra(STR_BEZNAL_CHECK);
            if (data.getStringExtra(STR_PAY_INFO) != null) payInfo = data.getStringExtra(STR_PAY_INFO);
        }
        FullScrMain.saveInfoToLogFile(19, "beznal kind " + beznalKind + " oper " + beznalOperation + " rezult " + rezult
                + " resultCode " + resultCode);
        if (!bnCheck.trim().isEmpty()) {
            saveBnCheck(bnCheck);
        }
        switch (rezult) {
            case BEZNAL_OTVET_GOOD:
                if ((beznalOperation == BEZNAL_OPER_CLOSE_DAY) || arrTovar.isEmpty()) {
                    printOrShowBnCheck(bnCheck);
                    break;
                }
                bnPaidPayInfo = (payInfo.isEmpty()) ? " " : payInfo;
                bnCheckToPrint = (modelKkm == SettingsClass.MODEL_NO_KKM) ? "" : bnCheck.trim();
                saleHandler.sendEmptyMessage(SettingsClass.MSG_makeOplataAfterBn);
                break;
            case BEZNAL_OTVET_LAST_DOC:
                printOrShowBnCheck(bnCheck);
                break;
            case BEZNAL_OTVET_TIMEOUT:
                showMessage(getResources().getString(R.string.msgSaleBeznalTimeout), 1);
                break;
            default:
                showMessage(getResources().getString(R.string.msgSaleBeznalRefused), 1);
                break;
        }
    }

    // чек, оплаченный картой (или картой и наличными), закрывается на ККМ
    private void makeOplataAfterBn() {
        double itog = getItogCheka();
        prepareOperation(typeCheck, (kombSumNal > 0) ? XteOplataTypes.KOMB_OPL : XteOplataTypes.BEZNAL, kombSumNal,
                UtilHelper.rRoundTo(itog - kombSumNal, 2), itog, bnPaidPayInfo.trim());
        runFiscalOperation();
    }

    // слип банка: с ККМ - текстовым документом на ККМ, без ККМ - на экран
    private void printOrShowBnCheck(String bnCheck) {
        if ((modelKkm == SettingsClass.MODEL_NO_KKM) || bnCheck.trim().isEmpty() || !checkLicenceGate()) {
            showBnCheck(bnCheck);
            return;
        }
        bnCheckToPrint = bnCheck.trim();
        printBnCheckOnKkm();
    }

    /**
     * За проверкой регистрации: слип банка (bnCheckToPrint) печатается на ККМ текстовым документом.
     */
    void printBnCheckOnKkm() {
        prepareOperation(XteCheckTypes.TEXTDOC, XteOplataTypes.NAL, 0, 0, 0, "");
        opText = bnCheckToPrint;
        bnCheckToPrint = "";
        runFiscalOperation();
    }

    // закрытие дня / сверка итогов на терминале или в Ralmedex
    private void showBankDayDialog() {
        final List<Integer> kinds = new ArrayList<>();
        List<String> names = new ArrayList<>();
        int cardKind = getBeznalKindForCard();
        if (cardKind >= 0) {
            kinds.add(cardKind);
            names.add(getResources().getString(R.string.strSaleBeznal));
        }
        if (isRalmedexAllowed()) {
            kinds.add(SettingsClass.BEZNAL_RALMEDEX);
            names.add(getResources().getString(R.string.strSaleQr));
        }
        if (kinds.isEmpty()) {
            showMessage(getResources().getString(R.string.msgSaleTermNotDef), 1);
            return;
        }
        if (kinds.size() == 1) {
            startBeznal(kinds.get(0), BEZNAL_OPER_CLOSE_DAY, 0, "");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);
        builder.setTitle(getResources().getString(R.string.strSaleBankDay));
        builder.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startBeznal(kinds.get(which), BEZNAL_OPER_CLOSE_DAY, 0, "");
            }
        });
        builder.show();
    }

    private void saveLastPayInfo(String payInfo) {
        if ((payInfo != null) && !payInfo.isEmpty()) {
            SharedPrefsHelper.saveStrValToPrefs(mSetReturnInfo, RETURN_INFO_LAST_PAY, payInfo, "", 1);
        }
    }

    // слипы банка за смену: ArmCassaObmen/bncheck_<N>.txt
    static File getBnCheckFile(int smenaNum) {
        return new File(FileHelper.getDirSdPath(FileHelper.DirSprVal), "bncheck_" + smenaNum + ".txt");
    }

    private void saveBnCheck(String bnCheck) {
        List<String> lines = new ArrayList<>();
        for (String s : bnCheck.split("\n")) {
            lines.add(s);
        }
        lines.add("");
        FileHelper.saveStringListToFile(getBnCheckFile(FullScrMain.globalParams.smenaNum), lines, false, true);
    }

    private void showBnChecks() {
        List<String> lines = new ArrayList<>();
        FileHelper.getStringListFromFile(getBnCheckFile(FullScrMain.globalParams.smenaNum), lines);
        StringBuilder sb = new StringBuilder();
        for (String s : lines) {
            sb.append(s).append("\n");
        }
        showBnCheck(sb.toString());
    }

    private void showBnCheck(String bnCheck) {
        if ((bnCheck == null) || bnCheck.trim().isEmpty()) {
            showMessage(getResources().getString(R.string.msgSaleNoBnChecks), 1);
            return;
        }
        Intent intent = new Intent(this, ViewBnCheckActivity.class);
        intent.putExtra("curBnCheck", bnCheck);
        startActivityForResult(intent, REQUEST_VIEW_BN_CHECK);
    }

    // ---------------------------------------------------------------------------
    // ЕТК: пополнение по настройкам EtkParams, номер сканируется (CODE_128) или вводится

    private void readEtkParams() {
        SharedPreferences sp = getSharedPreferences(SettingsClass.APP_PREF_ETK_PARAMS, Context.MODE_PRIVATE);
        etkParams.clear();
        SharedPrefsHelper.setStringValueToMapFromSettings(sp, etkParams, SettingsClass.EtkEnabled, "1");
        SharedPrefsHelper.setStringValueToMapFromSettings(sp, etkParams, SettingsClass.DefEtkCodeNg, "0");
        SharedPrefsHelper.setStringValueToMapFromSettings(sp, etkParams, SettingsClass.DefEtkPriznakAg, "1");
        SharedPrefsHelper.setStringValueToMapFromSettings(sp, etkParams, SettingsClass.EtkNameTov, getResources().getString(R.string.strEtkSaleTov));
        SharedPrefsHelper.setStringValueToMapFromSettings(sp, etkParams, SettingsClass.EtkPluTov, SettingsClass.DEF_strEtkPluTov);
        SharedPrefsHelper.setStringValueToMapFromSettings(sp, etkParams, SettingsClass.Etk_1044_PayingAgentOp, SettingsClass.DEF_1044_PayingAgentOp);
        SharedPrefsHelper.setStringValueToMapFromSettings(sp, etkParams, SettingsClass.Etk_1073_PayingAgentPhone, SettingsClass.DEF_1073_PayingAgentPhone);
        SharedPrefsHelper.setStringValueToMapFromSettings(sp, etkParams, SettingsClass.Etk_1074_ReceivePaymentsOperatorPhone, SettingsClass.DEF_1074_ReceivePaymentsOperatorPhone);
        SharedPrefsHelper.setStringValueToMapFromSettings(sp, etkParams, SettingsClass.Etk_1026_MoneyTransferOperatorName, SettingsClass.DEF_1026_MoneyTransferOperatorName);
        SharedPrefsHelper.setStringValueToMapFromSettings(sp, etkParams, SettingsClass.Etk_1016_MoneyTransferOperatorINN, SettingsClass.DEF_1016_MoneyTransferOperatorINN);
        SharedPrefsHelper.setStringValueToMapFromSettings(sp, etkParams, SettingsClass.Etk_1075_MoneyTransferOperatorPhone, SettingsClass.DEF_1075_MoneyTransferOperatorPhone);
        SharedPrefsHelper.setStringValueToMapFromSettings(sp, etkParams, SettingsClass.Etk_1005_MoneyTransferOperatorAddress, SettingsClass.DEF_1005_MoneyTransferOperatorAddress);
        SharedPrefsHelper.setStringValueToMapFromSettings(sp, etkParams, SettingsClass.Etk_1225_NaimPostav, SettingsClass.DEF_1225_NaimPostav);
        SharedPrefsHelper.setStringValueToMapFromSettings(sp, etkParams, SettingsClass.Etk_1226_InnPostav, SettingsClass.DEF_1226_InnPostav);
        SharedPrefsHelper.setStringValueToMapFromSettings(sp, etkParams, SettingsClass.Etk_1171_TelPostav, SettingsClass.DEF_1171_TelPostav);
    }

    private boolean isEtkEnabled() {
        return UtilHelper.getStringValueOnKeyWithMapCheck(etkParams, SettingsClass.EtkEnabled, "0").equals("1");
    }

    private void showEtkDialog() {
        LinearLayout linLay = new LinearLayout(this);
        linLay.setOrientation(LinearLayout.VERTICAL);
        final EditText eNum = new EditText(this);
        eNum.setHint(getResources().getString(R.string.strSaleEtkNum));
        eNum.setInputType(InputType.TYPE_CLASS_NUMBER);
        eNum.setText(etkNumFromScan);
        final EditText eSum = new EditText(this);
        eSum.setHint(getResources().getString(R.string.strSaleEtkSum));
        eSum.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        eSum.setText(etkSumEntered);
        linLay.addView(eNum);
        linLay.addView(eSum);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);
        builder.setTitle(UtilHelper.getStringValueOnKeyWithMapCheck(etkParams, SettingsClass.EtkNameTov, ""));
        builder.setView(linLay);
        builder.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                etkNumFromScan = "";
                etkSumEntered = "";
                addEtkTovar(eNum.getText().toString().trim(),
                        UtilHelper.getDoubleValueOnStringWithDef(UtilHelper.makeDelimiterTochka(eSum.getText().toString().trim()), 0, "etkSum"));
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.strSaleScan), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                etkSumEntered = eSum.getText().toString();
                startScanEtk();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.msgNo), null);
        builder.show();
    }

    private void startScanEtk() {
        SharedPreferences sp = getSharedPreferences(SettingsClass.APP_PREF_SCAN_PARAMS, Context.MODE_PRIVATE);
        Map<String, String> scanParams = new HashMap<>();
        SharedPrefsHelper.setStringValueToMapFromSettings(sp, scanParams, SettingsClass.ScanAutoFocus, "1");
        SharedPrefsHelper.setStringValueToMapFromSettings(sp, scanParams, SettingsClass.ScanFlash, "0");
        SharedPrefsHelper.setStringValueToMapFromSettings(sp, scanParams, SettingsClass.ScanDynamicFocus, "0");
        SharedPrefsHelper.setStringValueToMapFromSettings(sp, scanParams, SettingsClass.ScanTolerance, "0.6");
        Intent intent = new Intent(this, ScanFromCamera.class);
        intent.putExtra(SettingsClass.ScanFromCamera_NEED_AUTOFOCUS, UtilHelper.getBoolValueOnKeyWithMapCheck(scanParams, SettingsClass.ScanAutoFocus, true));
        intent.putExtra(SettingsClass.ScanFromCamera_NEED_FLASH, UtilHelper.getBoolValueOnKeyWithMapCheck(scanParams, SettingsClass.ScanFlash, false));
        intent.putExtra(SettingsClass.ScanFromCamera_NEED_DynamicFocus, UtilHelper.getBoolValueOnKeyWithMapCheck(scanParams, SettingsClass.ScanDynamicFocus, false));
        intent.putExtra(SettingsClass.ScanFromCamera_Aspect_tolerance, UtilHelper.getFloatValueOnKeyWithMapCheck(scanParams, SettingsClass.ScanTolerance, 0.6f));
        intent.putExtra(SettingsClass.ScanFromCamera_Is_ETK, SettingsClass.CAMERA_TYPE_ETK_ADD);
        startActivityForResult(intent, REQUEST_SCAN_ETK);
    }

    /**
     * Товар ЕТК по настройкам EtkParams: название, ПЛУ, ставка НДС, признак агента и теги агента
     * и поставщика; номер карты - штрихкод строки, сумма пополнения - цена.
     */
    boolean addEtkTovar(String etkNum, double sum) {
        if (!UtilHelper.checkDigitsForEtk(etkNum)) {
            showMessage(getResources().getString(R.string.msgSaleEtkBadNum), 1);
            return false;
        }
        if ((sum < SettingsClass.DEF_ETK_MIN_SUM) || (sum > SettingsClass.DEF_ETK_MAX_SUM)) {
            showMessage(getResources().getString(R.string.msgSaleEtkBadSum) + " " + fmtSum(SettingsClass.DEF_ETK_MIN_SUM)
                    + " - " + fmtSum(SettingsClass.DEF_ETK_MAX_SUM), 1);
            return false;
        }
        CheckSostav cs = new CheckSostav();
        cs.nameTov = UtilHelper.getStringValueOnKeyWithMapCheck(etkParams, SettingsClass.EtkNameTov, "");
        cs.cassaNameTov = cs.nameTov;
        cs.pluTov = UtilHelper.getIntValueOnKeyWithMapCheck(etkParams, SettingsClass.EtkPluTov,
                Integer.valueOf(SettingsClass.DEF_strEtkPluTov));
        cs.bcdTov = etkNum;
        cs.priceTov = UtilHelper.rRoundTo(sum, 2);
        cs.realPriceSTov = cs.priceTov;
        cs.kolvoTov = 1;
        cs.sumTov = cs.priceTov;
        cs.otdelTov = getDefPodr();
        cs.codeNGTov = UtilHelper.getIntValueOnKeyWithMapCheck(etkParams, SettingsClass.DefEtkCodeNg, 0);
        setKkmDefaultsToTovar(cs);
        cs.priznakAgenta = UtilHelper.getIntValueOnKeyWithMapCheck(etkParams, SettingsClass.DefEtkPriznakAg, 1);
        cs.ffd_1044_PayingAgentOperation = UtilHelper.getStringValueOnKeyWithMapCheck(etkParams, SettingsClass.Etk_1044_PayingAgentOp, "");
        cs.ffd_1073_PayingAgentPhone = UtilHelper.getStringValueOnKeyWithMapCheck(etkParams, SettingsClass.Etk_1073_PayingAgentPhone, "");
        cs.ffd_1074_ReceivePaymentsOperatorPhone = UtilHelper.getStringValueOnKeyWithMapCheck(etkParams, SettingsClass.Etk_1074_ReceivePaymentsOperatorPhone, "");
        cs.ffd_1075_MoneyTransferOperatorPhone = UtilHelper.getStringValueOnKeyWithMapCheck(etkParams, SettingsClass.Etk_1075_MoneyTransferOperatorPhone, "");
        cs.ffd_1026_MoneyTransferOperatorName = UtilHelper.getStringValueOnKeyWithMapCheck(etkParams, SettingsClass.Etk_1026_MoneyTransferOperatorName, "");
        cs.ffd_1005_MoneyTransferOperatorAddress = UtilHelper.getStringValueOnKeyWithMapCheck(etkParams, SettingsClass.Etk_1005_MoneyTransferOperatorAddress, "");
        cs.ffd_1016_MoneyTransferOperatorINN = UtilHelper.getStringValueOnKeyWithMapCheck(etkParams, SettingsClass.Etk_1016_MoneyTransferOperatorINN, "");
        cs.naimPostav1225 = UtilHelper.getStringValueOnKeyWithMapCheck(etkParams, SettingsClass.Etk_1225_NaimPostav, "");
        cs.innPostav1226 = UtilHelper.getStringValueOnKeyWithMapCheck(etkParams, SettingsClass.Etk_1226_InnPostav, "");
        cs.telPostav1171 = UtilHelper.getStringValueOnKeyWithMapCheck(etkParams, SettingsClass.Etk_1171_TelPostav, "");
        arrTovar.add(cs);
        showCheck();
        return true;
    }

    // ---------------------------------------------------------------------------
    // Ответы окон

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LOG.debug(infoMarker, "onActivityResult request = " + requestCode + " result = " + resultCode);
        switch (requestCode) {
            case REQUEST_SPRTOV:
                if ((resultCode == RESULT_OK) && (data != null) && data.hasExtra("strSelectedTov")) {
                    addTovarFromSprLine(data.getStringExtra("strSelectedTov"));
                }
                break;
            case REQUEST_BEZNAL:
                onBeznalResult(resultCode, data);
                break;
            case REQUEST_SCAN_ETK:
                if ((resultCode == RESULT_OK) && (data != null) && (data.getStringExtra(SettingsClass.ScanFromCamera_Result) != null)) {
                    etkNumFromScan = data.getStringExtra(SettingsClass.ScanFromCamera_Result).trim();
                }
                showEtkDialog();
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------------------
    // Подключение к ККМ (ModelKkm 1..4), адрес Bluetooth - Zebra_BT_Addr

    /**
     * За проверкой регистрации: подключение драйвера по ModelKkm; готовность проверяется по
     * таймеру (MSG_checkKkmConnection).
     */
    void connectKkm() {
        kkmConnected = false;
        kkmDisconnectRequested = false;
        FullScrMain.saveInfoToLogFile(11, "connect KKM model " + modelKkm);
        // ККМ по Bluetooth без адреса: подключаться не к чему
        if (kkmBtAddr.isEmpty() && (modelKkm != SettingsClass.MODEL_SERVER_CH) && (modelKkm != SettingsClass.MODEL_NO_KKM)) {
            showErrKkm(ErrorsClass.BtAddrEmptyErr);
            return;
        }
        try {
            switch (modelKkm) {
                case SettingsClass.MODEL_SHTRIH: {
                    Shtrih54 sh = Shtrih54.getInstance();
                    sh.set_Context(getApplicationContext());
                    if (sh.connectToKkmDrv()) {
                        sh.connectKkm(kkmBtAddr);
                    }
                    break;
                }
                case SettingsClass.MODEL_ATOL: {
                    Atol atol = Atol.getInstance();
                    atol.appContext = getApplicationContext();
                    if (atol.connectToKkmDrv(kkmBtAddr)) {
                        atol.connectKkm();
                    }
                    break;
                }
                case SettingsClass.MODEL_ZEBRA: {
                    Zebra54 zebra = Zebra54.getInstance();
                    zebra.set_Context(this);
                    if (zebra.connectToKkmDrv(UtilHelper.getIntValueOnKeyWithMapCheck(FullScrMain.kkmParams, "KkmLog", 1) == 1)) {
                        zebra.connectZebra(kkmBtAddr);
                    }
                    break;
                }
                case SettingsClass.MODEL_SERVER_CH: {
                    ServerCh servCh = ServerCh.getInstance();
                    servCh.set_Context(getApplicationContext());
                    servCh.connectKkm();
                    break;
                }
                default:
                    return;
            }
        } catch (Exception e) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
            showErrKkm(ErrorsClass.InitKkmErr);
            return;
        }
        showMessage(getResources().getString(R.string.msgSaleKkmConnecting), 3);
        kkmConnectBegin = System.currentTimeMillis();
        saleHandler.sendEmptyMessageDelayed(SettingsClass.MSG_checkKkmConnection, KKM_POLL_DELAY);
    }

    /**
     * Готовность драйвера ККМ к печати.
     */
    boolean isKkmConnected() {
        switch (modelKkm) {
            case SettingsClass.MODEL_SHTRIH: {
                Shtrih54 sh = Shtrih54.getInstance();
                sh.isShtrih54CheckConnection();
                return sh.get_Shtrih54Connected();
            }
            case SettingsClass.MODEL_ATOL:
                return Atol.getInstance().AtolConnected;
            case SettingsClass.MODEL_ZEBRA: {
                Zebra54 zebra = Zebra54.getInstance();
                zebra.isZebra54CheckConnection();
                return zebra.get_Zebra54Connected();
            }
            case SettingsClass.MODEL_SERVER_CH: {
                ServerCh servCh = ServerCh.getInstance();
                servCh.isServChCheckConnection();
                return servCh.get_ServChConnected();
            }
            default:
                return false;
        }
    }

    private void checkKkmConnection() {
        if (isKkmConnected()) {
            kkmConnected = true;
            saleZebraConnected = true;
            saleZebraDisConnected = false;
            FullScrMain.saveInfoToLogFile(11, "KKM connected");
            showMessage(getResources().getString(R.string.msgSaleKkmConnected), 2);
            return;
        }
        int err = (modelKkm == SettingsClass.MODEL_SHTRIH) ? Shtrih54.getInstance().get_Shtrih54ErrCode() : 0;
        if (err > 0) {
            showErrKkm(err);
            return;
        }
        if (System.currentTimeMillis() - kkmConnectBegin > KKM_CONNECT_TIMEOUT) {
            showErrKkm(ErrorsClass.ErrConnectTimeout);
            return;
        }
        saleHandler.sendEmptyMessageDelayed(SettingsClass.MSG_checkKkmConnection, KKM_POLL_DELAY);
    }

    /**
     * Отключение от ККМ (выход из продажи, Home).
     */
    void disconnectKkm() {
        saleHandler.removeMessages(SettingsClass.MSG_checkKkmConnection);
        if (modelKkm == SettingsClass.MODEL_NO_KKM) {
            return;
        }
        kkmDisconnectRequested = true;
        kkmConnected = false;
        try {
            switch (modelKkm) {
                case SettingsClass.MODEL_SHTRIH:
                    Shtrih54.getInstance().disconnectKkm();
                    break;
                case SettingsClass.MODEL_ATOL:
                    Atol.getInstance().disconnectAtol();
                    break;
                case SettingsClass.MODEL_ZEBRA:
                    Zebra54.getInstance().disconnectZebra();
                    break;
                case SettingsClass.MODEL_SERVER_CH:
                    ServerCh.getInstance().disconnectKkm();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
        }
    }

    // связь Bluetooth с ККМ потеряна: программа перезапускается (107)
    private void closeSaleOnBtOff() {
        FullScrMain.saveInfoToLogFile(18, "BT link to KKM lost: " + kkmBtAddr);
        if (modelKkm == SettingsClass.MODEL_ZEBRA) {
            Zebra54.getInstance().setUnexpectedDisconnect();
        }
        closeSale(FullScrMain.SALE_OTVET_BT_OFF);
    }

    private void closeSale(int result) {
        disconnectKkm();
        FullScrMain.saveInfoToLogFile(20, "Sale closed, result " + result);
        setResult(result, new Intent().putExtra(FullScrMain.STR_RESULT_SALE, result));
        finish();
    }

    private static boolean isKkmBtAddr(String addr) {
        return (addr != null) && !kkmBtAddr.isEmpty() && kkmBtAddr.equalsIgnoreCase(addr);
    }

    /**
     * ConnectivityChangeReceiver: устройство BT подключилось (ACL_CONNECTED).
     */
    public static void set_saleZebraConnected(boolean flag, String addr) {
        if (!isKkmBtAddr(addr)) {
            return;
        }
        saleZebraConnected = flag;
        if (flag) {
            saleZebraDisConnected = false;
        }
    }

    /**
     * ConnectivityChangeReceiver: устройство BT отключилось (ACL_DISCONNECTED). Если это ККМ
     * продажи, связь с ней была и отключение не запрошено самой программой - продажа
     * закрывается с 107.
     */
    public static void set_saleZebraDisConnected(boolean flag, String addr) {
        if (!isKkmBtAddr(addr)) {
            return;
        }
        boolean wasConnected = saleZebraConnected;
        saleZebraDisConnected = flag;
        if (flag) {
            saleZebraConnected = false;
            if (wasConnected && (mHandler != null) && !kkmDisconnectRequested && !saleZebraNeedToDisconnect) {
                mHandler.sendEmptyMessage(SettingsClass.MSG_makeBtOff);
            }
        }
    }

    /**
     * KeyPressChangeReceiver: нажата Home или список приложений - связь с ККМ разрывается.
     */
    public static void set_saleZebraNeedToDisconnect() {
        saleZebraNeedToDisconnect = true;
        if (mHandler != null) {
            mHandler.sendEmptyMessage(SettingsClass.MSG_showMsgDisconnecting);
        }
    }

    // ---------------------------------------------------------------------------
    // Диагностика сети, пока открыта продажа: результаты опросов узлов - в журнал событий с
    // кодами 550-553 (коды 50-53 опросов ArcusBeznal + 500), их FullScrMain.saveInfoToLogFile
    // пишет в файл netdiag смены

    private void startTimerNetDiag() {
        timerNetDiag = new Timer();
        timerNetDiag.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if ((wifiManager != null) && wifiManager.isWifiEnabled()) {
                    pingNetDiag("GW", Ping.intToIp(wifiManager.getDhcpInfo().gateway));
                } else {
                    FullScrMain.saveInfoToLogFile(551, "WiFi not enabled");
                }
                if (UtilHelper.getBoolValueOnKeyWithMapCheck(FullScrMain.progParams, SettingsClass.IpNeedToPing, false)) {
                    pingNetDiag("ip", FullScrMain.progParams.get(SettingsClass.IpAddrToPing));
                }
                if (UtilHelper.getBoolValueOnKeyWithMapCheck(FullScrMain.progParams, SettingsClass.WwwNeedToPing, false)) {
                    String addr = FullScrMain.progParams.get(SettingsClass.WwwAddrToPing) + ":" + FullScrMain.progParams.get(SettingsClass.WwwPortToPing);
                    try {
                        FullScrMain.saveInfoToLogFile(550, Ping.ping(new URL(addr), getApplicationContext()));
                    } catch (MalformedURLException e) {
                        FullScrMain.saveInfoToLogFile(553, "ping www " + addr + " error " + e.getMessage());
                    }
                }
            }
        }, 1000, NET_DIAG_PERIOD);
    }

    // ICMP-запрос (Ping.pingGateway): 552 - ответ получен, 553 - нет ответа
    private static void pingNetDiag(String node, String ip) {
        String res = Ping.pingGateway(ip);
        if (res.startsWith("OK:")) {
            FullScrMain.saveInfoToLogFile(552, "ping " + node + " " + ip + " = OK " + res.substring(3));
        } else {
            FullScrMain.saveInfoToLogFile(553, "ping " + node + " " + ip + " error " + res);
        }
    }

    // ---------------------------------------------------------------------------
    // Вспомогательные

    private void showErrKkm(int code) {
        saleHandler.removeMessages(SettingsClass.MSG_checkKkmConnection);
        String text = ErrorsClass.GetErrorKKMDescription(this, code);
        LOG.debug(infoMarker, "showErrKkm code = " + code + " " + text);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);
        builder.setTitle(getResources().getString(R.string.msgSaleKkmErr) + " " + code);
        builder.setMessage(text);
        builder.setPositiveButton(getResources().getString(R.string.msgYes), null);
        builder.show();
    }

    private int getDefPodr() {
        return UtilHelper.getIntValueOnKeyWithMapCheck(FullScrMain.progParams, SettingsClass.DefPodrNum, 1);
    }

    interface InputListener {
        void onInput(String value);
    }

    private void showInputDialog(String title, String defValue, int inputType, final InputListener listener) {
        final EditText edit = new EditText(this);
        edit.setInputType(inputType);
        edit.setText(defValue);
        edit.setSelectAllOnFocus(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);
        builder.setTitle(title);
        builder.setView(edit);
        builder.setPositiveButton(getResources().getString(R.string.msgYes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onInput(edit.getText().toString().trim());
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.msgNo), null);
        builder.show();
    }

    private void showMessage(String message, int color) {
        if (color == 0) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        } else {
            UtilHelper.displayToast(getApplicationContext(), message, color, 0);
        }
        LOG.debug(infoMarker, "MESSAGE: " + message);
    }

    static String fmtSum(double sum) {
        return String.format(Locale.US, "%.2f", sum);
    }

    static String formatKolvo(double kolvo) {
        return String.format(Locale.US, "%.3f", kolvo);
    }
}
