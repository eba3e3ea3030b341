package com.evsania.hcreditshort.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 输入过滤: 去掉换行和表情符号, 给定长度时截断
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
        String text = s.toString();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length() && builder.length() < maxLength; i++) {
            char c = text.charAt(i);
            // Surrogate pairs are emoji and other characters the server does not store.
            if (c != '\n' && c != '\r' && !Character.isSurrogate(c)) {
                builder.append(c);
            }
        }
        String filtered = builder.toString();
        if (!filtered.equals(text)) {
            // Setting the text calls this watcher again, which then finds nothing to change.
            editText.setText(filtered);
            editText.setSelection(filtered.length());
        }
    }
}
