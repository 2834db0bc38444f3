/*
 * Handles SPRESULT data by decoding it as CP1251 and checking it for one of four prefixes, PIN:,
 * PANSHA:, SERIAL: or DIALOGS:. The text after a matched prefix goes to the matching userAuth
 * field, and the successful flag records whether any prefix matched. getCommandAsBuffer then
 * answers "ER" for unmatched data and the inherited reply otherwise, so parseCommandData must run
 * before the reply is built.
 */
package com.ru.ingenico.jarcus2;

import java.io.UnsupportedEncodingException;

class SpResult extends Command {
	private final static String PIN_SPECIAL_RESULT = "PIN:";
	private final static String PANSHA_SPECIAL_RESULT = "PANSHA:";
	private final static String SERIAL_SPECIAL_RESULT = "SERIAL:";
	private static final String SGN_START_SPECIAL_RESULT = "SGNRESSTART:";
	private static final String SGN_SPECIAL_RESULT = "SGNRES:";
	private final static String SGNSTATE_SPECIAL_REQUEST = "SGNSTATE:";
	private final static String SGNSIZE_SPECIAL_REQUEST = "SGNSIZE:";
	private final static String SGNDATASIZE_SPECIAL_REQUEST = "SGNDATASIZE:";
	private final static String SGNDATA_SPECIAL_REQUEST = "SGNDATA:";
	private final static String DIALOGS_SPECIAL_RESULT = "DIALOGS:";
	/**
	 * Cleared at the start of every parse; a match sets it even when userAuth is null and nothing
	 * is stored.
	 */
	private boolean successful;
	
	private final static String LOG_TAG = "CommandSpResult";
	
	public SpResult() {
		cmdType = CommandType.SPRESULT;
	}

	@Override
	public void parseCommandData(byte[] commanDataArray) {
		String specialResponse = null;
		successful = false;
		try {
			specialResponse = new String(commanDataArray, "CP1251");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (specialResponse == null)
			return;
		
		// The prefix must start the decoded data, e.g. "PIN:1A2B" stores "1A2B" as pinBlock;
		// prefixes are tried in order and the first hit wins.
		if (specialResponse.startsWith(PIN_SPECIAL_RESULT)) {
			if (userAuth != null)
				userAuth.pinBlock = new String(specialResponse.substring(PIN_SPECIAL_RESULT.length()));
			successful = true;
		} else if (specialResponse.startsWith(PANSHA_SPECIAL_RESULT)) {
			if (userAuth != null)
				userAuth.panSha1 = new String(specialResponse.substring(PANSHA_SPECIAL_RESULT.length()));
			successful = true;
		} else if (specialResponse.startsWith(SERIAL_SPECIAL_RESULT)) {
			if (userAuth != null)
				userAuth.readerSerialNumber = new String(specialResponse.substring(SERIAL_SPECIAL_RESULT.length()));
			successful = true;
		} else if (specialResponse.startsWith(DIALOGS_SPECIAL_RESULT)) {
			if (userAuth != null)
				userAuth.dialogsConfig = new String(specialResponse.substring(DIALOGS_SPECIAL_RESULT.length()));
			successful = true;
		}
		
	}
	
	@Override
	public byte[] getCommandAsBuffer() {
		if (! successful) {
			try {
				return "ER".getBytes("CP1251");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Reached only if CP1251 is unsupported, in which case the reply is null.
			return null;
		}
		return super.getCommandAsBuffer();

	}

}
