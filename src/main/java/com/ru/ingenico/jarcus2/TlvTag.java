/*
 * Catalogue of the TLV tags the library recognises, each holding tag bytes decoded from a hex
 * name, an attribute word and a nominal data length. Settags calls getTag to match the bytes at
 * the buffer position and getBytes to step over them; the attribute and length values are only
 * stored and returned here. UNKNOWN has no bytes and is the no-match result.
 */
package com.ru.ingenico.jarcus2;

import com.ru.ingenico.jarcus2.utils.ArrayUtils;

import java.nio.ByteBuffer;

import org.apache.xerces.impl.dv.util.HexBin;

public enum TlvTag {
	/**
	 * Empty tag bytes, null name, length 0 and attributes 0; getTag skips it while scanning.
	 */
	UNKNOWN(),
	AMOUNT 					("9F02", TagAttribute.EMV_NUMERIC | 1, 6),
	ORIGINAL_AMOUNT			("1F07", TagAttribute.EMV_NUMERIC | 1, 6),
	/**
	 * The attribute word joins a type code in bits 8 to 11 with flags in the low bits, e.g. SHORT
	 * | 1 is 0x901, with 1 equal to FIXED_SIZE.
	 */
	RECEIPT_NUMBER			("1F06", TagAttribute.SHORT | 1, 2),
	TERMINAL_ID				("9F1C", TagAttribute.EMV_ALPHANUMERIC | TagAttribute.APPEND_ZERO_TERMINATOR | 1, 8),
	RRN						("1F03", TagAttribute.EMV_ALPHANUMERIC | 1, 12),
	AUTH_CODE				("89", TagAttribute.EMV_ALPHANUMERIC | 1, 6),
	AUTH_CODE_SOURCE		("1F2D", TagAttribute.EMV_ALPHANUMERIC | 1, 1),
	COMISSION				("1F49", TagAttribute.FIXED_SIZE, 2),
	COMISSION_FLAG			("1F68", TagAttribute.BYTE | 1, 1),
	DISCOUNT_FLAG			("1F69", TagAttribute.BYTE | 1, 1),
	COMISSION_AMOUNT		("1F56", TagAttribute.EMV_NUMERIC | 1, 6),
	
	AID("4F", TagAttribute.EMV_BINARY, 16),
	APPLICATION_LABEL("50", TagAttribute.EMV_ALPHANUMERIC_SPECIAL | TagAttribute.APPEND_ZERO_TERMINATOR, 16),
	TVR("95", TagAttribute.EMV_BINARY | 1, 5),
	CARD_TYPE_NAME("1F26", TagAttribute.EMV_ALPHANUMERIC | TagAttribute.APPEND_ZERO_TERMINATOR, 16),
	TIME("1F08", TagAttribute.TIME_TYPE | 1, 3),
	DATE("1F09", TagAttribute.DATE_TYPE | 1, 3),
	PAN("5A", TagAttribute.EMV_CONDENSED_NUMERIC, 10),
	EXPIRATION_DATE("5F24", TagAttribute.DATE_TYPE | 1, 3),
	
	/**
	 * The one-argument constructor leaves length 0 and attributes 0, the value of VARIABLE_SIZE.
	 */
	TRACK1("1F70"),
	MERCHANT				("1F47", TagAttribute.EMV_ALPHANUMERIC_SPECIAL | 1, 16),
	@Deprecated
	OPERATION_TYPE          ("1F29", TagAttribute.BYTE | 1, 1),
	@Deprecated
	BATCH_NUMBER			("1F0B", TagAttribute.LONG | 1, 4),
	ENC_DATA ("A1A1"),
	CARDHOLDER_NAME         ("5F20", TagAttribute.EMV_ALPHANUMERIC_SPECIAL | TagAttribute.APPEND_ZERO_TERMINATOR, 26),
	PIN_ENTERED_FLAG		("1F61", TagAttribute.BYTE | 1, 1),
	ENTRY_MODE				("9F39", TagAttribute.BYTE | 1, 1),
	
	/**
	 * Same bytes as CARD_TYPE_NAME; getTag returns the first declared match, so data starting 1F26
	 * yields CARD_TYPE_NAME.
	 */
	RECEIPT_NUMBER_ORIGINAL	("1F26", TagAttribute.SHORT | 1, 2);
	
	private int tagLen = 0;
	private byte[] tagBytes;
	private String tagName;
	private int attrs;
	
	private TlvTag() {
		tagBytes = new byte[0];
	}
	
	private TlvTag(String tagName) {
		this.tagName = tagName;
		// HexBin.decode turns the name into raw bytes, e.g. "9F02" into 0x9F 0x02.
		tagBytes = HexBin.decode(tagName);
	}
	
	private TlvTag(String tagName, int attrs, int len) {
		this(tagName);
		this.tagLen = len;
		this.attrs = attrs;
	}
	
	public String getName() {
		return this.tagName;
	}
	
	public byte[] getBytes() {
		return tagBytes;
	}
	
	public int getLen() {
		return tagLen;
	}

	public int getAttributes() {
		return attrs;
	}

	/**
	 * Type codes differ only in bits 8 to 11, so at most one fits in an attribute word; the size
	 * and terminator flags sit below them and can be ORed with any type.
	 */
	public class TagAttribute {
		public static final int BYTE = 0x800;
		public static final int NETWORK_LONG = 0xC00;
		public static final int LONG = 0xA00;
		public static final int NETWORK_SHORT = 0xB00;
		public static final int SHORT = 0x900;
		public static final int EMV_SIGNED_AMOUNT = 0x700;
		public static final int EMV_SIX_BYTE_NUMERIC_AMOUNT = 0x600;
		public static final int EMV_ALPHANUMERIC_SPECIAL = 0x500;
		public static final int EMV_CONDENSED_NUMERIC = 0x300;
		public static final int EMV_ALPHANUMERIC = 0x400;
		public static final int EMV_NUMERIC = 0x200;
		public static final int EMV_BINARY = 0x100;
		public static final int TIME_TYPE = 0xF00;
		public static final int DATE_TYPE = 0xE00;
		public static final int LONG_AMOUNT = 0xD00;
		
		public static final int VARIABLE_SIZE = 0x0;
		public static final int FIXED_SIZE = 0x1;
		public static final int APPEND_ZERO_TERMINATOR = 0x10;
	}

	// Returns the first known tag whose bytes start the buffer
	public static TlvTag getTag(ByteBuffer buffer) {
		// Scans in declaration order, so when two tags both match the buffer the earlier one is
		// returned.
		for (TlvTag tag: TlvTag.values()) {
			if (tag.tagBytes.length != 0 &&
				ArrayUtils.startsWith(buffer, tag.getBytes()) ) {
				return tag;
			}
		}
		
		return TlvTag.UNKNOWN;
	}

}
