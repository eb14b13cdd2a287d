/*
 * Builds a translucent, dimmed Android dialog that shows one of several sub-layouts of hud_dialog,
 * chosen by the dialog type passed to a constructor. Each constructor only stores texts and click
 * listeners in fields. No view is touched until onCreate runs on the first show; there
 * applyDialogContext looks up the views for the chosen type, makes that layout visible and copies
 * the stored values in. The hotspot type adds SSID and password fields whose watchers keep mSsid
 * and mPassword current and enable the right button only while both are acceptable. Callers read
 * these back through getSSID and getPW or the public fields.
 */
package com.obdetia.xgps190.cydevia.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetia.xgps190.R;

public class HudDialog extends Dialog {
    /** 일반 Dialog - 버튼 2개형 */
    public final static int DIALOG_TYPE_NORMAL = 0;
    /** 핫스팟 사용시 warning 팝업창에 전용 */
    public final static int DIALOG_TYPE_HOTSPOT = 1;
    /**
     * Types 2 and 3 both show the checkbox layout and are set up identically in
     * applyDialogContext.
     */
    public final static int DIALOG_TYPE_WIFI = 2;
    public final static int DIALOG_TYPE_NOTI_CHECK = 3;
    /**
     * Type 4 uses the dedicated one-button layout. Any value not matched in applyDialogContext,
     * including 0, falls through to the two-button layout.
     */
    public final static int DIALOG_TYPE_SINGLE_BTN = 4;

    /**
     * Public so the caller can read the skip checkbox. It is assigned only for types 2 and 3 and
     * only once onCreate has run, so it is null before the first show and for other types.
     */
    public CheckBox mCheckbox;
    private TextView mTitleView;
    private TextView mSubTitleView;
    private TextView mEditTitleView;
    private TextView mEditContentView;
    private TextView mEditContentView1;
    private TextView mContentView;
    private EditText mEdContent,mEdContent1;
    private Button mLeftButton;
    private Button mRightButton;
    private Button mEditLeftButton;
    private Button mEditRightButton;
    private LinearLayout mDialogLayout;
    private RelativeLayout mNotiDialogLayout;
    private LinearLayout mEditDialogLayout;

    private String mTitle;
    private String mSubTitle;
    private String mContent;
    private String mCheckTxt;
    private String mEditContent;
    private String mContent1;
    private String mLeftBtnTxt;
    private String mRightBtnTxt;

    /**
     * Written by the hotspot watchers. mSsid starts as the ssid passed in and follows each edit.
     * mPassword is set only while the password has at least 8 characters and an SSID is present,
     * so it keeps the last value that passed and stays null if none did.
     */
    public String mSsid,mPassword;


    private View.OnClickListener mLeftClickListener;
    private View.OnClickListener mRightClickListener;
    private View.OnClickListener mRadioListener;

    /**
     * Set once in a constructor and read only in applyDialogContext to pick the layout.
     */
    private int mDialogType;
    public Context mContext;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh LayoutParams replaces the window's attributes with defaults plus the dim flag,
        // so whatever lies behind the dialog is dimmed by 0.8 on the 0 to 1 scale.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.hud_dialog);

        // Views exist only after setContentView, so the layout must be inflated before the
        // type-specific lookups.
        applyDialogContext();
    }

    public String getSSID() {
        return mSsid;
    }
    public String getPW() {
        return mPassword;
    }
    /**
     * Makes exactly one of the sub-layouts visible and fills it from the stored fields; the others
     * keep the visibility hud_dialog gives them.
     */
    private void applyDialogContext()
    {
        mEditDialogLayout =(LinearLayout)findViewById(R.id.edit_dialog_layout);
        mDialogLayout = (LinearLayout)findViewById(R.id.dialog_layout);
        mNotiDialogLayout = (RelativeLayout)findViewById(R.id.noti_check_dialog_layout);
        LinearLayout onebtn_dialog_layout = (LinearLayout)findViewById(R.id.onebtn_dialog_layout);

        /** Title Text, Content Text , 왼쪽 - 오른쪽 버튼 Set ****/
        if(mDialogType == DIALOG_TYPE_HOTSPOT){
            mEditDialogLayout.setVisibility(View.VISIBLE);
            mEditTitleView = (TextView)findViewById(R.id.edit_txt_title);
            mSubTitleView = (TextView)findViewById(R.id.edit_txt_sub_title);
            mEditContentView = (TextView)findViewById(R.id.edit_txt_content);
            mEdContent = (EditText)findViewById(R.id.edit_content);
            // The text is set before the watcher below is attached, so this does not fire it. That
            // matters because the watcher uses mEdContent1 and mEditRightButton, which are only
            // looked up further down and are still null here.
            mEdContent.setText(mEditContent);
            // Seeded so getSSID returns the supplied ssid even if the user never edits the field.
            mSsid = mEditContent;
            mEdContent.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    mSsid = s.toString();
                    // The password check below is run again, so the button follows the SSID too.
                    boolean valid = mSsid.length() >= 1 && mEdContent1.length() >= 8;
                    if (valid)
                        mPassword = mEdContent1.getText().toString();
                    mEditRightButton.setEnabled(valid);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            mEditContentView1 = (TextView)findViewById(R.id.edit_txt_content1);
            mEdContent1= (EditText)findViewById(R.id.edit_content1);

            // Sets the password field's width to 20 ems.
            mEdContent1.setEms(20);
            mEdContent1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only the length is logged, never the password text.
                    Log.e("hud","0000 pw length : "+s.length());
                    // The right button is enabled only while the password has 8 or more characters
                    // and an SSID is present. mSsid is null when the constructor got a null ssid
                    // and the field was never edited. Editing the SSID runs the same check.
                    if(s.length() >= 8 && (mSsid != null && mSsid.length() >= 1)){
                        mPassword = s.toString();
                        mEditRightButton.setEnabled(true);
                    } else{
                        mEditRightButton.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            mEditLeftButton = (Button)findViewById(R.id.edit_btn_dialog_left);
            mEditRightButton = (Button)findViewById(R.id.edit_btn_dialog_right);
            // Starts disabled even when an SSID was supplied, because no watcher runs until the
            // user types; a password of at least 8 characters is needed to enable it.
            mEditRightButton.setEnabled(false);

            mEditTitleView.setText(mTitle);
            mSubTitleView.setText(mSubTitle);
            mEditContentView.setText(mContent);
            mEditContentView1.setText(mContent1);
            mEditLeftButton.setText(mLeftBtnTxt);
            mEditRightButton.setText(mRightBtnTxt);
            // With an SSID already filled in, focus goes straight to the password field.
            if(mEditContent != null){
                mEdContent1.requestFocus();
            }

            // With only a right listener, neither button gets a handler. With only a left
            // listener, the right button stays visible without a handler, unlike the two-button
            // layout, which hides it.
            if(mLeftClickListener != null && mRightClickListener != null){
                mEditLeftButton.setOnClickListener(mLeftClickListener);
                mEditRightButton.setOnClickListener(mRightClickListener);
            } else if(mLeftClickListener != null && mRightClickListener == null){
                mEditLeftButton.setOnClickListener(mLeftClickListener);
            }
        }else if( mDialogType == DIALOG_TYPE_WIFI){
            // No title is shown in this layout: only the content, the check text beside mCheckbox
            // and one button.
            mNotiDialogLayout.setVisibility(View.VISIBLE);
            mContentView = (TextView)findViewById(R.id.noti_txt_content);
            mLeftButton = (Button)findViewById(R.id.noti_btn_dialog_left);
            mCheckbox = (CheckBox)findViewById(R.id.skip);
            TextView noti = (TextView)findViewById(R.id.noti_check_txt);
            // The listener is set even when null, which leaves the button without a handler.
            mLeftButton.setOnClickListener(mLeftClickListener);
            mContentView.setText(mContent);
            noti.setText(mCheckTxt);
            mLeftButton.setText(mLeftBtnTxt);
        }else if(mDialogType == DIALOG_TYPE_NOTI_CHECK){
                mNotiDialogLayout.setVisibility(View.VISIBLE);

                mContentView = (TextView)findViewById(R.id.noti_txt_content);
                mLeftButton = (Button)findViewById(R.id.noti_btn_dialog_left);
                mCheckbox = (CheckBox)findViewById(R.id.skip);
                TextView noti = (TextView)findViewById(R.id.noti_check_txt);
                mLeftButton.setOnClickListener(mLeftClickListener);
                mContentView.setText(mContent);
                noti.setText(mCheckTxt);
                mLeftButton.setText(mLeftBtnTxt);
        }else if(mDialogType == DIALOG_TYPE_SINGLE_BTN) {
            // Title, content and the centre button reuse mTitle, mContent and mLeftBtnTxt; a click
            // listener is attached only when one was given.
            onebtn_dialog_layout.setVisibility(View.VISIBLE);
            TextView title = (TextView)findViewById(R.id.onebtn_txt_title);
            TextView content = (TextView)findViewById(R.id.onebtn_txt_content);
            Button onebtn = (Button)findViewById(R.id.onebtn_btn_dialog_center);

            title.setText(mTitle);
            content.setText(mContent);
            onebtn.setText(mLeftBtnTxt);
            if(mLeftClickListener != null )
                onebtn.setOnClickListener(mLeftClickListener);
        }else{
            // Reached for type 0 and for any type value not matched above.
            mDialogLayout.setVisibility(View.VISIBLE);

            mTitleView = (TextView)findViewById(R.id.txt_title);
            mContentView = (TextView)findViewById(R.id.txt_content);
            mLeftButton = (Button)findViewById(R.id.btn_dialog_left);
            mRightButton = (Button)findViewById(R.id.btn_dialog_right);
            mTitleView.setText(mTitle);
            mContentView.setText(mContent);
            mLeftButton.setText(mLeftBtnTxt);
            mRightButton.setText(mRightBtnTxt);

            //왼쪽 버튼이 있고, 오른쪽 버튼이 있는 경우
            if(mLeftClickListener != null && mRightClickListener != null)
            {
                mLeftButton.setOnClickListener(mLeftClickListener);
                mRightButton.setOnClickListener(mRightClickListener);
            }
            //왼쪽 버튼이 있고 오른쪽 버튼이 없는 경우
            else if(mLeftClickListener != null && mRightClickListener == null)
            {
                // Hiding the right button lets the left one take the row with its text centred.
                // The constructor that takes a single button text reaches this path when used with
                // type 0, since it leaves mRightClickListener null.
                mRightButton.setVisibility(View.GONE);

                mLeftButton.setGravity(Gravity.CENTER_HORIZONTAL);

                mLeftButton.setOnClickListener(mLeftClickListener);
            }
        }


    }
    /*  팝업창 - 버튼 2개형, 버튼 1개형 TYPE */
    public HudDialog(Context context, int dialogType, String title, String content,
                      String receiverBtnTxt,
                      View.OnClickListener receiverListener, int short_long ) {
            // Stores only the left button text and listener. With type 0 this gives the centred
            // single button of the two-button layout; with type 4 it gives the dedicated
            // one-button layout.
            super(context, android.R.style.Theme_Translucent_NoTitleBar);

        mContext = context;
        mDialogType = dialogType;
        mTitle = title;
        mContent = content;
        mLeftBtnTxt = receiverBtnTxt;
        mLeftClickListener = receiverListener;
    }

    /*  일반 - 버튼 2개형 TYPE */
    public HudDialog(Context context, int dialogType, String title, String content,
                     String receiverBtnTxt, String senderBtnTxt,
                     View.OnClickListener receiverListener, View.OnClickListener senderListener)
    {
        // Both listeners must be non-null for both buttons to get handlers; with only the left
        // one, the right button is hidden.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);       // 제목없음 테마 적용
        mContext = context;
        mTitle = title;
        mContent = content;
        mDialogType = dialogType;
        mLeftBtnTxt = receiverBtnTxt;
        mRightBtnTxt = senderBtnTxt;
        mLeftClickListener = receiverListener;
        mRightClickListener = senderListener;

    }

    /*  핫스팟 사용시 Warning 팝업창  */
    public HudDialog(Context context, int dialogType, String title, String content, String ssid,
                     String editTxt, String receiverBtnTxt, String senderBtnTxt,
                     View.OnClickListener receiverListener, View.OnClickListener senderListener) {
        // Leaves mSubTitle null, so the hotspot subtitle view shows no text. ssid pre-fills the
        // SSID field, and editTxt labels the password field.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mContext = context;
        mTitle = title;
        mContent = content;
        mDialogType = dialogType;
        mEditContent = ssid;
        mContent1 = editTxt;
        mLeftBtnTxt = receiverBtnTxt;
        mRightBtnTxt = senderBtnTxt;
        mLeftClickListener = receiverListener;
        mRightClickListener = senderListener;
    }

    public HudDialog(Context context, int dialogType, String title, String subTitle, String content, String ssid,
                     String editTxt, String receiverBtnTxt, String senderBtnTxt,
                     View.OnClickListener receiverListener, View.OnClickListener senderListener) {
        // Same as the hotspot constructor above, plus a subtitle shown under the title.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mContext = context;
        mTitle = title;
        mSubTitle = subTitle;
        mContent = content;
        mDialogType = dialogType;
        mEditContent = ssid;
        mContent1 = editTxt;
        mLeftBtnTxt = receiverBtnTxt;
        mRightBtnTxt = senderBtnTxt;
        mLeftClickListener = receiverListener;
        mRightClickListener = senderListener;
    }

    /*  wifi 선택 팝업 창   */
    public HudDialog(Context context, int dialogType, String title, String content, String ssid,
                     String editTxt, String receiverBtnTxt, String senderBtnTxt,
                     View.OnClickListener receiverListener, View.OnClickListener senderListener,View.OnClickListener radioListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mContext = context;
        mTitle = title;
        mContent = content;
        mDialogType = dialogType;
        mEditContent = ssid;
        mContent1 = editTxt;
        mLeftBtnTxt = receiverBtnTxt;
        mRightBtnTxt = senderBtnTxt;
        mLeftClickListener = receiverListener;
        mRightClickListener = senderListener;
    }
    /*  WiFi 설정시 Warning 팝업창  */
    public HudDialog(Context context, int dialogType, String content, String checkText,
                     String receiverBtnTxt, View.OnClickListener receiverListener ) {
        // Stores no title, matching the checkbox layout, where no title view is filled. checkText
        // labels the checkbox row.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mContext = context;
        mContent = content;
        mDialogType = dialogType;
        mCheckTxt = checkText;
        mLeftBtnTxt = receiverBtnTxt;

        mLeftClickListener = receiverListener;

    }


}
