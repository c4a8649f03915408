package com.drabenor.checkout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The year field of a card's expiry date. Delete in the empty field moves the focus back to the
 * month field.
 */
public class YearEditText extends EditText {

    private EditText monthEditText;

    public YearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMonthEditText(EditText monthEditText) {
        this.monthEditText = monthEditText;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only an empty field moves the focus, so Delete still erases the year's digits. Returning
        // true consumes the key. Before setMonthEditText, Delete behaves as usual.
        if (keyCode == KeyEvent.KEYCODE_DEL && length() == 0 && monthEditText != null) {
            monthEditText.requestFocus();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
