/*
 * XRefreshView that adds an extra TextView with id R.id.header_tag at the end of the content row,
 * after the texts, so that callers can find it by id. The background setters paint the container.
 */
package com.an.xrecyclerview.view;

import android.content.Context;
import android.widget.TextView;

import com.zhl.dragablerecyclerview.R;

/** The pull-to-refresh header: also shows a tag line ({@code R.id.header_tag}). */
public class XRefreshHeader extends XRefreshView {
    public XRefreshHeader(Context context) {
        super(context);
        TextView tag = new TextView(context);
        tag.setId(R.id.header_tag);
        content.addView(tag);
        showPullTip();
    }

    public void setHeaderBg(int resId) { container.setBackgroundResource(resId); }

    public void setHeaderBackgroundColor(int color) { container.setBackgroundColor(color); }
}
