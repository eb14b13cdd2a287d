/*
 * A dialog with no title bar showing a message line, a progress bar and a percent label, which the
 * firmware download uses to show its steps.
 */
package com.obdetia.xgps190.common;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdetia.xgps190.R;

public class UpdateDialog extends Dialog {
    private Context mContext;
    private ProgressBar mProgressBar;
    private TextView mDialogMessage, mProgressText;

    public UpdateDialog(@NonNull Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_fwupdate);
        // The back key and outside touches cannot close it, so only code dismisses it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        mContext = context;
        mProgressBar = (ProgressBar) findViewById(R.id.pb_progressbar);
        mDialogMessage = (TextView) findViewById(R.id.tv_message);
        mProgressText = (TextView) findViewById(R.id.tv_progress);
    }

    public void setProgress(int value) {
        mProgressBar.setProgress(value);
        // The label mirrors the bar value, so 55 shows as 55%.
        mProgressText.setText(String.format("%d%%", value));
    }

    public void setMessage(int id) {
        mDialogMessage.setText(id);
    }

    public void setMessage(String message) {
        mDialogMessage.setText(message);
    }
}
