/*
 * A vertical floor picker for the indoor map. loadFloorNames inflates one row per floor into a
 * scrollable container, and refreshItemStates colours the current floor's row and shows a flag on
 * the location floor. The up and down buttons move the selection by clicking the neighbouring row.
 * onFinishInflate must run before loadFloorNames, since it looks up the container, scroll view and
 * buttons. Each row carries a ViewHolder tag holding its floor number, which is how refreshes
 * match rows to floors.
 */
package com.amap.api.im.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.im.listener.IMMapViewChangedCallBack;
import com.amap.api.im.mapcore.IMJniWrapper;
import com.amap.api.im.util.IMFloorInfo;
import com.amap.api.im.util.IMLog;
import com.amap.im.demo.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class IMFloorListView extends LinearLayout implements View.OnClickListener {
    private LinearLayout itemContainer;
    private ScrollView scrollView;
    private View upButton;
    private View downButton;
    /**
     * Height of one row, measured from the first row ever added and kept across reloads. It sizes
     * the scroll view.
     */
    private int itemHeight = 0;
    /**
     * Until a location floor is set, refreshes leave every flag as the layout inflated it.
     */
    private boolean locationFloorSet = false;
    private int locationFloorNo = 0;
    /**
     * Gates highlighting and up/down stepping. It is set by loading the list or by setting a
     * floor.
     */
    private boolean floorListReady = false;
    /**
     * Index into itemViews of the highlighted row. refreshItemStates keeps it in step with
     * currentFloorNo, and the up and down buttons move it.
     */
    private int selectedIndex = 0;
    private List itemViews = new ArrayList();
    private Context mContext = null;
    private List floorInfos = new ArrayList();
    IMMapViewChangedCallBack mapViewChangedCallback = null;
    int currentFloorNo = 0;

    public IMFloorListView(Context context) {
        super(context);
        mContext = context;
    }

    public IMFloorListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    private void addFloorItem(LayoutInflater inflater,
                              LinearLayout.LayoutParams layoutParams, int no, String name) {
        View item = inflater.inflate(R.layout.indoor_floor_item, null);
        ViewHolder holder = new ViewHolder(this);
        holder.flagView = ((ImageView) item.findViewById(R.id.indoor_floor_flag));
        holder.floorNo = no;
        holder.nanoView = ((TextView) item.findViewById(R.id.indoor_floor_nano));
        item.setTag(holder);
        // An unspecified measure spec gives the row's natural height. Only the first row is
        // measured, since every row comes from the same layout.
        if (this.itemHeight == 0) {
            item.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            item.measure(spec, spec);
            this.itemHeight = item.getMeasuredHeight();
        }
        holder.nanoView.setText(name);
        this.itemContainer.addView(item, layoutParams);
        this.itemViews.add(item);
    }

    private void refreshItemStates() {
        int index = 0;
        // index follows each row's position, so selectedIndex ends up pointing at the matching
        // entry in itemViews.
        for (View item : (List<View>) itemViews) {
            ViewHolder holder = (ViewHolder) item.getTag();

            if (locationFloorSet) {
                if (holder.floorNo == this.locationFloorNo) {
                    holder.flagView.setVisibility(View.VISIBLE);
                    holder.flagView.setVisibility(View.VISIBLE);
                } else {
                    holder.flagView.setVisibility(View.INVISIBLE);
                }
            }
            if (floorListReady) {
                if (holder.floorNo == currentFloorNo) {
                    this.selectedIndex = index;
                    item.setBackgroundColor(Color.parseColor("#4a92ff"));
                    holder.flagView.setBackgroundColor(Color.parseColor("#4a92ff"));
                    // Asks the scroll view to bring the current row into view, which matters when
                    // more than five floors are listed.
                    this.scrollView.requestChildFocus(item, item);
                } else {
                    holder.nanoView.setTextColor(Color.parseColor("#777777"));
                    item.setBackgroundColor(Color.WHITE);
                    holder.flagView.setBackgroundColor(Color.WHITE);
                }
            }
            index++;
        }
    }

    private void selectPreviousItem() {
        if (!this.floorListReady) {
            return;
        }
        if (this.selectedIndex <= 0) {
            return;
        } else {
            // Moves the index first, then clicks the row so the change goes through the listener
            // set by bindItemClicks.
            this.selectedIndex -= 1;
            ((View) itemViews.get(selectedIndex)).getTag();
            ((View) itemViews.get(selectedIndex)).performClick();
        }
    }

    private void selectNextItem() {
        if (!this.floorListReady) {
            return;
        }
        // Stops at the last row: with 8 rows, an index of 7 does not move.
        if (this.selectedIndex >= this.itemViews.size() - 1) {
            return;
        } else {
            this.selectedIndex += 1;
            ((View) itemViews.get(selectedIndex)).getTag();
            ((View) itemViews.get(selectedIndex)).performClick();
        }
    }

    public void bindItemClicks() {
        for (View item : (List<View>) itemViews) {
            // Each row gets its own listener. This is called after rows are rebuilt, since the new
            // views have none.
            item.setOnClickListener(new FloorClickListener(this));
        }
    }

    public void setCurrentFloor(int floorNo) {
        FloorChangeNotifier.notifyFloorChanged(floorNo);

        // The refresh runs with the old floorListReady value. If that was still false, no row is
        // highlighted until the next refresh.
        this.currentFloorNo = floorNo;
        refreshItemStates();
        this.floorListReady = true;
    }

    public void loadFloorNames(List floors) {
        IMLog.logd("#######loadAllFloorNames init");
        // Clears the old rows and views first, so a reload does not stack rows.
        this.floorInfos.clear();
        this.itemViews.clear();
        this.itemContainer.removeAllViews();

        int size = floors.size();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (IMFloorInfo floor : (List<IMFloorInfo>) floors) {
            addFloorItem(inflater, layoutParams, floor.getFloorNo(),
                    floor.getFloorNona());
        }

        bindItemClicks();

        // 最多显示5层，超出时显示上下翻页按钮
        ViewGroup.LayoutParams p = this.scrollView.getLayoutParams();
        // Shows at most five rows. With itemHeight 60, three floors give a height of 180, while
        // eight floors give 300 and show the up and down buttons for paging.
        if (size <= 5) {
            p.height = (this.itemHeight * size);
        } else {
            this.upButton.setVisibility(VISIBLE);
            this.downButton.setVisibility(VISIBLE);
            p.height = (this.itemHeight * 5);
        }

        this.scrollView.setLayoutParams(p);
        // Reads the current floor number from IMJniWrapper, so the highlight matches it when the
        // list loads.
        this.currentFloorNo = IMJniWrapper
                .jniGetCurrentFloorNo();
        this.floorListReady = true;
        refreshItemStates();

        if (size > 0)
            setVisibility(View.VISIBLE);
        else
            setVisibility(View.INVISIBLE);
    }

    public void resetLocationFloor() {
        // locationFloorSet stays true, so the next refresh shows the flag only on a row whose
        // floor number is 0.
        this.locationFloorNo = 0;
        refreshItemStates();
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // Down steps to the next row and up to the previous one, following the order in which the
        // rows were added.
        if (view.getId() == R.id.indoor_floor_down) {
            selectNextItem();
        } else if (view.getId() == R.id.indoor_floor_up) {
            selectPreviousItem();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.indoor_floor_up).setOnClickListener(this);
        findViewById(R.id.indoor_floor_down).setOnClickListener(this);
        this.itemContainer = ((LinearLayout) findViewById(R.id.indoor_floor_list_container));
        this.scrollView = ((ScrollView) findViewById(R.id.indoor_floor_list));
        this.upButton = findViewById(R.id.indoor_floor_up);
        this.downButton = findViewById(R.id.indoor_floor_down);
    }

    public void setLocationFLoor(int floorNo) {
        // Skips the refresh when the same location floor is set again.
        if ((this.locationFloorSet) && (this.locationFloorNo == floorNo)) {
            return;
        }

        this.locationFloorSet = true;
        this.locationFloorNo = floorNo;
        refreshItemStates();
    }

    public void setMapRefreshCallBack(IMMapViewChangedCallBack mapViewChangedCallBack) {
        mapViewChangedCallback = mapViewChangedCallBack;
    }
}
