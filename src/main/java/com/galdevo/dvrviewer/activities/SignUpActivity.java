/*
 * Collects an ID, password, password confirmation and email for a new account, checks each field
 * as the user types, and sends a signup request once every check passes. Three private validators
 * each return one of the CODE_VALIDATE_* ints. Text watchers on the four fields turn those codes
 * into warning text, and the done button reruns the same validators before calling signup. signup
 * queues a JSON request on the Volley queue built in onCreate and shows the progress dialog.
 * signupListener or signupErrorListener then dismisses it, and either confirms success and
 * finishes with RESULT_OK or shows an error toast.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.dallaria.httpapi.MyVolley;
import com.dallaria.httpapi.proc.IpexApiRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.galdevo.dvrviewer.R;

import org.json.JSONObject;

public class SignUpActivity extends Activity
{
    Context context;
    private final String IPEXHOST = "http://203.0.113.10/";
    /**
     * Built in onCreate from httpstack; signup adds to it, so signup can only work after onCreate
     * has run.
     */
    protected RequestQueue requestQueue;
    HttpStack httpstack = new NfOkHttpStack();
    /**
     * signup replaces this with the dialog that ProgressDialog.show returns, and both listeners
     * dismiss whatever dialog prg holds when the response arrives.
     */
    ProgressDialog prg;

    /**
     * Result codes shared by the three validators and the watchers; only CODE_VALIDATE_OK means
     * acceptable. validateID returns OK, TOO_SHORT, BEGIN_LETTER, ONLY_LETTER_NUM or TOO_LONG;
     * validatePW returns OK, TOO_SHORT, TOO_LONG, WEAK_PW or INVALID; validateEmail returns only
     * OK or INVALID.
     */
    final int CODE_VALIDATE_OK = 100;
    final int CODE_VALIDATE_TOO_SHORT = 101;
    final int CODE_VALIDATE_BEGIN_LETTER = 102;
    final int CODE_VALIDATE_ONLY_LETTER_NUM = 103;
    final int CODE_VALIDATE_INVALID = 104;
    final int CODE_VALIDATE_WEAK_PW = 105;
    final int CODE_VALIDATE_TOO_LONG = 106;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sign_up);

        // The queue sends through httpstack rather than the library's default stack.
        requestQueue = MyVolley.newRequestQueue(getBaseContext(), httpstack);
        context = this;

        EditText edt_id = findViewById(R.id.edt_signup_id);
        final EditText edt_pw = findViewById(R.id.edt_signup_pw);
        final EditText edt_email = findViewById(R.id.edt_signup_email);
        final EditText edt_pw_confirm = findViewById(R.id.edt_signup_pw_confirm);
        // Asks the input method to hide the soft keyboard for the window that holds the ID field.
        InputMethodManager imm= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edt_id.getWindowToken(), 0);

        TextWatcher id_watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is the field's whole current text, so every edit re-validates the entire ID,
                // not just the changed characters.
                int result = validateID(s.toString());
                TextView validate_id_warning_msg = findViewById(R.id.validate_id_warning_msg);

                // Each failing code shows the message view with its own string; OK hides it with
                // GONE so it takes no layout space.
                if(result == CODE_VALIDATE_OK)
                {
                    validate_id_warning_msg.setVisibility(View.GONE);
                }
                else if(result == CODE_VALIDATE_TOO_SHORT)
                {
                    validate_id_warning_msg.setVisibility(View.VISIBLE);
                    validate_id_warning_msg.setText(getString(R.string.signupwarningid));
                    validate_id_warning_msg.invalidate();
                }
                else if(result == CODE_VALIDATE_BEGIN_LETTER)
                {
                    validate_id_warning_msg.setVisibility(View.VISIBLE);
                    validate_id_warning_msg.setText(getString(R.string.signupwarningbeginletter));
                    validate_id_warning_msg.invalidate();
                }
                else if(result == CODE_VALIDATE_ONLY_LETTER_NUM)
                {
                    validate_id_warning_msg.setVisibility(View.VISIBLE);
                    validate_id_warning_msg.setText(getString(R.string.signupwarningonlyletter));
                    validate_id_warning_msg.invalidate();
                }
                else if(result == CODE_VALIDATE_TOO_LONG)
                {
                    validate_id_warning_msg.setVisibility(View.VISIBLE);
                    validate_id_warning_msg.setText(getString(R.string.signupwarningidlength));
                    validate_id_warning_msg.invalidate();
                }
                else
                {
                    validate_id_warning_msg.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        edt_id.addTextChangedListener(id_watcher);

        TextWatcher pw_watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same pattern as the ID watcher, but this shares validate_pw_warning_msg with the
                // confirmation watcher, so whichever of the two fields was edited last decides
                // what the message says.
                int result = validatePW(s.toString());
                TextView validate_pw_warning_msg = findViewById(R.id.validate_pw_warning_msg);

                if(result == CODE_VALIDATE_OK)
                {
                    validate_pw_warning_msg.setVisibility(View.GONE);

                }
                else if(result == CODE_VALIDATE_TOO_SHORT)
                {
                    validate_pw_warning_msg.setVisibility(View.VISIBLE);
                    validate_pw_warning_msg.setText(getString(R.string.signupwarningpwshort));
                    validate_pw_warning_msg.invalidate();
                }
                else if(result == CODE_VALIDATE_WEAK_PW)
                {
                    validate_pw_warning_msg.setVisibility(View.VISIBLE);
                    validate_pw_warning_msg.setText(getString(R.string.signupwarningpwweak));
                    validate_pw_warning_msg.invalidate();
                }
                else if(result == CODE_VALIDATE_TOO_LONG)
                {
                    validate_pw_warning_msg.setVisibility(View.VISIBLE);
                    validate_pw_warning_msg.setText(getString(R.string.signupwarningpwlong));
                    validate_pw_warning_msg.invalidate();
                }
                else
                {
                    validate_pw_warning_msg.setVisibility(View.VISIBLE);
                    validate_pw_warning_msg.setText(getString(R.string.signupwarningpwelse));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        edt_pw.addTextChangedListener(pw_watcher);


        TextWatcher email_watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs the loose '@'-then-'.' check on every edit; OK hides the message and
                // INVALID shows it.
                int result = validateEmail(s.toString());
                TextView validate_email_warning_msg = findViewById(R.id.validate_email_warning_msg);

                if(result == CODE_VALIDATE_OK)
                {
                    validate_email_warning_msg.setVisibility(View.GONE);
                }
                else if(result == CODE_VALIDATE_INVALID)
                {
                    validate_email_warning_msg.setVisibility(View.VISIBLE);
                    validate_email_warning_msg.setText(getString(R.string.signupwarningemail));
                    validate_email_warning_msg.invalidate();
                }
                else
                {
                    validate_email_warning_msg.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        edt_email.addTextChangedListener(email_watcher);

        TextWatcher pw_confirm_watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-validates the password field rather than s, so a password-rule warning takes
                // precedence over a mismatch, and the two entries are compared only once the
                // password itself is valid.
                EditText edt_pw = findViewById(R.id.edt_signup_pw);
                TextView edt_pw_confirm = findViewById(R.id.edt_signup_pw_confirm);

                int result = validatePW(edt_pw.getText().toString());
                TextView validate_pw_warning_msg = findViewById(R.id.validate_pw_warning_msg);

                if(result == CODE_VALIDATE_OK)
                {
                    validate_pw_warning_msg.setVisibility(View.GONE);

                    // A mismatch reuses the password message view, so it overwrites any earlier
                    // password text.
                    if(!edt_pw.getText().toString().equals(edt_pw_confirm.getText().toString()))
                    {
                        validate_pw_warning_msg.setVisibility(View.VISIBLE);
                        validate_pw_warning_msg.setText("Password entries did not match.");
                        validate_pw_warning_msg.invalidate();
                    }
                }
                else if(result == CODE_VALIDATE_TOO_SHORT)
                {
                    validate_pw_warning_msg.setVisibility(View.VISIBLE);
                    validate_pw_warning_msg.setText(getString(R.string.signupwarningpwshort));
                    validate_pw_warning_msg.invalidate();
                }
                else if(result == CODE_VALIDATE_WEAK_PW)
                {
                    validate_pw_warning_msg.setVisibility(View.VISIBLE);
                    validate_pw_warning_msg.setText(getString(R.string.signupwarningpwweak));
                    validate_pw_warning_msg.invalidate();
                }
                else if(result == CODE_VALIDATE_TOO_LONG)
                {
                    validate_pw_warning_msg.setVisibility(View.VISIBLE);
                    validate_pw_warning_msg.setText(getString(R.string.signupwarningpwlong));
                    validate_pw_warning_msg.invalidate();
                }
                else
                {
                    validate_pw_warning_msg.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        edt_pw_confirm.addTextChangedListener(pw_confirm_watcher);

        Button sign_up_done = findViewById(R.id.btn_signup_done);
        sign_up_done.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on ACTION_UP; returning true consumes every touch event, so the
                // button's own touch handling, such as click callbacks, does not run.
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    EditText edt_id = findViewById(R.id.edt_signup_id);
                    EditText edt_pw = findViewById(R.id.edt_signup_pw);
                    EditText edt_pw_confirm = findViewById(R.id.edt_signup_pw_confirm);
                    EditText edt_email = findViewById(R.id.edt_signup_email);
                    String id = edt_id.getText().toString();
                    String pw = edt_pw.getText().toString();
                    String pwc = edt_pw_confirm.getText().toString();
                    String email = edt_email.getText().toString();

                    // Checks run in a fixed order and only the first failure is reported: ID,
                    // password, email, then the confirmation match. E.g. id "9abc" gives the
                    // invalid-ID toast even if the password is also bad. signup is called only
                    // when all four pass.
                    if(validateID(id) != CODE_VALIDATE_OK)
                    {
                        Toast.makeText(context, context.getString(R.string.signupwarninginvalidid),Toast.LENGTH_SHORT).show();
                    }
                    else if(validatePW(pw) != CODE_VALIDATE_OK)
                    {
                        Toast.makeText(context, context.getString(R.string.signupwarninginvalidpw),Toast.LENGTH_SHORT).show();
                    }
                    else if(validateEmail(email) != CODE_VALIDATE_OK)
                    {
                        Toast.makeText(context, context.getString(R.string.signupwarninginvalidemail),Toast.LENGTH_SHORT).show();
                    }
                    else if(!pw.equals(pwc))
                    {
                        Toast.makeText(context, context.getString(R.string.signupwarninginvalidentry),Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        signup(id, pw, email);
                    }
                }

                return true;
            }
        });

        Button btn_next = findViewById(R.id.btn_signup_agree);
        btn_next.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This listener returns false, so after the checkbox test the button still gets
                // its normal touch handling.
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    CheckBox chk = findViewById(R.id.chk_signup_agree);
                    if(chk.isChecked())
                    {
                        // Hides the agreement layout and shows the signup form in the same
                        // activity, so the form is reached only after the box is ticked.
                        LinearLayout agreement = findViewById(R.id.layout_signupagreement);
                        LinearLayout login_dialog = findViewById(R.id.login_dialog);
                        agreement.setVisibility(View.GONE);
                        login_dialog.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        Toast.makeText(context, context.getString(R.string.signupwarningagree),Toast.LENGTH_SHORT).show();
                    }
                }

                return false;
            }
        });

        // Gives prg an initial value so it is not null before signup replaces it.
        prg = new ProgressDialog(context);
    }

    /**
     * Characters are checked before length, so a bad character or a leading digit is reported
     * ahead of TOO_SHORT or TOO_LONG. Allowed are ASCII digits (48-57), upper and lower letters
     * (65-90, 97-122) and underscore (95), so "_abc" passes. Examples: "ab-c" fails at i=2 with
     * ONLY_LETTER_NUM; "9abc" fails at i=0 with BEGIN_LETTER; "ab" and the empty string pass the
     * loop, then fail with TOO_SHORT. Valid lengths are 4 to 16.
     */
    private int validateID(String id) {
        int i;

        for(i=0; i<id.length(); i++)
        {
            int ascii = id.charAt(i);
            if(!((ascii >= 48 && ascii <= 57) || (ascii >= 65 && ascii <= 90) || (ascii >= 97 && ascii <= 122)  || ascii == 95))
            {
                return CODE_VALIDATE_ONLY_LETTER_NUM;
            }

            //ID는 숫자로 시작될 수가 없음.
            if(ascii >= 48 && ascii <= 57)
            {
                if(i == 0) return CODE_VALIDATE_BEGIN_LETTER;
            }
        }

        if(id.length() < 4)
        {
            return CODE_VALIDATE_TOO_SHORT;
        }

        if(id.length() > 16)
        {
            return CODE_VALIDATE_TOO_LONG;
        }

        return CODE_VALIDATE_OK;
    }

    /**
     * Any character outside printable ASCII 33..126, including space, returns INVALID at once,
     * before length is checked. Then length must be 6..32, and the text must contain at least one
     * ASCII letter and one digit. Examples: "abc12" gives TOO_SHORT, "abcdef" gives WEAK_PW,
     * "abc123" gives OK, and "" gives TOO_SHORT.
     */
    private int validatePW(String pw) {
        boolean eng = false;
        boolean num = false;

        for(int i=0; i<pw.length(); i++)
        {
            int ascii = pw.charAt(i);

            //Only alphabet, number and special character
            if(!(ascii >= 33 && ascii <= 126))
            {
                return CODE_VALIDATE_INVALID;
            }

            if(ascii >= 48 && ascii <= 57)
            {
                num = true;
            }

            if((ascii >= 65 && ascii <= 90) || (ascii >= 97 && ascii <= 122))
            {
                eng = true;
            }
        }

        if(pw.length() < 6)
        {
            return CODE_VALIDATE_TOO_SHORT;
        }
        if(pw.length() > 32)
        {
            return CODE_VALIDATE_TOO_LONG;
        }

        if(((eng == true) && (num == true)))
        {
            return CODE_VALIDATE_OK;
        }

        return CODE_VALIDATE_WEAK_PW;
    }

    private int validateEmail(String email) {
        int tmp = email.indexOf('@');

        if(tmp == -1)
        {
            return CODE_VALIDATE_INVALID;
        }

        tmp = email.substring(tmp).indexOf('.');

        if(tmp == -1)
        {
            return CODE_VALIDATE_INVALID;
        }

        return CODE_VALIDATE_OK;
    }

    private Response.Listener<JSONObject> signupListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // If the response has no integer "code", the exception is swallowed and code stays 0,
            // which falls through to the network-error toast.
            int code=0;
            try{
                code = response.getInt("code");
            }catch (Exception e){
                ;
            }

            if(code == 200)
            {
                Intent intent = new Intent();
                // The result is set before the dialog so it is in place when the Ok button's
                // finish() ends the activity.
                setResult(RESULT_OK, intent);
                prg.dismiss();

                if (isFinishing())
                    return;	// the user left while waiting: no window to show the dialog on
                new AlertDialog.Builder(context)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(getString(R.string.signupconfirmtitle))
                        .setMessage(getString(R.string.completesignup))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .create().show();
            }
            else
            {
                prg.dismiss();
                // 400 and 500 both show the duplicate-ID message, 501 shows its own message, and
                // any other code, including the default 0, shows the network error.
                if( code == 400 )
                {
                    Toast.makeText(context, getString(R.string.idduplicate), Toast.LENGTH_SHORT).show();
                }
                else if(code == 500)
                {
                    Toast.makeText(context, getString(R.string.idduplicate), Toast.LENGTH_SHORT).show();
                }
                else if(code == 501)
                {
                    Toast.makeText(context, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(context, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Volley calls this instead of signupListener when the request fails, so it too must dismiss
     * the progress dialog.
     */
    private Response.ErrorListener signupErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(context, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            prg.dismiss();
        }
    };

    /**
     * Sends the fields as JSON to the relative path "/service/user/info" with a fixed permission
     * of "A". The progress dialog is shown after the request is queued; its last argument makes it
     * cancelable, and cancelling it only closes the dialog, since no cancel listener is set. If
     * building the request throws, the exception is only printed and no dialog appears.
     */
    public void signup(String userId, String userPW, String email)
    {
        JSONObject jParam = null;
        try {
            jParam = new JSONObject();
            jParam.put("userId", userId);
            jParam.put("email", email );
            jParam.put("userPwd", userPW );
            jParam.put("permission","A");

            IpexApiRequest request = new IpexApiRequest("/service/user/info",jParam,signupListener,signupErrorListener);
            requestQueue.add(request);
            prg = ProgressDialog.show(context, context.getString(R.string.waittitle),context.getString(R.string.waitsignup), true, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
