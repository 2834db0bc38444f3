/*
 * Collects one line of text under a title, with the keyboard and validation chosen by an InputMode
 * and a length limit, and a countdown that cancels the input when it runs out. Results go out as
 * "RESULT_DATA_INPUT" broadcasts: code 0 with the entered value on OK, and code -1 on cancel or
 * timeout. Each broadcast is followed by a call to the host's OnDialogResultListener. Arguments
 * are read in onCreate, the view and button handlers are built in onCreateView, and onStart
 * creates a new countdown each time the fragment becomes visible.
 */
package com.ru.ingenico.jarcus2.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ru.ingenico.jarcus2.InputMode;
import com.ru.ingenico.jarcus2.android.R;

public class DataInputMenuFragment extends Fragment {
    /**
     * Bounds, in milliseconds, for the requested timeout; onStart replaces values outside them
     * with 120000.
     */
    private static final long MAX_TIMEOUT = 3600000;
    private static final long MIN_TIMEOUT = 1000;

    private TextView titleLbl;
    private TextView countdownLbl;
    private EditText dataInput;

    private CountDownTimer timer;
    private OnDialogResultListener resultListener;
    private InputMethodManager imm;

    private String title;
    private String initText;
    private int mask;
    private int maxKeys;
    private InputMode mode;
    private long timeout;

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);

        try {
            resultListener = (OnDialogResultListener) a;
        } catch (ClassCastException e) {
            throw new ClassCastException(a.toString() + " must implement OnDialogResultLisenter");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // Default title, kept only when no arguments are given; if arguments exist without
        // "dialog_title", Bundle.getString yields null and the title becomes null.
        title = getActivity().getString(R.string.select);
        if (getArguments() != null) {
            title = getArguments().getString("dialog_title");
            timeout = getArguments().getLong("dialog_timeout", 120000);
            initText = getArguments().getString("initial_text");
            mask = getArguments().getInt("input_mask");
            maxKeys = getArguments().getInt("max_keys");
            // The arguments must hold an input mode, because onCreateView switches on it and
            // validate uses its symbol pattern.
            mode = (InputMode) getArguments().get("input_mode");
        }
    }

    @Override
    public void onStop() {
        // This only cancels the timer; onStart builds a new one on the next start, so the
        // countdown restarts at the full timeout.
        if (timer != null) timer.cancel();
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.arcus_data_input_fragment, null);

        titleLbl = (TextView) v.findViewById(R.id.menu_title);
        countdownLbl = (TextView) v.findViewById(R.id.menu_timeout_counter);
        Button okBtn = (Button) v.findViewById(R.id.data_input_ok_btn);
        Button cancelBtn = (Button) v.findViewById(R.id.data_input_cancel_btn);

        titleLbl.setText(title);
        dataInput = (EditText) v.findViewById(R.id.data_input);
        dataInput.setText(initText);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // INPUT_MODE_0 gets a digits-only keyboard, INPUT_MODE_1 and INPUT_MODE_5 also allow a
        // decimal point, and every other mode keeps the input type set in the layout.
        switch (mode) {
            case INPUT_MODE_0: {
                dataInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            }
            case INPUT_MODE_1:
            case INPUT_MODE_5: {
                dataInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            }
            default:
                break;
        }

        // Validates after every edit so errors show while typing; it only marks the field and
        // never undoes the change.
        dataInput.addTextChangedListener(new DataInputValidator());

        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Invalid input blocks submission here and leaves the countdown running.
                if (! validate(dataInput.getText().toString(), mode, maxKeys)) return;

                Intent i = new Intent();
                i.setAction("jarcus2.android.action.RESULT_DATA_INPUT");
                i.putExtra("input_result_code", 0);
                i.putExtra("input_result_value", dataInput.getText().toString());
                getActivity().sendBroadcast(i);
                if (getActivity().getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                resultListener.onDataInputSubmit();
                // Cancelling stops onFinish from later sending a second result with code -1.
                timer.cancel();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling first keeps the timer from also sending its own -1 result.
                timer.cancel();

                Intent i = new Intent();
                i.setAction("jarcus2.android.action.RESULT_DATA_INPUT");
                i.putExtra("input_result_code", -1);
                getActivity().sendBroadcast(i);
                if (getActivity().getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                resultListener.onDataInputCancel();
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        // Example: missing arguments leave timeout at 0, which is below 1000 and becomes 120000;
        // 5000000 is above 3600000 and also becomes 120000.
        timeout = (timeout < MIN_TIMEOUT || timeout > MAX_TIMEOUT) ? 120000 : timeout;
            timer = new CountDownTimer(timeout, 1000) {

                public void onTick(long millisUntilFinished) {
                    countdownLbl.setText("(" + millisUntilFinished / 1000 + ")");
                }

                // Expiry is reported exactly like pressing cancel: code -1, keyboard hidden, then
                // onDataInputCancel.
                public void onFinish() {
                    Intent i = new Intent();
                    i.setAction("jarcus2.android.action.RESULT_DATA_INPUT");
                    i.putExtra("input_result_code", -1);
                    getActivity().sendBroadcast(i);
                    if (getActivity().getCurrentFocus() != null)
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);

                    resultListener.onDataInputCancel();
                }
            }.start();

        super.onStart();
    }

    /**
     * Checks the whole string. Text longer than maxKeys fails only when maxKeys is positive, and
     * String.matches needs the entire text to match the mode's pattern. Both messages are joined
     * with a newline and set as the field's error; true means neither check failed.
     */
    private boolean validate(String s, InputMode mode, int maxKeys) {
        final StringBuilder validationError = new StringBuilder();
        boolean ok = true;

        if (maxKeys > 0 && s.length() > maxKeys) {
            validationError.append(getActivity().getString(R.string.maximum_length));
            validationError.append(maxKeys);
            ok = false;
        }
        if (!s.matches(mode.getSupportedSymbols())) {
            if (validationError.length() > 0) validationError.append("\n");
            validationError.append("Symbol not allowed");
            ok = false;
        }

        if (!ok)
            dataInput.setError(validationError.toString());

        return ok;
    }

    /**
     * Reacts only after a change; the other two callbacks are required by TextWatcher and do
     * nothing.
     */
    class DataInputValidator implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            validate(s.toString(), mode, maxKeys);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

    }
}
