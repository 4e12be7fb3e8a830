/*
 * Wraps an edit field with helpers that append a digit, remove the last one, clear the text or
 * read it; the input-method service is looked up once, at construction.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The number field of the keypads: digits are added and removed at the end.
 */
public class NumberView extends AppCompatEditText {

    public final InputMethodManager inputMethodManager =
            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void appendDigit(String digit) {
        append(digit);
        // Keeps the caret after the new digit so the end of the number stays in view.
        setSelection(length());
    }

    public void removeLastDigit() {
        // An empty field is left alone, since deleting from index -1 would throw.
        if (length() > 0) {
            getText().delete(length() - 1, length());
        }
    }

    public void clearNumber() {
        setText("");
    }

    public String getNumber() {
        return getText().toString();
    }
}
