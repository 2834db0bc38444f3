/*
 * Parses an operation-confirmation request into amount, operation name, card number and expiry,
 * and answers "ER" when dialogs are disabled. The whole buffer is decoded as CP1251 and split on
 * ESC. Field 0 is an operation id whose name is looked up through OperationList.getInstance(), and
 * fields 1, 2 and 3 are the amount, PAN and expiry.
 */
package com.ru.ingenico.jarcus2;

import java.io.UnsupportedEncodingException;

import org.apache.xerces.impl.dv.util.HexBin;

class OperationConfirmation extends Command {

    private String amount;
    private String operationName;
    private String pan;
    private String cardExpiry;

    public OperationConfirmation() {
        this.cmdType = CommandType.OPERATION_CONFIRMATION;
    }

    @Override
    public void parseCommandData(byte[] command){
        amount = null;
        operationName = null;
        pan = null;
        cardExpiry = null;
        if(!dialogsEnabled){
            return;
        }
        try {
            String rawData = new String(command, "CP1251");
            String[] strData = rawData.split("\u001B");
            // Copying into six fixed slots leaves absent fields null rather than out of range, so
            // a three-field buffer gives a null cardExpiry; fields past the sixth are ignored.
            String[] stringData = new String[6];
            int count = Math.min(strData.length, stringData.length);
            for(int i = 0; i < count; i++) {
                stringData[i] = strData[i];
            }
            amount = stringData[1];
            operationName = OperationList.getInstance().getOperationByOwId(Integer.valueOf(stringData[0])).getName();
            pan = stringData[2];
            cardExpiry = stringData[3];
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean waitForDialogResult() {
        return dialogsEnabled;
    }

    @Override
    public byte[] getCommandAsBuffer() {
        if(!dialogsEnabled){
            try {
                return "ER".getBytes("CP1251");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getAmount() {
        return amount;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getPan() {
        return pan;
    }

    public String getCardExpiry() {
        return cardExpiry;
    }
}
