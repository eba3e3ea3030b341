/*
 * Reformats an EditText as the user types. Each change is reduced to its digits, regrouped in
 * fours with single spaces, cut to maxLength and written back. The cursor then moves to sit after
 * the same number of digits as before. The formatting flag stops the write-back from reformatting
 * itself, and the listener gets the grouped text after every change, whether or not the text was
 * rewritten.
 */
package com.evsania.hcreditshort.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 卡号输入: 每 4 位数字插入一个空格, 总长度(含空格)不超过 maxLength
 */
public class AddSpaceTextWatcher implements TextWatcher {

    public enum SpaceType {
        defaultType
    }

    private final EditText editText;
    private final int maxLength;
    private SpaceType spaceType = SpaceType.defaultType;
    private OnSpaceTextChangedListener listener;
    /**
     * True only while this class is calling setText, which fires afterTextChanged again.
     */
    private boolean formatting;

    /**
     * Attaches itself to the field.
     */
    public AddSpaceTextWatcher(EditText editText, int maxLength) {
        this.editText = editText;
        this.maxLength = maxLength;
        editText.addTextChangedListener(this);
    }

    public void setSpaceType(SpaceType spaceType) {
        this.spaceType = spaceType;
    }

    public void setOnSpaceTextChangedListener(OnSpaceTextChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        String text = s.toString();
        String formatted = format(text);
        if (!formatted.equals(text)) {
            // The cursor keeps its place among the digits before it.
            int digitsBefore = countDigits(text, editText.getSelectionEnd());
            formatting = true;
            editText.setText(formatted);
            // Example: typing 5 after 1234 with the cursor at the end gives 12345, digitsBefore 5
            // and new text 1234 5, so the cursor lands at index 6.
            editText.setSelection(positionAfterDigits(formatted, digitsBefore));
            formatting = false;
        }
        if (listener != null) {
            listener.onSpaceTextChanged(formatted);
        }
    }

    private String format(String text) {
        StringBuilder builder = new StringBuilder();
        int digits = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isDigit(c)) {
                continue;
            }
            // A space goes in before the 5th, 9th and 13th digit, so 123456789 becomes 1234 5678
            // 9.
            if (spaceType == SpaceType.defaultType && digits > 0 && digits % 4 == 0) {
                builder.append(' ');
            }
            builder.append(c);
            digits++;
        }
        // maxLength counts spaces, so with 11, the input 1234567890 keeps only 1234 5678 9.
        if (builder.length() > maxLength) {
            builder.setLength(maxLength);
        }
        // trim drops a space left at the cut; with maxLength 10, 1234 5678 9 is cut to 1234 5678
        // plus a space, which trim removes.
        return builder.toString().trim();
    }

    /**
     * Counts digits left of end in the old text; a negative end, as getSelectionEnd gives with no
     * selection, counts nothing.
     */
    private static int countDigits(String text, int end) {
        int count = 0;
        for (int i = 0; i < end && i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                count++;
            }
        }
        return count;
    }

    private static int positionAfterDigits(String text, int digits) {
        if (digits <= 0) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i)) && ++count == digits) {
                return i + 1;
            }
        }
        // If there are fewer digits than asked for, as after a cut by maxLength, the cursor goes
        // to the end.
        return text.length();
    }

    public interface OnSpaceTextChangedListener {
        void onSpaceTextChanged(String text);
    }
}
