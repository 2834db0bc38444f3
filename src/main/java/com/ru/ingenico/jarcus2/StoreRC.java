/*
 * Reads a numeric response code from STORERC data and keeps it, copying it into userAuth when one
 * is present.
 */
package com.ru.ingenico.jarcus2;

import java.io.UnsupportedEncodingException;

class StoreRC extends Command {

	private ResponseCode respCode;

	public StoreRC() {
		cmdType = CommandType.STORERC;
	}

	@Override
	public void parseCommandData(byte[] commandDataArray) {
		respCode = null;
		try {
			// After the prefix, every character other than 'x' and digits is removed and the rest
			// parsed as decimal, e.g. " 05\r" gives 5; an empty or x-containing remainder throws
			// NumberFormatException, which is not caught here.
			respCode = ResponseCode.getResponceCode(Integer.valueOf((new String(commandDataArray, "CP1251")).substring(cmdType.length()).replaceAll("[^x0-9]", "")));
			if (userAuth != null)
				userAuth.responseCode = respCode;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public ResponseCode getResponseCode() {
		return respCode;
	}

}
