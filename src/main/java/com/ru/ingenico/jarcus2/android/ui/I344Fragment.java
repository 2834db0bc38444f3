/*
 * Mirrors a four-line pin pad screen and its keypad. applyCommand takes a bundle holding a timeout
 * and a list of I344Instruction objects, draws them onto the four I344Line rows, and restarts a
 * countdown shown in the title. Each keypad button sends its own key byte in a "RESULT_I344_INPUT"
 * broadcast, with the digits and the dot sending their character codes. The countdown only updates
 * the title and does nothing when it ends. The rows exist only after onCreateView, so updateLine
 * ignores instructions that arrive before the view is built.
 */
package com.ru.ingenico.jarcus2.android.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ru.ingenico.jarcus2.I344Instruction;
import com.ru.ingenico.jarcus2.android.R;

import java.util.ArrayList;

public class I344Fragment extends Fragment {
    private TextView titleLbl;
    private I344Line line0;
    private I344Line line1;
    private I344Line line2;
    private I344Line line3;

    private CountDownTimer timer;

    private long timeout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the timer and timeout across configuration changes;
        // onCreateView reassigns the row and title views.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.arcus_i344_fragment, null);

        titleLbl = (TextView) v.findViewById(R.id.menu_title);
        line0 = (I344Line) v.findViewById(R.id.i344_line0);
        line1 = (I344Line) v.findViewById(R.id.i344_line1);
        line2 = (I344Line) v.findViewById(R.id.i344_line2);
        line3 = (I344Line) v.findViewById(R.id.i344_line3);

        Button key_up = (Button) v.findViewById(R.id.i344_key_up);
        Button key_down = (Button) v.findViewById(R.id.i344_key_down);
        Button key_1 = (Button) v.findViewById(R.id.i344_key_1);
        Button key_2 = (Button) v.findViewById(R.id.i344_key_2);
        Button key_3 = (Button) v.findViewById(R.id.i344_key_3);
        Button key_4 = (Button) v.findViewById(R.id.i344_key_4);
        Button key_5 = (Button) v.findViewById(R.id.i344_key_5);
        Button key_6 = (Button) v.findViewById(R.id.i344_key_6);
        Button key_7 = (Button) v.findViewById(R.id.i344_key_7);
        Button key_8 = (Button) v.findViewById(R.id.i344_key_8);
        Button key_9 = (Button) v.findViewById(R.id.i344_key_9);
        Button key_0 = (Button) v.findViewById(R.id.i344_key_0);
        Button key_dot = (Button) v.findViewById(R.id.i344_key_dot);
        Button key_cancel = (Button) v.findViewById(R.id.i344_key_cancel);
        Button key_edit = (Button) v.findViewById(R.id.i344_key_edit);
        Button key_ok = (Button) v.findViewById(R.id.i344_key_ok);

        // The arrow and function keys send fixed byte values rather than characters; only the
        // digit and dot keys send ASCII characters.
        key_up.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onI344KeyPress((byte) 65);
            }
        });

        key_down.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onI344KeyPress((byte) 64);
            }
        });

        key_0.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onI344KeyPress((byte) '0');
            }
        });

        key_1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onI344KeyPress((byte) '1');
            }
        });

        key_2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onI344KeyPress((byte) '2');
            }
        });

        key_3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onI344KeyPress((byte) '3');
            }
        });

        key_4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onI344KeyPress((byte) '4');
            }
        });

        key_5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onI344KeyPress((byte) '5');
            }
        });

        key_6.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onI344KeyPress((byte) '6');
            }
        });

        key_7.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onI344KeyPress((byte) '7');
            }
        });

        key_8.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onI344KeyPress((byte) '8');
            }
        });

        key_9.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onI344KeyPress((byte) '9');
            }
        });

        key_dot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onI344KeyPress((byte) '.');
            }
        });

        key_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onI344KeyPress((byte) 59);
            }
        });

        key_edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onI344KeyPress((byte) 61);
            }
        });

        key_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onI344KeyPress((byte) 58);
            }
        });

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the countdown is stopped; the next applyCommand starts a new one.
        if (timer != null) timer.cancel();
    }

    /**
     * Every command restarts the countdown and then applies its instructions in list order. The
     * local column tracks the current row for positioned text; it starts at -1, so text that
     * arrives before any position is dropped.
     */
    public void applyCommand(Bundle b) {
        timeout = b.getLong("dialog_timeout", 120000);
        @SuppressWarnings("unchecked")
        ArrayList<I344Instruction> encodedInstructionSet = (ArrayList<I344Instruction>) b.getSerializable("i344_cmd");

        resetDialogTimeout();

        int column = -1;
        for (I344Instruction encodedInstruction : encodedInstructionSet) {
            switch (encodedInstruction.getType()) {
                case PRINT_LINE: {
                    updateLine(encodedInstruction.getLineNumber(), encodedInstruction.getLineContent(), encodedInstruction.getColor());
                    break;
                }
                case CLEAR_LINE: {
                    // Remembering the cleared row lets a following positioned-text instruction
                    // write to it; the null colour leaves the row's colours as they were.
                    column = encodedInstruction.getLineNumber();
                    updateLine((byte) column, "", null);
                    break;
                }
                case CLEAR_SCREEN: {
                    // Clearing the screen also resets every row to black text on a white
                    // background.
                    for (byte i = 0; i < 4; i++)
                        updateLine(i, "", I344Instruction.I344Color.WHITE);
                    break;
                }
                case GRAPHIC_SET_OUTPUT_POSITION: {
                    // Rows are 16 Y units tall, so startY 40 gives 40 / 16 = 2, the third row.
                    column = (byte) (encodedInstruction.getStartY() / 16);
                    break;
                }
                case GRAPHIC_OUTPUT_TEXT_AT_POSITION: {
                    if (column != -1) {
                        updateLine((byte) column, encodedInstruction.getLineContent(), encodedInstruction.getColor());
                    }
                    break;
                }
                case GRAPHIC_FILL_AREA: {
                    // Example: startY 16 and endY 47 recolour rows 1 and 2 without changing their
                    // text. The loop leaves column one past endRow (3 here), so positioned text
                    // that follows lands on the next row.
                    column = (byte) (encodedInstruction.getStartY() / 16);
                    byte endRow = (byte) (encodedInstruction.getEndY() / 16);
                    for (; column <= endRow; column++)
                        updateLine((byte) column, null, encodedInstruction.getColor());
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void resetDialogTimeout() {
        // Cancelling the old timer first keeps two countdowns from writing to the title at once.
        if (timer != null) timer.cancel();
        timer = new CountDownTimer(timeout, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Guards against ticks that arrive before onCreateView has created the title
                // label.
                if (titleLbl != null)
                    titleLbl.setText(getString(R.string.pin_pad) + " (" + millisUntilFinished / 1000 + ")");
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    private void updateLine(byte line, String content, I344Instruction.I344Color color) {
        // line0 is null until onCreateView runs, and that is taken to mean none of the rows exist
        // yet.
        if (line0 == null) return;

        {

            // Row numbers outside 0..3 are ignored. A null content changes only the colour.
            switch (line) {
                case 0: {
                    if (content != null) line0.setText(content);
                    line0.setBackgroundColor(color);
                    break;
                }
                case 1: {
                    if (content != null) line1.setText(content);
                    line1.setBackgroundColor(color);
                    break;
                }
                case 2: {
                    if (content != null) line2.setText(content);
                    line2.setBackgroundColor(color);
                    break;
                }
                case 3: {
                    if (content != null) line3.setText(content);
                    line3.setBackgroundColor(color);
                    break;
                }
            }
        }
    }

    /**
     * The key goes in as a byte extra, so receivers must read it with getByteExtra.
     */
    private void onI344KeyPress(byte keycode) {
        Intent i = new Intent();
        i.setAction("jarcus2.android.action.RESULT_I344_INPUT");
        i.putExtra("i344_input_char", keycode);
        getActivity().sendBroadcast(i);
    }
}
