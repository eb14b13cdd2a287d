/*
 * Shows a one-message alert as a full activity. The text arrives as an intent extra under
 * MESSAGE_KEY, and the OK button closes the activity.
 */
package com.obdetia.xgps190.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obdetia.xgps190.R;

/**
 * Dialog를 구성하는 기본 Activity
 */
public class AlertDialogActivity extends Activity {
    /**
     * Extra name under which callers put the message text for onCreate to read.
     */
    public static String MESSAGE_KEY = "MESSAGE_KEY";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 타이틀 제거
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The layout is set only after the title feature is requested, because Android rejects
        // window feature requests once content has been added.
        setContentView(R.layout.dialog_alertdialog_activity);

        Bundle args = getIntent().getExtras();
        // With no extras at all, the message view keeps whatever text the layout gives it; extras
        // without the key show an empty message.
        if (args != null) {
            String message = args.getString(MESSAGE_KEY);
            if (message == null) {
                message = "";
            }

            TextView textView = findViewById(R.id.tv_message);
            textView.setText(message);
        }

        Button okButton = findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK only finishes the activity, and nothing is sent back to the caller.
                finish();
            }
        });
    }
}
