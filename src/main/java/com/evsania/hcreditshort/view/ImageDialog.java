/*
 * Dialog that displays an image from a URL and can save the shown bitmap as a JPEG into the DCIM
 * directory from AppConstants. The save button runs save. save builds a file name from the URL and
 * stops if that file already exists. Otherwise it writes the current drawable and asks the media
 * scanner to index it. The three toast texts come from string resources and can be replaced
 * through the setters.
 */
package com.evsania.hcreditshort.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.net.AppConstants;
import com.evsania.hcreditshort.platform.net.http.image.ImageLoader;
import com.evsania.hcreditshort.platform.util.ListUtils;
import com.evsania.hcreditshort.platform.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 显示网页给的图片,点"保存到相册"存进相册目录,并提示成功、失败或已存在
 */
public class ImageDialog extends Dialog {

    private String imageUrl;
    private ImageView imageView;
    private String successText;
    private String failText;
    private String existText;

    public ImageDialog(Context context, String imageUrl) {
        super(context);
        this.imageUrl = imageUrl;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_image_dialog);
        successText = context.getString(R.string.view_image_saved);
        failText = context.getString(R.string.view_image_save_failed);
        existText = context.getString(R.string.view_image_exists);
        imageView = (ImageView) findViewById(R.id.view_image_dialog_image);
        ImageLoader.getInstance().display(context, imageUrl, imageView);
        findViewById(R.id.view_image_dialog_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    public void setSuccessText(String text) {
        // Null or empty text keeps the current message; the same rule applies to the other two
        // setters.
        if (text != null && text.length() > 0) {
            successText = text;
        }
    }

    public void setFailText(String text) {
        if (text != null && text.length() > 0) {
            failText = text;
        }
    }

    public void setExistText(String text) {
        if (text != null && text.length() > 0) {
            existText = text;
        }
    }

    private void save() {
        // The same URL always gives the same name, IMG_ plus the absolute hash, so a second save
        // hits the exists branch. String.valueOf turns a null URL into the text "null".
        File file = new File(AppConstants.StoragePaths.dcimDir, "IMG_" + Math.abs(String.valueOf(imageUrl).hashCode()) + ".jpg");
        if (file.exists()) {
            ToastUtil.showToast(getContext(), existText);
            return;
        }
        Drawable drawable = imageView.getDrawable();
        boolean saved = false;
        // Only a bitmap drawable can be written. If the image hasn't loaded or is another drawable
        // type, saved stays false.
        if (drawable instanceof BitmapDrawable) {
            FileOutputStream out = null;
            try {
                // Creates the directory if needed before the stream is opened.
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
                // Saves at quality 100. compress returns false if encoding fails, which also leads
                // to the failure branch.
                saved = ((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception e) {
                saved = false;
            } finally {
                ListUtils.closeQuietly(out);
            }
        }
        if (saved) {
            // Scanning makes the new file show up in the gallery. The dialog closes only on
            // success.
            MediaScannerConnection.scanFile(getContext(), new String[]{file.getAbsolutePath()}, null, null);
            ToastUtil.showToast(getContext(), successText);
            dismiss();
        } else {
            // Deletes a partly written file, so a later save does not treat it as existing.
            file.delete();
            ToastUtil.showToast(getContext(), failText);
        }
    }
}
