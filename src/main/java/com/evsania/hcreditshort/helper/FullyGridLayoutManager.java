/*
 * GridLayoutManager that declines vertical scrolling, so the enclosing scroll container handles
 * every vertical drag.
 */
package com.evsania.hcreditshort.helper;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * 嵌在 ScrollView 里的网格: wrap_content 时量出全部行, 自身不滚动
 */
public class FullyGridLayoutManager extends GridLayoutManager {

    public FullyGridLayoutManager(Context context, int spanCount) {
        // GridLayoutManager auto-measures, so a wrap_content RecyclerView lays out every row.
        super(context, spanCount);
    }

    @Override
    public boolean canScrollVertically() {
        // Returning false hands vertical touch scrolling to the parent scroll view.
        return false;
    }
}
