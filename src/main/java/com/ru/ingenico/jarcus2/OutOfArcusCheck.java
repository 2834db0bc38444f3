/*
 * Command that only sets its type to OUT_OF_ARCUS_CHECK.
 */
package com.ru.ingenico.jarcus2;

class OutOfArcusCheck extends Command {
    
    public OutOfArcusCheck() {
        cmdType = CommandType.OUT_OF_ARCUS_CHECK;
    }
    
}
