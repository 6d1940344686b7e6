/*
 * Lists the signed-in user's contacts and lets them add or delete entries. getContact shows the
 * progress dialog and requests the list with the stored token; getContactCallBack dismisses the
 * dialog and either fills the adapter or shows the no-data view. Deleting starts from a long-press
 * context menu on the list and, on success, reloads through getContact. Closing AddContactDialog
 * also reloads. The host activity's top bar is reused, with its done button relabelled to add a
 * contact.
 */
package com.lorrelix.homeinn.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.adapter.ContactItemAdapter;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.dialog.AddContactDialog;
import com.lorrelix.homeinn.server.data.BaseResult;
import com.lorrelix.homeinn.server.data.ContactResult;
import com.lorrelix.homeinn.server.manager.ServiceAccessor;
import com.lorrelix.homeinn.tools.PreferenceManager;

public class UserContactFragment extends Fragment {

    private AQuery aQuery;
    private ProgressDialog progressDialog;
    private ContactItemAdapter adapter;
    private Toast toast;
    private ServiceAccessor serviceAccessor;
    private AddContactDialog addContactDialog;
    private View noDataView;
    /**
     * On each failure path the adapter gets an empty array rather than null, so the list clears
     * and the no-data view with its retry button appears. A null body, unparseable JSON, a result
     * other than "ok" and a zero-length contact list all end this way.
     */
    private AjaxCallback<String> getContactCallBack = new AjaxCallback<String>() {
        @Override
        public void callback(String url, String json, AjaxStatus status) {
            super.callback(url, json, status);
            System.out.println("get contact back url "+url +" json "+json);
            progressDialog.dismiss();
            if (json == null){
                noDataView.setVisibility(View.VISIBLE);
                adapter.setData(new ContactResult.Contact[0]);
            } else {
                Gson parser = new Gson();
                ContactResult result = null;
                try {
                    result = parser.fromJson(json, ContactResult.class);
                } catch (JsonParseException e) {
                    result = null;
                }
                if(result != null && result.getResult().equals("ok")){
                    if(result.getContacts().length == 0){
                        noDataView.setVisibility(View.VISIBLE);
                        adapter.setData(new ContactResult.Contact[0]);
                    }else{
                        // Only a non-empty list hides the retry view.
                        noDataView.setVisibility(View.GONE);
                        adapter.setData(result.getContacts());
                    }
                }else{
                    noDataView.setVisibility(View.VISIBLE);
                    adapter.setData(new ContactResult.Contact[0]);
                }
            }

        }
    };

    /**
     * Handles the delete reply. No progress dialog is shown for deleting. On "ok", a success toast
     * is shown and the list is fetched again, which brings back the progress dialog. Any other
     * outcome shows the failure toast.
     */
    private AjaxCallback<String> delContactCallBack = new AjaxCallback<String>() {
        @Override
        public void callback(String url, String json, AjaxStatus status) {
            super.callback(url, json, status);
            System.out.println("del contact back url "+url +" json "+json);
            Gson parser = new Gson();
            BaseResult result = null;
            try {
                // Gson returns null for a null json string, so a failed request reaches the json
                // == null branch below without an exception.
                result = parser.fromJson(json, BaseResult.class);
            } catch (JsonParseException e) {
                result = null;
            }
            if(json == null){
                toast.setText(R.string.del_contact_failed);
                toast.show();
            }else if(result != null && result.getResult().equals("ok")){
                toast.setText(R.string.del_contact_success);
                toast.show();
                getContact();
            }else{
                toast.setText(R.string.del_contact_failed);
                toast.show();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter, accessor and dialogs are built once for the fragment instance and outlive
        // any recreation of the view. The adapter is bound to each new list in onCreateView.
        adapter = new ContactItemAdapter(getActivity());
        aQuery = ((HomeInnApplication) getActivity().getApplication()).getAQuery();
        serviceAccessor = ((HomeInnApplication) getActivity().getApplication()).getAccessor();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        // The message is set once here because this dialog is shown only from getContact, for
        // loading contacts.
        progressDialog.setMessage(getString(R.string.progress_loading_contact));
        addContactDialog = new AddContactDialog(getActivity());
        // Any dismissal reloads the list, whether or not a contact was added, so the list matches
        // the server after the dialog closes.
        addContactDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                getContact();
            }
        });
        toast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupTopBar(getString(R.string.title_user_contact));
        // This runs after setupTopBar, so the right button ends up GONE rather than the INVISIBLE
        // set there.
        getActivity().findViewById(R.id.btn_right).setVisibility(View.GONE);
        // The shared done button is relabelled and given a new listener on each resume.
        // setOnClickListener replaces whatever listener the button had before.
        Button btn = (Button)getActivity().findViewById(R.id.btn_done);
        btn.setText(R.string.text_add);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addContactDialog.show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_user_contact, container, false);
        noDataView = contentView.findViewById(R.id.no_data_retry_view);
        ((TextView)noDataView.findViewById(R.id.no_data_tip)).setText(R.string.no_date_contacte);
        // Kept hidden until a load result says there is nothing to show.
        noDataView.setVisibility(View.GONE);
        noDataView.findViewById(R.id.no_data_refresh_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContact();
            }
        });
        // The adapter is bound through AQuery. registerForContextMenu makes a long-press on a row
        // open the menu built in onCreateContextMenu.
        aQuery.id(contentView.findViewById(R.id.contact_item_list)).adapter(adapter);
        registerForContextMenu(contentView.findViewById(R.id.contact_item_list));
        // Loading starts each time the view is created, so coming back to this fragment from the
        // back stack fetches the list again.
        getContact();
        return contentView;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.contact_del);
        // Adds an item with group 0, id 1 and order 0.
        menu.add(0, 1, 0, "删除");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the row that was long-pressed, and that adapter item's phone identifies
        // the contact to the server. The item id is not checked, so any selected item leads to a
        // delete request.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        serviceAccessor.delContact(PreferenceManager.getUserToken(), adapter.getItem(info.position).getPhone(), delContactCallBack);
        return super.onContextItemSelected(item);
    }

    /**
     * Every load goes through here, so the progress dialog is shown before the request and then
     * dismissed by getContactCallBack.
     */
    private void getContact(){
        progressDialog.show();
        serviceAccessor.getContact(PreferenceManager.getUserToken(), getContactCallBack);
    }

    private void setupTopBar(String text) {
        ((TextView)getActivity().findViewById(R.id.top_title)).setText(text);
        ((ImageButton)getActivity().findViewById(R.id.btn_right)).setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.btn_left).setVisibility(View.GONE);
        // The back button is shown here and calls the activity's onBackPressed, which leaves this
        // screen.
        getActivity().findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }
}
