// Stand-in for the Honeywell Dolphin SDK decode result (com.honeywell.decodemanager.barcode.DecodeResult), not available from any registry.
package com.honeywell.decodemanager.barcode;

public class DecodeResult {
    public String barcodeData;
    public byte codeId;
    public byte aimId;
    public int length;
}
