/*
 * Modal login dialog that shows a message and two fields prefilled with the given ID and password.
 * OK passes the current field contents to TryLogin.tryLogin, cancel calls failLogin, and either
 * one then dismisses the dialog. Both buttons act on finger release and return true, consuming
 * every touch, so the buttons' own click handling does not run.
 */
package com.galdevo.dvrviewer.activities.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdevo.dvrviewer.R;

public class LoginInputDialog extends Dialog{

    private String msg = "";
    private String userId="";
    private String pw="";
    private Context context = null;
    private TryLogin login;
    public LoginInputDialog(Context _context,String _msg,String _id,String _pw,TryLogin _login) {
        super(_context);
        this.context = _context;
        this.msg = _msg;
        this.login = _login;
        this.userId = _id;
        this.pw = _pw;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_dialog);

        TextView txt = findViewById(R.id.logindialog_msg);
        txt.setText(msg);

        EditText input_id = findViewById(R.id.input_id);
        EditText input_pw = findViewById(R.id.input_password);

        input_id.setText(userId);
        input_pw.setText(pw);

        Button close = findViewById(R.id.btn_logindialog_cancel);
        close.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()==MotionEvent.ACTION_UP)
                {
                    login.failLogin();
                    dismiss();
                }
                return true;
            }
        });
        Button ok = findViewById(R.id.btn_logindialog_ok);
        ok.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()==MotionEvent.ACTION_UP)
                {
                    // Looked up again at release time, so the values are whatever the user typed,
                    // not the prefilled ones.
                    EditText input_id = findViewById(R.id.input_id);
                    EditText input_pw = findViewById(R.id.input_password);
                    login.tryLogin(input_id.getText().toString(),input_pw.getText().toString());
                    // The callback runs first, while the dialog is still showing, and dismiss
                    // follows as soon as tryLogin returns.
                    dismiss();
                }
                return true;
            }
        });
    }

    /**
     * Implemented by the caller: tryLogin receives the entered ID and password, and failLogin
     * signals that the user cancelled.
     */
    public interface TryLogin
    {
        void tryLogin(String id,String pw);
        void failLogin();
    }


};
