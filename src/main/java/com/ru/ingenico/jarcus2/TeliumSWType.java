/*
 * Terminal software families; Settags chooses its ENTRY_MODE code table by comparing with ISO.
 */
package com.ru.ingenico.jarcus2;

public enum TeliumSWType {
	ISO,
	UNIPAY
}
