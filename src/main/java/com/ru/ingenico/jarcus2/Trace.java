/*
 * Keeps the CP1251 text after the command prefix as the trace line that toString returns; null if
 * decoding fails, and data shorter than the prefix throws StringIndexOutOfBoundsException.
 */
package com.ru.ingenico.jarcus2;

import java.io.UnsupportedEncodingException;

class Trace extends Command {
	private String traceLine;
	
	public Trace() {
		cmdType = CommandType.TRACE;
	}

	@Override
	public void parseCommandData(byte[] commanDataArray) {
		traceLine = null;
		try {
			traceLine = new String(commanDataArray, "CP1251").substring(cmdType.length());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		return traceLine;
	}

}
