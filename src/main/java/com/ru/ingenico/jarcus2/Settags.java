/*
 * Decodes the data of a SETTAGS command, a run of tag-length-value entries, into the inherited
 * userAuth record. After the command prefix is cut off, each pass identifies the tag with
 * TlvTag.getTag, steps over the tag and length bytes, copies the value and stores it in the
 * matching userAuth field as CP1251 text, hex text or a little-endian number. The auth code source
 * byte is held until the loop ends and is then appended to the auth code, so the order of the two
 * tags in the data does not matter.
 */
package com.ru.ingenico.jarcus2;

import com.ru.ingenico.jarcus2.exception.IllegalTlvBufferException;
import com.ru.ingenico.jarcus2.utils.TlvUtils;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.xerces.impl.dv.util.HexBin;

class Settags extends Command {
	
	public Settags(){
		cmdType = CommandType.SETTAGS;
	}

	@Override
	public void parseCommandData(byte[] commanDataArray) {
		// The first cmdType.length() bytes are the command prefix and are dropped; the copy gives
		// the buffer its own array starting at position 0.
		ByteBuffer tlvBuffer = ByteBuffer.wrap(Arrays.copyOfRange(commanDataArray, cmdType.length(), commanDataArray.length));
		byte authCodeSource = 0;
		
		try {
			while (tlvBuffer.hasRemaining()) {
				TlvTag tag = TlvTag.getTag(tlvBuffer);
				// Unrecognised tags go to TlvUtils.skipTag and are not decoded; the loop then goes
				// on with the next entry.
				if (tag == TlvTag.UNKNOWN) {
					TlvUtils.skipTag(tlvBuffer);
					continue;
				}
				
				//Skip tag bytes
				((Buffer) tlvBuffer).position(tlvBuffer.position() + tag.getBytes().length);
				
				// The length is read at the current position, then re-encoded with getTagLen(int)
				// to learn how many bytes the length field took, and the position is moved past
				// that many bytes.
				int tlvLen = TlvUtils.getTagLen(tlvBuffer);
				//skip tag len bytes
				((Buffer) tlvBuffer).position(tlvBuffer.position() + TlvUtils.getTagLen(tlvLen).length);
				
				// A length larger than the bytes left ends the whole parse through the catch
				// below; fields already filled keep their values.
				if (tlvBuffer.remaining() < tlvLen) {
					throw new IllegalTlvBufferException("Tag data length is greater than Tlv buffer remaining length");
				}
				
				
				byte[] tagData = new byte[tlvLen];
				
				tlvBuffer.get(tagData);
				
				// Text tags pass through TlvUtils.skipNullElements before CP1251 decoding; RRN
				// uses the platform default charset instead, and MERCHANT is decoded without
				// skipNullElements.
				switch(tag) {
				case AUTH_CODE:
					userAuth.authCode = new String(TlvUtils.skipNullElements(tagData), "CP1251");
					break;
				case RRN:
					userAuth.rrn = new String(TlvUtils.skipNullElements(tagData));
					break;
				case TERMINAL_ID:
					userAuth.terminalID = new String(TlvUtils.skipNullElements(tagData), "CP1251");
					break;
				case AID:
					// HexBin.encode turns each byte into two hex digits, e.g. bytes 0xA0 0x00
					// become "A000".
					userAuth.AID = HexBin.encode(tagData);
					break;
				case APPLICATION_LABEL:
					userAuth.applicationLabel = new String(TlvUtils.skipNullElements(tagData), "CP1251");
					break;
				case TVR:
					userAuth.TVR = HexBin.encode(tagData);
					break;
				case CARD_TYPE_NAME:
					userAuth.cardType = new String(TlvUtils.skipNullElements(tagData), "CP1251");
					break;
				case TIME:
					userAuth.time = HexBin.encode(tagData);
					break;
				case DATE:
					userAuth.date = HexBin.encode(tagData);
					break;
				case PAN:
					userAuth.pan = HexBin.encode(tagData);
					break;
				case EXPIRATION_DATE:
					userAuth.expiry = HexBin.encode(tagData);
					break;
				case RECEIPT_NUMBER:
					// Two bytes read low byte first: 0x0A 0x00 gives 10; getShort is signed, so
					// 0xFF 0xFF gives -1.
					userAuth.receiptNumber = ByteBuffer.wrap(tagData).order(ByteOrder.LITTLE_ENDIAN).getShort();
					break;
				case ORIGINAL_AMOUNT:
					userAuth.original_amount = HexBin.encode(tagData);
					break;
				case TRACK1:
					userAuth.track1 = HexBin.encode(TlvUtils.skipNullElements(tagData));
					break;
				case AMOUNT:
					userAuth.amount = HexBin.encode(tagData);
					break;
				case MERCHANT:
					userAuth.merchant = new String(tagData, "CP1251");
					break;
				case BATCH_NUMBER:
					// Needs at least four value bytes; with fewer, getInt throws
					// BufferUnderflowException, which neither catch block handles.
					userAuth.batchNumber = ByteBuffer.wrap(tagData).order(ByteOrder.LITTLE_ENDIAN).getInt();
					break;
				case AUTH_CODE_SOURCE:
					// Needs at least one value byte; a source byte of 0x41 later turns auth code
					// "123456" into "123456 A".
					authCodeSource = tagData[0];
					break;
				case RECEIPT_NUMBER_ORIGINAL:
					break;
				case ENC_DATA:
					userAuth.enc_data = new String(TlvUtils.skipNullElements(tagData), "CP1251");
					break;
				case CARDHOLDER_NAME:
					userAuth.cardholder_name = new String(TlvUtils.skipNullElements(tagData), "CP1251");
					break;
				case PIN_ENTERED_FLAG:
					// The byte is signed, so only 0x01 to 0x7F count as entered; 0x80 to 0xFF give
					// false.
					userAuth.pinEntered = (tagData[0] > 0) ? true: false;
					break;
				case ENTRY_MODE:
					// ISO and UNIPAY software use different entry mode codes
					if (OperationList.getInstance().getSoftwareType() == TeliumSWType.ISO) {
						// Masking with 0xff gives the unsigned value 0 to 255; without it 0x91
						// would read as -111 and never match case 0x91.
						switch (tagData[0] & 0xff) {
						case 0:
							userAuth.entryMode = EntryMode.NONE;
							break;
						case 1:
							userAuth.entryMode = EntryMode.EMV;
							break;
						case 2:
							userAuth.entryMode = EntryMode.EMV_FALLBACK;
							break;
						case 3:
							userAuth.entryMode = EntryMode.MAGSTRIPE;
							break;
						case 4:
							userAuth.entryMode = EntryMode.MANUAL;
							break;
						case 5:
							userAuth.entryMode = EntryMode.CASH;
							break;
						case 6:
						case 7:
							userAuth.entryMode = EntryMode.CLESS;
							break;
						case 9:
							userAuth.entryMode = EntryMode.CLESS_MIFARE;
							break;
						default:
							userAuth.entryMode = EntryMode.UNKNOWN;
							break;
						}
					} else {
						switch (tagData[0] & 0xff) {
						case 1:
							userAuth.entryMode = EntryMode.MANUAL;
							break;
						case 2:
							userAuth.entryMode = EntryMode.MAGSTRIPE;
							break;
						case 5:
							userAuth.entryMode = EntryMode.EMV;
							break;
						case 7:
						case 0x91:
							userAuth.entryMode = EntryMode.CLESS;
							break;
						default:
							userAuth.entryMode = EntryMode.UNKNOWN;
							break;
						}
					}
					break;
				default:
					break;
					
				}
			}
		} catch (IllegalTlvBufferException e) {
			// Reached on a malformed length; the stack trace is printed and parsing stops, but the
			// auth code suffix below still runs.
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// authCodeSource is signed, so a byte above 0x7F is negative and nothing is appended.
		if (userAuth.authCode != null && ! userAuth.authCode.isEmpty() && authCodeSource > 0 ) {
			userAuth.authCode = userAuth.authCode + ' ' + (char) authCodeSource;
		}
	}

}
