/*
 * Shows one receipt text passed in the "curBnCheck" intent extra, one line of the text per row.
 * Close returns the same text to the caller as the result, with RESULT_OK.
 */
package ru.quametix.armcassa;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewBnCheckActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_bn_check);

        // Read once and captured by the close listener, so the result carries back exactly the
        // text that was shown. The rows are built from it, so the extra must be present.
        final String curCheck = getIntent().getStringExtra("curBnCheck");

        Button bCloseVBnCh = (Button)findViewById(R.id.butCloseVBnCh);

        bCloseVBnCh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("curBnCheck", curCheck);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        addInfoToSmenaList(curCheck);

    }

    /**
     * Adds one inflated row per line. String.split drops trailing empty strings, so "a\nb\n" gives
     * 2 rows, while "a\n\nb" gives 3, the middle one empty.
     */
    private void addInfoToSmenaList(String infoView) {
        LayoutInflater inflater;
        String[] lines = infoView.split("\n");

        LinearLayout wrapperVertical = (LinearLayout) findViewById(R.id.LinLayVertVBnCh);
        View view;

        inflater = getLayoutInflater();
        for (int n = 0; n < lines.length; n++) {
            // Inflating against the parent without attaching it still gives the row LinearLayout
            // params. That is why getLayoutParams() below is not null.
            view = inflater.inflate(R.layout.item_bn_check, wrapperVertical, false);
            TextView textName = (TextView) view.findViewById(R.id.textViewChLine);
            textName.setTextColor(getResources().getColor(R.color.dark_blue));
            textName.setText(lines[n]);
            view.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            wrapperVertical.addView(view);
        }
    }
}
