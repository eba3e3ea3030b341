/*
 * Titleless dialog with an amount line, a forget link and one input field; it raises the soft
 * keyboard when shown. Every edit reports the field's whole current text to OnCodeInputListener,
 * so the listener decides when the code is complete.
 */
package com.evsania.hcreditshort.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evsania.hcreditshort.R;

/**
 * 提现时输入六位交易密码;每次输入变化都回调
 */
public class CodeInputDialog extends Dialog {

    public interface OnCodeInputListener {
        void onCodeInput(String code);
    }

    private TextView amountView;
    private TextView forgetView;
    private EditText codeInput;
    private OnCodeInputListener codeInputListener;

    public CodeInputDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_code_input_dialog);
        // Asks for the keyboard to be visible once the window takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        amountView = (TextView) findViewById(R.id.view_code_amount);
        forgetView = (TextView) findViewById(R.id.view_code_forget);
        codeInput = (EditText) findViewById(R.id.view_code_input);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every change, including the empty string written by clearInput, so
                // listeners must handle partial and empty codes.
                if (codeInputListener != null) {
                    codeInputListener.onCodeInput(s.toString());
                }
            }
        });
    }

    public void setAmount(int amount) {
        // The int is formatted into the view_code_input_amount string resource.
        amountView.setText(getContext().getString(R.string.view_code_input_amount, amount));
    }

    /**
     * Whatever happens on the forget tap is left entirely to the given listener.
     */
    public void setOnForgetClickListener(View.OnClickListener listener) {
        forgetView.setOnClickListener(listener);
    }

    public void setOnCodeInputListener(OnCodeInputListener listener) {
        codeInputListener = listener;
    }

    public void clearInput() {
        codeInput.setText("");
    }
}
