/*
 * Runs the forgotten-password screen in three steps: request a code by phone and name, check the
 * code, then set a new password. The get-code button calls getRestCode, and on an "ok" reply
 * startWait stores the request time in the application object and starts a one-second handler
 * countdown that keeps the button disabled. onPause stops the ticks, and onResume rebuilds the
 * remaining seconds from that stored time. The next button calls validCode; an "ok" reply opens
 * PasswordDialog, and dismissing it with a password sends resetPwd, whose callback clears the
 * saved user and reopens MainActivity on result code 0. One toast and one progress dialog are
 * shared by all steps.
 */
package com.lorrelix.homeinn.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.activity.MainActivity;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.dialog.PasswordDialog;
import com.lorrelix.homeinn.server.data.BaseResult;
import com.lorrelix.homeinn.server.data.LoginResult;
import com.lorrelix.homeinn.tools.PreferenceManager;

public class ForgetPwdFragment extends Fragment {

	/**
	 * Length of the countdown in seconds; onResume also uses it to decide whether an earlier
	 * request still blocks the button.
	 */
	private static final int WAIT_TIME = 60;

	public static final String TAG = "ForgetPwdFragment";

	/**
	 * Seconds still to show on the get-code button, set by startWait and onResume and counted down
	 * by the handler.
	 */
	private int deltaTime;

	private EditText idInput;

	private EditText telInput;

	private EditText codeInput;

	private Button getCodeBtn;

	/**
	 * A single toast is reused, so each new message replaces the shown text instead of stacking
	 * toasts.
	 */
	private Toast toast;

	private ProgressDialog progressDialog;

	private PasswordDialog setPassword;

	/**
	 * Drives the countdown with messages whose what is 1: each tick with time left shows that
	 * number, lowers it by one and posts the next tick a second later, and a tick that finds 0
	 * enables the button and restores its label. Starting at 3, the ticks show 3, 2 and 1, and the
	 * fourth tick restores the label, so a start of WAIT_TIME shows 60 numbers before the button
	 * comes back.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 1) {
				if (deltaTime == 0) {
					getCodeBtn.setEnabled(true);
					getCodeBtn.setText(getString(R.string.sign_up_get_code_text));
				} else {
					getCodeBtn.setEnabled(false);
					getCodeBtn.setText("" + deltaTime);

					Message ms = new Message();
					ms.what = 1;
					deltaTime--;
					handler.sendMessageDelayed(ms, 1000);
				}
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		toast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
		progressDialog = new ProgressDialog(getActivity());
		// The user cannot dismiss the dialog, so it stays up until a callback dismisses it.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.progress_loading_api));

		setPassword = new PasswordDialog(getActivity());
		// Dismissing the dialog triggers the reset. Phone and code are read from the fields at
		// that moment, so they include any edits made after the code was checked, and only a
		// non-null password from the dialog starts the request.
		setPassword.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				String tel = telInput.getText().toString().trim();
				String code = codeInput.getText().toString().trim();
				String pwd = setPassword.getPwd();

				if (pwd != null) {
					progressDialog.show();
					((HomeInnApplication) getActivity().getApplication()).getAccessor().resetPwd(tel, code, pwd,
							resetCallback);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_forget_pwd, container, false);

		idInput = (EditText) contentView.findViewById(R.id.forget_pwd_name_input);
		telInput = (EditText) contentView.findViewById(R.id.forget_pwd_tel_input);
		codeInput = (EditText) contentView.findViewById(R.id.forget_pwd_code_input);

		contentView.findViewById(R.id.forget_pwd_next_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String id = idInput.getText().toString().trim();
				String tel = telInput.getText().toString().trim();
				String code = codeInput.getText().toString().trim();

				if ((tel != null) & (id != null) & (code != null)) {
					// If any of the three fields is blank, a toast is shown and no request is
					// sent; the code is checked only when all three are filled.
					if (id.equals("") | tel.equals("") | code.equals("")) {
						toast.setText(getString(R.string.toast_fill_rest_input_des));
						toast.show();
					} else {
						((HomeInnApplication) getActivity().getApplication()).getAccessor().validCode(tel, code,
								validCallback);
					}
				} else {
					toast.setText(getString(R.string.toast_fill_rest_input_des));
					toast.show();
				}
			}
		});

		getCodeBtn = (Button) contentView.findViewById(R.id.sign_up_get_code_btn);
		getCodeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String tel = telInput.getText().toString().trim();
				String name = idInput.getText().toString().trim();

				if ((tel != null) & (name != null)) {
					if (name.equals("") | tel.equals("")) {
						toast.setText(getString(R.string.toast_get_rest_code_des));
						toast.show();
					} else {
						// The button is disabled and relabelled before the request so it cannot be
						// pressed twice while waiting. codeCallback enables it again on failure or
						// hands it to the countdown on success.
						getCodeBtn.setEnabled(false);
						getCodeBtn.setText(R.string.progress_get_code);
						((HomeInnApplication) getActivity().getApplication()).getAccessor().getRestCode(tel, name,
								codeCallback);
					}
				}
			}
		});

		return contentView;
	}

	/**
	 * Saves the request time in the application object before starting, so the countdown can be
	 * rebuilt after the fragment is paused or its view recreated. The first message is sent at
	 * once, so 60 appears without a delay.
	 */
	private void startWait() {
		Message msg = new Message();
		((HomeInnApplication) getActivity().getApplication()).setCodeTime(System.currentTimeMillis());

		msg.what = 1;
		deltaTime = WAIT_TIME;
		handler.sendMessage(msg);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pending ticks are dropped so nothing updates the button while the fragment is not in the
		// foreground; onResume starts a fresh count.
		handler.removeMessages(1);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing first leaves at most one chain of ticks running after the new message is sent.
		handler.removeMessages(1);
		setupTopBar(getString(R.string.title_forget_pwd));

		// Whole seconds since the last code request. A request made 25 s ago gives time 25 and a
		// countdown from 35; at 60 or more the tick finds 0 and enables the button again.
		int time = (int) ((System.currentTimeMillis() - ((HomeInnApplication) getActivity().getApplication())
				.getCodeTime()) / 1000);

		deltaTime = time < WAIT_TIME ? WAIT_TIME - time : 0;
		handler.sendEmptyMessage(1);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		long time = ((HomeInnApplication) getActivity().getApplication()).getCodeTime();
		((HomeInnApplication) getActivity().getApplication()).setVaildTime(time - (62 * 1000));
	}

	/**
	 * Sets up the activity's shared top bar for this screen: it shows the title, hides the right
	 * and left buttons, and shows a back button that goes through the activity's back handling.
	 * Because onResume calls it, the bar is set again each time the screen returns.
	 */
	private void setupTopBar(String text) {
		((TextView) getActivity().findViewById(R.id.top_title)).setText(text);

		((ImageButton) getActivity().findViewById(R.id.btn_right)).setVisibility(View.INVISIBLE);

		getActivity().findViewById(R.id.btn_left).setVisibility(View.GONE);

		getActivity().findViewById(R.id.btn_back).setVisibility(View.VISIBLE);

		getActivity().findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
	}

	/**
	 * Handles the reset reply. A null body shows the network toast, and a body that fails to parse
	 * or has a nonzero result code shows the failure toast. Code 0 logs the user out and starts
	 * MainActivity with the fresh_from_login flag.
	 */
	private AjaxCallback<String> resetCallback = new AjaxCallback<String>() {

		@Override
		public void callback(String url, String json, AjaxStatus status) {
			super.callback(url, json, status);
			System.out.println("reset call back url = " + url + " json = " + json);
			progressDialog.dismiss();

			if (json == null) {
				toast.setText(R.string.toast_network_problem);
				toast.show();
			} else {
				Gson paser = new Gson();
				LoginResult result = null;
				try {
					result = paser.fromJson(json, LoginResult.class);
				} catch (JsonParseException e) {
					result = null;
				}

				if (result != null && result.getResult_code() == 0) {
					toast.setText(R.string.toast_rest_pwd_success);
					toast.show();

					PreferenceManager.cancelUser();

					Intent intent = new Intent(getActivity(), MainActivity.class);
					intent.putExtra("fresh_from_login", true);
					startActivity(intent);

				} else {
					toast.setText(R.string.toast_rest_pwd_failed);
					toast.show();
				}
			}
		}
	};

	/**
	 * Handles the code check. Only a parsed result of "ok" opens the password dialog; a null body
	 * shows the failure toast, and any other reply just closes the progress dialog.
	 */
	private AjaxCallback<String> validCallback = new AjaxCallback<String>() {

		@Override
		public void callback(String url, String json, AjaxStatus status) {
			super.callback(url, json, status);
			System.out.println("valid call back url = " + url + " json = " + json);
			Gson paser = new Gson();

			if (json == null) {
				progressDialog.dismiss();
				toast.setText(R.string.valid_faild_des);
				toast.show();
			} else {
				BaseResult result = null;
				try {
					result = paser.fromJson(json, BaseResult.class);
				} catch (JsonParseException e) {
					result = null;
				}

				if (result != null && result.getResult().equals("ok")) {
					progressDialog.dismiss();
					setPassword.show();
				} else {
					progressDialog.dismiss();
				}
			}
		}
	};

	/**
	 * Handles the reply to the code request made after the click handler disabled the button.
	 * Every path that gets past the activity check shows the toast once, at the end.
	 */
	private AjaxCallback<String> codeCallback = new AjaxCallback<String>() {

		@Override
		public void callback(String url, String json, AjaxStatus status) {
			super.callback(url, json, status);
			System.out.println("code call back url = " + url + " json = " + json);
			progressDialog.dismiss();
			if (getActivity() == null) return; // the screen was left before the answer

			if (json == null) {
				toast.setText(R.string.get_code_failed_des);

				getCodeBtn.setEnabled(true);
				getCodeBtn.setText(getString(R.string.sign_up_get_code_text));

			} else {
				Gson parser = new Gson();
				BaseResult result = null;
				try {
					result = parser.fromJson(json, BaseResult.class);
				} catch (JsonParseException e) {
					result = null;
				}

				// On success the countdown starts and keeps the button disabled; on failure the
				// original label comes back and the button is enabled.
				if (result != null && result.getResult().equals("ok")) {
					toast.setText(R.string.get_code_success_des);

					startWait();

				} else {
					toast.setText(R.string.get_code_failed_des);

					getCodeBtn.setEnabled(true);
					getCodeBtn.setText(getString(R.string.sign_up_get_code_text));
				}
			}

			toast.show();
		}
	};
}
