// Stand-in for the oliveapp ID-card captor SDK (SampleIdcardCaptorActivity); this is not that SDK's code.
package com.oliveapp.liveness.sample.idcard_captor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evsania.hcreditshort.net.AppConstants;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.utils.AppState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes the ID card picture the user gives it, from the camera or from a picked image. int extra
 * "card_type" 272 is the front and 273 the back. The picture is saved under
 * AppConstants.StoragePaths.idCardDir, its path goes to SharedPrefs "ID_CARD_FRONT_FILE_PATH" or
 * "ID_CARD_BACK_FILE_PATH", AppState.frontCaptured or backCaptured is set, and the screen closes.
 */
public class SampleIdcardCaptorActivity extends Activity {

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_PICK = 2;

    private boolean front;
    private File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        front = getIntent().getIntExtra("card_type", 272) == 272;
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText(front ? "拍摄身份证正面" : "拍摄身份证反面");
        title.setTextSize(18);
        root.addView(title);

        Button cameraButton = new Button(this);
        cameraButton.setText("拍照");
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });
        root.addView(cameraButton);

        Button pickButton = new Button(this);
        pickButton.setText("从相册选择");
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICK);
            }
        });
        root.addView(pickButton);

        Button cancelButton = new Button(this);
        cancelButton.setText("取消");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(cancelButton);

        setContentView(root);
    }

    File newImageFile() {
        File dir = new File(AppConstants.StoragePaths.idCardDir);
        dir.mkdirs();
        return new File(dir, (front ? "front_" : "back_") + System.currentTimeMillis() + ".jpg");
    }

    void openCamera() {
        cameraFile = newImageFile();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            if (cameraFile != null && cameraFile.length() > 0) {
                captured(cameraFile);
            }
        } else if (requestCode == REQUEST_PICK && data != null && data.getData() != null) {
            File file = newImageFile();
            try {
                copy(data.getData(), file);
                captured(file);
            } catch (IOException e) {
                Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    void copy(Uri uri, File file) throws IOException {
        InputStream in = "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath()) : getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    void captured(File file) {
        if (front) {
            SharedPrefs.put("ID_CARD_FRONT_FILE_PATH", file.getAbsolutePath());
            AppState.frontCaptured = true;
        } else {
            SharedPrefs.put("ID_CARD_BACK_FILE_PATH", file.getAbsolutePath());
            AppState.backCaptured = true;
        }
        finish();
    }
}
