/*
 * XRefreshView that starts with the load-more tip; setFooterBg paints the strip's container behind
 * the content.
 */
package com.an.xrecyclerview.view;

import android.content.Context;

/** The load-more footer. */
public class XRefreshFooter extends XRefreshView {
    public XRefreshFooter(Context context) {
        super(context);
        showFooterPullTip();
    }

    public void setFooterBg(int resId) { container.setBackgroundResource(resId); }
}
