/*
 * Command that only sets its type to OUT_OF_ARCUS_END.
 */
package com.ru.ingenico.jarcus2;

class OutOfArcusEnd extends Command {
    
    public OutOfArcusEnd() {
        cmdType = CommandType.OUT_OF_ARCUS_END;
    }
    
}
