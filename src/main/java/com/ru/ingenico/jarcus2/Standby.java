/*
 * Answers a standby request with "OK" when the inherited standbyEnabled flag is set and "ER"
 * otherwise, in the default charset.
 */
package com.ru.ingenico.jarcus2;

class Standby extends Command {
	
	public Standby() {
		cmdType = CommandType.STANDBY;
	}
	
	@Override
	public byte[] getCommandAsBuffer() {
		if (standbyEnabled)
			return "OK".getBytes();
		
		return "ER".getBytes();

	}

}
