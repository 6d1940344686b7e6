/*
 * Shows one promotion's details. They come either from extras already on the host activity's
 * intent, or, when need_call is true, from a fetch by event code through ServiceAccessor. onAttach
 * reads the intent and the shared AQuery, onCreate builds the progress dialog, and onCreateView
 * then either starts the fetch or fills the views directly. A successful fetch fills the same
 * views and writes event_cities and event_code back onto the activity's intent. The event_goto
 * button clears the application's selected activity city and asks PromotionOperateActivity to
 * switch content.
 */
package com.lorrelix.homeinn.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.act.PromotionOperateActivity;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.server.data.ActDetailResult;
import com.lorrelix.homeinn.server.manager.ServiceAccessor;

public class EventDetailFragment extends Fragment{
	
	public static final String TAG="EventDetailFragment";
	
	/**
	 * Read from the "need_call" extra and defaulting to false; EventsFragment launches with false
	 * and supplies all display extras itself.
	 */
	private boolean needCall;
	private String eventCode;
	/**
	 * Kept as a field because the callback fills these views after onCreateView has returned.
	 */
	private View contentView;
	
	private ServiceAccessor serviceAccessor;
	private ProgressDialog progressDialog;
	
	private AQuery aQuery;
	
	private AjaxCallback<String> callback=new AjaxCallback<String>(){

		@Override
		public void callback(String url, String json,
				AjaxStatus status) {
			super.callback(url, json, status);
			System.out.println("event detail url = "+url+" json = "+json);
			Gson parser=new Gson();
			// Dismissed before parsing, so the dialog closes whatever the body holds. When result
			// is null or result_code is non-zero, the views stay unfilled and event_goto stays
			// invisible.
			progressDialog.dismiss();
			ActDetailResult result=parser.fromJson(json, ActDetailResult.class);
			if(result!=null&&result.getResult_code()==0){
				aQuery.id(contentView.findViewById(R.id.event_logo)).image(result.getDetail_image());
				aQuery.id(contentView.findViewById(R.id.event_title)).text(result.getTitle());
				// Start and end dates are stacked on two lines, e.g. "A\nB", the same format
				// EventsFragment builds for its event_date extra.
				String date=result.getStart_date()+"\n"+result.getEnd_date();
				aQuery.id(contentView.findViewById(R.id.event_date)).text(date);
				aQuery.id(contentView.findViewById(R.id.event_detail)).text(result.getDetail());
				aQuery.id(contentView.findViewById(R.id.event_goto)).visibility(View.VISIBLE);
				
				// These use the same keys EventsFragment puts on the launch intent, so fetched
				// details end up where the extras path would have stored them.
				getActivity().getIntent().putExtra("event_cities", result.getCity_codes());
				getActivity().getIntent().putExtra("event_code", result.getCode());
			}
		
		}
	
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog=new ProgressDialog(getActivity());
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getResources().getString(R.string.progress_dialog_msg));
		serviceAccessor=((HomeInnApplication)getActivity().getApplication()).getAccessor();
	}
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		// onAttach runs before onCreate and onCreateView, so needCall, eventCode and aQuery are
		// set before they are used.
		needCall=activity.getIntent().getBooleanExtra("need_call", false);
		eventCode=activity.getIntent().getStringExtra("event_code");
		 aQuery=((HomeInnApplication)activity.getApplication()).getAQuery();
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView=inflater.inflate(R.layout.fragment_event_detail, container, false);
		
		if(needCall){
			progressDialog.show();
			// Hidden until the fetch succeeds, because the button relies on the event data the
			// callback stores.
			aQuery.id(contentView.findViewById(R.id.event_goto)).visibility(View.INVISIBLE);
			serviceAccessor.getEventDetail(eventCode, callback);
		}else{
			Intent intent=getActivity().getIntent();
			// In AQuery's image(url, memCache, fileCache), this loads the picture with memory
			// caching off and file caching on.
			aQuery.id(contentView.findViewById(R.id.event_logo)).image(intent.getStringExtra("event_img"), false, true);
			aQuery.id(contentView.findViewById(R.id.event_title)).text(intent.getStringExtra("event_title"));
			aQuery.id(contentView.findViewById(R.id.event_date)).text(intent.getStringExtra("event_date"));
			aQuery.id(contentView.findViewById(R.id.event_detail)).text(intent.getStringExtra("event_detail"));
			
		}
		aQuery.id(contentView.findViewById(R.id.event_goto)).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				((HomeInnApplication)getActivity().getApplication()).setActCity(null);
				
				((PromotionOperateActivity)getActivity()).switchContent(19922946);
			
			}
		});
		
		return contentView;
	}
	
	@Override
	public void onResume() {
		// Resets the shared top bar on every resume: the title drawable and title click are
		// cleared, the side buttons are hidden and back is shown.
		super.onResume();
		((PromotionOperateActivity)getActivity()).setupTopBanner(getString(R.string.title_event_detail));
		((TextView)getActivity().findViewById(R.id.top_title)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		getActivity().findViewById(R.id.top_title).setOnClickListener(null);
		getActivity().findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		getActivity().findViewById(R.id.btn_left).setVisibility(View.GONE);
		getActivity().findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
	}
	
}
