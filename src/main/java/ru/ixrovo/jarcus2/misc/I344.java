/*
 * Drives four I344Line rows, a countdown title and a keypad from instruction lists passed to
 * applyCommand. applyCommand reads the timeout, restarts the countdown and then runs the
 * instructions in order. Each instruction either writes text or colour into the rows through
 * updateLine, or raises request_input_flag. While that flag is set, the next keypad press goes out
 * as a one-byte broadcast and the flag is cleared, so each request reports at most one key.
 * Drawing has no effect until onCreateView has bound the rows, and onStop halts the countdown.
 */
package ru.ixrovo.jarcus2.misc;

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
import com.ru.ingenico.jarcus2.I344Instruction.I344Color;
import com.ru.ingenico.jarcus2.android.ui.I344Line;

import java.util.ArrayList;

import ru.ixrovo.jarcus2.R;

public class I344 extends Fragment {

    private I344Line line0;
    private I344Line line1;
    private I344Line line2;
    private I344Line line3;
    /**
     * Set by applyCommand for any unhandled instruction ordinal and cleared by the first broadcast
     * key press. Key presses made while it is false are dropped.
     */
    private boolean request_input_flag = false;
    private CountDownTimer timer;
    /**
     * Countdown length in milliseconds. applyCommand stores it before calling resetDialogTimeout,
     * which reads it.
     */
    private long timeout;
    private TextView label;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes such as rotation. The timeout, the
        // pending input flag and the timer field therefore survive, while onCreateView binds the
        // new views again.
        setRetainInstance(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the fragment manager attaches the returned view itself.
        View i344View = inflater.inflate(R.layout.i344_fragment, null);

        label = (TextView) i344View.findViewById(R.id.title);
        line0 = (I344Line) i344View.findViewById(R.id.line0);
        line1 = (I344Line) i344View.findViewById(R.id.line1);
        line2 = (I344Line) i344View.findViewById(R.id.line2);
        line3 = (I344Line) i344View.findViewById(R.id.line3);

        // Each key sends one ASCII byte: up is 'A', down is '@', digits are themselves, dot is
        // '.', cancel is ';', clear is '=' and enter is ':'. The cast from char to byte keeps
        // these values because all of them are below 128.
        Button for_i344_key_a0 = (Button) i344View.findViewById(R.id.key_up);
        Button for_i344_key_a1 = (Button) i344View.findViewById(R.id.key_down);
        Button for_i344_key_a2 = (Button) i344View.findViewById(R.id.key_1);
        Button for_i344_key_a3 = (Button) i344View.findViewById(R.id.key_2);
        Button for_i344_key_a4 = (Button) i344View.findViewById(R.id.key_3);
        Button for_i344_key_a5 = (Button) i344View.findViewById(R.id.key_4);
        Button for_i344_key_a6 = (Button) i344View.findViewById(R.id.key_5);
        Button for_i344_key_a7 = (Button) i344View.findViewById(R.id.key_6);
        Button for_i344_key_a8 = (Button) i344View.findViewById(R.id.key_7);
        Button for_i344_key_a9 = (Button) i344View.findViewById(R.id.key_8);
        Button for_i344_key_b0 = (Button) i344View.findViewById(R.id.key_9);
        Button for_i344_key_b1 = (Button) i344View.findViewById(R.id.key_0);
        Button for_i344_key_b2 = (Button) i344View.findViewById(R.id.key_dot);
        Button for_i344_key_b3 = (Button) i344View.findViewById(R.id.key_cancel);
        Button for_i344_key_b4 = (Button) i344View.findViewById(R.id.key_clear);
        Button for_i344_key_b5 = (Button) i344View.findViewById(R.id.key_enter);


        for_i344_key_a0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onI344KeyPress((byte) Character.valueOf('A').charValue());
            }
        });
        for_i344_key_a1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onI344KeyPress((byte) Character.valueOf('@').charValue());
            }
        });
        for_i344_key_a2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onI344KeyPress((byte) Character.valueOf('1').charValue());
            }
        });
        for_i344_key_a3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onI344KeyPress((byte) Character.valueOf('2').charValue());
            }
        });
        for_i344_key_a4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onI344KeyPress((byte) Character.valueOf('3').charValue());
            }
        });
        for_i344_key_a5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onI344KeyPress((byte) Character.valueOf('4').charValue());
            }
        });
        for_i344_key_a6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onI344KeyPress((byte) Character.valueOf('5').charValue());
            }
        });
        for_i344_key_a7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onI344KeyPress((byte) Character.valueOf('6').charValue());
            }
        });
        for_i344_key_a8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onI344KeyPress((byte) Character.valueOf('7').charValue());
            }
        });
        for_i344_key_a9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onI344KeyPress((byte) Character.valueOf('8').charValue());
            }
        });
        for_i344_key_b0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onI344KeyPress((byte) Character.valueOf('9').charValue());
            }
        });
        for_i344_key_b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onI344KeyPress((byte) Character.valueOf('0').charValue());
            }
        });
        for_i344_key_b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onI344KeyPress((byte) Character.valueOf('.').charValue());
            }
        });
        for_i344_key_b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onI344KeyPress((byte) Character.valueOf(';').charValue());
            }
        });
        for_i344_key_b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onI344KeyPress((byte) Character.valueOf('=').charValue());
            }
        });
        for_i344_key_b5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onI344KeyPress((byte) Character.valueOf(':').charValue());
            }
        });

        return i344View;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the countdown so that onTick no longer writes to the title after the fragment
        // stops. The next applyCommand starts a new countdown.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Sends a key only while an input request is pending. Clearing the flag after sending means a
     * second press before the next request-type instruction is ignored.
     */
    private void onI344KeyPress(byte c) {
        if (request_input_flag) {
            Intent broadCastIntent = new Intent();
            broadCastIntent.setAction("jarcus2.android.action.RESULT_I344_INPUT");
            broadCastIntent.putExtra("i344_input_char", c);
            getActivity().sendBroadcast(broadCastIntent);
            request_input_flag = false;
        }
    }

    /**
     * Does nothing before the views exist (line0 still null). A null text changes only the colour.
     * Line numbers outside 0..3 are ignored.
     */
    private void updateLine(byte line, String text, I344Color color) {
        if (line0 == null) {
            return;
        }
        switch (line) {
            case 0:
                if (text != null) line0.setText(text);
                line0.setBackgroundColor(color);
                break;
            case 1:
                if (text != null) line1.setText(text);
                line1.setBackgroundColor(color);
                break;
            case 2:
                if (text != null) line2.setText(text);
                line2.setBackgroundColor(color);
                break;
            case 3:
                if (text != null) line3.setText(text);
                line3.setBackgroundColor(color);
                break;
        }
    }

    /**
     * Replaces any running countdown with one lasting timeout ms and ticking each second.
     * Cancelling first keeps a single timer writing to label. The title shows whole seconds left,
     * truncated: 119600 ms remaining gives 119600 / 1000 = 119, shown as "(119)".
     */
    private void resetDialogTimeout() {
        if (timer != null){
            timer.cancel();
        }
        timer = new CountDownTimer(timeout, 1000) {
            public void onTick(long millisUntilFinished) {
                label.setText(getString(R.string.pin_pad) + " (" + (millisUntilFinished / 1000) + ")");
            }

            public void onFinish() {
            }
        }.start();
    }

    /**
     * Applies one batch of instructions. dialog_timeout defaults to 120000 ms when the bundle
     * lacks it. A later batch restarts the countdown and redraws on top of what earlier batches
     * left in the rows.
     */
    public void applyCommand(Bundle data) {
        timeout =  data.getLong("dialog_timeout", 120000);
        ArrayList<I344Instruction> commands = (ArrayList<I344Instruction>)data.getSerializable("i344_cmd");
        // -1 means no row is selected. The selection lives only for this call, so a case 6 in a
        // later batch with no selection of its own draws nothing.
        byte line = -1;
        // Runs after timeout is read, so the countdown uses this batch's value.
        resetDialogTimeout();
        for (I344Instruction cmd : commands) {
            // instruction types are dispatched by their ordinal
            switch (cmd.getType().ordinal()) {
                case 0:
                    updateLine(cmd.getLineNumber(), cmd.getLineContent(), cmd.getColor());
                    break;
                case 1:
                    // Selects a row for later case 6 instructions and blanks that row's text.
                    line = cmd.getLineNumber();
                    updateLine(line, "", null);
                    break;
                case 2:

                    // Blanks all four rows and paints them white.
                    for ( byte i = 0; i < 4; i ++) {
                        updateLine(i, "", I344Color.WHITE);
                    }
                    break;
                case 5:
                    // Picks a row from a Y coordinate at 16 units per row: startY 40 gives 40 / 16
                    // = 2, which is row 2. Coordinates from 64 up map past row 3, and updateLine
                    // ignores those rows.
                    line = (byte) (cmd.getStartY() / 16);
                    break;
                case 6:

                    // Draws only when case 1, 5 or 7 selected a row earlier in this same batch.
                    if (line != -1) {
                        updateLine(line, cmd.getLineContent(), cmd.getColor());

                    }
                    break;
                case 7:
                    // Recolours each row from startY / 16 to endY / 16 inclusive and leaves the
                    // text alone, because null text keeps it. The start row stays selected. For
                    // example, startY 16 and endY 63 colour rows 1, 2 and 3. If endY / 16 is below
                    // the start row, no row changes.
                    line = (byte) (cmd.getStartY() / 16);
                    byte endline = (byte) (cmd.getEndY() / 16);
                    byte y = line;
                    while (y <= endline) {
                        updateLine(y, null, cmd.getColor());
                        y++;
                    }

                    break;
                default:
                    // Any other ordinal, such as 3, 4 or 8 and up, arms key reporting instead of
                    // drawing.
                    request_input_flag = true;
            }
        }
    }
}
