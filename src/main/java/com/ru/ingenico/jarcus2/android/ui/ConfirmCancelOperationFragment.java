/*
 * Shows an operation summary (name, amount, card number, expiry) with yes and no buttons and a
 * countdown. It reports the choice both as a "RESULT_YES_NO" broadcast and through the host
 * activity's OnDialogResultListener. Arguments read in onCreate fill the labels built in
 * onCreateView, onStart starts the countdown, and onStop discards it. A button press cancels the
 * countdown before reporting, and an expired countdown reports the same way as "no".
 */
package com.ru.ingenico.jarcus2.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ru.ingenico.jarcus2.android.R;

public class ConfirmCancelOperationFragment extends Fragment {
    private CountDownTimer timer;
    private OnDialogResultListener resultListener;

    private String operationName;
    private String amount;
    private String pan;
    private String expiryDate;
    private long timeout;

    private TextView countdownLbl;

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);

        try {
            // The host activity must implement OnDialogResultListener; with any other activity,
            // attaching fails with a ClassCastException.
            resultListener = (OnDialogResultListener) a;
        } catch (ClassCastException e) {
            throw new ClassCastException(a.toString()
                    + " must implement OnMenuResultLisenter");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fields read from the arguments across configuration
        // changes instead of re-creating the fragment.
        setRetainInstance(true);

        if (getArguments() != null) {
            // The timeout is in milliseconds and defaults to 120000, a 120 second countdown;
            // without any arguments the field stays 0.
            timeout = getArguments().getLong("dialog_timeout", 120000);
            operationName = getArguments().getString("confirm_op_name");
            amount = getArguments().getString("confirm_amount");
            pan = getArguments().getString("confirm_pan");
            expiryDate = getArguments().getString("confirm_card_expiry");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.arcus_confirm_cancel_fragment, null);

        TextView lbl_operationName = (TextView) v.findViewById(R.id.menu_operation_name);
        TextView lbl_operationAmount = (TextView) v.findViewById(R.id.menu_operation_amount);
        TextView lbl_operationPan = (TextView) v.findViewById(R.id.menu_operation_pan);
        TextView lbl_operationExpiryDate = (TextView) v.findViewById(R.id.menu_operation_expiry_date);

        // The arguments must supply the operation name, since it is upper-cased here.
        lbl_operationName.setText(operationName.toUpperCase());
        lbl_operationAmount.setText(getActivity().getString(R.string.amount_) + amount);
        lbl_operationPan.setText(getActivity().getString(R.string.card_) + pan);
        lbl_operationExpiryDate.setText(getActivity().getString(R.string.expiry_date_) + expiryDate);

        Button yesBnt = (Button) v.findViewById(R.id.menu_yes_btn);
        Button noBtn = (Button) v.findViewById(R.id.menu_no_btn);
        countdownLbl = (TextView) v.findViewById(R.id.menu_timeout_counter);

        yesBnt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling first stops a later onFinish from reporting a second, conflicting
                // "no" result.
                timer.cancel();
                accepted();
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                timer.cancel();
                declined();
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        // The null check avoids starting a second countdown while one is running; because onStop
        // clears the field, coming back to the screen starts a fresh countdown over the full
        // timeout.
        if (timer == null) {
            timer = new CountDownTimer(timeout, 1000) {

                public void onTick(long millisUntilFinished) {
                    // Integer division truncates, so 119500 ms remaining shows as "(119)".
                    countdownLbl.setText("(" + millisUntilFinished / 1000 + ")");
                }

                public void onFinish() {
                    declined();
                }
            }.start();
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onStop();
    }

    /**
     * Broadcasts result 1 and then notifies the listener; declined() does the same with result 0,
     * and both need the fragment to still be attached to an activity.
     */
    private void accepted() {
        Intent i = new Intent();
        i.setAction("jarcus2.android.action.RESULT_YES_NO");
        i.putExtra("yesno_result", 1);
        getActivity().sendBroadcast(i);

        resultListener.onYesResult();
    }

    private void declined() {
        Intent i = new Intent();
        i.setAction("jarcus2.android.action.RESULT_YES_NO");
        i.putExtra("yesno_result", 0);
        getActivity().sendBroadcast(i);

        resultListener.onNoResult();
    }

}
