/*
 * Keeps an EditText's content within maxLength by cutting it in afterTextChanged and moving the
 * caret to the end. The one-argument constructor uses Integer.MAX_VALUE, so that form never cuts
 * anything.
 */
package com.evsania.hcreditshort.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 输入监听: 给定长度时截断
 */
public class EditTextWatcher implements TextWatcher {

    private final EditText editText;
    private final int maxLength;

    public EditTextWatcher(EditText editText) {
        this(editText, Integer.MAX_VALUE);
    }

    public EditTextWatcher(EditText editText, int maxLength) {
        this.editText = editText;
        this.maxLength = maxLength;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > maxLength) {
            // Setting the text calls this watcher again, which then finds nothing to cut.
            editText.setText(s.subSequence(0, maxLength));
            // For example, with maxLength 11 and a pasted 13-character string, the text becomes
            // the first 11 characters and the caret sits at index 11.
            editText.setSelection(maxLength);
        }
    }
}
