// Stand-in for the ATOL fiscal printer driver v8 interface (com.atol.drivers.fptr.IFptr): only the members kkm/Atol calls.
package com.atol.drivers.fptr;

import android.content.Context;

import java.util.Date;

public interface IFptr {

    void create(Context context);

    void destroy();

    int put_DeviceSingleSetting(String name, int value);

    int put_DeviceSingleSetting(String name, String value);

    int ApplySingleSettings();

    int put_DeviceEnabled(boolean enabled);

    int GetStatus();

    int get_ResultCode();

    String get_ResultDescription();

    String get_BadParamDescription();

    int get_CheckState();

    int CancelCheck();

    int put_UserPassword(String password);

    int put_RegisterNumber(int number);

    int GetRegister();

    boolean get_SessionOpened();

    int get_Session();

    int put_Mode(int mode);

    int SetMode();

    int put_Caption(String caption);

    int OpenSession();

    int get_CharLineLength();

    int get_DocNumber();

    int put_DocNumber(int number);

    int put_ReportType(int type);

    int Report();

    int put_Summ(double summ);

    double get_Summ();

    int CashIncome();

    int CashOutcome();

    int NewDocument();

    int put_PrintCheck(boolean print);

    int put_CheckType(int type);

    int OpenCheck();

    int put_TaxNumber(int number);

    int put_Name(String name);

    int put_Price(double price);

    int put_Quantity(double quantity);

    int put_Department(int department);

    int put_PositionSum(double sum);

    int Registration();

    int Return();

    int put_TypeClose(int type);

    int Payment();

    double get_Remainder();

    int CloseCheck();

    int put_TextWrap(int wrap);

    int put_Alignment(int alignment);

    int PrintString();

    int put_FiscalPropertyNumber(int number);

    int put_FiscalPropertyType(int type);

    int put_FiscalPropertyValue(String value);

    int WriteFiscalProperty();

    int get_Count();

    Date get_Date();

    Date get_Time();
}
