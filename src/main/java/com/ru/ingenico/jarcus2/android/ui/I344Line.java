/*
 * A TextView whose colours follow I344Color values: WHITE gives black text on white, and BLACK
 * gives white text on black.
 */
package com.ru.ingenico.jarcus2.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ru.ingenico.jarcus2.I344Instruction;

/**
 * A single pin pad display line that can be drawn white-on-black or black-on-white.
 */
public class I344Line extends TextView {
    
    public I344Line(Context context) {
        super(context);
    }
    
    public I344Line(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public I344Line(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBackgroundColor(I344Instruction.I344Color color) {
        // A null colour, as passed when a row is cleared, leaves the current colours unchanged.
        if (color == null) return;
        
        // INVERT is drawn exactly as BLACK; any other value reaches default and changes nothing.
        switch (color == I344Instruction.I344Color.INVERT ? I344Instruction.I344Color.BLACK : color) {
            case WHITE: {
                setBackgroundColor(0xffffffff);
                setTextColor(0xff000000);
                break;
            }
            case BLACK: {
                setBackgroundColor(0xff000000);
                setTextColor(0xffffffff);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * This always ends up as white text on black, whatever the row showed before.
     */
    public void invertLineColors() {
        setBackgroundColor(I344Instruction.I344Color.INVERT);
    }

}
