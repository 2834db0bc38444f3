/*
 * Parses a menu dialog request into a title and item strings decoded as CP1251, and replies "ER"
 * when dialogs are disabled. The payload is hex-encoded and split on the ESC byte 0x1B; the first
 * part becomes the title and the rest become items.
 */
package com.ru.ingenico.jarcus2;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.impl.dv.util.HexBin;

class Menu extends Command {

    private String title;
    private String[] menuItems;

    public Menu() {
        this.cmdType = CommandType.MENU;
    }

    @Override
    public void parseCommandData(byte[] command){
        title = null;
        menuItems = null;
        if(!dialogsEnabled){
            return;
        }
        // Each byte is two hex characters, so the 5-byte "MENU:" header is dropped by skipping 10
        // characters.
        String rawData = HexBin.encode(command).substring(cmdType.length()*2);
        String[] strData = splitAtSeparator(rawData);
        // One slot fewer than the parts, since part 0 is the title; an empty payload gives the
        // title "" and no items.
        menuItems = new String[strData.length-1];
        int i = 0;
        try {
            title = new String(HexBin.decode(strData[i++]), "CP1251");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        while (i < strData.length){
            try {
                menuItems[i-1] = new String(HexBin.decode(strData[i++]),"CP1251");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private static String[] splitAtSeparator(String hex) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        // Stepping by two tests only whole byte pairs, so the bytes 0x31 0xB2, encoded "31B2", are
        // not taken as a separator.
        for (int p = 0; p + 2 <= hex.length(); p += 2) {
            if (hex.startsWith("1B", p)) {
                parts.add(hex.substring(start, p));
                start = p + 2;
            }
        }
        parts.add(hex.substring(start));
        // Drops empty parts left by trailing separators but keeps at least one, so
        // "Pay<ESC>Cash<ESC>" gives the title "Pay" and the single item "Cash".
        while (parts.size() > 1 && parts.get(parts.size() - 1).length() == 0) {
            parts.remove(parts.size() - 1);
        }
        return parts.toArray(new String[parts.size()]);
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

    public String getTitle() {
        return title;
    }

    public String[] getMenuItems() {
        return menuItems;
    }
}
