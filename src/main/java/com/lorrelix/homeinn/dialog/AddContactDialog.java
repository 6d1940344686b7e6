/*
 * Collects a contact name and phone number, checks them locally, and sends them to the server
 * through the shared ServiceAccessor. The dialog closes itself when the server answers "ok". The
 * name and phone fields can also be filled from a ContactSelDialog, whose listener copies the
 * picked entry into both inputs. The add button shows the progress dialog before the request, and
 * addContactCallBack dismisses it when the reply arrives, so every request is expected to end in
 * that callback.
 */
package com.lorrelix.homeinn.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.server.data.BaseResult;
import com.lorrelix.homeinn.server.manager.ServiceAccessor;
import com.lorrelix.homeinn.tools.PreferenceManager;

public class AddContactDialog extends Dialog {
	public static final String TAG = "AddContactDialog";
	private ProgressDialog progressDialog;
	private ServiceAccessor serviceAccessor;
	/**
	 * One Toast is reused for every message, so a new message replaces the text of the one on
	 * screen instead of stacking.
	 */
	private Toast toast;
	private ContactSelDialog myContactSelDialog;

	public AddContactDialog(Context context, int theme) {
		super(context, theme);
		initial(context);
	}

	public AddContactDialog(Context context) {
		this(context, R.style.AppDialog_Full);
	}

	/**
	 * Parses the reply as a BaseResult. A null body, a parse error or any result other than "ok"
	 * all end in the failed toast and leave the dialog open so the user can retry.
	 */
	private AjaxCallback<String> addContactCallBack = new AjaxCallback<String>() {
		public void callback(String url, String json, AjaxStatus status) {
			super.callback(url, json, status);
			System.out.println("add contact back url " + url + " json " + json);
			Gson parser = new Gson();
			BaseResult result = null;
			try {
				result = parser.fromJson(json, BaseResult.class);
			} catch (JsonParseException e) {
				result = null;
			}
			// Dismissed before branching so the spinner closes on every outcome.
			progressDialog.dismiss();
			if (json == null || result == null) {
				toast.setText(R.string.add_contact_failed);
				toast.show();
			} else {
				if ("ok".equals(result.getResult())) {
					toast.setText(R.string.add_contact_success);
					toast.show();
					AddContactDialog.this.dismiss();
				} else {
					toast.setText(R.string.add_contact_failed);
					toast.show();
				}
			}
		}
	};

	private void initial(Context context) {
		// The layout must be set before any findViewById below, or the lookups would find no
		// views.
		setContentView(R.layout.dialog_add_contact);
		serviceAccessor = ((HomeInnApplication) context
				.getApplicationContext()).getAccessor();
		toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.progress_sending));
		final EditText nameInput = (EditText) findViewById(R.id.contact_name_input);
		final EditText phoneInput = (EditText) findViewById(R.id.contact_tel_input);
		myContactSelDialog = new ContactSelDialog(context);
		myContactSelDialog
				.setListener(new ContactSelDialog.ContactSelListener() {

					@Override
					public void selContact(String name, String phone) {
						nameInput.setText(name);
						phoneInput.setText(phone);
					}
				});
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		findViewById(R.id.add_from_mycontact).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						myContactSelDialog.show();
					}
				});

		findViewById(R.id.contact_add_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						boolean inputOk = (nameInput.getText() != null)
								& (phoneInput.getText() != null);
						if (inputOk) {
							if (nameInput.getText().toString().trim()
									.equals("")
									| phoneInput.getText().toString().trim()
											.equals("")) {
								toast.setText(R.string.add_contact_des);
								toast.show();
							} else {
								// The trimmed phone must have at least 11 characters; for example
								// "138 0000" trims to 8 and is rejected with the same hint as an
								// empty field.
								if (phoneInput.getText().toString().trim()
										.length() < 11) {
									toast.setText(R.string.add_contact_des);
									toast.show();
								} else {
									progressDialog.show();
									// Both values are trimmed again here so the server gets
									// exactly what was validated above.
									serviceAccessor.addContact(PreferenceManager.getUserToken(),
											nameInput.getText().toString()
													.trim(), phoneInput.getText()
													.toString().trim(),
											addContactCallBack);
								}
							}
						} else {
							toast.setText(R.string.add_contact_des);
							toast.show();
						}
					}
				});
	}
}
