package com.ru.ingenico.jarcus2;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

class TimeSync extends Command {
	
	public TimeSync() {
		cmdType = CommandType.TIME_SYNC;
	}
	
	@Override
	public byte[] getCommandAsBuffer() {
		try {
			return getCurrentTime().getBytes("CP1251");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Builds the date as dd:MM:yyyy, then the separator byte 27 (ESC), then the time as HH:mm, in
	 * the default time zone. That gives 16 characters in all.
	 */
	private String getCurrentTime() {
		Date date = new Date((System.currentTimeMillis()));
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd:MM:yyyy");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

		return dateFormat.format(date) +
				(char) ITEM_SEPARATOR +
				timeFormat.format(date);
	}

}
