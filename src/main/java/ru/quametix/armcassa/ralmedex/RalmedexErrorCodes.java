package ru.quametix.armcassa.ralmedex;

/**
 * Named Ralmedex error codes; the comment on each gives its meaning.
 */
public class RalmedexErrorCodes {
    public static final int ERR_DEACTIVATED = 401;
    public static final int ERR_POS_ACTIVATED_ALREADY = 301; //***** после успешной активации при повторной попытке вернет ошибку
    public static final int ERR_ALREADY_EXISTS = 409;//***** вернется если в чеке попытаться передать уже имеющийся инвойс
    public static final int ERR_INVOICE_CANCELED_BY_TERMINAL = 609; //Customer canceled the payment
    public static final int ERR_OPERATION_NOT_AUTHORIZED_BY_ISSUER = 709;//not enough balance
}
