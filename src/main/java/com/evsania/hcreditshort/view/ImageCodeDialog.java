/*
 * Titleless dialog for typing an image verification code. The image is loaded from a URL, and
 * callers attach listeners to the image, cancel and submit views. The typed code is then read with
 * getCode.
 */
package com.evsania.hcreditshort.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.platform.net.http.image.ImageLoader;

/**
 * 图形验证码输入框;监听器收到的是 iv_dialog_image_code、tv_dialog_image_code_cancel、
 * tv_dialog_image_code_submit 这三个 View
 */
public class ImageCodeDialog extends Dialog {

    private EditText codeInput;
    private ImageView imageView;
    private TextView cancelButton;
    private TextView submitButton;

    public ImageCodeDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_image_code_dialog);
        codeInput = (EditText) findViewById(R.id.view_image_code_input);
        imageView = (ImageView) findViewById(R.id.iv_dialog_image_code);
        cancelButton = (TextView) findViewById(R.id.tv_dialog_image_code_cancel);
        submitButton = (TextView) findViewById(R.id.tv_dialog_image_code_submit);
    }

    public void setCancelButton(String text, View.OnClickListener listener) {
        // Null text keeps the layout's label. The listener is set either way, and nothing here
        // dismisses the dialog.
        if (text != null) {
            cancelButton.setText(text);
        }
        cancelButton.setOnClickListener(listener);
    }

    public void setSubmitButton(String text, View.OnClickListener listener) {
        // Same rule as the cancel button: null keeps the label, and closing the dialog is up to
        // the listener.
        if (text != null) {
            submitButton.setText(text);
        }
        submitButton.setOnClickListener(listener);
    }

    public void setImageClickListener(View.OnClickListener listener) {
        imageView.setOnClickListener(listener);
    }

    public void clearCode() {
        codeInput.setText("");
    }

    public void loadImage(String url) {
        // Hands the URL and this dialog's image view to ImageLoader.
        ImageLoader.getInstance().loadNetImage(getContext(), url, imageView, 0, 0);
    }

    public void focusCodeInput() {
        codeInput.requestFocus();
        // Requests focus first, so the keyboard opened by SOFT_INPUT_STATE_VISIBLE goes to the
        // code field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public String getCode() {
        // Leading and trailing spaces are removed; an empty field yields an empty string.
        return codeInput.getText().toString().trim();
    }
}
