/*
 * Lists the user's saved contacts from the server and hands the tapped name and phone to the
 * registered ContactSelListener before closing. Contacts are requested when the dialog is first
 * created and again each time its AddContactDialog is dismissed, so a contact added there shows up
 * on return. Every request shows the progress dialog first and relies on the single callback to
 * dismiss it and fill the adapter.
 */
package com.lorrelix.homeinn.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.adapter.ContactItemAdapter;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.server.data.ContactResult;
import com.lorrelix.homeinn.server.manager.ServiceAccessor;
import com.lorrelix.homeinn.tools.PreferenceManager;

public class ContactSelDialog extends Dialog {
	private ContactItemAdapter adapter;
	private ServiceAccessor serviceAccessor;
	private ProgressDialog progressDialog;
	private Toast toast;
	/**
	 * May be null; a tap then only closes the dialog.
	 */
	private ContactSelListener listener;
	public static final String TAG = "ContactSelDialog";
	private AddContactDialog addContactDialog;

	public interface ContactSelListener {
		public void selContact(String name, String phone);
	}

	public void setListener(ContactSelListener listener) {
		this.listener = listener;
	}

	public ContactSelDialog(Context context, int theme) {
		super(context, theme);
		initial();
	}

	public ContactSelDialog(Context context) {
		this(context, R.style.AppDialog_Full);
	}

	private void initial() {
		setContentView(R.layout.dialog_sel_contact);
		// A single Toast is reused so each message replaces the last.
		toast = Toast.makeText(getContext(), "", Toast.LENGTH_LONG);
		adapter = new ContactItemAdapter(getContext());
		serviceAccessor = ((HomeInnApplication) getContext()
				.getApplicationContext()).getAccessor();
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(getContext().getString(
				R.string.progress_loading_contact));
		addContactDialog = new AddContactDialog(getContext());
		// Refetches on any dismissal of the add dialog, whether a contact was added or the user
		// went back.
		addContactDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				progressDialog.show();
				serviceAccessor.getContact(PreferenceManager.getUserToken(),
						callback);
			}
		});

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		ListView contactList = (ListView) findViewById(R.id.contact_list);
		contactList.setAdapter(adapter);
		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (listener != null) {
					listener.selContact(adapter.getItem(position).getName(),
							adapter.getItem(position).getPhone());
				}
				dismiss();
			}
		});

		// The add dialog is built once in initial and reused for every add.
		findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addContactDialog.show();
			}
		});
		addContactDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				progressDialog.show();
				serviceAccessor.getContact(PreferenceManager.getUserToken(),
						callback);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs once, when the dialog is first shown or created, so later shows do not
		// reload; only the add dialog's dismissal does.
		progressDialog.show();
		serviceAccessor.getContact(PreferenceManager.getUserToken(), callback);
	}

	private AjaxCallback<String> callback = new AjaxCallback<String>() {
		public void callback(String url, String json, AjaxStatus status) {
			super.callback(url, json, status);
			System.out.println("contact back url " + url + " json " + json);
			Gson parser = new Gson();
			ContactResult result = null;
			try {
				result = parser.fromJson(json, ContactResult.class);
			} catch (JsonParseException e) {
				result = null;
			}
			progressDialog.dismiss();
			// Gson yields null for a null body, so both checks lead to the same failure toast, and
			// the list keeps its earlier contents.
			if (json == null || result == null) {
				toast.setText(R.string.contact_get_failed);
				toast.show();
			} else {
				// Only an "ok" result replaces the adapter data; any other result keeps the old
				// list.
				if (result.getResult().equals("ok")) {
					adapter.setData(result.getContacts());
				} else {
					toast.setText(R.string.contact_get_failed);
					toast.show();
				}
			}
		}
	};
}
