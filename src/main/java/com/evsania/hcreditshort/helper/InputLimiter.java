/*
 * Installs a LengthFilter that caps an EditText at maxLen and shows a toast whenever input has to
 * be trimmed. setFilters replaces any filters already on the field.
 */
package com.evsania.hcreditshort.helper;

import android.app.Activity;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.platform.util.ToastUtil;

/**
 * 输入长度限制
 */
public class InputLimiter {

    /**
     * Text past maxLen is cut, with a toast. minLen cannot be enforced while typing; the callers
     * check the minimum when they validate.
     */
    public static void limit(final Activity activity, EditText editText, int minLen, final int maxLen) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // LengthFilter returns null to accept an edit unchanged and a non-null, possibly
                // empty, sequence when it trims or rejects it. For example, with maxLen 4 and text
                // "abc", typing "de" keeps only "d" and toasts.
                CharSequence result = super.filter(source, start, end, dest, dstart, dend);
                if (result != null) {
                    ToastUtil.showToast(activity, activity.getString(R.string.c_input_too_long, maxLen));
                }
                return result;
            }
        }});
    }
}
