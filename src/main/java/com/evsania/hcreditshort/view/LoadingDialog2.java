/*
 * Titleless dialog with a progress bar and a text line showing the upload percentage.
 */
package com.evsania.hcreditshort.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsania.hcreditshort.R;

/**
 * 上传进度框
 */
public class LoadingDialog2 extends Dialog {

    private TextView textView;
    private ProgressBar progressBar;

    public LoadingDialog2(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_loading_dialog2);
        textView = (TextView) findViewById(R.id.view_loading2_text);
        progressBar = (ProgressBar) findViewById(R.id.view_loading2_progress);
        // Starts at 0, so the text is filled in before the first update.
        setProgress(0);
    }

    public void setProgress(int percent) {
        progressBar.setProgress(percent);
        // The same percent value feeds both the bar and the view_uploading string; it is not
        // clamped here.
        textView.setText(getContext().getString(R.string.view_uploading, percent));
    }
}
