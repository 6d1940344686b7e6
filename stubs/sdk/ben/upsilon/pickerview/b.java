// Stand-in for pickerview's text adapter under its obfuscated name (in no release): each item is the given layout
// (a TextView, or a layout holding one) showing getItemText(index).
package ben.upsilon.pickerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kankan.wheel.widget.adapter.AbstractWheelAdapter;

public abstract class b extends AbstractWheelAdapter {
    private final Context context;
    private final int layoutRes;

    protected b(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
    }

    public abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        View view = cachedView != null ? cachedView : LayoutInflater.from(context).inflate(layoutRes, parent, false);
        TextView text = findText(view);
        if (text != null) text.setText(getItemText(index));
        return view;
    }

    private static TextView findText(View view) {
        if (view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
