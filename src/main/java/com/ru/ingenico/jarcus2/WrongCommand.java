/*
 * Reply for unrecognised commands, type NONE: always "ER" in CP1251, or null if that charset is
 * unsupported.
 */
package com.ru.ingenico.jarcus2;

import java.io.UnsupportedEncodingException;

class WrongCommand extends Command {
	
	public WrongCommand() {
		cmdType = CommandType.NONE;
	}
	
	@Override
	public byte[] getCommandAsBuffer() {
		try {
			return "ER".getBytes("CP1251");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

}
