/*
 * Callback interface for a transaction: it receives trace and status text, the stored response
 * code, dialog requests with their texts and a timeout, print and barcode data, and start and
 * finish notices.
 */
package com.ru.ingenico.jarcus2;

import java.util.List;

public interface TransactionFlowListener {
	public void trace(String traceLine);
	public void status(String status);
	public void storeRespCode(ResponseCode respCode);
	public void showDataEntry(String title, String message, int maxLen, int minLen, InputMode mode, long timeout);
	public void showYesNoMenu(String description, long timeout);
	public void showI344Dialog(List<I344Instruction> instructions, long timeout);
	public void showWarning(String message, long timeout);
	public void showMenu(String title, String[] menuItems, long timeout);
	public void onStandbyRequested();
	/**
	 * Receives the UserAuth record that the command classes fill while parsing.
	 */
	public void transactionFinished(UserAuth userOptions);
	public void transactionStarted();
	public void printReceipt(String deviceType);
	public void printLine(String text);
	public void barcodeReceived(String barcode);
	public void showOperationConfirmation(String operation, String amount, String cardNumber, String cardType, long timeout);
}
