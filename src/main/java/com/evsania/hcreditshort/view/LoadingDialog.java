/*
 * Titleless loading dialog. Both setTitle overloads write to the layout's text view instead of a
 * window title, since FEATURE_NO_TITLE removes the window title.
 */
package com.evsania.hcreditshort.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.evsania.hcreditshort.R;

/**
 * 转圈加等待文字
 */
public class LoadingDialog extends Dialog {

    private TextView titleView;

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_loading_dialog);
        titleView = (TextView) findViewById(R.id.view_loading_title);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        // Takes a string resource id and resolves it through the TextView.
        titleView.setText(titleId);
    }
}
