package com.ru.ingenico.jarcus2;

import java.io.Serializable;

/**
 * Одна команда экрана пин-пада (I344), разобранная из сообщения терминала.
 * Передаётся в интенте, поэтому Serializable.
 */
public class I344Instruction implements Serializable {

    public enum I344Color {WHITE, BLACK, INVERT}

    /**
     * Порядок констант важен: ru.ixrovo.jarcus2.misc.I344 разбирает команды по ordinal().
     */
    public enum I344InstructionType {
        PRINT_LINE,
        CLEAR_LINE,
        CLEAR_SCREEN,
        REQUEST_INPUT,
        DEVICE_ID_REQUEST,
        GRAPHIC_SET_OUTPUT_POSITION,
        GRAPHIC_OUTPUT_TEXT_AT_POSITION,
        GRAPHIC_FILL_AREA
    }

    private final I344InstructionType type;
    private byte lineNumber;
    private String lineContent;
    private byte startX, startY, endX, endY;
    private I344Color color;

    public I344Instruction(I344InstructionType type) {
        this.type = type;
    }

    public I344InstructionType getType() {
        return type;
    }

    public byte getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(byte lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getLineContent() {
        return lineContent;
    }

    public void setLineContent(String lineContent) {
        this.lineContent = lineContent;
    }

    public void setStartX(byte startX) {
        this.startX = startX;
    }

    public byte getStartY() {
        return startY;
    }

    public void setStartY(byte startY) {
        this.startY = startY;
    }

    public void setEndX(byte endX) {
        this.endX = endX;
    }

    public byte getEndY() {
        return endY;
    }

    public void setEndY(byte endY) {
        this.endY = endY;
    }

    // Инверсный текст рисуется как INVERT, обычный - чёрным по белому
    public void setInvertColor(boolean invertColor) {
        this.color = invertColor ? I344Color.INVERT : I344Color.WHITE;
    }

    // null - цвет строки не меняется
    public I344Color getColor() {
        return color;
    }

    public void setColor(I344Color color) {
        this.color = color;
    }
}
