/*
 * Parses a data-entry dialog request into its title, initial text, timeout, input mask, key limit
 * and input mode, and answers "ER" when dialogs are disabled. The fields follow the header, are
 * separated by ESC (0x1B) bytes and are decoded as CP1251. getInputMode turns the stored number
 * into an InputMode by ordinal.
 */
package com.ru.ingenico.jarcus2;

import java.io.UnsupportedEncodingException;

class DataEntry extends Command {

    private String title;
    private String initialText;
    private long timeout;
    private int inputMask;
    private int maxKeys;
    private int inputMode;

    public DataEntry() {
        this.cmdType = CommandType.DATA_ENTRY;
    }

    @Override
    public void parseCommandData(byte[] command){
        // Clearing first means a call with dialogs disabled exposes no title, text or numbers left
        // from an earlier command.
        title = null;
        initialText = null;
        timeout = 0;
        inputMask = 0;
        maxKeys = 0;
        if(!dialogsEnabled){
            return;
        }
        int startIndex, endIndex;
        try {
            // The six fields are read in fixed order: for a payload "Sum<ESC>5<ESC>30..." the
            // title is bytes 10 to 12, the ESC at 13 ends it, the initial text starts at 14 and
            // the timeout at 16.
            startIndex = cmdType.length();
            endIndex = findNextSeparator(command, startIndex);
            title = new String(command, startIndex, endIndex - startIndex, "CP1251");
            startIndex = endIndex + 1;
            endIndex = findNextSeparator(command, startIndex);
            initialText = new String(command, startIndex, endIndex - startIndex, "CP1251");
            startIndex = endIndex + 1;
            endIndex = findNextSeparator(command, startIndex);
            // Numeric fields go through Long.parseLong or Integer.parseInt; non-numeric text
            // throws NumberFormatException, which this method does not catch.
            timeout = Long.parseLong(new String(command, startIndex, endIndex - startIndex, "CP1251"));
            startIndex = endIndex + 1;
            endIndex = findNextSeparator(command, startIndex);
            inputMask = Integer.parseInt(new String(command, startIndex, endIndex - startIndex, "CP1251"));
            startIndex = endIndex + 1;
            endIndex = findNextSeparator(command, startIndex);
            maxKeys = Integer.parseInt(new String(command, startIndex, endIndex - startIndex, "CP1251"));
            startIndex = endIndex + 1;
            endIndex = findNextSeparator(command, startIndex);
            inputMode = Integer.parseInt(new String(command, startIndex, endIndex - startIndex, "CP1251"));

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
        if(!dialogsEnabled) {
            return "ER".getBytes();
        }
        return super.getCommandAsBuffer();

    }

    public long getTimeout() {
        return timeout;
    }

    public String getTitle() {
        return title;
    }

    public String getInitialText() {
        return initialText;
    }

    public int getInputMask() {
        return inputMask;
    }

    public int getMaxKeys() {
        return maxKeys;
    }

    public InputMode getInputMode() {
        // The stored number is used as an ordinal, so it must lie between 0 and 9; 3 gives
        // INPUT_MODE_3.
        return InputMode.values()[inputMode];
    }

    /**
     * Returns the index of the next ESC at or after fromIndex, or command.length when none
     * remains, so the last field ends at the end of the buffer.
     */
    private int findNextSeparator(byte[] command, int fromIndex){
        int index = fromIndex;
        while (index < command.length && command[index]!=0x1b) {
            index++;
        }
        return index < command.length ? index : command.length;
    }
}
