/*
 * Keeps the CP1251 text after the command prefix as the status title, which toString returns; the
 * title is null if decoding fails.
 */
package com.ru.ingenico.jarcus2;

import java.io.UnsupportedEncodingException;

class Status extends Command {
	private String title;
	
	public Status() {
		cmdType = CommandType.STATUS;
	}

	@Override
	public void parseCommandData(byte[] commanDataArray) {
		title = null;
		try {
			// Data shorter than the prefix makes substring throw StringIndexOutOfBoundsException.
			title = new String(commanDataArray, "CP1251").substring(cmdType.length());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		return title;
	}

}
