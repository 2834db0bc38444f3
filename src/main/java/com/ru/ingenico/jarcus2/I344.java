/*
 * Parses an I344 packet into a list of display instructions and records whether the packet asks
 * for key input or a device ID. After the header the payload is a sequence of commands, each a
 * start byte followed by a code: clear line, clear screen, print line, key input, device ID
 * request, or a graphic block of ESC-prefixed sub-commands. getCommandAsBuffer and
 * waitForDialogResult answer from the two flags set while parsing.
 */
package com.ru.ingenico.jarcus2;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class I344 extends Command {
    /**
     * Every top-level command must begin with this byte, and its code byte follows it.
     */
    private static final byte CMD_I344_COMMAND_START = -5;
    private static final byte CMD_I344_CLEAR_SCREEN = 4;
    private static final byte CMD_I344_CLEAR_LINE = 5;
    private static final byte CMD_I344_PRINT_LINE = 8;
    private static final byte CMD_I344_INPUT = 10;
    private static final byte CMD_I344_DEVICE_ID_REQUEST = 19;
    private static final byte CMD_I344_GRAPHIC_OUTPUT = 120;
    /**
     * Print-line and graphic text fields are read as exactly this many bytes.
     */
    private static final byte MAX_LINE_LENGTH = 16;
    private static final byte[] I344_DEVICE_ID_MESSAGE = {12, 72, 83, 67, 76, 51, 51, 87, 87, 48, 52, 48, 48};

    /**
     * Set by a key-input command and cleared again by a later device ID request in the same
     * packet.
     */
    private boolean keyInputRequired = false;
    private boolean isDevIdRequest = false;
    /**
     * Reused across calls: every parse clears it, so a list obtained from getI344Instructions
     * changes with the next parse.
     */
    private List<I344Instruction> result = new ArrayList<I344Instruction>();

    public I344() {
        this.cmdType = CommandType.I344;
    }

    @Override
    public void parseCommandData(byte[] command){
        keyInputRequired = false;
        isDevIdRequest = false;
        result.clear();
        // With dialogs disabled the list stays empty and both flags stay false, so the reply is a
        // single zero byte.
        if(!dialogsEnabled){
            return;
        }
        int startIndex = cmdType.length();
        // The wrapped buffer is backed by the command array with its position at the payload
        // start, so get() reads from just past the header.
        ByteBuffer dstBuffer = ByteBuffer.wrap(command, startIndex, command.length - startIndex);
        I344Instruction instruction = null;
        // parsing stops at the first byte that does not start a command
        while (dstBuffer.hasRemaining() && dstBuffer.get() == CMD_I344_COMMAND_START){
            byte instructionCode = dstBuffer.get();
            switch (instructionCode){
                case CMD_I344_CLEAR_LINE:
                    instruction = new I344Instruction(I344Instruction.I344InstructionType.CLEAR_LINE);
                    // Line numbers arrive as ASCII digits, so '3' (0x33) becomes 3.
                    instruction.setLineNumber((byte)(dstBuffer.get() - 0x30));
                    result.add(instruction);
                    break;

                case CMD_I344_CLEAR_SCREEN:
                    instruction = new I344Instruction(I344Instruction.I344InstructionType.CLEAR_SCREEN);
                    result.add(instruction);
                    break;
                case CMD_I344_PRINT_LINE:
                    instruction = new I344Instruction(I344Instruction.I344InstructionType.PRINT_LINE);
                    instruction.setLineNumber((byte)(dstBuffer.get() - 0x30));
                    // ByteBuffer.get(byte[]) needs all 16 bytes; a shorter remainder throws
                    // BufferUnderflowException.
                    byte[] content = new byte[MAX_LINE_LENGTH];
                    dstBuffer.get(content);
                    try {
                        instruction.setLineContent(new String(content,"CP1251"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    result.add(instruction);
                    break;
                case CMD_I344_DEVICE_ID_REQUEST:
                    // A device ID request cancels any key input seen earlier in the packet, so
                    // INPUT followed by DEVICE_ID_REQUEST yields the device ID reply.
                    keyInputRequired = false;
                    isDevIdRequest = true;
                    break;
                case CMD_I344_INPUT:
                    keyInputRequired = true;
                    instruction = new I344Instruction(I344Instruction.I344InstructionType.REQUEST_INPUT);
                    result.add(instruction);
                    break;
                case CMD_I344_GRAPHIC_OUTPUT:
                    // The graphic block has no length field, so it is scanned to the end of the
                    // buffer, one ESC-introduced sub-command per pass.
                    dstBuffer.mark();
                    while (dstBuffer.hasRemaining()){
                        dstBuffer.mark();
                        while (dstBuffer.hasRemaining() && dstBuffer.get()!=0x1b){
                            //skip to graphic (start byte)
                        }
                        if(!dstBuffer.hasRemaining()){
                            break;
                        }
                        // Unknown sub-codes match no case and are skipped; the next pass searches
                        // for the following ESC.
                        switch(dstBuffer.get()){
                            case 0x32: //output position
                                instruction = new I344Instruction(I344Instruction.I344InstructionType.GRAPHIC_SET_OUTPUT_POSITION);
                                // The byte after the 0x32 code is skipped, and the next two bytes
                                // are X and Y.
                                dstBuffer.get();
                                byte xPos = dstBuffer.get();
                                byte yPos = dstBuffer.get();
                                instruction.setStartX(xPos);
                                instruction.setStartY(yPos);
                                result.add(instruction);
                                break;
                            case 0x34: //output
                                instruction = new I344Instruction(I344Instruction.I344InstructionType.GRAPHIC_OUTPUT_TEXT_AT_POSITION);
                                // A second 0x34 marks inverted text and any other byte means
                                // normal; either way it is consumed before the 16 text bytes.
                                instruction.setInvertColor(dstBuffer.get()==0x34);
                                byte[] lineContent = new byte[MAX_LINE_LENGTH];
                                dstBuffer.get(lineContent);
                                try {
                                    instruction.setLineContent(new String(lineContent,"CP1251"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                result.add(instruction);
                                break;
                            case 0x36: //graphic fill
                                instruction = new I344Instruction(I344Instruction.I344InstructionType.GRAPHIC_FILL_AREA);
                                instruction.setStartX(dstBuffer.get());
                                instruction.setStartY(dstBuffer.get());
                                instruction.setEndX(dstBuffer.get());
                                instruction.setEndY(dstBuffer.get());
                                // 0x31 gives black, 0x32 invert and any other byte white.
                                switch (dstBuffer.get()){
                                    case 0x31:
                                        instruction.setColor(I344Instruction.I344Color.BLACK);
                                        break;
                                    case 0x32: //invert color
                                        instruction.setColor(I344Instruction.I344Color.INVERT);
                                        break;
                                    default:
                                        instruction.setColor(I344Instruction.I344Color.WHITE);

                                }
                                result.add(instruction);
                                break;
                        }
                    }
                    // Rewinds to the mark taken at the start of the last pass, so the bytes after
                    // the final complete sub-command go back to the outer loop, which continues
                    // only if the next of them is a start byte.
                    dstBuffer.reset();
                    break;
            }
        }

    }

    @Override
    public byte[] getCommandAsBuffer() {
        // Key input takes precedence over a device ID request; every other case, including
        // disabled dialogs, is answered with a single zero byte.
        if(dialogsEnabled && keyInputRequired) {
            return new byte[]{0};
        }
        if(dialogsEnabled && isDevIdRequest) {
            return I344_DEVICE_ID_MESSAGE;
        }
        return new byte[]{0};
    }

    @Override
    public boolean waitForDialogResult() {
        // Only a packet that holds a key-input command, with dialogs enabled, waits for a user
        // response.
        return dialogsEnabled && keyInputRequired;
    }


    public List<I344Instruction> getI344Instructions(){
        return result;
    }
}
