/*
 * Status codes 50 to 58, held as public static int fields without final, so they are read at run
 * time and cannot serve as switch case labels.
 */
package ru.quametix.armcassa.progclass;

public class XteStatusCheka {
    public static int Status_PUSTOY_CHECK = 50;
    public static int Status_REGISTRATION = 51;
    public static int Status_OK_CLOSED = 52;
    public static int Status_OTLOZHEN = 53;
    public static int Status_OTMENA = 54;
    public static int Status_AUTO_OTMENA = 55;            //авто отмена
    public static int Status_OTMENA_AFTER_OTLOZHEN = 56;  //отмена отложенного чека
    public static int Status_CLOSED_AFTER_OTLOZHEN = 57;  //закрытие после отложения
    public static int Status_DUBLIKAT_CHEKA = 58;
}
