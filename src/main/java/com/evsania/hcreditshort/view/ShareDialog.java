/*
 * Shows the title, content and optional image of a share request, with a send button and an
 * optional copy-link button. A click on the copy button puts the url on the clipboard. Any other
 * click can only be the send button, since only these two get this listener, and it opens the
 * system share chooser. Both paths then dismiss the dialog.
 */
package com.evsania.hcreditshort.view;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.platform.net.http.image.ImageLoader;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.platform.util.ToastUtil;

/**
 * 网页发起的分享:通过系统分享(ACTION_SEND)发出标题、内容和链接;moreButton 时另有"复制链接"
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    private String content;
    private String title;
    private String url;

    public ShareDialog(Context context, String content, String title, String url, String imageUrl, boolean moreButton) {
        super(context);
        this.content = content;
        this.title = title;
        this.url = url;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_share_dialog);
        ((TextView) findViewById(R.id.view_share_title)).setText(title);
        ((TextView) findViewById(R.id.view_share_content)).setText(content);
        // The image view appears only when imageUrl is non-empty; otherwise it keeps the
        // visibility set in the layout.
        if (StringUtils.isNotEmpty(imageUrl)) {
            ImageView imageView = (ImageView) findViewById(R.id.view_share_image);
            imageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().display(context, imageUrl, imageView);
        }
        View more = findViewById(R.id.view_share_more);
        more.setVisibility(moreButton ? View.VISIBLE : View.GONE);
        more.setOnClickListener(this);
        findViewById(R.id.view_share_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_share_more) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // The title becomes the clip's label and the url becomes its text.
            clipboard.setPrimaryClip(ClipData.newPlainText(title, url));
            ToastUtil.showToast(getContext(), getContext().getString(R.string.view_share_copied));
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            // The link is appended after a space; for example, content "A" and url "u" give "A u",
            // and a null url gives just "A".
            intent.putExtra(Intent.EXTRA_TEXT, content + (url == null ? "" : " " + url));
            Intent chooser = Intent.createChooser(intent, getContext().getString(R.string.view_share));
            // Needed because getContext may not be an Activity, and starting an activity from a
            // non-Activity context requires a new task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
        }
        dismiss();
    }
}
