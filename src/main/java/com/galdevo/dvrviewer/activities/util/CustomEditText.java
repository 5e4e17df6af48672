/*
 * EditText that, once given a validation mode and a listener, checks the whole text on every
 * change and reports VALIDATE_RESULT_OK (201) or VALIDATE_RESULT_FAIL (202). setValidateCode picks
 * the rule: 101 for user IDs, 102 for passwords. The listener is called before the superclass
 * handles the change.
 */
package com.galdevo.dvrviewer.activities.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditText extends EditText {


   public CustomEditText(Context context) {
      super(context);
   }

   public CustomEditText(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }


   public interface OnTextValidateListener
   {
      public void onTextValidateResult(int result);
   }

   final int CODE_ID_VALIDATION = 101;
   final int CODE_PW_VALIDATION = 102;

   final int VALIDATE_RESULT_OK = 201;
   final int VALIDATE_RESULT_FAIL = 202;


   /**
    * Starts at 1, which matches neither mode, so no result is reported until setValidateCode is
    * given 101 or 102.
    */
   private int validateCode = 1;





   private OnTextValidateListener onTextValidateListener =null;

   public void setOnTextValidateListener(OnTextValidateListener listener)
   {
       onTextValidateListener = listener;
   }


   @Override
   protected void onTextChanged(CharSequence text, int start, int before, int after) {
      // Called every time the user changes the text; reports the validation result to the listener

      if(onTextValidateListener!=null) {
         if(validateCode==CODE_ID_VALIDATION) {
            if (validateID(text.toString())) {
               onTextValidateListener.onTextValidateResult(VALIDATE_RESULT_OK);
            } else {
               onTextValidateListener.onTextValidateResult(VALIDATE_RESULT_FAIL);
            }
         }
         else if(validateCode==CODE_PW_VALIDATION)
         {

            if (validatePW(text.toString())) {
               onTextValidateListener.onTextValidateResult(VALIDATE_RESULT_OK);
            } else {
               onTextValidateListener.onTextValidateResult(VALIDATE_RESULT_FAIL);
            }
         }
      }
      super.onTextChanged(text, start, before, after);
   }

   /**
    * Accepts only ASCII letters and digits, with no digit first, at least one letter and at least
    * four characters: "ab12" passes, "1abc" fails on the leading digit, "abc" fails on length,
    * "ab_1" fails on the underscore. An empty string fails.
    */
   private boolean validateID(String id)
   {
      boolean eng = false;
      for(int i=0;i<id.length();i++)
      {
         int ascii = id.charAt(i);
         if((ascii>=48&&ascii<=57)||(ascii>=65&&ascii<=90)||(ascii>=97&&ascii<=122))
         {
            if((ascii>=48&&ascii<=57)&&i==0)
            {
               return false;
            }
            if((ascii>=65&&ascii<=90)||(ascii>=97&&ascii<=122))
            {
               eng=true;
            }

         }
         else
         {
            return false;
         }

      }
      if(id.length()<4)
      {
         eng=false;
      }
      return eng;
   }

   /**
    * Accepts printable ASCII from '!' (33) to '~' (126), so a space or any non-ASCII character
    * fails at once, and needs at least six characters: "pa$$w0" passes, while "pass 12" and
    * "abc12" fail.
    */
   private boolean validatePW(String pw)
   {
      boolean valid = false;
      for(int i=0;i<pw.length();i++)
      {
         int ascii = pw.charAt(i);
         if(ascii>=33&&ascii<=126)
         {

         }
         else
         {
            return false;
         }

      }
      if(pw.length()>=6)
      {
         valid=true;
      }
      return valid;
   }

   public void setValidateCode(int code)
   {
      validateCode = code;
   }

   public int getValidateCode()
   {
      return validateCode;
   }

}
