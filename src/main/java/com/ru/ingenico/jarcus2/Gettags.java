/*
 * Builds the reply to a GETTAGS request as a run of TLV tags taken from the inherited userAuth
 * record, or "ER" when there is none. Tags are appended in a fixed order: amount, original amount,
 * the two receipt-number tags, terminal ID, RRN, auth code and auth code source. Optional tags are
 * skipped when their value is missing or too short.
 */
package com.ru.ingenico.jarcus2;

import com.ru.ingenico.jarcus2.utils.TlvUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.xerces.impl.dv.util.HexBin;

class Gettags extends Command {

    public Gettags() {
        this.cmdType = CommandType.GETTAGS;
    }

    @Override
    public byte[] getCommandAsBuffer() {
        if(userAuth==null) return "ER".getBytes();
        try {
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // Amounts lose their decimal point, so "12.50" becomes "1250"; a null amount becomes
            // an empty string before HexBin.decode is called with the tag length.
            String number = (userAuth.getAmount() == null) ? "" : userAuth.getAmount().replace(".", "");
            response.write(TlvUtils.buildTag(TlvTag.AMOUNT,
                    HexBin.decode(number, TlvTag.AMOUNT.getLen())));
            number = (userAuth.original_amount == null) ? "" : userAuth.original_amount.replace(".", "");
            response.write(TlvUtils.buildTag(TlvTag.ORIGINAL_AMOUNT,
                    HexBin.decode(number, TlvTag.ORIGINAL_AMOUNT.getLen())));
            // -1 marks a missing receipt number; any other value is written low byte first, so 300
            // gives {0x2C, 0x01}, under both receipt tags.
            if(userAuth.receiptNumber != -1){
                response.write(TlvUtils.buildTag(TlvTag.RECEIPT_NUMBER_ORIGINAL,
                        new byte[]{(byte) ((userAuth.receiptNumber % 256) & 0xff),
                                (byte) ((userAuth.receiptNumber / 256) & 0xff)}));
                response.write(TlvUtils.buildTag(TlvTag.RECEIPT_NUMBER,
                        new byte[]{(byte) ((userAuth.receiptNumber % 256) & 0xff),
                                (byte) ((userAuth.receiptNumber / 256) & 0xff)}));
            }
            // Shorter IDs are left out and longer ones are cut to the tag length; the RRN and auth
            // code below follow the same rule.
            if(userAuth.terminalID != null && userAuth.terminalID.length()>=TlvTag.TERMINAL_ID.getLen()) {
                response.write(TlvUtils.buildTag(TlvTag.TERMINAL_ID,
                        userAuth.terminalID.substring(0,TlvTag.TERMINAL_ID.getLen()).getBytes("CP1251")));
            }
            if(userAuth.rrn != null && userAuth.rrn.length()>=TlvTag.RRN.getLen()) {
                response.write(TlvUtils.buildTag(TlvTag.RRN,
                        userAuth.rrn.substring(0,TlvTag.RRN.getLen()).getBytes("CP1251")));
            }
            if(userAuth.authCode != null && userAuth.authCode.length()>=TlvTag.AUTH_CODE.getLen()) {
                // Stays 0 when the auth code has seven or fewer characters; CP1251 uses one byte
                // per character, so byte 7 is the eighth character.
                byte raw_bdc = 0;
                if (userAuth.authCode.length() > 7) {
                    try {
                        // auth code source is the eighth byte of the auth code
                        raw_bdc = userAuth.authCode.getBytes("CP1251")[7];
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                response.write(TlvUtils.buildTag(TlvTag.AUTH_CODE,
                        userAuth.authCode.substring(0,TlvTag.AUTH_CODE.getLen()).getBytes("CP1251")));
                response.write(TlvUtils.buildTag(TlvTag.AUTH_CODE_SOURCE,
                        new byte[]{(byte)(raw_bdc & 0xff)}));
            }
            return response.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "ER".getBytes();
    }
}
