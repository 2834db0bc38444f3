/*
 * Encodes a string as a square QR bit matrix on a background thread, crops it to the symbol's dark
 * region, and hands the result to the subclass's qrCodeGenerated callback as ARGB pixels. generate
 * checks the code and then runs startGeneration off the caller's thread, so the callback arrives
 * on a pool thread after generate has returned. Any exception during encoding or cropping is
 * reported through the same callback as a null array with zero size.
 */
package com.ralmedex.java.lib.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public abstract class QRCodeGenerator {
    private String code;
    private Integer width=null;

    public QRCodeGenerator(String code) {
        this.code = code;
    }

    public QRCodeGenerator(String code, Integer width){
        this.code = code;
        this.width= width;
    }

    public void generate() {
        if (code == null) {
            throw new RuntimeException("Can't generate QR for code = null");
        }
        // Each call builds a new cached pool and submits one task, so the work runs
        // asynchronously.
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                startGeneration();
            }
        });
    }

    private void startGeneration() {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        Map<EncodeHintType, Object> hintsMap = new HashMap<EncodeHintType, Object>();
        hintsMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q);
        hintsMap.put(EncodeHintType.MARGIN, 0);

        // A missing or zero width falls back to 512, and the field keeps that value for later
        // calls.
        if(width==null||width==0){
            width = 512;
        }

        BitMatrix bitMatrix = null;
        try {
            bitMatrix = qrCodeWriter.encode(code, BarcodeFormat.QR_CODE, width, width, hintsMap);

            // Crop the matrix to the area between the first dark module and the
            // last dark modules found along its row and column.
            int left = 0;
            int right = 0;
            int top = 0;
            int bottom = 0;
            boolean isBreak = false;
            // Opaque black, 0xFF000000; light modules are written as 0, which is fully
            // transparent.
            int fixedValue = getIntFromColor(0,0,0);
            for( int x = 0; x < width; x++ ) {
                for( int y = 0; y < width; y++ ) {
                    if(bitMatrix.get( x, y ) ){
                        left = x;
                        top = y;
                        isBreak = true;
                        break;
                    }
                }
                if( isBreak ) {
                    break;
                }
            }
            // Scans the top row from the right edge, stopping before left; right is exclusive, one
            // past the last dark module.
            for( int x = width - 1; x > left; x-- ) {
                if( bitMatrix.get( x, top ) ) {
                    right = x + 1;
                    break;
                }
            }
            // Same idea down the left column from the bottom, giving an exclusive bottom.
            for( int y = width - 1; y > top; y-- )  {
                if( bitMatrix.get( left, y ) ) {
                    bottom = y + 1;
                    break;
                }
            }

            // With no dark module right of left on the top row, right and bottom both fall back to
            // the matrix edge.
            if( right == 0 ) {
                right = width;
                bottom = width;
            }
            int newWidth  = right - left;
            int newHeight = bottom - top;

            int[] pixels = new int[newWidth * newHeight];
            for( int x = left; x < right; x++ ) {
                for( int y = top; y < bottom; y++ ) {
                    // Row-major index: with newWidth 100, module (left+3, top+2) lands at 3 +
                    // 2*100 = 203.
                    pixels[( x - left ) + ( ( y - top ) * newWidth )] = bitMatrix.get( x, y ) ? fixedValue : 0;
                }
            }
            qrCodeGenerated(pixels, newWidth, newHeight);
        }catch (Exception e) {
            // Failure is signalled by a null pixel array and zero dimensions.
            qrCodeGenerated(null, 0, 0);
        }
    }

    /**
     * Packs the channels as 0xAARRGGBB with full alpha; for example (0,0,0) gives 0xFF000000.
     */
    private int getIntFromColor(int Red, int Green, int Blue){
        Red = (Red << 16) & 0x00FF0000;
        Green = (Green << 8) & 0x0000FF00;
        Blue = Blue & 0x000000FF;
        return 0xFF000000 | Red | Green | Blue;
    }

    public abstract void qrCodeGenerated(int[] pixels, int width, int height);
}
