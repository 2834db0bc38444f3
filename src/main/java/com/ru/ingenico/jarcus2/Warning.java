/*
 * Keeps the whole data, prefix included, decoded as CP1251 as the warning description, but only
 * while dialogsEnabled is set; otherwise the description stays null.
 */
package com.ru.ingenico.jarcus2;

import java.io.UnsupportedEncodingException;

class Warning extends Command {
	private String description;
	
	public Warning() {
		cmdType = CommandType.WARNING;
	}

	@Override
	public void parseCommandData(byte[] commanDataArray) {
		description = null;
		if (dialogsEnabled) {
			try {
				description = new String(commanDataArray, "CP1251");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getDescription() {
		return description;
	}

}
