/*
 * Yes/no dialog command whose behaviour follows the inherited dialogsEnabled flag. With dialogs
 * on, parsing keeps the CP1251 text after the prefix as the description, waitForDialogResult is
 * true, and getCommandAsBuffer returns null.
 */
package com.ru.ingenico.jarcus2;

import java.io.UnsupportedEncodingException;

class YesNoMenu extends Command {

	private String description;

	public YesNoMenu() {
		cmdType = CommandType.YESNO;
	}

	@Override
	public void parseCommandData(byte[] commandDataArray) {
		description = null;
		if (dialogsEnabled) {
			try {
				description = (new String(commandDataArray, "CP1251")).substring(cmdType.length());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean waitForDialogResult() {
		return dialogsEnabled;
	}

	@Override
	public byte[] getCommandAsBuffer() {
		// With dialogs off the immediate reply is "ER"; with dialogs on the method falls through
		// to null.
		if (dialogsEnabled == false)
			try {
				return "ER".getBytes("CP1251");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
		return null;
	}
	
	public String getDescription() {
		return description;
	}

}
