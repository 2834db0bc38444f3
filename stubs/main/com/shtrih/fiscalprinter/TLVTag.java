// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.TLVTag: fiscal data tag with its value type and printed name (FFD tag table, the tags the stand-in and the app write).
package com.shtrih.fiscalprinter;

import java.util.HashMap;
import java.util.Map;

public class TLVTag {

    public enum TLVType { itByte, itUInt16, itUInt32, itVLN, itFVLN, itUnixTime, itString, itByteArray, itSTLV }

    private static final Map<Integer, TLVTag> TAGS = new HashMap<Integer, TLVTag>();

    private static void def(int id, TLVType type, String name) {
        TAGS.put(id, new TLVTag(id, type, name));
    }

    static {
        def(1005, TLVType.itString, "АДР.ОП.ПЕРЕВОДА");
        def(1008, TLVType.itString, "ТЕЛ. ИЛИ EMAIL ПОКУПАТЕЛЯ");
        def(1012, TLVType.itUnixTime, "ДАТА, ВРЕМЯ");
        def(1016, TLVType.itString, "ИНН ОП.ПЕРЕВОДА");
        def(1018, TLVType.itString, "ИНН ПОЛЬЗ.");
        def(1020, TLVType.itVLN, "ИТОГ");
        def(1021, TLVType.itString, "КАССИР");
        def(1023, TLVType.itFVLN, "КОЛ-ВО");
        def(1026, TLVType.itString, "ОП.ПЕРЕВОДА");
        def(1030, TLVType.itString, "НАИМЕН. ПРЕДМ. РАСЧЕТА");
        def(1031, TLVType.itVLN, "НАЛИЧНЫМИ");
        def(1037, TLVType.itString, "РН ККТ");
        def(1038, TLVType.itUInt32, "СМЕНА");
        def(1040, TLVType.itUInt32, "ФД");
        def(1041, TLVType.itString, "ФН");
        def(1042, TLVType.itUInt32, "ЧЕК");
        def(1043, TLVType.itVLN, "СТОИМОСТЬ");
        def(1044, TLVType.itString, "ОП. АГЕНТА");
        def(1054, TLVType.itByte, "ПРИЗН. РАСЧЕТА");
        def(1057, TLVType.itByte, "ПРИЗН. АГЕНТА");
        def(1059, TLVType.itSTLV, "ПРЕДМЕТ РАСЧЕТА");
        def(1073, TLVType.itString, "ТЕЛ. ПЛ. АГЕНТА");
        def(1074, TLVType.itString, "ТЕЛ. ОП. ПР. ПЛАТЕЖА");
        def(1075, TLVType.itString, "ТЕЛ. ОП. ПЕРЕВОДА");
        def(1077, TLVType.itByteArray, "ФПД");
        def(1079, TLVType.itVLN, "ЦЕНА ЗА ЕД.");
        def(1081, TLVType.itVLN, "БЕЗНАЛИЧНЫМИ");
        def(1085, TLVType.itString, "НАИМЕН. ДОП. РЕКВ. ПОЛЬЗ.");
        def(1086, TLVType.itString, "ЗНАЧ. ДОП. РЕКВ. ПОЛЬЗ.");
        def(1162, TLVType.itByteArray, "КОД ТОВАРА");
        def(1171, TLVType.itString, "ТЕЛ. ПОСТАВЩИКА");
        def(1173, TLVType.itByte, "ТИП КОРРЕКЦИИ");
        def(1174, TLVType.itSTLV, "ОСНОВАНИЕ ДЛЯ КОРР.");
        def(1177, TLVType.itString, "ОПИСАНИЕ КОРРЕКЦИИ");
        def(1178, TLVType.itUnixTime, "ДАТА ДОК. ОСНОВ. ДЛЯ КОРР.");
        def(1179, TLVType.itString, "НОМЕР ДОК. ОСНОВ. ДЛЯ КОРР.");
        def(1197, TLVType.itString, "ЕД. ИЗМ.");
        def(1199, TLVType.itByte, "СТАВКА НДС");
        def(1203, TLVType.itString, "ИНН КАССИРА");
        def(1222, TLVType.itByte, "ПРИЗН. АГЕНТА ПО ПРЕДМ. РАСЧ.");
        def(1223, TLVType.itSTLV, "ДАННЫЕ АГЕНТА");
        def(1224, TLVType.itSTLV, "ДАННЫЕ ПОСТАВЩИКА");
        def(1225, TLVType.itString, "НАИМЕН. ПОСТАВЩИКА");
        def(1226, TLVType.itString, "ИНН ПОСТАВЩИКА");
    }

    /** Тег по номеру; неизвестный тег — массив байт. */
    public static TLVTag find(int id) {
        TLVTag t = TAGS.get(id);
        return t != null ? t : new TLVTag(id, TLVType.itByteArray, "ТЕГ " + id);
    }

    private final int id;
    private final TLVType type;
    private final String printName;

    private TLVTag(int id, TLVType type, String printName) {
        this.id = id;
        this.type = type;
        this.printName = printName;
    }

    public int getId() {
        return id;
    }

    public TLVType getType() {
        return type;
    }

    public String getPrintName() {
        return printName;
    }
}
