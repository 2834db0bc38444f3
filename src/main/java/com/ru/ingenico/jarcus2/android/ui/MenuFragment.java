/*
 * Shows a list of menu items with a title, a cancel button and a countdown, and reports the
 * outcome through two channels: a broadcast with action "jarcus2.android.action.RESULT_MENU" and a
 * call on the hosting activity's OnDialogResultListener. The arguments are read once in onCreate.
 * The timer runs from onStart to onStop, and its remaining time is kept in the timeout field. A
 * tapped item reports its position, while cancel or expiry reports index -1 and onMenuDismissed.
 */
package com.ru.ingenico.jarcus2.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ru.ingenico.jarcus2.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MenuFragment extends Fragment {

    private MenuAdapter menuAdapter;
    private String title;
    private long timeout;
    private CountDownTimer timer;
    private TextView timeoutLbl;
    private OnDialogResultListener resultListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Runs on every attach, so a retained instance picks up the new activity as listener
            // after re-creation.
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

        // The instance survives activity re-creation, so onCreate and this argument parsing run
        // only once, and the fields keep their values.
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("dialog_title");
            // Defaults to 120000 ms, that is two minutes. When no arguments bundle is given, title
            // and adapter stay null and timeout stays zero.
            timeout = args.getLong("dialog_timeout", 120000);
            menuAdapter = new MenuAdapter(getActivity().getApplicationContext());
            // The "menu_items" array must be present, because Collections.addAll throws
            // NullPointerException on a null array.
            menuAdapter.addMenu(args.getStringArray("menu_items"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {

        View rootView = inflater.inflate(R.layout.arcus_menu_fragment, null);

        TextView titleLbl = (TextView) rootView.findViewById(R.id.menu_title);
        ListView menuItemsList = (ListView) rootView.findViewById(R.id.menu_items_list);
        Button cancelBtn = (Button) rootView.findViewById(R.id.menu_cancel_btn);
        timeoutLbl = (TextView) rootView.findViewById(R.id.menu_timeout_counter);

        titleLbl.setText(title);
        menuItemsList.setAdapter(menuAdapter);

        menuItemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Cancelling first stops a later onFinish from also reporting a dismissal after
                // the selection.
                timer.cancel();
                // The list position is the reported index, because getItemId returns 0 for every
                // row.
                selected(i);
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timer.cancel();
                dismissed();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        // The timer is created when none is running. After onStop has cancelled it, a later
        // onStart restarts it with the time that was left, so the countdown resumes.
        if (timer == null) {
            timer = new CountDownTimer(timeout, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    timeout = millisUntilFinished;
                    // Integer division floors the seconds, so 119987 ms shows "(119)".
                    timeoutLbl.setText("(" + millisUntilFinished / 1000 + ")");
                }

                @Override
                public void onFinish() {
                    // Expiry is reported the same way as the cancel button, with index -1.
                    dismissed();
                }
            }.start();
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        // Clearing the reference lets the next onStart build a fresh timer from the stored
        // remaining time.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        super.onStop();
    }

    private void dismissed() {
        Intent i = new Intent();
        i.setAction("jarcus2.android.action.RESULT_MENU");
        // A value of -1 marks dismissal. Real selections are positions from 0 upward.
        i.putExtra("menu_selected_index", -1);

        getActivity().sendBroadcast(i);

        resultListener.onMenuDismissed();
    }

    private void selected(int index) {
        Intent i = new Intent();
        i.setAction("jarcus2.android.action.RESULT_MENU");
        i.putExtra("menu_selected_index", index);

        getActivity().sendBroadcast(i);

        resultListener.onMenuSelected(index);
    }

    /**
     * Backs the ListView with the menu captions. The list is created lazily by either addMenu
     * overload, and each overload appends to it.
     */
    private class MenuAdapter extends BaseAdapter {

        private List<String> menus;
        private Context context;

        public MenuAdapter(Context context) {
            this.context = context;
        }

        public void addMenu(Collection<String> menus) {
            if (this.menus == null)
                this.menus = new ArrayList<String>();

            this.menus.addAll(menus);
        }

        public void addMenu(String[] menus) {
            if (this.menus == null)
                this.menus = new ArrayList<String>();

            Collections.addAll(this.menus, menus);
        }

        @Override
        public int getCount() {
            // Treats a list that has never been filled as empty, so the ListView shows no rows.
            return menus == null ? 0 : menus.size();
        }

        @Override
        public Object getItem(int i) {
            return menus.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a recycled row view when the ListView supplies one, and inflates a new row
            // otherwise.
            if (view == null) {
                LayoutInflater lInflater = (LayoutInflater) viewGroup.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = lInflater.inflate(R.layout.arcus_menu_item, null);
            }

            TextView itemLbl = (TextView) view.findViewById(R.id.arcus_menu_item_caption);
            itemLbl.setText(menus.get(i));

            return view;
        }
    }

}
