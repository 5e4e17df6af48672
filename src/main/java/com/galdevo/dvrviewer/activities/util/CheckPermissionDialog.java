/*
 * Modal dialog that shows a caller-supplied title and message and reports the user's choice
 * through the TryCheckPermission callback: OK calls proceed(), cancel calls back(), and either one
 * then dismisses the dialog. It requests no permission itself; the permission code is only stored.
 * Buttons react on finger release (ACTION_UP), and setCancelable(false) stops the back key and
 * outside taps from closing it, so the user leaves through one of the two buttons.
 */
package com.galdevo.dvrviewer.activities.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galdevo.dvrviewer.R;

public class CheckPermissionDialog extends Dialog{

    private Context context = null;
    private final int CAMERA =  1000;           //Camera permission check variable
    private final int READ_EXTERNAL_STORAGE = 1001;     //ReadPermission check variable
    private final int WRITE_EXTERNAL_STORAGE = 1002;    //WritePermission check variable
    private String title ="";       //Title
    private String msg ="";     //Message
    private int permission;     //permission check variable
    private TryCheckPermission check;       //Interface

    /**
     * Title and message are only stored here and put into the views in onCreate, which runs when
     * the dialog is first shown.
     */
    public CheckPermissionDialog(Context _context,int _permission,String _title,String _msg,TryCheckPermission _check) {
        super(_context);
        this.context = _context;
        this.permission = _permission;
        this.check = _check;
        this.title = _title;
        this.msg = _msg;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.permission_dialog);

        TextView txt_title = findViewById(R.id.permission_dialog_title);
        txt_title.setText(title);

        TextView txt_msg = findViewById(R.id.permission_dialog_msg);
        txt_msg.setText(msg);

        Button close = findViewById(R.id.btn_permission_cancel);
        close.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()==MotionEvent.ACTION_UP)
                {
                    // The callback runs before dismiss, so it sees the dialog still showing; the
                    // handler returns false and lets the button handle the touch as usual.
                    check.back();
                    dismiss();
                }
                return false;
            }
        });
        Button ok = findViewById(R.id.btn_permission_ok);
        ok.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()==MotionEvent.ACTION_UP)
                {


                    check.proceed();
                    dismiss();
                }
                return false;
            }
        });


        this.setCancelable(false);  //Not close when click background


    }

    public interface TryCheckPermission
    {
        void proceed();

        void back();
    }


}
