/*
 * Command that only sets its type to OUT_OF_ARCUS_CONTINUE.
 */
package com.ru.ingenico.jarcus2;

class OutOfArcusContinue extends Command {
    
    public OutOfArcusContinue() {
        cmdType = CommandType.OUT_OF_ARCUS_CONTINUE;
    }
    
}
