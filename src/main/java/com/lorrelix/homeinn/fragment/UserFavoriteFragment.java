/*
 * Shows the signed-in user's favorite hotels, fetched from the server with the stored user token,
 * and lets the user delete entries or open a hotel's detail screen. onCreateView builds the list
 * and the empty-state view, then starts the first fetch through getFavorite, which raises a
 * blocking progress dialog. favoriteCallBack parses the reply, dismisses the dialog, fills the
 * adapter or shows the empty view, and redraws the activity's shared top bar. currentModel holds
 * whether delete mode is on; the done button flips it, and setupTopBar passes it to the adapter
 * and sets the top-bar buttons to match. Every delete reply, whatever its outcome, triggers a
 * fresh fetch so the list follows the server.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.act.HotelOperateActivity;
import com.lorrelix.homeinn.act.MainActivity;
import com.lorrelix.homeinn.adapter.FavoriteItemAdapter;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.server.data.BaseResult;
import com.lorrelix.homeinn.server.data.FavoriteResult;
import com.lorrelix.homeinn.server.data.Hotel;
import com.lorrelix.homeinn.server.manager.ServiceAccessor;
import com.lorrelix.homeinn.tools.PreferenceManager;

public class UserFavoriteFragment extends Fragment {

	private String					title;
	/**
	 * True while the list is in delete mode; setupTopBar reads it to choose the button layout, and
	 * both top-button helpers pass it to the adapter.
	 */
	private boolean					currentModel;
	private FavoriteItemAdapter		adapter;
	private ServiceAccessor			serviceAccessor;
	private ProgressDialog			progressDialog;
	private Toast					toast;
	private View					noDataView;
	/**
	 * Retry button inside the empty view; it is shown only when a fetch returned no body at all,
	 * and hidden whenever the server did answer.
	 */
	private View					retryBtn;

	/**
	 * Handles a favorites reply in one of three ways: a null body shows the empty view with the
	 * retry button; result_code 0 fills the list, or turns delete mode off when there are no
	 * collections; any other reply, unparseable or with a nonzero code, shows the empty view
	 * without retry.
	 */
	private AjaxCallback<String>	favoriteCallBack		= new AjaxCallback<String>() {

																@Override
																public void callback(String url, String json, AjaxStatus status) {

																	super.callback(url, json, status);
																	System.out.println("favorite back url " + url + " json " + json);
																	Gson parser = new Gson();
																	// Gson returns null for a null body, and result stays
																	// null for a body that is not JSON, so result is read
																	// only after a null check.
																	FavoriteResult result = null;
																	try {
																		result = parser.fromJson(json, FavoriteResult.class);
																	} catch (JsonSyntaxException e) {
																		result = null;
																	}
																	// The dialog is dismissed before the activity check,
																	// so it is closed even when the reply arrives after
																	// the fragment has left its activity.
																	progressDialog.dismiss();
																	// The top bar and the MainActivity casts below need
																	// an attached activity, so a late reply stops here.
																	if (getActivity() == null) {
																		return;
																	}
																	if (json == null) {
																		adapter.setData(new Hotel[] { });
																		noDataView.setVisibility(View.VISIBLE);
																		retryBtn.setVisibility(View.VISIBLE);
																	} else if (result != null && result.getResult_code() == 0) {
																		// With nothing left to delete, delete mode is forced
																		// off and the back status is reset; the done button
																		// is then hidden because the adapter count is zero.
																		if (result.getCollections().length == 0) {
																			adapter.setData(new Hotel[] { });
																			noDataView.setVisibility(View.VISIBLE);
																			retryBtn.setVisibility(View.GONE);
																			((MainActivity) getActivity()).setBackStatus(-1);
																			currentModel = false;
																			setupTopBar();
																		} else {
																			noDataView.setVisibility(View.GONE);
																			adapter.setData(result.getCollections());
																		}
																	} else {
																		adapter.setData(new Hotel[] { });
																		noDataView.setVisibility(View.VISIBLE);
																		retryBtn.setVisibility(View.GONE);
																	}
																	// Runs after the adapter is updated so
																	// setNormalTopButton sees the new count; for
																	// example, zero hotels makes the done button
																	// invisible.
																	setupTopBar();
																}
															};

	/**
	 * Each branch shows a toast and then calls getFavorite, so the list is reloaded from the
	 * server whether the delete succeeded, failed, or got no body.
	 */
	private AjaxCallback<String>	delContactCallBack	= new AjaxCallback<String>() {

															@Override
															public void callback(String url, String json, AjaxStatus status) {

																super.callback(url, json, status);
																System.out.println("del call url " + url + " json = " + json);
																Gson parser = new Gson();
																BaseResult result = null;
																try {
																	result = parser.fromJson(json, BaseResult.class);
																} catch (JsonSyntaxException e) {
																	result = null;
																}
																if (json == null) {
																	toast.setText(R.string.toast_network_problem);
																	toast.show();
																	getFavorite();
																} else if (result != null && result.getResult_code() == 0) {
																	toast.setText(R.string.favorite_del_success);
																	toast.show();
																	getFavorite();
																} else {
																	toast.setText(R.string.favorite_del_failed);
																	toast.show();
																	getFavorite();
																}
															}
														};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The accessor comes from the application object, so getActivity must already be non-null
		// when onCreate runs.
		serviceAccessor = ((HomeInnApplication) getActivity().getApplication()).getAccessor();
		progressDialog = new ProgressDialog(getActivity());
		// The user cannot close the dialog; only favoriteCallBack dismisses it once a reply
		// arrives.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.progress_loading_api));
		// A single Toast is kept and only its text is replaced, so each delete result reuses the
		// same toast.
		toast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
		title = getString(R.string.title_favorite);

	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View contentView = inflater.inflate(R.layout.fragment_favorite, container, false);
		//no data
		noDataView = contentView.findViewById(R.id.no_data_retry_view);
		((TextView) noDataView.findViewById(R.id.no_data_tip)).setText(R.string.no_date_favorite);
		noDataView.setVisibility(View.GONE);
		retryBtn = noDataView.findViewById(R.id.no_data_refresh_btn);
		retryBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				getFavorite();
			}
		});
		ListView listView = (ListView) contentView.findViewById(R.id.shower_list);
		adapter = new FavoriteItemAdapter(getActivity());
		adapter.setOnDelClickListener(new FavoriteItemAdapter.OnDelClickListener() {

			@Override
			public void onDelClick(int id) {

				// The adapter passes an item position; that item's hotel code identifies the
				// favorite the server removes.
				serviceAccessor.delFavoriteHotels(PreferenceManager.getUserToken(), adapter.getItem(id).getHotel_code(), delContactCallBack);
			}
		});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Hotel hotel = adapter.getItem(position);
				Intent gotoIntent = new Intent(getActivity(), HotelOperateActivity.class);
				// The extras carry the tapped hotel's code, name, phone and address, together with
				// fixed mode values that HotelOperateActivity reads.
				gotoIntent.putExtra("operate_type", 196610);
				gotoIntent.putExtra("detail_type", 0);
				gotoIntent.putExtra("hotel_code", hotel.getHotel_code());
				gotoIntent.putExtra("hotel_name", hotel.getName());
				gotoIntent.putExtra("hotel_phone", hotel.getTel());
				gotoIntent.putExtra("hotel_address", hotel.getAddress());
				gotoIntent.putExtra("date_from", -2);
				startActivity(gotoIntent);
			}
		});
		getFavorite();
		// Each newly built view starts out of delete mode.
		currentModel = false;
		return contentView;
	}

	@Override
	public void onResume() {

		super.onResume();
		// The top bar belongs to the activity and is shared with other screens, so it is redrawn
		// each time this fragment resumes.
		setupTopBar();
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
		// Hides the shared done and right buttons so the next screen does not inherit this
		// fragment's buttons.
		getActivity().findViewById(R.id.btn_done).setVisibility(View.GONE);
		getActivity().findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
	}

	@Override
	public void onPause() {

		super.onPause();
		getActivity().findViewById(R.id.btn_done).setVisibility(View.GONE);
		getActivity().findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
	}

	/**
	 * Redraws the top bar for the new mode by going through onResume, which calls setupTopBar.
	 */
	public void setCurrentModel(boolean model) {

		currentModel = model;
		onResume();
	}

	/**
	 * Clears the title drawable and click listener that other screens may have set, picks the
	 * button layout from currentModel, and rebinds the left button to toggle the sliding menu and
	 * the done button to toggle delete mode.
	 */
	private void setupTopBar() {

		((TextView) getActivity().findViewById(R.id.top_title)).setText(title);
		((TextView) getActivity().findViewById(R.id.top_title)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		getActivity().findViewById(R.id.top_title).setOnClickListener(null);
		if (currentModel) {
			((MainActivity) getActivity()).setBackStatus(0);
			setDelTopButton();
		} else {
			((MainActivity) getActivity()).setBackStatus(-1);
			setNormalTopButton();
		}
		getActivity().findViewById(R.id.btn_left).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				((MainActivity) getActivity()).getSlidingMenu().toggle();
			}
		});
		getActivity().findViewById(R.id.btn_done).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each tap alternates between delete and normal mode, and the adapter and buttons
				// are redrawn to match.
				currentModel = !currentModel;
				setupTopBar();
			}
		});
	}

	private void setNormalTopButton() {

		adapter.setDelModel(currentModel);
		getActivity().findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.btn_right).setVisibility(View.GONE);
		Button done = (Button) getActivity().findViewById(R.id.btn_done);
		// INVISIBLE rather than GONE keeps the button's space in the bar while there is nothing to
		// delete.
		if (adapter.getCount() == 0) {
			done.setVisibility(View.INVISIBLE);
		} else {
			done.setVisibility(View.VISIBLE);
		}
		done.setText(R.string.text_del);
	}

	private void setDelTopButton() {

		adapter.setDelModel(currentModel);
		getActivity().findViewById(R.id.btn_right).setVisibility(View.GONE);
		getActivity().findViewById(R.id.btn_left).setVisibility(View.INVISIBLE);
		Button done = (Button) getActivity().findViewById(R.id.btn_done);
		done.setVisibility(View.VISIBLE);
		done.setText(R.string.text_cancel);
	}

	/**
	 * The dialog is shown before the request is sent; favoriteCallBack is the only place that
	 * dismisses it.
	 */
	private void getFavorite() {

		progressDialog.show();
		serviceAccessor.getFavoriteHotels(PreferenceManager.getUserToken(), favoriteCallBack);
	}
}
