/*
 * Shows the card number issued at sign-up and lets the new user either complete their profile or
 * go straight on to the main screen. The user name, auth token and card code come from the host
 * activity's intent in onAttach. To complete the profile, closing CompleteInfoDialog calls
 * updateUserCode, whose reply goes to completeCallBack; on success that reply leads to getUserInfo
 * and infoCallBack. The order button skips straight to getUserInfo. infoCallBack starts
 * MainActivity whatever the result, so both paths end there. One ProgressDialog and one Toast are
 * reused for every step.
 */
package com.lorrelix.homeinn.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.activity.MainActivity;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.dialog.CompleteInfoDialog;
import com.lorrelix.homeinn.server.data.BaseResult;
import com.lorrelix.homeinn.server.data.User;
import com.lorrelix.homeinn.tools.PreferenceManager;

public class SignUpSuccessFragment extends Fragment {

    public static final String TAG = "SignUpSuccessFragment";
    /**
     * These values are read from the host activity's intent in onAttach. The token goes with each
     * request below and is saved once user info loads.
     */
    private String userName;
    private String token;
    private CompleteInfoDialog completeInfoDialog;
    private String cardCode;
    /**
     * One non-cancellable dialog is reused for each request, and its message is reset before each
     * show.
     */
    private ProgressDialog progressDialog;
    /**
     * Created once with empty text. Each message replaces the text on this same instance instead
     * of queuing new toasts.
     */
    private Toast toast;
    /**
     * Handles the updateUserCode reply. A null body or unparseable JSON shows a failure toast. A
     * result_code of 0 moves on to fetching user info. Any other code reopens the completion
     * dialog and shows the server's result text.
     */
    private AjaxCallback<String> completeCallBack = new AjaxCallback<String>() {
        @Override
        public void callback(String url, String json, AjaxStatus status) {
            super.callback(url, json, status);
            System.out.println("complete call back url " + url + " json " + json);
            if(json == null){
                progressDialog.dismiss();
                toast.setText(R.string.toast_complete_failed);
                toast.show();
            }else{
                Gson parser = new Gson();
                BaseResult result = null;
                // A JsonParseException is swallowed, so malformed JSON is handled like a missing
                // result.
                try {
                    result = parser.fromJson(json, BaseResult.class);
                } catch (JsonParseException e) {
                    result = null;
                }
                // Dismissed before branching, because the success branch reuses the same dialog at
                // once with a new message.
                progressDialog.dismiss();
                if(result == null){
                    toast.setText(R.string.toast_complete_failed);
                    toast.show();
                }else if(result.getResult_code() == 0){
                    toast.setText(R.string.toast_complete_success);
                    toast.show();
                    progressDialog.setMessage(getString(R.string.progress_loading_user));
                    progressDialog.show();
                    ((HomeInnApplication)getActivity().getApplication()).getAccessor().getUserInfo(token, infoCallBack);
                }else{
                    // Reopening the dialog lets the user retry. Dismissing it again sends another
                    // updateUserCode through the listener set in onCreate.
                    completeInfoDialog.setUserText();
                    completeInfoDialog.show();
                    toast.setText(result.getResult());
                    toast.show();
                }
            }
        }
    };

    /**
     * Handles the getUserInfo reply. The token and user are saved only when the body parses and
     * its result is "ok"; otherwise a failure toast is shown. In either case MainActivity is
     * started, so a failed lookup does not keep the user here.
     */
    private AjaxCallback<String> infoCallBack = new AjaxCallback<String>() {
        @Override
        public void callback(String url, String json, AjaxStatus status) {
            super.callback(url, json, status);
            System.out.println("get user info url " + url + "  json  " + json);
            progressDialog.dismiss();
            if(json != null){
                Gson parser = new Gson();
                User user = null;
                try {
                    user = parser.fromJson(json, User.class);
                } catch (JsonParseException e) {
                    user = null;
                }
                if(user != null && user.getResult().equals("ok")){
                    // The token is saved together with the user, so both can later be read from
                    // PreferenceManager.
                    PreferenceManager.saveUserToken(token);
                    PreferenceManager.saveUser(user);
                }else{
                    toast.setText(R.string.alert_get_user_info_failed);
                    toast.show();
                }
            }else{
                toast.setText(R.string.alert_get_user_info_failed);
                toast.show();
            }
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // Flag read by MainActivity to mark arrival from the login flow.
            intent.putExtra("fresh_from_login", true);
            startActivity(intent);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read here so the fields are set before onCreateView builds the card text from cardCode.
        // A missing extra leaves its field null.
        userName = activity.getIntent().getStringExtra("user_name");
        token = activity.getIntent().getStringExtra("auth_token");
        cardCode = activity.getIntent().getStringExtra("card_code");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        completeInfoDialog = new CompleteInfoDialog(getActivity());
        // The dialog's dismissal, not a button inside it, triggers the update. A null user code
        // means there is nothing to send, and the dialog simply closes.
        completeInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(completeInfoDialog.getUserCodeText() != null){
                    progressDialog.setMessage(getString(R.string.progress_update_info));
                    progressDialog.show();
                    ((HomeInnApplication)getActivity().getApplication()).getAccessor().updateUserCode(token, completeInfoDialog.getUserCodeText(), completeCallBack);
                }
            }
        });
        progressDialog = new ProgressDialog(getActivity());
        // Both ways of cancelling are turned off, so the dialog stays up until a callback
        // dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        toast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_sign_up_success, container, false);
        TextView cardId = (TextView) contentView.findViewById(R.id.user_card_id);
        cardId.setText(getIdSpann());
        contentView.findViewById(R.id.complete_user_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeInfoDialog.setUserName(userName);
                completeInfoDialog.show();
            }
        });
        contentView.findViewById(R.id.success_goto_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips profile completion and goes straight to the user-info request that ends in
                // MainActivity.
                progressDialog.setMessage(getString(R.string.progress_loading_user));
                progressDialog.show();
                ((HomeInnApplication)getActivity().getApplication()).getAccessor().getUserInfo(token, infoCallBack);
            }
        });
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume because the title and buttons live in the host activity, not in
        // this fragment's view.
        setupTopBar(getString(R.string.title_sign_up_success));
    }

    private void setupTopBar(String text) {
        ((TextView)getActivity().findViewById(R.id.top_title)).setText(text);
        // Hides the right, left and back buttons, leaving the two actions in the content view as
        // the way forward.
        getActivity().findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.btn_left).setVisibility(View.GONE);
        getActivity().findViewById(R.id.btn_back).setVisibility(View.INVISIBLE);
    }

    /**
     * Formats the card line and colours its last cardCode.length() characters opaque orange (RGB
     * 255, 96, 0). For example, if the format yields "Card No: 88001234" and cardCode is
     * "88001234", the span runs from 9 to 17. This expects the code to sit at the end of the
     * format string, and cardCode must be non-null because its length is read.
     */
    private Spanned getIdSpann(){
        String res = String.format(getString(R.string.text_user_card), cardCode);
        Spannable priceSpan = new SpannableString(res);
        priceSpan.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 96, 0)), res.length() - cardCode.length(), res.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return priceSpan;
    }
}
