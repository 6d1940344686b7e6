/*
 * Lists promotions. Creating the view shows a loading dialog and requests the list through
 * ServiceAccessor; the callback fills EventItemAdapter or reveals a retry view. Tapping an item
 * starts PromotionOperateActivity with the item's details as extras and need_call false, so
 * EventDetailFragment renders them without another request. The retry button repeats the same
 * request with the same callback. setupTopBar casts the host to MainActivity for its sliding menu,
 * so this fragment expects that host.
 */
package com.lorrelix.homeinn.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.act.MainActivity;
import com.lorrelix.homeinn.act.PromotionOperateActivity;
import com.lorrelix.homeinn.adapter.EventItemAdapter;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.server.data.EventResult;
import com.lorrelix.homeinn.server.manager.ServiceAccessor;

public class EventsFragment extends Fragment{
	
	public static final String TAG="EventsFragment";
	private ProgressDialog progressDialog; 
	private ServiceAccessor serviceAccessor;
	private EventItemAdapter adapter;
	
	/**
	 * Doubles as the empty-list and failure view; its refresh button reissues getEvents.
	 */
	private View noDataView;
	private AjaxCallback<String> callback=new  AjaxCallback<String>(){
		@Override
		public void callback(String url, String json,			AjaxStatus status) {
			System.out.println("get event call back url "+url+" json "+json);
			super.callback(url, json, status);
			Gson parser=new Gson();
			EventResult result=parser.fromJson(json, EventResult.class);
			progressDialog.dismiss();
			// A null body means no response, so the retry view is shown instead of the list.
			if(json==null){
				noDataView.setVisibility(View.VISIBLE);
			}else{
				// Success here is the result string "ok", not the result_code check the other
				// screens use; any other value shows the retry view.
				if(result.getResult().equals("ok")){
					noDataView.setVisibility(View.GONE);
					adapter.setData(result.getActivities());
				}else{
					noDataView.setVisibility(View.VISIBLE);		
				}
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serviceAccessor=((HomeInnApplication)getActivity().getApplication()).getAccessor();
		progressDialog=new ProgressDialog(getActivity());
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.progress_loading_event));
		
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView=inflater.inflate(R.layout.fragment_events, container, false);
		noDataView=contentView.findViewById(R.id.no_data_retry_view);
		((TextView)noDataView.findViewById(R.id.no_data_tip)).setText(R.string.no_date_event);
		// Starts hidden and is shown only after a request fails or returns a non-"ok" result.
		noDataView.setVisibility(View.GONE);
		noDataView.findViewById(R.id.no_data_refresh_btn).setOnClickListener(new OnClickListener() {
			
			@Override
				public void onClick(View v) {
					progressDialog.show();
					serviceAccessor.getEvents(callback);
			}
		});
		
		ListView listView=(ListView)contentView.findViewById(R.id.shower_list);
		adapter=new EventItemAdapter(getActivity());
		
		listView.setAdapter(adapter);
		// A ColorDrawable of 0 is fully transparent, so tapped rows show no selector highlight.
		listView.setSelector(new ColorDrawable(0));
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			
				Intent intent=new Intent(getActivity(),PromotionOperateActivity.class);
				EventResult.Act act=adapter.getItem(position);
				// EventDetailFragment reads these same keys when need_call is false; the
				// event_date value joins start and end with a newline.
				intent.putExtra("promotion_oper_open_type", 19922945);
				intent.putExtra("event_title", act.getTitle());
				intent.putExtra("event_code", act.getCode());
				intent.putExtra("event_img", act.getDetail_image());
				intent.putExtra("event_detail", act.getDetail());
				intent.putExtra("event_hotels",act.getHotel_codes() );
				intent.putExtra("event_cities",act.getCity_codes() );
				intent.putExtra("event_date", act.getStart_date()+"\n"+act.getEnd_date());
				intent.putExtra("need_call", false);
				
				startActivity(intent);
			
			}
		});
		
		// Runs on every view creation, so rebuilding the view, for example after returning from
		// the back stack, fetches the list again.
		progressDialog.show();
		serviceAccessor.getEvents(callback);
		return contentView;
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		setupTopBar(getString(R.string.title_event));
		
	}
	
	/**
	 * Unlike the other screens, this leaves btn_left visible and makes it toggle MainActivity's
	 * sliding menu.
	 */
	private void setupTopBar(String text){
		((TextView)getActivity().findViewById(R.id.top_title)).setText(text);
		((TextView)getActivity().findViewById(R.id.top_title)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		getActivity().findViewById(R.id.top_title).setOnClickListener(null);
		getActivity().findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		
		getActivity().findViewById(R.id.btn_left).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).getSlidingMenu().toggle();
			}
		});
	}

}
