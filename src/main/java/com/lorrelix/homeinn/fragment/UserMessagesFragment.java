/*
 * Lists messages kept in local storage through MessageDataOperater, letting the user delete them
 * or open a promotion screen for messages of type "A". onResume calls updateStatus on the store,
 * sets the shared top-bar title and reloads the list through setContent. Delete mode lives only in
 * the adapter and the done button: setNormalTopButton and setDelTopButton each rebind done to call
 * the other, so taps alternate between the two. Deletes go straight to the store, and setContent
 * re-reads every message afterwards.
 */
package com.lorrelix.homeinn.fragment;

import android.app.Activity;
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

import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.act.MainActivity;
import com.lorrelix.homeinn.act.PromotionOperateActivity;
import com.lorrelix.homeinn.adapter.MessageAdapter;
import com.lorrelix.homeinn.db.Message;
import com.lorrelix.homeinn.db.MessageDataOperater;

public class UserMessagesFragment extends Fragment {

	private MessageAdapter			adapter;
	private View					noDataView;
	private MessageDataOperater		messageDataOperater;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		messageDataOperater = new MessageDataOperater(getActivity());
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View contentView = inflater.inflate(R.layout.fragment_events, container, false);
		//no data
		noDataView = contentView.findViewById(R.id.no_data_retry_view);
		((TextView) noDataView.findViewById(R.id.no_data_tip)).setText(R.string.no_date_message);
		noDataView.setVisibility(View.GONE);
		// Messages come from local storage, so the empty view never offers a retry.
		noDataView.findViewById(R.id.no_data_refresh_btn).setVisibility(View.GONE);
		ListView listView = (ListView) contentView.findViewById(R.id.shower_list);
		adapter = new MessageAdapter(getActivity());
		adapter.setOnDelClickListener(new MessageAdapter.OnDelClickListener() {

			@Override
			public void onDelClick(int id) {

				// The message is removed from the store first, and setContent then re-reads it, so
				// the list and the empty view always reflect what is stored.
				messageDataOperater.delMessage(adapter.getItem(id));
				setContent();
			}
		});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Only a message of type "A" with a non-null id opens the promotion screen; the
				// null checks keep equals and the extra from failing, and taps on other messages
				// do nothing.
				if ((adapter.getItem(position).getType() != null) && (adapter.getItem(position).getType().equals("A")) && (adapter.getItem(position).getId() != null)) {
					Intent intent = new Intent(getActivity(), PromotionOperateActivity.class);
					intent.putExtra("event_code", adapter.getItem(position).getId());
					intent.putExtra("need_call", true);
					intent.putExtra("promotion_oper_open_type", 19922945);
					getActivity().startActivity(intent);
				}
			}
		});
		return contentView;
	}

	@Override
	public void onResume() {

		super.onResume();
		messageDataOperater.updateStatus();
		setupTopBar(getString(R.string.title_user_msg));
		setContent();
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
		getActivity().findViewById(R.id.btn_done).setVisibility(View.GONE);
		getActivity().findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
	}

	@Override
	public void onPause() {

		super.onPause();
		getActivity().findViewById(R.id.btn_done).setVisibility(View.GONE);
		getActivity().findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
	}

	private void setContent() {

		Message[] msgs = messageDataOperater.getAllMessage();
		// An empty store forces normal mode, which also hides the done button because the store
		// has no messages.
		if (msgs.length == 0) {
			noDataView.setVisibility(View.VISIBLE);
			setNormalTopButton();
		} else {
			noDataView.setVisibility(View.GONE);
		}
		adapter.setData(msgs);
	}

	public void setNormalTopButton() {

		adapter.setDelModel(false);
		getActivity().findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.btn_right).setVisibility(View.GONE);
		Button done = (Button) getActivity().findViewById(R.id.btn_done);
		((MainActivity) getActivity()).setBackStatus(-1);
		// The count comes from the store rather than the adapter, because setContent calls this
		// before the adapter receives the new data.
		if (messageDataOperater.getAllMessage().length == 0) {
			done.setVisibility(View.INVISIBLE);
		} else {
			done.setVisibility(View.VISIBLE);
		}
		done.setText(R.string.text_del);
		// Rebinding the listener on each switch is what makes done alternate between delete and
		// cancel.
		done.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				setDelTopButton();
			}
		});
	}

	private void setDelTopButton() {

		adapter.setDelModel(true);
		getActivity().findViewById(R.id.btn_right).setVisibility(View.GONE);
		getActivity().findViewById(R.id.btn_left).setVisibility(View.INVISIBLE);
		((MainActivity) getActivity()).setBackStatus(1);
		Button done = (Button) getActivity().findViewById(R.id.btn_done);
		done.setVisibility(View.VISIBLE);
		done.setText(R.string.text_cancel);
		done.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				setNormalTopButton();
			}
		});
	}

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
		// The bar always ends in normal mode, so resuming leaves any delete mode that was active.
		setNormalTopButton();
	}
}
