/*
 * Command for the ENDTR header, relying fully on inherited Command behaviour.
 */
package com.ru.ingenico.jarcus2;

class EndTransaction extends Command {
    public EndTransaction() {
        this.cmdType = CommandType.ENDTR;
    }
}
