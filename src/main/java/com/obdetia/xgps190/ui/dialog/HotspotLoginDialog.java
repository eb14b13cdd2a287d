/*
 * Lets the user enter a network name and password in a cancelable dialog, with both fields filled
 * in from the values saved in shared preferences. Construction inflates the layout, wires up the
 * views and loads the saved pair. OK passes the entered pair to the OnDialogResult callback and
 * closes the dialog, while Cancel just cancels it. The callback has to be registered with
 * setDialogResult before the user presses OK, because onOK calls it without a null check.
 */
package com.obdetia.xgps190.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obdetia.xgps190.R;
import com.obdetia.xgps190.common.XHUD;
import com.obdetia.xgps190.utils.SharedPrefHelper;

public class HotspotLoginDialog extends Dialog implements View.OnClickListener {

    /* context */
    protected Context mContext;
    /* name text view */
    protected EditText mName;
    /* password text view */
    protected EditText mPassword;
    /* cancel button */
    private Button mCancel;
    /* on ok button */
    private Button mOK;

    /**
     * Receiver of the entered name and password; it stays null until setDialogResult is called.
     */
    OnDialogResult mDialogResult;

    public HotspotLoginDialog(Context context) {
        super(context);
        init(context);
    }

    public HotspotLoginDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        init(context);
    }

    /**
     * initialize UI
     */
    private void init(Context context) {
        setTitle(R.string.hotspot_title);
        setContentView(R.layout.dialog_hotspot_login);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // mContext is stored before setViewIds runs because the preference reads there use it.
        mContext = context;

        setViewIds();
    }

    /**
     * get resource id for widget
     */
    private void setViewIds() {
        mName = findViewById(R.id.et_name);
        mPassword = findViewById(R.id.et_password);

        mCancel = findViewById(R.id.btn_cancel);
        mOK = findViewById(R.id.btn_ok);

        // The text fields get this listener too, but onClick reacts only to the two button ids, so
        // tapping a field does nothing extra.
        mName.setOnClickListener(this);
        mPassword.setOnClickListener(this);

        mCancel.setOnClickListener(this);
        mOK.setOnClickListener(this);

        // Missing preferences fall back to empty strings, so both fields start blank on first use.
        String ssid = SharedPrefHelper.getString(mContext, XHUD.PREF_KEY_SSID, "");
        String password = SharedPrefHelper.getString(mContext, XHUD.PREF_KEY_PASSWORD, "");
        mName.setText(ssid);
        mPassword.setText(password);
    }

    /**
     * on click event for widget
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cancel) {
            cancel();
        }
        else if (v.getId() == R.id.btn_ok) {
            onOK();
        }
    }

    /**
     * for ok event
     */
    private void onOK() {
        if (mName != null && mPassword != null) {
            // An empty name keeps the dialog open and sends nothing, while an empty password is
            // accepted.
            if (mName.getText().length() > 0) {
                mDialogResult.finish(mName.getText().toString(),
                        mPassword.getText().toString());
                dismiss();
            }
        }
    }

    public void setDialogResult(OnDialogResult dialogResult) {
        mDialogResult = dialogResult;
    }

    public interface OnDialogResult{
        void finish(String ssid, String password);
    }
}
