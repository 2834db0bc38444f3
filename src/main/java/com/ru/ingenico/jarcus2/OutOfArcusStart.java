/*
 * Command that only sets its type to OUT_OF_ARCUS_START.
 */
package com.ru.ingenico.jarcus2;

class OutOfArcusStart extends Command {
    
    public OutOfArcusStart() {
        cmdType = CommandType.OUT_OF_ARCUS_START;
    }
    
}
