/*
 * Serves two separate lists from one class. The ListView path takes stored messages through
 * setData and binds them in getView, adding a delete button whose visibility follows setDelModel.
 * The RecyclerView path takes category messages through setMessages and binds each to a generic
 * row that reports taps to the callback. The two paths share only the inflater created by the
 * first constructor.
 */
package com.lorrelix.homeinn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.db.Message;
import com.lorrelix.homeinn.model.MessageListData;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Message list adapter, in two versions: the older ListView one (stored messages; in delete mode
 * every row shows a delete button) and the RecyclerView one of the message centre (one row per
 * message category with its latest message; a tap hands the category on).
 */
public class MessageAdapter extends ListRowAdapter {

	private LayoutInflater inflater;
	private Message[] datas;
	private boolean delModel;
	private OnDelClickListener onDelClickListener;

	public interface OnDelClickListener {
		void onDelClick(int position);
	}

	public void setOnDelClickListener(OnDelClickListener listener) {
		onDelClickListener = listener;
	}

	/**
	 * Both refresh calls are made so the list rebinds and every row shows or hides its delete
	 * button.
	 */
	public void setDelModel(boolean isOpen) {
		delModel = isOpen;
		notifyDataSetChanged();
		notifyListChanged();
	}

	/**
	 * The context is not kept; only the inflater built from it is.
	 */
	public MessageAdapter(Context mContext) {
		datas = new Message[0];
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return datas.length;
	}

	@Override
	public Message getItem(int position) {
		return datas[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled rows are rebound in full, since the date visibility and the delete button are
		// set on every call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_message, null, false);
		}
		TextView tvDate = (TextView) convertView.findViewById(R.id.message_date);
		TextView tvMsg = (TextView) convertView.findViewById(R.id.message_content);
		// A null date hides the date view; any other value, even an empty string, shows it.
		if (datas[position].getDate() == null) {
			tvDate.setVisibility(View.GONE);
		} else {
			tvDate.setVisibility(View.VISIBLE);
			tvDate.setText(datas[position].getDate());
		}

		tvMsg.setText(datas[position].getContent());

		View delBtn = convertView.findViewById(R.id.message_del_btn);
		if (delModel) {
			delBtn.setVisibility(View.VISIBLE);
		} else {
			delBtn.setVisibility(View.GONE);
		}
		// The listener receives the position at bind time, not a message, so the caller resolves
		// it against its own data.
		delBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onDelClickListener != null) {
					onDelClickListener.onDelClick(position);
				}
			}
		});
		return convertView;
	}

	/**
	 * Stores the caller's array as given, without a copy or a null check.
	 */
	public void setData(Message[] datas) {
		this.datas = datas;
		notifyDataSetChanged();
		notifyListChanged();
	}

	// RecyclerView side, for the message centre.
	private MessageListData.Message2[] messages = new MessageListData.Message2[0];
	private Function1<? super MessageListData.Message2, Unit> onMessageClick;

	/**
	 * Chains to the first constructor so the inflater and the empty legacy array are still set up.
	 */
	public MessageAdapter(Context mContext, Function1<? super MessageListData.Message2, Unit> onMessageClick) {
		this(mContext);
		this.onMessageClick = onMessageClick;
	}

	/**
	 * Replaces the array as given; getItemCount reads its length, so it must not be null.
	 */
	public void setMessages(MessageListData.Message2[] messages) {
		this.messages = messages;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return messages.length;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(parent);
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		final MessageListData.Message2 message = messages[position];
		// Title, content and creation time fill the row's three text slots; no image is passed.
		holder.bind(message.getTitle(), message.getContent(), message.getCreated_at(), null).onClick(() -> {
			if (onMessageClick != null) onMessageClick.invoke(message);
			return Unit.INSTANCE;
		});
	}
}
