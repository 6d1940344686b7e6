/*
 * Full-screen dialog that takes a new password twice and holds it until the caller reads it. The
 * done button compares the two trimmed entries. If both are empty or they differ, a toast shows
 * and the dialog stays open. Matching entries are stored in pwdStr before dismiss, and getPwd
 * returns the stored value once.
 */
package com.lorrelix.homeinn.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrelix.homeinn.R;

public class PasswordDialog extends Dialog {

	private EditText pwd;
	private EditText confirm;
	private Toast toast;
	/**
	 * Null until a matching pair is accepted, so closing with back before that leaves it null.
	 */
	private String pwdStr;

	public PasswordDialog(Context context) {
		this(context, R.style.AppDialog_Full);
	}

	public PasswordDialog(Context context, int theme) {
		super(context, theme);
		initial();
	}

	public void initial() {
		setContentView(R.layout.fragment_password_setting);
		toast = Toast.makeText(getContext(), "", Toast.LENGTH_LONG);
		pwd = (EditText) findViewById(R.id.sign_up_pwd);
		confirm = (EditText) findViewById(R.id.sign_up_confirm);
		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		findViewById(R.id.sign_up_done_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String pwds = pwd.getText().toString().trim();
						String confirms = confirm.getText().toString().trim();
						boolean tmp = (pwds != null & confirms != null);
						if (tmp) {
							// Only both-empty is rejected here; one empty and one filled goes on
							// to the mismatch message.
							if (pwds.equals("") & confirms.equals("")) {
								toast.setText(getContext().getString(
										R.string.sign_up_pwd_des));
								toast.show();
							} else {
								if (pwds.equals(confirms)) {
									pwdStr = pwds;
									dismiss();
								} else {
									toast.setText(getContext().getString(
											R.string.sign_up_pwd_confirm_des));
									toast.show();
								}
							}
						} else {
							toast.setText(getContext().getString(
									R.string.sign_up_pwd_des));
							toast.show();
						}
					}
				});
	}

	/**
	 * Resets the field while returning it, so a second call gives null.
	 */
	public String getPwd() {
		String res = pwdStr;
		pwdStr = null;
		return res;
	}
}
