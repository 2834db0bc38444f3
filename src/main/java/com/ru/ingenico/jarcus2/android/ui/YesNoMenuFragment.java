/*
 * Asks the user to confirm or decline, showing either a plain description or, when none is given,
 * an operation summary with name, amount, PAN and card expiry. The outcome goes out as a broadcast
 * with action "jarcus2.android.action.RESULT_YES_NO" and "yesno_result" 1 or 0, followed by
 * onYesResult or onNoResult on the hosting activity. A countdown runs between onStart and onStop
 * and declines on expiry. The retained instance keeps the remaining time in the timeout field
 * across restarts.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ru.ingenico.jarcus2.android.R;

public class YesNoMenuFragment extends Fragment {

    private String descr, confOpName, confOpAmount, confOpPAN, confOpCardExp;
    private long timeout;
    private CountDownTimer timer;
    private TextView countdownLbl;
    private OnDialogResultListener resultListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            resultListener = (OnDialogResultListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                activity.toString() + " must implement OnMenuResultLisenter"
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null) {
            descr = args.getString("dialog_description");
            // Defaults to 120000 ms, that is two minutes.
            timeout = args.getLong("dialog_timeout", 120000);

            confOpAmount = args.getString("confirm_amount");
            confOpName = args.getString("confirm_op_name");
            confOpPAN = args.getString("confirm_pan");
            confOpCardExp = args.getString("confirm_card_expiry");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle args) {

        View rootView = inflator.inflate(R.layout.arcus_yes_no_menu_fragment, null);

        TextView descrLbl = (TextView) rootView.findViewById(R.id.menu_descr);
        // A null or empty description switches to the extended layout filled from the confirm_*
        // arguments.
        if (descr != null && descr.length() > 0)
            descrLbl.setText(descr);
        else {
            descrLbl.setVisibility(View.GONE);
            prepareExtendedDialog(rootView);
        }

        Button yesBtn = (Button) rootView.findViewById(R.id.menu_yes_btn);
        Button noBtn = (Button) rootView.findViewById(R.id.menu_no_btn);
        countdownLbl = (TextView) rootView.findViewById(R.id.menu_timeout_counter);

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling first prevents the timer's onFinish from also reporting a decline
                // after the user's choice.
                timer.cancel();
                accepted();
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timer.cancel();
                declined();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        // Created again after each stop, continuing from the remaining time kept by the retained
        // instance across view re-creation.
        if (timer == null) {
            timer = new CountDownTimer(timeout, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    timeout = millisUntilFinished;
                    // Integer division floors, so 4500 ms remaining shows "(4)".
                    countdownLbl.setText("(" + millisUntilFinished / 1000 + ")");
                }

                @Override
                public void onFinish() {
                    // Letting the time run out is reported exactly like pressing "no".
                    declined();
                }
            }.start();
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        // Assumes onStart created the timer. Nulling it makes the next onStart resume from the
        // stored timeout.
        timer.cancel();
        timer = null;
        super.onStop();
    }

    private void accepted() {
        Intent i = new Intent();
        i.setAction("jarcus2.android.action.RESULT_YES_NO");
        // Sends 1 for accept, matching 0 in declined.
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

    /**
     * Reveals the layout that is hidden by default and copies the four confirmation arguments into
     * its labels. Any missing argument leaves its label set to null text.
     */
    private void prepareExtendedDialog(View rootView) {

        LinearLayout extLoyout = (LinearLayout) rootView.findViewById(R.id.yesno_menu_ext_layout);

        TextView opNameLbl = (TextView) rootView.findViewById(R.id.yesno_menu_ext_opname);
        TextView amountLbl = (TextView) rootView.findViewById(R.id.yesno_menu_ext_amount);
        TextView panLbl = (TextView) rootView.findViewById(R.id.yesno_menu_ext_pan);
        TextView cardExprLbl = (TextView) rootView.findViewById(R.id.yesno_menu_ext_cardexp);

        extLoyout.setVisibility(View.VISIBLE);
        opNameLbl.setText(confOpName);
        amountLbl.setText(confOpAmount);
        panLbl.setText(confOpPAN);
        cardExprLbl.setText(confOpCardExp);
    }
}
