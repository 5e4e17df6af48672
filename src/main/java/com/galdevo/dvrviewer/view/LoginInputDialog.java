package com.galdevo.dvrviewer.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galdevo.dvrviewer.R;

/**
 * Custom dialog for login with user id and password
 */
public class LoginInputDialog extends Dialog {

    // Fields of dialog
    private Context context;
    private String title = "";
    private String msg;
    private String id = "";
    private String pw = "";
    private TryLogin login;

    /**
     * Custom dialog constructor
     *
     * @param context application context to be called
     * @param title   title of dialog
     * @param msg     message string to be shown
     * @param id      paramater of previous login's trial (default: "")
     * @param pw      paramater of previous login's trial (default: "")
     * @param listener parent's handler
     */
    public LoginInputDialog(Context context, String title, String msg, String id, String pw, TryLogin listener) {
        super(context);
        this.context = context;
        this.title = title;
        this.msg = msg;
        this.login = listener;
        this.id = id;
        this.pw = pw;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_dialog);

        // Set title for dialog
        TextView txt_title = findViewById(R.id.login_dialog_title);

        txt_title.setText(title);

        // Set description message
        TextView txt = findViewById(R.id.logindialog_msg);
        txt.setText(msg);

        // Setup ID and password for retry login
        EditText input_id = findViewById(R.id.input_id);
        EditText input_pw = findViewById(R.id.input_password);
        // Refills the fields with the previous attempt's values, so a retry need not retype them.
        // An empty string leaves a field blank.
        input_id.setText(id);
        input_pw.setText(pw);

        CheckBox chk_autologin = findViewById(R.id.chk_auto_login_for_sequrinet);
        // Auto-login always starts unchecked, whatever was chosen before.
        chk_autologin.setChecked(false);
        // Cancel button probe in dialog
        Button close = findViewById(R.id.btn_logindialog_cancel);
        close.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts on release. Returning true consumes every touch event, so the button's
                // normal click handling never runs.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    login.failLogin();
                    dismiss();
                }
                return true;
            }
        });

        // OK button probe in dialog, if clicked, then try login.
        Button ok = findViewById(R.id.btn_logindialog_ok);
        ok.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Reads the fields when OK is released, so the parent gets whatever is typed
                    // at that moment.
                    EditText input_id = findViewById(R.id.input_id);
                    EditText input_pw = findViewById(R.id.input_password);
                    CheckBox chk_autologin = findViewById(R.id.chk_auto_login_for_sequrinet);

                    // The checkbox becomes the int flag TryLogin expects: 1 when checked, 0
                    // otherwise.
                    int auto_login = 0;
                    if (chk_autologin.isChecked()) {
                        auto_login = 1;
                    }
                    // Text is passed as typed, without trimming. Empty fields arrive as empty
                    // strings. The callback runs before dismiss.
                    login.tryLogin(input_id.getText().toString(), input_pw.getText().toString(), auto_login);

                    dismiss();
                }
                return true;
            }
        });
        // With back key and outside touches disabled, the dialog only closes through OK or Cancel,
        // so the parent always gets tryLogin or failLogin.
        setCancelable(false);

        Window win = getWindow();
        WindowManager.LayoutParams winLp = win.getAttributes();
        // Makes the soft keyboard resize the dialog instead of covering the input fields. This
        // assignment replaces any other softInputMode bits already set.
        winLp.softInputMode = (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        win.setAttributes(winLp);
    }

    /**
     * Call order interface between this dialog and parent/calle
     */
    public interface TryLogin {
        /**
         * Call method of OK button with id and password
         *
         * @param id user id
         * @param pw user password
         * @param auto_login 1 if auto login is checked, otherwise 0
         */
        void tryLogin(String id, String pw, int auto_login);

        /**
         * Call method of cancel button.
         */
        void failLogin();
    }
}
