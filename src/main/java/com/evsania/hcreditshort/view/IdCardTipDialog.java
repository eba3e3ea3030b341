/*
 * Titleless dialog with a title, an example image and one button; its window can be sized and
 * placed to match a camera frame.
 */
package com.evsania.hcreditshort.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;

/**
 * 拍身份证前的示例提示框,可对齐到取景框
 */
public class IdCardTipDialog extends Dialog {

    private TextView titleView;
    private ImageView iconView;
    private TextView button;

    public IdCardTipDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_id_card_tip_dialog);
        titleView = (TextView) findViewById(R.id.view_id_tip_title);
        iconView = (ImageView) findViewById(R.id.view_id_tip_icon);
        button = (TextView) findViewById(R.id.view_id_tip_button);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setButtonText(String text) {
        button.setText(text);
    }

    public void setButtonListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    /**
     * 宽度和左边距与取景框相同
     */
    public void setPosition(int width, int left) {
        // Left gravity makes x a pixel offset from the left edge. For example, width 900 and left
        // 90 give a 900 px wide window that starts 90 px from the left and is centered vertically.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        params.width = width;
        params.x = left;
        // Writing the attributes back is what applies them to the window.
        getWindow().setAttributes(params);
    }
}
