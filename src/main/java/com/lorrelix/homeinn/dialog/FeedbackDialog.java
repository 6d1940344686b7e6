/*
 * Shows a full-screen feedback form, counts the typed text against a limit and posts it through
 * the application's ServiceAccessor. In onCreate, a TextWatcher updates len and the
 * remaining-count label on each edit. The done button checks the trimmed text, then shows a
 * progress dialog and calls sendFeedback with the shared callback. The callback parses the reply
 * with Gson and hides the progress dialog. On an "ok" result it closes the form and clears the
 * input; otherwise it shows a failure toast.
 */
package com.lorrelix.homeinn.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.server.data.BaseResult;
import com.lorrelix.homeinn.server.manager.ServiceAccessor;

public class FeedbackDialog extends Dialog {

	/**
	 * The limit is in weighted units from caculateLen, not in characters, so it is a float to
	 * match half-unit lengths.
	 */
	private static final float MAX_LEN = 200;
	/**
	 * Weighted length of the current input, kept current by the TextWatcher and read by the done
	 * button.
	 */
	private float len;

	private EditText feedInput;

	private ServiceAccessor accessor;
	/**
	 * A single Toast is reused for every message, so each new text replaces the last one instead
	 * of queuing another toast.
	 */
	private Toast toast;
	private ProgressDialog progressDialog;

	public FeedbackDialog(Context context, int theme) {
		super(context, theme);
	}

	public FeedbackDialog(Context context) {
		this(context, R.style.AppDialog_Full);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_feedback);
		// The cast requires the application object to be a HomeInnApplication.
		accessor = ((HomeInnApplication) getContext()
				.getApplicationContext()).getAccessor();
		toast = Toast.makeText(getContext(), R.string.complete_feedback_des,
				Toast.LENGTH_LONG);
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(getContext().getString(
				R.string.progress_feedback_sending));
		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clearing before dismiss means the next show starts with an empty box and
						// a full count.
						feedInput.setText("");
						dismiss();
					}
				});

		final TextView tip = (TextView) findViewById(R.id.feedback_textnum_tag);
		feedInput = (EditText) findViewById(R.id.feedback_input);
		feedInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				len = caculateLen(s);
				// The remaining count is truncated toward zero: three ASCII letters give len 1.5,
				// 200 - 1.5 = 198.5, and the label shows 198. It goes negative past the limit.
				tip.setText(String.format(getContext().getString(
						R.string.feed_num_formatter), (int) (MAX_LEN - len)));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Sets the label before any edit, since the watcher only fires on change.
		tip.setText(String.format(
				getContext().getString(R.string.feed_num_formatter),
				(int) MAX_LEN));
		findViewById(R.id.btn_done).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String text = feedInput.getText().toString().trim();
						if (text == null || text.equals("")) {
							toast.setText(R.string.complete_feedback_des);
							toast.show();
						} else {
							// len is truncated before the comparison, so 401 single-byte
							// characters (200.5) pass and 402 (201.0) are rejected.
							if (((int) len) > MAX_LEN) {
								toast.setText(R.string.toast_feedback_too_long);
								toast.show();
							} else {
								progressDialog.show();
								accessor.sendFeedback(text, callback);
							}

						}
					}
				});
	}

	// single-byte characters count as half, all others as one
	private float caculateLen(CharSequence s) {
		float res = 0;
		for (int i = 0; i < s.length(); i++) {
			String tmp = String.valueOf(s.charAt(i));
			// getBytes uses the platform default charset. Under UTF-8 an ASCII letter is one byte
			// (0.5) and a CJK character is three bytes (1), so "ab中" gives 2.
			if (tmp.getBytes().length < 2) {
				res += 0.5;
			} else {
				res++;
			}
		}
		return res;
	}

	private AjaxCallback<String> callback = new AjaxCallback<String>() {
		public void callback(String url, String object, AjaxStatus status) {

			super.callback(url, object, status);
			Gson parser = new Gson();
			BaseResult result;
			try {
				// A reply that Gson can't parse becomes null and takes the same failure branch as
				// a non-ok result.
				result = parser.fromJson(object, BaseResult.class);
			} catch (JsonParseException e) {
				result = null;
			}
			// The progress dialog is dismissed before the branch, so it closes on both success and
			// failure.
			progressDialog.dismiss();
			if (result != null && "ok".equals(result.getResult())) {
				toast.setText(R.string.feedback_send_success);
				toast.show();
				dismiss();
				feedInput.setText("");
			} else {
				toast.setText(R.string.feedback_send_failed);
				toast.show();
			}
		};
	};
}
