/*
 * Carries only its type, so it keeps the default OK reply and no-op parse.
 */
package com.ru.ingenico.jarcus2;

class BeginTransaction extends Command {
    public BeginTransaction() {
        cmdType = CommandType.BEGIN_TRANSACTION;
    }
}
