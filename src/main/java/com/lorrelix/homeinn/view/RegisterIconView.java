/*
 * A compound view that inflates layout_register_icon into itself and keeps references to its icon
 * container, icon image, tip text and content text. Callers reach the image through getImageIcon
 * and set the texts through setters that pass straight to the text views. Tip visibility changes
 * are also reported to VdsAgent.
 */
package com.lorrelix.homeinn.view;

import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.lorrelix.homeinn.R;

public class RegisterIconView extends LinearLayout {

    LinearLayout iconContainer;
    ImageView iconView;
    TextView contentView;
    TextView tipView;

    public RegisterIconView(Context context) {
        this(context,null);
    }

    public RegisterIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RegisterIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Passing this as the root with attachToRoot true makes the layout's views children of
        // this view, so the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_register_icon,this, true);
        iconContainer = (LinearLayout) findViewById(R.id.ll_icon);
        iconView = (ImageView) findViewById(R.id.img_icon);
        tipView = (TextView) findViewById(R.id.tv_tip);
        contentView = (TextView) findViewById(R.id.tv_content);
    }

    /**
     * Returns the inflated image view itself, so callers can load or change the icon on it
     * directly.
     */
    public ImageView getImageIcon() {
        return iconView;
    }

    public void setContent(String string) {
        contentView.setText(string);
    }

    public void setTip(String str) {
        tipView.setText(str);
    }

    /**
     * The Spanned overload keeps styling spans in the tip text, while the String overload sets
     * plain text.
     */
    public void setTip(Spanned spanned) {
        tipView.setText(spanned);
    }

    /**
     * Hiding uses GONE, so the tip takes no space in the layout. Each change is also reported to
     * VdsAgent with the same visibility value.
     */
    public void setTipVisiable(boolean visiable){
        if (visiable) {
            tipView.setVisibility(VISIBLE);
            VdsAgent.onSetViewVisibility((View) tipView, VISIBLE);
        } else {
            tipView.setVisibility(GONE);
            VdsAgent.onSetViewVisibility((View) tipView, GONE);
        }
    }

}
