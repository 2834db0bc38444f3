/*
 * Mutable record of one transaction's results and payment inputs. Command parsers write its public
 * and package fields directly, while setters check amount, last PAN digits and payment fields
 * before storing them. The getters return stored values unchanged, and an unset field keeps its
 * Java default unless it is initialised here.
 */
package com.ru.ingenico.jarcus2;

public class UserAuth {
	public String authCode;
	@Deprecated
	public String BIN;
	
	public String date;
	public String time;
	public String pan;
	public String expiry;
	public String panSha1;
	
	public String pinBlock;
	
	public String readerSerialNumber;
	/*
	 * If value less than 0 it's means that value wasn't set
	 */
	public int receiptNumber = -1;
	public String rrn;
	public String track1;
	@Deprecated
	public String TrAmount;
	public String terminalID;
	public String AID;
	public String original_amount;
	/*
	 * Return with stored amount (IE - 1050.38) or null if amount wasn't set
	 */
	public String getAmount() {
		return amount;
	}
	/**
	 * Normalises to digits, a dot and two decimals: "5" becomes "5.00", ".5" becomes "0.50", ""
	 * becomes "0.00" and null stores "". Characters other than digits and dots, e.g. "1,50", throw
	 * NumberFormatException, and results longer than 13 characters keep only their first 13.
	 */
	public void setAmount(String amount) {
		if( amount == null) {
			this.amount = "";
			return;
		}
		if( !amount.matches("[\\d\\.]*") )
			throw new NumberFormatException();
		if( !amount.contains(".") )
			amount += ".00";
		// The limit -1 keeps an empty part after a trailing dot, so "7." gives ["7", ""] and is
		// padded to "7.00".
		String[] temp = amount.split("\\.", -1);
		if( temp[0].length() < 1 ) {
			amount = "0"+ amount;
		}
		temp = amount.split("\\.", -1);
		if( temp[1].length() < 2 ) {
			amount += "00".substring(temp[1].length());
		}
		if( amount.length() > 13 ) this.amount = amount.substring(0, 13);
		else this.amount = amount;
	}
	String amount;
	public String applicationLabel;
	public String TVR;
	/*
	 * Card entry mode
	 */
	EntryMode entryMode = EntryMode.UNKNOWN;
	public String cardType;
	public String merchant;
	public long batchNumber;
	
	public int operType;
	
	public String enc_data;
	public String cardholder_name;
	public String dialogsConfig;
	//Set to true if PIN was entered
	boolean pinEntered = false;
	
	public boolean isPinEntered() {
		return pinEntered;
	}
	
	public String rfu;
	
	public String currency;
	
	public String additional_payment_data;
	
	public String commission_amount;
	
	public void setPanLast4Digits(String panLast4Digits) {
		// Null or empty input returns early and leaves any earlier value in place; anything else
		// must be exactly four digits.
		if(panLast4Digits == null || panLast4Digits.isEmpty()) return;
		if (!panLast4Digits.matches("^\\d{4}$"))
			throw new IllegalArgumentException("Last 4 digits of PAN must contain only 4 digits");
		this.panLast4Digits = panLast4Digits;
	}
	
	String panLast4Digits;
	
	/**
	 * Returns last four digits of payment card. 
	 * @return	If there were no corresponding value set through setPanLast4Digits method - returns null
	 */
	public String getPanLast4Digits() {
		return panLast4Digits;
	}
	
	public ResponseCode getResponseCode() {
		return responseCode;
	}
	
	public EntryMode getCardEntryMode() {
		return entryMode;
	}
	
	ResponseCode responseCode;
	
	/*
	 * Payment id, up to 3 symbols
	 */
	String mPaymentId;
	
	/*
	 * Payment field 1, up to 32 symbols
	 */
	String mPaymentField1;
	
	/*
	 * Payment field 2, up to 32 symbols
	 */
	String mPaymentField2;
	
	/*
	 * Payment field 3, up to 32 symbols
	 */
	String mPaymentField3;
	
	public String getPaymentId() {
		return mPaymentId;
	}
	public void setPaymentId(String paymentId) throws IllegalArgumentException {
		// Length counts Java chars; null passes and clears the field.
		if(paymentId != null && paymentId.length() > 3) 
			throw new IllegalArgumentException("Payment Id can't contain more than 3 characters");
		this.mPaymentId = paymentId;
	}
	public String getPaymentField1() {
		return mPaymentField1;
	}
	public void setPaymentField1(String paymentField1) throws IllegalArgumentException {
		if(paymentField1 != null && paymentField1.length() > 32) 
			throw new IllegalArgumentException("Payment field length can't exceed 32 symbols");
		this.mPaymentField1 = paymentField1;
	}
	public String getPaymentField2() {
		return mPaymentField2;
	}
	public void setPaymentField2(String paymentField2) throws IllegalArgumentException {
		if(paymentField2 != null && paymentField2.length() > 32) 
			throw new IllegalArgumentException("Payment field length can't exceed 32 symbols");
		this.mPaymentField2 = paymentField2;
	}
	public String getPaymentField3() {
		return mPaymentField3;
	}
	public void setPaymentField3(String paymentField3) throws IllegalArgumentException {
		if(paymentField3 != null && paymentField3.length() > 32) 
			throw new IllegalArgumentException("Payment field length can't exceed 32 symbols");
		this.mPaymentField3 = paymentField3;
	}
	
	/*
	* Payment data: null, empty or 34 symbols
	*/
	String mPaymentData;
	
	public String getPaymentData() {
		return mPaymentData;
	}
	public void setPaymentData(String paymentData) throws IllegalArgumentException {
		// Null, "" or exactly 34 chars are accepted; any other length throws.
		if((paymentData != null && !paymentData.isEmpty()) && paymentData.length() != 34) 
			throw new IllegalArgumentException("Payment data must be either null either empty or it must consist of 34 characters");
		this.mPaymentData = paymentData;
	}	

}
