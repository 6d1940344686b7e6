// Stand-in for pickerview's WheelView (an android-wheel fork; some names obfuscated, in no release), built on the
// project's kankan wheel: a(reload) redraws after the data changed, a(index, animated[, ms]) sets the current item,
// a(d) / a(e) add change / item-click listeners.
package ben.upsilon.pickerview;

import android.content.Context;
import android.util.AttributeSet;
import java.util.ArrayList;
import java.util.List;

public class WheelView extends kankan.wheel.widget.WheelView {
    private final List<d> changingListeners = new ArrayList<>();
    private final List<e> clickingListeners = new ArrayList<>();

    public WheelView(Context context) { super(context); }

    public WheelView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setCyclic(boolean isCyclic) { cyclic = isCyclic; redraw(); }

    public void setVisibleItems(int count) { visibleItems = count; redraw(); }

    public void a(boolean clearCaches) { redraw(); }

    public void a(int index, boolean animated) { setCurrentItem(index); }

    public void a(int index, boolean animated, int time) { setCurrentItem(index); }

    public void a(d listener) { changingListeners.add(listener); }

    public void a(e listener) { clickingListeners.add(listener); }

    @Override
    protected void onCurrentChanged(int oldValue, int newValue) {
        for (d listener : changingListeners) listener.onChanged(this, oldValue, newValue);
    }

    @Override
    protected void onItemTapped(int index) {
        for (e listener : clickingListeners) listener.onItemClicked(this, index);
    }
}
