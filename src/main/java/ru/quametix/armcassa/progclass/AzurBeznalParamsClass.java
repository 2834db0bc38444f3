/*
 * Holds the codes used in exchanges with the card payment terminal: three-letter operation codes,
 * two-letter error replies, response field keys and numeric operation types. Three helpers
 * translate between them: a numeric type to its operation code, an operation code to its Russian
 * display name, and an error code to its Russian message. Every helper falls back to a default
 * instead of throwing on an unknown value.
 */
package ru.quametix.armcassa.progclass;

public class AzurBeznalParamsClass {
    /**
     * Auxiliary operation codes; only SRV is produced by getOperNameOnType.
     */
    public static final String AZUR_BEZNAL_DOP_SERVICE = "SRV";
    public static final String AZUR_BEZNAL_DOP_MOVE = "MOV";
    public static final String AZUR_BEZNAL_DOP_DIALOG = "DLG";
    public static final String AZUR_BEZNAL_DOP_ABORT = "ABR";
    public static final String AZUR_BEZNAL_DOP_STATUS = "INF";
    public static final String AZUR_BEZNAL_DOP_ZAPROS_BALANCE = "BAL";
    public static final String AZUR_BEZNAL_DOP_ZAPROS_PO_ERN = "JRN";
    public static final String AZUR_BEZNAL_DOP_KEY_SMENA = "KCH";

    /**
     * Two-letter error replies, together with those below; each has a message in
     * getErrNameOnStrCode.
     */
    public static final String AZUR_BEZNAL_OTVET_OPER_IMPOSSIBLE = "UN";

    /**
     * Response-code value that marks a successful operation; the keys that follow name fields in
     * the terminal's response.
     */
    public static final String AZUR_OTV_TERM_GOOD_RESPONSE_CODE = "001";
    public static final String AZUR_OTV_TERM_ERN = "ern";
    public static final String AZUR_OTV_TERM_INVOICE_NUMBER = "invoice_number";
    public static final String AZUR_OTV_TERM_RESPONSE_CODE = "response_code";
    public static final String AZUR_OTV_TERM_RRN = "rrn";
    public static final String AZUR_OTV_TERM_AUTH_ID = "authorization_id";
    public static final String AZUR_OTV_TERM_TERM_ID = "terminal_id";
    public static final String AZUR_OTV_TERM_PAN = "pan";
    public static final String AZUR_OTV_ISSUER_NAME = "issuer_name";
    public static final String AZUR_OTV_TERM_TRANS_AMOUNT = "transaction_amount";
    public static final String AZUR_OTV_MSG_ID = "message_id";

    public static final String AZUR_BEZNAL_OTVET_BAD_FORMAT = "FE";

    public static final String AZUR_BEZNAL_OTVET_NEED_SVERKA = "JF";

    public static final String AZUR_BEZNAL_OTVET_NEED_UPDATE_SOFT = "UP";

    public static final String AZUR_BEZNAL_OTVET_ERR_CONNECT = "CE";
    public static final String AZUR_BEZNAL_OTVET_TRANS_NOT_FOUND = "NF";
    public static final String AZUR_BEZNAL_OTVET_NEED_SYNCHRO = "BB";

    public static final String AZUR_BEZNAL_OTVET_BAD_ERN = "B4";


    /**
     * Numeric operation types used by the application; getOperNameOnType turns them into terminal
     * codes.
     */
    public static final int AZUR_OPER_SALE = 1;
    public static final int AZUR_OPER_VOID = 2;
    public static final int AZUR_OPER_REFUND = 3;
    public static final int AZUR_OPER_SVERKA = 4;

    public static final String AZUR_BEZNAL_SALE = "PUR";
    public static final String AZUR_BEZNAL_VOID = "VOI";
    public static final String AZUR_BEZNAL_REFUND = "REF";

    /**
     * For example, type 4 (reconciliation) has no dedicated code and is sent as the service code
     * "SRV"; any type outside 1 to 4 yields an empty string.
     */
    public static String getOperNameOnType(int typeOper) {
        switch (typeOper) {
            case AZUR_OPER_SALE:
                return AZUR_BEZNAL_SALE;
            case AZUR_OPER_REFUND:
                return AZUR_BEZNAL_REFUND;
            case AZUR_OPER_VOID:
                return AZUR_BEZNAL_VOID;
            case AZUR_OPER_SVERKA:
                return AZUR_BEZNAL_DOP_SERVICE;
        }
        return "";
    }

    /**
     * Only PUR, REF and VOI get a display name (payment, refund, cancellation); any other code,
     * including SRV, yields an empty string. A null argument throws NullPointerException, because
     * a switch on a String dereferences it.
     */
    public static String getOperNameOnStrCode(String strCodeOper) {
        switch (strCodeOper) {
            case AZUR_BEZNAL_SALE:
                return "Оплата";
            case AZUR_BEZNAL_REFUND:
                return "Возврат";
            case AZUR_BEZNAL_VOID:
                return "Отмена операции";
        }
        return "";
    }

    /**
     * An unknown code is shown with a generic prefix, so "XY" becomes "Ошибка XY". A null code
     * throws NullPointerException, as in the switch above.
     */
    public static String getErrNameOnStrCode(String strCodeErr) {
        switch (strCodeErr) {
            case AZUR_BEZNAL_OTVET_OPER_IMPOSSIBLE:
                return "Выполнение операции невозможно из-за ограничений функциональности";
            case AZUR_BEZNAL_OTVET_BAD_FORMAT:
                return "Неверный формат сообщения, отсутствуют обязательные поля";
            case AZUR_BEZNAL_OTVET_NEED_SVERKA:
                return "Требуется сверка итогов";
            case AZUR_BEZNAL_OTVET_NEED_UPDATE_SOFT:
                return "Требуется обновление ПО";
            case AZUR_BEZNAL_OTVET_ERR_CONNECT:
                return "Ошибка соединения";
            case AZUR_BEZNAL_OTVET_TRANS_NOT_FOUND:
                return "Оригинальная транзакция не найдена по номеру банковского чека";
            case AZUR_BEZNAL_OTVET_NEED_SYNCHRO:
                return "Требуется синхронизация журнала";
            case AZUR_BEZNAL_OTVET_BAD_ERN:
                return "Неверный номер ERN";
        }
        return "Ошибка " + strCodeErr;
    }
}
