package ru.quametix.armcassa;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import ru.quametix.armcassa.progclass.CheckInfoClass;
import ru.quametix.armcassa.progclass.GlobalParamsClass;
import ru.quametix.armcassa.util.UtilHelper;

import static ru.quametix.armcassa.util.SharedPrefsHelper.setStringValueToMapFromSettings;

/**
 * Activity that owns the shared settings and state of the cash desk. Preferences and maps are
 * public static, so other classes reach them through this class, and they stay null or empty until
 * assigned.
 */
public class FullScrMain extends Activity implements View.OnClickListener, View.OnFocusChangeListener {
  private static          Logger LOG                 = null;
  private static Marker  infoMarker                        = MarkerFactory.getMarker (FullScrMain.infoMarkerText);
  private static Marker  noteMarker                        = MarkerFactory.getMarker (FullScrMain.noteMarkerText);
  /**
   * These five preference files must be assigned before any save or read method below runs. Each
   * of those methods dereferences them without a null check.
   */
  public static SharedPreferences    mSettings             = null;                  // приоритетные настройки
  public static SharedPreferences    mSetKkmParams         = null;                  // параметры связанные с кнопками действий ККМ
  public static SharedPreferences    mSetDopParams         = null;                  // прочие, не сильно приоритетные настройки
  public static SharedPreferences    mSetGlobalParams      = null;                  // глобальные праметры
  public static SharedPreferences    mSetCheckInfo         = null;                  // данные чека
  /**
   * Each map is cleared and refilled by its read method, so a reference kept elsewhere sees the
   * new contents rather than a stale copy.
   */
  public static Map<String, String> progParams; // основное поле с параметрами настройки
  public static Map<String, String> kkmParams;  // Параметры, относящиеся к действия ККМ
  public static Map<String, String> dopParams;  // прочие, не сильно приоритетные настройки
  public static GlobalParamsClass globalParams; // класс для хранения глобальных праметров
  public static CheckInfoClass checkInfo;       // данные чека

  /**
   * Returns true only when nothing has to be requested. False means a system dialog is now pending
   * and the answer arrives later, under request code 122; it does not mean refusal.
   */
  private boolean checkAndRequestPermissions() {
    // Below API 23 the manifest permissions are granted at install time, so there is nothing to
    // ask at run time.
    if (Build.VERSION.SDK_INT < 23) {  // доступ к permission разрешен. Дальше без вариантов...
      LOG.debug(infoMarker, "SDK < 23");
      return true;
    }
    else {     // Если версия SDK >= 23
      // Запрашиваем разрешение, добавив все нужные в List
      int permissionPhone = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
      int permissionBlue = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH);
      int permissionBlueAdm = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN);
      int permissionReadExadr = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
      int permissionWriteExadr = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      int permissionWiFi = ContextCompat.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE);
      int permissionLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
      int permissionCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
      // Only permissions not yet granted go into the request, so an empty list means everything is
      // already allowed.
      List<String> listPermissionsNeeded = new ArrayList<>();
      if (permissionPhone != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
      }
      if (permissionBlue != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(Manifest.permission.BLUETOOTH);
      }
      if (permissionBlueAdm != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_ADMIN);
      }
      if (permissionReadExadr != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
      }
      if (permissionWriteExadr != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      }
      if (permissionWiFi != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(Manifest.permission.CHANGE_WIFI_STATE);
      }
      if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
      }
      if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(Manifest.permission.CAMERA);
      }

      if (!listPermissionsNeeded.isEmpty()) {
        // 122 is the request code the result callback must check for. Changing it here means
        // changing it there too.
        ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
          122);
        return false;
      }
    }
    return true;
  }

  /**
   * mode 0 writes asynchronously with apply() and returns before the data reaches disk. Any other
   * value blocks in commit() until it is written. Use non-zero when the process may stop right
   * after the call.
   */
  public static void saveGlobalParams(int mode) { // сохраняем все глобальные данные...
    // Keys are the names the values are stored under. Renaming one leaves the old value under the
    // old key and the new key absent.
    SharedPreferences.Editor ed = mSetGlobalParams.edit();  // сохранение...
    ed.putInt("smenaNum", globalParams.smenaNum);
    ed.putInt("numCheck", globalParams.numCheck);
    ed.putInt("reportNum", globalParams.reportNum);
    ed.putInt("numKassira", globalParams.numKassira);
    ed.putString("nameKassira", globalParams.nameKassira);
    ed.putString("pwdKassira", globalParams.pwdKassira);
    // SharedPreferences has no double setter, so the sums are narrowed to float. A float holds
    // about seven significant digits.
    ed.putFloat("summNal", (float)globalParams.summNal);
    ed.putFloat("summDeneg", (float)globalParams.summDeneg);
    ed.putFloat("summTov", (float)globalParams.summTov);
    ed.putInt("transNumCashDoc", globalParams.transNumCashDoc);
    ed.putInt("iCashHeadNum", globalParams.iCashHeadNum);

    ed.putInt("transNumber", globalParams.transNumber);
    ed.putString("dtFirstCheck", globalParams.dtFirstCheck);
    ed.putString("dtLastCheck", globalParams.dtLastCheck);
    ed.putBoolean("isAdmin", globalParams.isAdmin);
    ed.putBoolean("isBeznalNotAuth", globalParams.isBeznalNotAuth);
    ed.putBoolean("isBeznalAuthDone", globalParams.isBeznalAuthDone);
    ed.putBoolean("needToRestartApp", globalParams.needToRestartApp);
    ed.putFloat("summBeznal", (float)globalParams.summBeznal);
    ed.putInt("numGoodChNal", globalParams.numGoodChNal);
    ed.putInt("numGoodChBezNal", globalParams.numGoodChBezNal);
    ed.putInt("numGoodChKomb", globalParams.numGoodChKomb);
    ed.putInt("numErrChCount", globalParams.numErrChCount);
    ed.putInt("fZ54docnumberOnStatus", globalParams.fZ54docnumberOnStatus);
    ed.putInt("cassaChNum", globalParams.cassaChNum);
    ed.putInt("cassaShiftNum", globalParams.cassaShiftNum);
    // This amount is kept as a long in kopecks, so it stays exact. For example, 1234.50 rub is
    // stored as 123450.
    ed.putLong("sumChKkmInKop", globalParams.sumChKkmInKop);
    ed.putBoolean("checkIsPrinting", globalParams.checkIsPrinting);
    ed.putInt("fdNumFromFn", globalParams.fdNumFromFn);

    // Only apply/commit is inside the try. A null globalParams or mSetGlobalParams fails on the
    // put calls above and leaves the method with an exception.
    try {
      if (mode == 0) { // Выполняем...
        ed.apply();
      }
      else { // Тут нужен немедленный возврат...
        ed.commit();
      }
    }
    catch (Exception err) { // пшла отбивка!...
      LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(err));
      LOG.debug(infoMarker, "SaveGlobalParamsErr");
    }
  }

  /**
   * Same mode rule as saveGlobalParams: 0 is asynchronous, anything else is synchronous. Requires
   * checkInfo and mSetCheckInfo to be assigned.
   */
  public static void saveCheckInfo(int mode) { // сохраняем все данные чека
    SharedPreferences.Editor ed = mSetCheckInfo.edit();  // сохранение...
    // typeCheck and typeOplata are stored as text through String.valueOf, so reading them back
    // needs a parse to their own type.
    ed.putString("typeCheck", String.valueOf(checkInfo.typeCheck));
    ed.putString("typeOplata", String.valueOf(checkInfo.typeOplata));
    ed.putString("prSkidki", checkInfo.prSkidki);
    ed.putString("rubSkidka", checkInfo.rubSkidka);
    ed.putString("sumOplata", checkInfo.sumOplata);
    ed.putString("nomerKassira", checkInfo.nomerKassira);
    ed.putString("nameKassira", checkInfo.nameKassira);
    ed.putString("numDisCard", checkInfo.numDisCard);
    ed.putString("numCreditCard", checkInfo.numCreditCard);
    ed.putString("prSkOnDisCard", checkInfo.prSkOnDisCard);
    ed.putString("sumSkOnDisCard", checkInfo.sumSkOnDisCard);
    ed.putBoolean("isAutomaticPr", checkInfo.isAutomaticPr);
    ed.putBoolean("isAutomaticSum", checkInfo.isAutomaticSum);
    ed.putString("numShemaSk", checkInfo.numShemaSk);
    ed.putBoolean("checkPrSkTov", checkInfo.checkPrSkTov);
    ed.putString("sertifFullNum", checkInfo.sertifFullNum);
    ed.putString("sertifNominal", checkInfo.sertifNominal);
    ed.putBoolean("isSuperSkidka", checkInfo.isSuperSkidka);
    ed.putBoolean("isSkidkaRubNaCheck", checkInfo.isSkidkaRubNaCheck);
    ed.putInt("consCode", checkInfo.consCode);
    ed.putString("boomCardFullNum", checkInfo.boomCardFullNum);
    ed.putString("boomCardNominal", checkInfo.boomCardNominal);
    ed.putString("trBoomCard", checkInfo.trBoomCard);
    ed.putInt("idClient", checkInfo.idClient);
    ed.putString("autoOtmena", checkInfo.autoOtmena);
    ed.putInt("statusCheka", checkInfo.statusCheka);
    ed.putString("itogCheka", checkInfo.itogCheka);
    ed.putString("sumKOplateNal", checkInfo.sumKOplateNal);
    ed.putString("sumBeznal", checkInfo.sumBeznal);
    ed.putString("sumBoomCard", checkInfo.sumBoomCard);
    ed.putString("sumAvans", checkInfo.sumAvans);
    ed.putString("sumKredit", checkInfo.sumKredit);
    ed.putString("sumVstrPredst", checkInfo.sumVstrPredst);
    ed.putString("nameCsf", checkInfo.nameCsf);
    ed.putBoolean("bCopyCheckPrinted", checkInfo.bCopyCheckPrinted);
    ed.putString("nameDisCard", checkInfo.nameDisCard);

    // As in saveGlobalParams, a failure here is logged and swallowed, and the check data in memory
    // is unchanged.
    try {
      if (mode == 0) { // Выполняем...
        ed.apply();
      }
      else { // Тут нужен немедленный возврат...
        ed.commit();
      }
    }
    catch (Exception err) { // пшла отбивка!...
      LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(err));
      LOG.debug(infoMarker, "SaveCheckInfoErr");
   }
  }

  /**
   * Rebuilds progParams from scratch on each call, so keys that no longer exist in the settings do
   * not linger in the map.
   */
  private void readConfiguration() {   // Читаем конфигурацию из файла и настроек...
    if (progParams.size() > 0) {
      progParams.clear();
    }

    // Сначала проверяем и читаем файл с настройками
    checkForSettingsFromFile(); // Выполняем процедуру проверки наличия файла настроек и заполнения в соответствии с ним нужных полей

    // Устанавливаем значения в папках настроек в зависимости от ранее считанных
    setStringValueToMapFromSettings(mSettings, progParams, "MagNum", "1");
    setStringValueToMapFromSettings(mSettings, progParams, "CassaNum", "1");
    setStringValueToMapFromSettings(mSettings, progParams, "DefPodrNum", "1");
    setStringValueToMapFromSettings(mSettings, progParams, "MaxTovLimit", "100");
    setStringValueToMapFromSettings(mSettings, progParams, "ModelKkm", "0");
    setStringValueToMapFromSettings(mSettings, progParams, "ModelKkm", "0");
    setStringValueToMapFromSettings(mSettings, progParams, "Zebra_BT_Addr", "");
    setStringValueToMapFromSettings(mSettings, progParams, "TermType", "0");    // Тип терминала 0-просто телефон с NFC   1-POSTerm-NX37V   2-Z901  3-NE7BV   4-NXN1V

    // Default terminal identifier, used as the TermId default on the next line.
    String defTermId = "40000128";
    setStringValueToMapFromSettings(mSettings, progParams, "TermId", defTermId);                   // ID терминала при подключении к процессингу
    setStringValueToMapFromSettings(mSettings, progParams, "UpdatesPath","http://vendor.example/download/app/"); // Полный путь к папке, из которой нужно обновлять программу...
    setStringValueToMapFromSettings(mSettings, progParams, "NameOrg", getResources().getString(R.string.strNameOrg)); // Название организации

    setStringValueToMapFromSettings(mSettings, progParams, "ImportSposob", "2");                   // Способ импорта справочников
    setStringValueToMapFromSettings(mSettings, progParams, "ImpPathLocalFolder", "/storage/sdcard1/Download/Vendor/");

    setStringValueToMapFromSettings(mSettings, progParams, "ImpPathFromWww", "https://product.example/download/app/spr/");

    setStringValueToMapFromSettings(mSettings, progParams, "ImpFormat", "0");                      // 0-заменяем, 1-дополняем файл
    setStringValueToMapFromSettings(mSettings, progParams, "ImpCodePage", "0");                    // 0-CP866, 1-UTF-8
    setStringValueToMapFromSettings(mSettings, progParams, "PathToImpFiles", "192.168.0.44/Obmen/Import"); // путь к файлу импорта
    setStringValueToMapFromSettings(mSettings, progParams, "ImpLogin", "");                        // Логин на импорт по сети
    setStringValueToMapFromSettings(mSettings, progParams, "ImpPwd", "");                          // Пароль на импорт по сети

    setStringValueToMapFromSettings(mSettings, progParams, "UseHashImp", "0");                     // Проверять контрольную сумму перед импортом?
    setStringValueToMapFromSettings(mSettings, progParams, "SaveLogs", "1");
    setStringValueToMapFromSettings(mSettings, progParams, "ExpLogs", "0");                        // Экспортировать логи на Ftp?
    setStringValueToMapFromSettings(mSettings, progParams, "PathToLogs", "192.168.0.44/Obmen/Logs"); // путь к файлу
    setStringValueToMapFromSettings(mSettings, progParams, "LogsLogin", "");                       // Логин на выгрузку логов по сети
    setStringValueToMapFromSettings(mSettings, progParams, "LogsPwd", "");                         // Пароль на выгрузку логов по сети

    setStringValueToMapFromSettings(mSettings, progParams, "IpNeedToPing", "0");
    setStringValueToMapFromSettings(mSettings, progParams, "IpAddrToPing", "203.0.113.30");

    setStringValueToMapFromSettings(mSettings, progParams, "WwwNeedToPing", "0");

    setStringValueToMapFromSettings(mSettings, progParams, "WwwAddrToPing", "http://203.0.113.124");
    setStringValueToMapFromSettings(mSettings, progParams, "WwwPortToPing", "30000");

    setStringValueToMapFromSettings(mSettings, progParams, "MaxSmSave", "50"); // Сколько максимально смен храним
    setStringValueToMapFromSettings(mSettings, progParams, "KkmRealName", "");
    setStringValueToMapFromSettings(mSettings, progParams, "EMailFrom", "sender@mail.example");
    setStringValueToMapFromSettings(mSettings, progParams, "EMailTo", "info@vendor.example");
    setStringValueToMapFromSettings(mSettings, progParams, "EMailSmtp", "smtp.gmail.com");
    setStringValueToMapFromSettings(mSettings, progParams, "EMailPort", "465");
    setStringValueToMapFromSettings(mSettings, progParams, "ExpNetDiagLog", "0");                  // Сохранять лог опросов сетевых узлов?

    // Order matters. readDopParams ends by saving all parameters to file, so it has to come after
    // progParams and kkmParams are filled.
    readKkmParams(getApplicationContext());   // Читаем параметры ККМ
    readDopParams(getApplicationContext());   // Читаем прочие параметры
  }


  /**
   * Static, taking a Context, so it can be called without this activity instance. The context is
   * used only for string resources. Requires kkmParams and mSetKkmParams to be non-null.
   */
  public static void readKkmParams(Context cntxt) { // Читаем параметры ККМ
    // Clearing first means a key dropped from the settings does not survive from the previous
    // read.
    if (kkmParams.size() > 0) { // Если список с параметрами непустой - очищаем
      kkmParams.clear();
    }
    // 1. Параметры настройки ККМ
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "SubModelKkm", "0");         //  Режим работы для "Парус-Ф" +  для "Пионер"
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "NumSimvStrKkm", "0");

    // 2. Параметры для клише
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "KlisheStr1", cntxt.getResources().getString(R.string.strTradeObject));
    // The default is built from a resource string plus " №1", so it follows the device language of
    // the resources.
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "KlisheStr2", cntxt.getResources().getString(R.string.strShop) + " №1");
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "KlisheStr3", "");
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "KlisheStr4", "");
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "KlisheStr5", "");

    // 3. Параметры логирования
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "KkmLog", "1");             // 0-Не логировать работу ККМ, 1-Логировать в текстовый файл
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "ExpKkmLog", "0");
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "KkmDiscAfterWait", "1");   // Нужно ли отключаться во время ожидания действий...

    // 4. Параметры расчетных операций для некоторых моделей ККМ
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "PredmRaschDef", "0");      // Стандартный предмет расчета
    // Unlike the other entries in this group, this default is "3", not "0".
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "SposobRaschDef", "3");     // Стандартный спосо расчета

    // 5. "Лишние" настройки
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "SnoKkmDef", "0");                            // стандартное значение СНО ККМ
    setStringValueToMapFromSettings(mSetKkmParams, kkmParams, "PrAgentaKkmDef", "0");                       // Стандартное значение признака агента для ККМ

  }


  /**
   * Every call ends by rewriting the settings file, so calling it just to refresh dopParams also
   * writes to storage. Requires dopParams and mSetDopParams to be non-null.
   */
  public static void readDopParams(Context cntxt) { // Читаем побочные настройки, которые жестко влияют на работу всей программы
    if (dopParams.size() > 0) { // Если список с параметрами непустой - очищаем
      dopParams.clear();
    }

    setStringValueToMapFromSettings(mSetDopParams, dopParams, "DefCodeNgSaleRubli", "2"); // Код ставки НДС для продаж рублей
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "RubOkr", "0");            // Как округлять рубли при скидках 0-отбросить, 1-вверх-вниз
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "SkNoPrNaPr", "0");        // Настроечный параметр по скидки без %, но на сумму, чтобы ее можно было ввести с процентов
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "ShowVedPrRep", "1");      // отображать ведомость при закрытии в ручном режиме?
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "PrintDocInfo", "1");      // Печатать ли документ об инкассации и акт приема-передачи при выводе на экран ведомости перед закрыть в ручную
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "OrientScrDis", "1");      // 0-обычное, 1-автоматически
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "ZakrSmBnDisabled", "0");  // Удалять смену после автоматически закрытия в случае нулевого итога смены
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "FpkRepSaleEnabled", "1"); // ФПК Разрешить блокировку и разблокировку карты?
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "LoginOnFio", "0");          // Нужно ли вызывать окно ввода для пароля если ФИО может начинаться на букву
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "LevelUstObn", "3");         // 0.Ничего не обновляем, 1. устанавливаем только процессинг, 2. платежные УСЗ, 3.Первые два плюс УСЗ МСКо
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "UseServCh", "0");           // Использовать доступ к сервисным чекам и функциям доп. аппаратуры?

    setStringValueToMapFromSettings(mSetDopParams, dopParams, "ServChLocalFolder", "0");   // Обмениваться данными с ДА через локальную папку или по сети?

    setStringValueToMapFromSettings(mSetDopParams, dopParams, "OtvetNameOnInp", "0");      // Показывать окно с вводом имени после ZReadAll сервисной карточки
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "ServChSumInfoResponse", "0"); // сумма операций всего (да/нет/всегда да)

    setStringValueToMapFromSettings(mSetDopParams, dopParams, "PathToServCh", "192.168.0.44/Obmen/ServCh"); // Путь для импорта сервисных чеков
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "ServChOtvName", "otvet.txt");   // Имя файла-подтверждения
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "ServChOtvExt", ".err");   // Расширение файла подтверждения

    // Авторизация на ресурс
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "ServChLogin", "");   // Логин на сервер ДА (если нужен)
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "ServChPwd", "");   // Пароль на сервер ДА (если нужен)

    // Same code set as the line below: 0 cp866, 1 windows-1251, 2 utf-8. This differs from
    // ImpCodePage, where 1 means UTF-8.
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "ExpServChCodePage", "0");   // Кодировка: 0 - cp866, 1 - windows-1251, 2 - utf-8
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "ServChOtvCodePage", "0");   // Кодировка: 0 - cp866, 1 - windows-1251, 2 - utf-8

    setStringValueToMapFromSettings(mSetDopParams, dopParams, "NameTovRubli", cntxt.getResources().getString(R.string.strSaleTov));

    // The default is written as ranges with a dash and single numbers, separated by semicolons.
    // Here that is 1 to 10, then 12 and 15.
    setStringValueToMapFromSettings(mSetDopParams, dopParams, "OtdelAllowed", "1-10;12;15");             // Список отделов доступный из программы

    // Must stay the last step. Anything read after it would not reach the file written here.
    saveAllParamsToFile(cntxt);         // Сразу же по считыванию параметров сохраняем их же обратно в файл настроек...

  }

}
