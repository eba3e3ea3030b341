/*
 * Shows a captured ID-card photo for confirmation and returns its file path to the caller with
 * result 200 when confirmed or 400 when retaken or backed out. onCreate reads filePath, takeType
 * and isRetake from the intent and finishes at once with a toast when the path is empty. Otherwise
 * initViews shows a tip for the card side and a downsampled bitmap of the file.
 */
package com.evsania.hcreditshort.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.view.LoadImageView;

/**
 * 横向拍照成功之后图片预览界面
 */
public class PictureLandscapePreviewActivity extends Activity implements View.OnClickListener {
    /**
     * 2 selects the emblem-side tip; any other value selects the portrait-side tip.
     */
    private int takeType;
    private boolean isRetake;
    private String filePath;

    private void initViews() {
        findViewById(R.id.button_takephoto_success).setOnClickListener(this);
        findViewById(R.id.button_takephoto_retake).setOnClickListener(this);

        // Built as HTML so the card side in the tip is shown in an accent colour.
        String content = "请保持<font color='#ff8200'>";
        TextView bottomView = (TextView) findViewById(R.id.bottom_view);
        if (takeType == 2) {
            content += "身份证国徽面";
        } else {
            content += "身份证人像面";
        }
        content += "信息</font>清晰、无遮挡";
        bottomView.setText(Html.fromHtml(content));

        // The file is decoded halved until it fits the screen, as a camera photo at full size can
        // exhaust memory. A file that cannot be decoded gives a null bitmap.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int screen = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        options.inSampleSize = 1;
        // Example: a 4000x3000 photo on a 1920x1080 screen fails at sample sizes 1 and 2 (4000 and
        // 2000 exceed 1920) but passes at 4 (1000), so it is decoded at 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > screen) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        LoadImageView photoView = (LoadImageView) findViewById(R.id.iv_pic_show);
        // FIT_XY stretches the bitmap to the view's bounds whatever its aspect ratio.
        photoView.setScaleType(ImageView.ScaleType.FIT_XY);
        photoView.setImageBitmap(bitmap);
    }

    /**
     * Result 200 with the path tells the caller the photo was accepted.
     */
    private void confrimAndReturn(){
        Intent intent = new Intent();
        intent.putExtra("filePath", filePath);
        setResult(200, intent);
        finish();
    }

    /**
     * Result 400 with the same path tells the caller the photo was rejected.
     */
    private void cancelAndReturn(){
        Intent intent = new Intent();
        intent.putExtra("filePath", filePath);
        setResult(400, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_landscape_preview);
        filePath = getIntent().getStringExtra("filePath");
        takeType = getIntent().getIntExtra("takeType", 1);
        isRetake = getIntent().getBooleanExtra("isRetake", false);
        if (TextUtils.isEmpty(filePath)) {
            Toast.makeText(this, "图片数据为空", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            initViews();
        }
    }

    /**
     * Back counts as a rejection, so the caller receives 400.
     */
    @Override
    public void onBackPressed() {
        cancelAndReturn();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_takephoto_success:
                if (takeType == 2) {
                   confrimAndReturn();
                } else {
                    if (isRetake) {
                        confrimAndReturn();
                    }else {
                        confrimAndReturn();
                    }
                }
                break;
            case R.id.button_takephoto_retake:
                cancelAndReturn();
                break;
            default:
                break;
        }
    }
}
