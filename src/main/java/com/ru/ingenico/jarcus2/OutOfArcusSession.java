/*
 * Command that only sets its type to OUT_OF_ARCUS_SESSION.
 */
package com.ru.ingenico.jarcus2;

class OutOfArcusSession extends Command {
    
    public OutOfArcusSession() {
        cmdType = CommandType.OUT_OF_ARCUS_SESSION;
    }
    
}
