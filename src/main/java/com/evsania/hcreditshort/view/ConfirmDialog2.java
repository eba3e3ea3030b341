/*
 * Titleless dialog with an optional title, a message and a single button, each set through its own
 * setter.
 */
package com.evsania.hcreditshort.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evsania.hcreditshort.R;

/**
 * 提示框:标题(可无)、文字和一个按钮
 */
public class ConfirmDialog2 extends Dialog {

    private TextView titleView;
    private TextView messageView;
    private TextView button;

    public ConfirmDialog2(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_confirm_dialog2);
        titleView = (TextView) findViewById(R.id.view_confirm2_title);
        messageView = (TextView) findViewById(R.id.view_confirm2_message);
        button = (TextView) findViewById(R.id.view_confirm2_button);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
        // A null or empty title hides the title row with GONE, so it takes no space.
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setMessageGravity(int gravity) {
        // Takes Gravity flags exactly as given, for example Gravity.LEFT |
        // Gravity.CENTER_VERTICAL.
        messageView.setGravity(gravity);
    }

    public void setButton(String text, View.OnClickListener listener) {
        if (text != null) {
            // Null keeps the layout text. The listener is bound in every case, and nothing here
            // dismisses the dialog.
            button.setText(text);
        }
        button.setOnClickListener(listener);
    }
}
