/*
 * A two-button dialog whose button texts and click listeners are set by callers; neither button
 * dismisses the dialog on its own, so the listeners have to do it.
 */
package com.evsania.hcreditshort.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evsania.hcreditshort.R;

/**
 * 打开定位服务的提示框;按钮文字为 null 时保留"取消"/"去设置"
 */
public class TwoButtonDialog extends Dialog {

    private TextView leftButton;
    private TextView rightButton;

    public TwoButtonDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_two_button_dialog);
        leftButton = (TextView) findViewById(R.id.view_two_left);
        rightButton = (TextView) findViewById(R.id.view_two_right);
    }

    public void setLeftButton(String text, View.OnClickListener listener) {
        // A null text leaves the label from the layout in place; the listener is set either way,
        // and a null listener clears it.
        if (text != null) {
            leftButton.setText(text);
        }
        leftButton.setOnClickListener(listener);
    }

    public void setRightButton(String text, View.OnClickListener listener) {
        if (text != null) {
            rightButton.setText(text);
        }
        rightButton.setOnClickListener(listener);
    }
}
