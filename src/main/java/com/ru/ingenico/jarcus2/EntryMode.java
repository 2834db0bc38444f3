/*
 * Enumerates nine entry modes, with UNKNOWN and NONE first in ordinal order.
 */
package com.ru.ingenico.jarcus2;

public enum EntryMode {
    UNKNOWN, NONE, MANUAL, CASH, MAGSTRIPE,
    EMV, EMV_FALLBACK, CLESS, CLESS_MIFARE
}
