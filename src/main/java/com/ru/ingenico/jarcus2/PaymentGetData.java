/*
 * Answers a terminal request for one stored payment value. parseCommandData reads which value is
 * wanted and picks it from userAuth, and getCommandAsBuffer returns it as CP1251 bytes, or an
 * empty array when nothing matched.
 */
package com.ru.ingenico.jarcus2;

import java.io.UnsupportedEncodingException;

/**
 * Класс комманды получения клиентских данных.
 * 
 */
public class PaymentGetData extends Command {
    
    /**
     * Request names are compared exactly, case included, against the text after the command
     * prefix.
     */
    private static final String OPTION_PAYMENT_ID = "PID";
    private static final String OPTION_FVAL1 = "fval1";
    private static final String OPTION_FVAL2 = "fval2";
    private static final String OPTION_FVAL3 = "fval3";
    private static final String OPTION_TAG29 = "Tag29";
    
    private String response;
    
    public PaymentGetData() {
        cmdType = CommandType.PAYMENT_GET_DATA;
    }

    @Override
    public void parseCommandData(byte[] data) {
        // Cleared first so a request that matches nothing, or arrives without userAuth, yields an
        // empty reply rather than the previous value.
        response = null;
        
        if (userAuth == null) return;
        String requestedData = null;
        try {
            // Drops the first cmdType.length() characters, the command prefix; the rest must equal
            // an option name with nothing trailing.
            requestedData = new String(data, "CP1251").substring(cmdType.length());
        } catch (UnsupportedEncodingException e) {
            // Use default charset
            e.printStackTrace();
            requestedData = new String(data).substring(cmdType.length());
        }
        
        // PID must be exactly 3 characters and Tag29 exactly 34; the fval fields only need to be
        // non-null.
        if (requestedData.equals(OPTION_PAYMENT_ID) && userAuth.mPaymentId != null
                && userAuth.mPaymentId.length() == 3) {
            response = userAuth.mPaymentId;
        }
        else if (requestedData.equals(OPTION_FVAL1) && userAuth.mPaymentField1 != null) {
            response = userAuth.mPaymentField1;
        }
        else if (requestedData.equals(OPTION_FVAL2) && userAuth.mPaymentField2 != null) {
            response = userAuth.mPaymentField2;
        }
        else if (requestedData.equals(OPTION_FVAL3) && userAuth.mPaymentField3 != null) {
            response = userAuth.mPaymentField3;
        }
        else if (requestedData.equals(OPTION_TAG29) && userAuth.mPaymentData != null
                && userAuth.mPaymentData.length() == 34) {
            response = userAuth.mPaymentData;
        }
    }
    
    @Override
    public byte[] getCommandAsBuffer() {
        if (response == null || response.isEmpty()) return new byte[0]; 
        
        try {
            return response.getBytes("CP1251");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

}
