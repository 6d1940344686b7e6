/*
 * Shows the signed-in user's hotel orders in a list that loads further pages when pulled up from
 * the bottom, filtered by a radio group between the "useful" and "all" order types. Every request
 * goes through serviceAccessor.getUserOrder with the user token, the type and the page number, and
 * every reply lands in the shared orderCallBack. That callback reads the page field to decide
 * whether to replace the list (page 0) or append to it. onResume checks the "useful" button, and
 * its listener resets page and starts the first load. Tapping a row or its pay button opens
 * PaymentOperateActivity, carrying the order's fields as extras.
 */
package com.lorrelix.homeinn.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.act.MainActivity;
import com.lorrelix.homeinn.act.PaymentOperateActivity;
import com.lorrelix.homeinn.adapter.OrderItemAdapter;
import com.lorrelix.homeinn.adapter.OrderItemAdapter.OnPayPressListener;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.server.data.UserOrderResult;
import com.lorrelix.homeinn.server.data.UserOrderResult.Order;
import com.lorrelix.homeinn.server.manager.ServiceAccessor;
import com.lorrelix.homeinn.tools.PreferenceManager;

public class UserOrdersFragment extends Fragment {

    /**
     * Taken from the application object in onCreate, so it is shared with the rest of the app
     * rather than owned by this fragment.
     */
    private ServiceAccessor serviceAccessor;
    /**
     * Cannot be cancelled by the user; it is shown before each request and dismissed only by
     * orderCallBack.
     */
    private ProgressDialog progressDialog;
    private PullToRefreshListView listView;
    /**
     * Shown only when a first-page request gets no response at all.
     */
    private AlertDialog netWorkFailedAlert;
    private Toast toast;
    /**
     * Zero-based page index, sent as a string. Page 0 means replace the list and any higher page
     * means append; the callback rolls it back by one when a later page fails or comes back empty.
     */
    private int page = 0;
    private OrderItemAdapter adapter;
    /**
     * Filter sent to the server, either "useful" or "all", set by the radio group listener.
     */
    private String type = "useful";
    private RadioGroup radioGroup;
    private View noDataView;
    /**
     * Blocks a second pull request until orderCallBack clears it, so page is not incremented twice
     * for one reply.
     */
    private boolean isPullToFresh = false;

    /**
     * Builds the dialogs and the toast once, before onCreateView, so the listeners set up there
     * can use them.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceAccessor = ((HomeInnApplication) getActivity().getApplication()).getAccessor();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.progress_loading_api));
        // The button labelled cancel has no listener and only dismisses; the button labelled retry
        // reloads.
        netWorkFailedAlert = new AlertDialog.Builder(getActivity()).setTitle(R.string.text_warning)
                .setMessage(R.string.alert_order_network_failed).setPositiveButton(R.string.text_cancel, null)
                .setNegativeButton(R.string.text_retry, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reset so the callback treats the reply as a first page and replaces the
                        // list.
                        page = 0;
                        progressDialog.show();
                        serviceAccessor.getUserOrder(PreferenceManager.getUserToken(), type, "" + page, orderCallBack);
                    }
                }).create();
        // One Toast is reused, and each message is set on it with setText.
        toast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_user_orders, container, false);
        noDataView = contentView.findViewById(R.id.no_data_retry_view);
        ((TextView) noDataView.findViewById(R.id.no_data_tip)).setText(R.string.no_date_order);
        // Reloads with the current type and page; after a first-page failure, page is still 0.
        noDataView.findViewById(R.id.no_data_refresh_btn).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getOrders();
            }
        });
        noDataView.setVisibility(View.GONE);

        listView = (PullToRefreshListView) contentView.findViewById(R.id.shower_list);
        // A transparent colour (0) hides the row press highlight.
        listView.getRefreshableView().setSelector(new ColorDrawable(0));
        // Only pulling at the bottom triggers onRefresh, so this list supports loading more but
        // not pull-down refresh.
        listView.setMode(Mode.PULL_FROM_END);
        adapter = new OrderItemAdapter(getActivity());
        // The pay button opens the payment screen with operation code 18874370, while row taps
        // below use 18874373. Otherwise both pass nearly the same set of order fields.
        adapter.setOnPayPressListener(new OnPayPressListener() {

            @Override
            public void onPay(Order order) {
                Intent intent = new Intent(getActivity(), PaymentOperateActivity.class);
                intent.putExtra("payment_oper_type", 18874370);
                intent.putExtra("hotel_name", order.getHotel_name());
                intent.putExtra("hotel_code", order.getHotel_code());
                intent.putExtra("room_name", order.getRoom_name());
                intent.putExtra("arr_time", order.getArrd_time());
                intent.putExtra("first_day_price", order.getFirst_day_price());
                intent.putExtra("total_price", order.getTotal_price());
                intent.putExtra("hotel_address", order.getAddress());
                intent.putExtra("start_date", order.getStart_date());
                intent.putExtra("end_date", order.getEnd_date());
                intent.putExtra("contact_name", order.getContact_name());
                intent.putExtra("contact_num", order.getContact_phone());
                intent.putExtra("hotel_lat", order.getLat());
                intent.putExtra("hotel_lng", order.getLng());
                intent.putExtra("order_code", order.getOrder_code());
                intent.putExtra("hotel_phone", order.getTel());
                intent.putExtra("order_status", order.getOrder_status());
                intent.putExtra("is_promotion", order.isIs_promotion());
                intent.putExtra("grand_rate", order.getGrant_rate());
                intent.putExtra("alipay", order.isAlipay());
                intent.putExtra("hotel_brand", order.getBrand());
                intent.putExtra("homeinnpay", order.isBalance());
                intent.putExtra("can_refund", order.isCan_refund());
                getActivity().startActivity(intent);
            }
        });
        listView.getRefreshableView().setAdapter(adapter);
        listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Ignores pulls while a load-more request is still outstanding.
                if (!isPullToFresh) {
                    isPullToFresh = true;
                    progressDialog.show();
                    // Advanced before the request. For example, page 2 becomes 3, and if the reply
                    // is empty or fails the callback puts it back to 2.
                    page++;
                    serviceAccessor.getUserOrder(PreferenceManager.getUserToken(), type, "" + page, orderCallBack);
                }
            }
        });

        radioGroup = (RadioGroup) contentView.findViewById(R.id.order_radio_group);
        radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A filter change always restarts from the first page.
                page = 0;
                // Any checked id other than the useful button, including -1, selects "all".
                if (checkedId == R.id.order_radio_useful)
                    type = "useful";
                else
                    type = "all";
                // Empties the list so rows of the old filter are not shown while the new request
                // runs.
                adapter.setData(new Order[0]);
                getOrders();
            }
        });
        listView.getRefreshableView().setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView positions count header views, so these are subtracted to index the
                // adapter. For example, with one header, position 1 maps to item 0.
                Order order = adapter.getItem(position
                        - ((ListView) listView.getRefreshableView()).getHeaderViewsCount());
                Intent intent = new Intent(getActivity(), PaymentOperateActivity.class);
                intent.putExtra("payment_oper_type", 18874373);
                intent.putExtra("hotel_name", order.getHotel_name());
                intent.putExtra("hotel_code", order.getHotel_code());
                intent.putExtra("room_name", order.getRoom_name());
                intent.putExtra("arr_time", order.getArrd_time());
                intent.putExtra("first_day_price", order.getFirst_day_price());
                intent.putExtra("total_price", order.getTotal_price());
                intent.putExtra("hotel_address", order.getAddress());
                intent.putExtra("start_date", order.getStart_date());
                intent.putExtra("end_date", order.getEnd_date());
                intent.putExtra("contact_name", order.getContact_name());
                intent.putExtra("contact_num", order.getContact_phone());
                intent.putExtra("is_promotion", order.isIs_promotion());
                intent.putExtra("hotel_lat", order.getLat());
                intent.putExtra("hotel_lng", order.getLng());
                intent.putExtra("order_code", order.getOrder_code());
                intent.putExtra("hotel_phone", order.getTel());
                intent.putExtra("hotel_brand", order.getBrand());
                intent.putExtra("order_status", order.getOrder_status());
                intent.putExtra("grand_rate", order.getGrant_rate());
                intent.putExtra("alipay", order.isAlipay());
                intent.putExtra("homeinnpay", order.isBalance());
                intent.putExtra("can_refund", order.isCan_refund());
                getActivity().startActivity(intent);
                // Clearing the check means the check() call in the next onResume is a real change,
                // so the listener fires and reloads the list.
                radioGroup.clearCheck();
            }
        });
        return contentView;
    }

    /**
     * Hides the empty-state view while loading; the callback decides whether to show it again.
     */
    private void getOrders() {
        progressDialog.show();
        noDataView.setVisibility(View.GONE);
        serviceAccessor.getUserOrder(PreferenceManager.getUserToken(), type, "" + page, orderCallBack);
    }

    /**
     * Shared by every request in this fragment. Its branching depends on page being what it was
     * when the request was sent.
     */
    private AjaxCallback<String> orderCallBack = new AjaxCallback<String>() {

        public void callback(String url, String json, AjaxStatus status) {
            super.callback(url, json, status);
            System.out.println("order back url " + url + " json " + json);
            progressDialog.dismiss();
            // Cleared on every reply, success or failure, so the next pull can go through.
            isPullToFresh = false;
            // First page: the result replaces the list and drives the empty-state view.
            if (page == 0) {
                // A null body means no usable response. The list is emptied, the empty view shows
                // with its retry button, and the network alert opens.
                if (json == null) {
                    noDataView.setVisibility(View.VISIBLE);
                    noDataView.findViewById(R.id.no_data_refresh_btn).setVisibility(View.VISIBLE);
                    adapter.setData(new Order[0]);
                    netWorkFailedAlert.show();
                } else {
                    Gson parser = new Gson();
                    UserOrderResult result = parser.fromJson(json, UserOrderResult.class);
                    // Any result other than "ok" is shown like a failure, with the retry button
                    // visible.
                    if (result.getResult().equals("ok")) {
                        // An empty successful result hides the retry button, since reloading would
                        // give the same empty list.
                        if (result.getOrders().length == 0) {
                            noDataView.setVisibility(View.VISIBLE);
                            noDataView.findViewById(R.id.no_data_refresh_btn).setVisibility(View.GONE);
                            adapter.setData(new Order[0]);
                        } else {
                            noDataView.setVisibility(View.GONE);
                            adapter.setData(result.getOrders());
                        }
                    } else {
                        noDataView.setVisibility(View.VISIBLE);
                        noDataView.findViewById(R.id.no_data_refresh_btn).setVisibility(View.VISIBLE);
                        adapter.setData(new Order[0]);
                    }
                }
            } else {
                // Later pages: failures only show a toast and leave the rows already loaded in
                // place.
                if (json == null) {
                    toast.setText(R.string.toast_add_more_failed);
                    toast.show();
                    // Rolled back so the next pull asks for the same page again.
                    page--;
                } else {
                    Gson parser = new Gson();
                    UserOrderResult result = parser.fromJson(json, UserOrderResult.class);
                    if (result.getResult().equals("ok")) {
                        // An empty page means there is nothing more to load. The counter is rolled
                        // back so a later pull retries this page.
                        if (result.getOrders().length == 0) {
                            toast.setText(R.string.hotel_no_more_des);
                            toast.show();
                            page--;
                        } else {
                            noDataView.setVisibility(View.GONE);
                            adapter.addData(result.getOrders());
                        }
                    } else {
                        toast.setText(R.string.toast_add_more_failed);
                        toast.show();
                        page--;
                    }
                }
            }
            // Runs on every reply so the pull footer always returns to its idle state.
            listView.onRefreshComplete();
        };
    };

    /**
     * Resets the shared top bar for this screen on each resume. If the useful button was not
     * already checked, this also triggers a fresh first-page load.
     */
    public void onResume() {
        super.onResume();
        setupTopBar(getString(R.string.title_user_order));
        noDataView.setVisibility(View.GONE);
        radioGroup.check(R.id.order_radio_useful);
    }

    /**
     * Writes into views owned by the host activity. The left button's click casts that activity to
     * MainActivity, so this fragment must be hosted by MainActivity.
     */
    private void setupTopBar(String text) {
        ((TextView) getActivity().findViewById(R.id.top_title)).setText(text);
        ((TextView) getActivity().findViewById(R.id.top_title)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        getActivity().findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.btn_left).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).getSlidingMenu().toggle();
            }
        });
    }
}
