/*
 * Keep-alive command that replies "CANCEL" instead of its normal buffer once interrupt is set.
 */
package com.ru.ingenico.jarcus2;

class Ping extends Command {
    
    public Ping() {
        this.cmdType = CommandType.PING;
    }
    
    @Override
    public byte[] getCommandAsBuffer() {
        if (interrupt) return "CANCEL".getBytes();
        return super.getCommandAsBuffer();
    }

}
