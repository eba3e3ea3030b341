/*
 * ImageView subclass that only passes its constructors through and adds no behavior of its own.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 照片预览用的 ImageView
 */
public class LoadImageView extends ImageView {

    public LoadImageView(Context context) {
        super(context);
    }

    public LoadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
