/*
 * Titleless dialog with a message and two text buttons, set up through setters after construction.
 * Every button setter goes through setButton, which binds the listener and makes the button
 * visible.
 */
package com.evsania.hcreditshort.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evsania.hcreditshort.R;

/**
 * 提示框:一段文字,左右两个按钮。按钮不会自己关闭对话框;左按钮设置后才显示
 */
public class ConfirmDialog extends Dialog {

    private TextView messageView;
    private TextView leftButton;
    private TextView rightButton;

    public ConfirmDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_confirm_dialog);
        messageView = (TextView) findViewById(R.id.view_confirm_message);
        leftButton = (TextView) findViewById(R.id.view_confirm_left);
        rightButton = (TextView) findViewById(R.id.view_confirm_right);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setLeftButton(String text, View.OnClickListener listener) {
        setButton(leftButton, text, listener);
    }

    public void setRightButton(String text, View.OnClickListener listener) {
        setButton(rightButton, text, listener);
    }

    /**
     * 右按钮保持默认文字
     */
    public void setOnConfirmListener(View.OnClickListener listener) {
        // Passing null as the text is what keeps the layout's label on the right button.
        setButton(rightButton, null, listener);
    }

    /**
     * 3: 文字左对齐
     */
    public void setStyle(int style) {
        // Any style other than 3 centers the message in both directions.
        messageView.setGravity(style == 3 ? Gravity.LEFT | Gravity.CENTER_VERTICAL : Gravity.CENTER);
    }

    private void setButton(TextView button, String text, View.OnClickListener listener) {
        // A null text keeps the button's layout text.
        if (text != null) {
            button.setText(text);
        }
        button.setOnClickListener(listener);
        // Visibility is forced on, so a button hidden in the layout appears once it is configured.
        button.setVisibility(View.VISIBLE);
    }
}
