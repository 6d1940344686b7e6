/*
 * Runs the settings screen for the main activity, where the user can cancel the current user, open
 * account pages, send feedback, toggle push and check for an app update. onCreate builds the
 * dialogs once, onCreateView inflates the layout and wires every row's click handler, and onResume
 * refreshes the top bar, row visibility and push checkbox from PreferenceManager. onResume uses
 * views assigned in onCreateView, and the handlers use dialogs built in onCreate. An update check
 * runs as a chain: the click shows a progress dialog and calls checkUpdate, then updateCallBack
 * dismisses it and shows one alert chosen from the server response.
 */
package com.lorrelix.homeinn.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.act.MainActivity;
import com.lorrelix.homeinn.act.UserOperateActivity;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.dialog.FeedbackDialog;
import com.lorrelix.homeinn.server.data.UpdateCheckResult;
import com.lorrelix.homeinn.tools.PreferenceManager;

public class SettingFragment extends Fragment {

    /**
     * The login-dependent rows are kept as fields so onResume can show or hide them on every
     * resume.
     */
    private View cancelUser;
    private View userContact;
    private View changePwd;
    private View message;
    /**
     * Built once in onCreate and reused on each cancel-user click.
     */
    private AlertDialog cancelAlerter;
    private FeedbackDialog feedbackDialog;
    private ProgressDialog progressDialog;
    private CheckBox pushCheck;
    /**
     * Holds the alert the update callback last built, so the forced-update close button can
     * dismiss it through this field.
     */
    private AlertDialog updateAlert;

    /**
     * Picks one of five alerts: a null body gives app_version_failed; result_code 0 with a version
     * gives a forced-update, matching-version or newer-version alert; anything else gives
     * app_no_version_found. Every branch assigns updateAlert before it is shown below.
     */
    private AjaxCallback<String> updateCallBack = new AjaxCallback<String>() {
        @Override
        public void callback(String url, String json, AjaxStatus status) {
            super.callback(url, json, status);
            System.out.println("update url = " + url + " json = " + json);
            // Dismissed on every outcome, since the progress dialog cannot be cancelled by the
            // user and only this callback closes it.
            progressDialog.dismiss();
            // A null body is treated as a failed request.
            if(json == null){
                updateAlert = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.text_warning)
                        .setMessage(getString(R.string.app_version_failed))
                        .setPositiveButton(getString(R.string.text_yes), null).create();
            }else{
                Gson parser = new Gson();
                // Gson maps the JSON fields onto UpdateCheckResult, whose getters drive the
                // branches below.
                final UpdateCheckResult result = parser.fromJson(json, UpdateCheckResult.class);
                if(result.getResult_code() == 0 && result.getVersion() != null){
                    if(result.getVersion() != null){
                        // Forced update: the positive button opens the version URL in an external
                        // viewer through ACTION_VIEW, and the negative button closes the alert and
                        // finishes the host activity, so the user cannot stay in the app while
                        // declining.
                        if(result.getVersion().isMust()){
                            updateAlert = new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.text_warning)
                                    .setMessage(getString(R.string.app_version_must))
                                    .setPositiveButton(getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Uri uri = Uri.parse(result.getVersion().getUrl());
                                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                        }
                                    }).setNegativeButton(R.string.text_close, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            updateAlert.dismiss();
                                            getActivity().finish();
                                        }
                                    }).create();
                        }else{
                            // Optional update: the stored version string is compared with equals,
                            // so "1.2" against "1.2" shows the matching message with a single
                            // button, while any textual difference, even "1.2" against "1.2.0",
                            // offers the download.
                            if(PreferenceManager.getAppVersion().equals(result.getVersion().getVersion())){
                                updateAlert = new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.text_warning)
                                        .setMessage(getString(R.string.app_version_match))
                                        .setPositiveButton(getString(R.string.text_yes), null).create();
                            }else{
                                updateAlert = new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.text_warning)
                                        .setMessage(getString(R.string.app_version_unmatch))
                                        .setNegativeButton(getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if(result.getVersion().getUrl() != null){

                                                    Uri uri = Uri.parse(result.getVersion().getUrl());
                                                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                                }
                                            }
                                        }).setPositiveButton(R.string.text_cancel, null).create();
                            }

                        }
                    }
                }else{
                    // Any non-zero result_code, or a response without a version, is reported as no version found.
                    updateAlert = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.text_warning)
                            .setMessage(getString(R.string.app_no_version_found))
                            .setPositiveButton(getString(R.string.text_yes), null).create();
                }
            }
            // Shows whichever alert the branch above built.
            updateAlert.show();


        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedbackDialog = new FeedbackDialog(getActivity());
        progressDialog = new ProgressDialog(getActivity());
        // Together with the next line, the progress dialog cannot be dismissed by the user, so it
        // stays up until updateCallBack dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.progress_check_update));
        // On confirmation the stored user is cleared, the main menu is refreshed and the main
        // activity switches fragment with code 1048577; the casts require the host to be
        // MainActivity.
        cancelAlerter = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.text_warning)
                .setMessage(R.string.user_cancel_warning)
                .setNegativeButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceManager.cancelUser();
                        ((MainActivity) getActivity()).freshMenu();
                        ((MainActivity) getActivity()).switchFragment(false, 1048577);
                    }
                }).setPositiveButton(R.string.text_cancel, null).create();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Rerun on every resume so a login or logout done on another screen is reflected when the user
     * returns here.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupTopBar(getString(R.string.title_setting));
        if (PreferenceManager.getUserStatus()) {
            cancelUser.setVisibility(View.VISIBLE);
            changePwd.setVisibility(View.VISIBLE);
            message.setVisibility(View.VISIBLE);
            userContact.setVisibility(View.VISIBLE);
        } else {
            cancelUser.setVisibility(View.GONE);
            changePwd.setVisibility(View.GONE);
            message.setVisibility(View.GONE);
            userContact.setVisibility(View.GONE);
        }
        // Reloaded from preferences on each resume; setChecked does not fire the click listener,
        // so this does not write the value back.
        pushCheck.setChecked(PreferenceManager.getPushStatus());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is not attached here; the fragment manager adds it to the container.
        View contentView = inflater.inflate(R.layout.fragment_setting, container, false);
        cancelUser = contentView.findViewById(R.id.setting_cancel_user);
        cancelUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAlerter.show();
            }
        });
        userContact = contentView.findViewById(R.id.setting_user_contact);
        userContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserOperateActivity.class);
                // The contact, change-password and about rows all open UserOperateActivity and
                // differ only in the user_oper_open_type code that activity reads.
                intent.putExtra("user_oper_open_type", 327748);
                startActivity(intent);
            }
        });
        changePwd = contentView.findViewById(R.id.setting_change_pwd);
        changePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserOperateActivity.class);
                intent.putExtra("user_oper_open_type", 327714);
                startActivity(intent);
            }
        });
        contentView.findViewById(R.id.setting_update_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown before the request so the user cannot act until updateCallBack dismisses
                // it.
                progressDialog.show();
                ((HomeInnApplication) getActivity().getApplication()).getAccessor().checkUpdate(updateCallBack);
            }
        });
        contentView.findViewById(R.id.setting_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserOperateActivity.class);
                intent.putExtra("user_oper_open_type", 327765);
                startActivity(intent);
            }
        });
        message = contentView.findViewById(R.id.setting_msg);
        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackDialog.show();
            }
        });
        pushCheck = (CheckBox) contentView.findViewById(R.id.setting_push_status);
        // A click listener rather than a checked-change listener, so only user taps save the push
        // setting.
        pushCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceManager.setPushStatus(pushCheck.isChecked());
            }
        });

        return contentView;
    }

    /**
     * Writes into the host activity's shared top bar: sets the title, removes any compound
     * drawables on it, hides the right button and makes the left button toggle the sliding menu,
     * which requires the host to be MainActivity.
     */
    private void setupTopBar(String text) {
        ((TextView) getActivity().findViewById(R.id.top_title)).setText(text);
        ((TextView) getActivity().findViewById(R.id.top_title)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        getActivity().findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).getSlidingMenu().toggle();
            }
        });
    }
}
