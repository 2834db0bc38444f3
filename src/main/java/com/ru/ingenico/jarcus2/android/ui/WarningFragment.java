/*
 * Shows a description with a countdown and, when the time runs out, calls onYesResult on the
 * hosting activity. It sends no broadcast. The timer starts in onStart and is cancelled in onStop.
 * onTick does not store the remaining time, so a restart begins again from the full timeout.
 */
package com.ru.ingenico.jarcus2.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ru.ingenico.jarcus2.android.R;

public class WarningFragment extends Fragment {

    private String descr;
    private long timeout;
    private CountDownTimer timer;
    private TextView titleLbl;
    private OnDialogResultListener resultListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null) {
            descr = args.getString("dialog_description");
            // Defaults to 5000 ms, so five seconds.
            timeout = args.getLong("dialog_timeout", 5000);
        }
    }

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        View view = inflater.inflate(R.layout.arcus_warning_fragment, null);
        // This label, with id menu_title, displays the countdown seconds, not a title.
        titleLbl = (TextView) view.findViewById(R.id.menu_title);
        TextView descrLbl = (TextView) view.findViewById(R.id.menu_descr);

        descrLbl.setText(descr);

        return view;
    }

    @Override
    public void onStart() {
        if (timer == null) {
            timer = new CountDownTimer(timeout, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    titleLbl.setText("(" + millisUntilFinished / 1000 + ")");
                }

                @Override
                public void onFinish() {
                    // Expiry counts as a "yes", so the warning confirms itself when the time is
                    // up.
                    resultListener.onYesResult();
                }
            }.start();
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Assumes onStart has created the timer.
        timer.cancel();
        timer = null;
    }
}
