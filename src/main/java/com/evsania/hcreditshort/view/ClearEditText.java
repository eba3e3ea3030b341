/*
 * EditText that shows a clear icon at its right end while it is focused and holds text, and
 * empties itself when that icon is tapped. A TextWatcher and the view's own focus listener both
 * recompute the icon's visibility. Focus changes are then passed on to an optional FocusListener.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * 有焦点且有内容时右侧显示清除图标,点击清空
 */
public class ClearEditText extends EditText implements View.OnFocusChangeListener {

    public interface FocusListener {
        void onFocusChange(View v, boolean hasFocus);
    }

    private Drawable clearIcon;
    private FocusListener focusListener;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.editTextStyle);
        // Index 2 is the right drawable. One set in the layout is reused; otherwise a system icon
        // is used, sized to the text size in pixels.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
            int size = (int) getTextSize();
            clearIcon.setBounds(0, 0, size, size);
        }
        // Stays hidden until focus and text are both present.
        setClearIconVisible(false);
        // The view is its own focus listener. Setting another one with setOnFocusChangeListener
        // would replace it and stop the icon toggling, so outside code should use
        // setClearEditTextFocusListener.
        setOnFocusChangeListener(this);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setClearIconVisible(hasFocus() && s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setClearEditTextFocusListener(FocusListener listener) {
        focusListener = listener;
    }

    public void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        // Keeps the left, top and bottom drawables and swaps only the right one.
        setCompoundDrawables(drawables[0], drawables[1], visible ? clearIcon : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A release whose x falls inside the right total padding, which holds the icon, counts as
        // a tap only while the icon is shown. setText then fires onTextChanged, which hides the
        // icon again.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getTotalPaddingRight()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        setClearIconVisible(hasFocus && length() > 0);
        if (focusListener != null) {
            focusListener.onFocusChange(v, hasFocus);
        }
    }
}
