/*
 * Builds a full-width popup with area-code, number and extension inputs and a confirm button.
 * Callers read the three EditTexts through the getters and react to confirm through
 * setOnConfirmListener, which does not dismiss the popup itself.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.evsania.hcreditshort.R;

/**
 * 单位电话输入:区号、号码、分机号
 */
public class PhoneInputPopup extends PopupWindow {

    private View confirmButton;
    private EditText areaInput;
    private EditText numberInput;
    private EditText extInput;

    public PhoneInputPopup(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.view_phone_input_popup, null);
        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A PopupWindow must be focusable for its EditTexts to take keyboard input; together with
        // the background drawable below, this lets outside touches dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Shows the soft keyboard when the popup opens and resizes the window so the inputs stay
        // above it.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        confirmButton = root.findViewById(R.id.view_phone_confirm);
        areaInput = (EditText) root.findViewById(R.id.view_phone_area);
        numberInput = (EditText) root.findViewById(R.id.view_phone_number);
        extInput = (EditText) root.findViewById(R.id.view_phone_ext);
    }

    public EditText getAreaInput() {
        return areaInput;
    }

    public EditText getNumberInput() {
        return numberInput;
    }

    public EditText getExtInput() {
        return extInput;
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
    }
}
