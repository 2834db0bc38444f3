/*
 * SPREQUEST command whose incoming data is ignored by parseCommandData.
 */
package com.ru.ingenico.jarcus2;

class SpRequest extends Command {
	
	public SpRequest(){
		cmdType = CommandType.SPREQUEST;
	}

	@Override
	public void parseCommandData(byte[] commanDataArray) {
		
	}

}
