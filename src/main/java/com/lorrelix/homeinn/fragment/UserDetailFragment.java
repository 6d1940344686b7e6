/*
 * Shows the signed-in user's profile: name, partly hidden phone, email, credential code, points
 * and balance. onCreate takes the cached user from PreferenceManager, so onCreateView can draw the
 * profile at once, or hide both detail sections when no user is cached. Every onResume fetches
 * fresh info with the stored token. On success, userCallBack saves the result, replaces userInfo
 * and redraws the profile through setupUserInfo. The coupons row opens a fixed warning dialog.
 */
package com.lorrelix.homeinn.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.act.MainActivity;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.server.data.User;
import com.lorrelix.homeinn.server.manager.ServiceAccessor;
import com.lorrelix.homeinn.tools.PreferenceManager;
import com.lorrelix.homeinn.tools.Utils;

public class UserDetailFragment extends Fragment {

    private AQuery aQuery;
    private User userInfo;
    private ProgressDialog progressDialog;
    private View contentView;
    private Toast toast;
    private AlertDialog alertDialog;
    private ServiceAccessor accessor;
    /**
     * A null body means the request failed, and a network toast is shown. Otherwise a result_code
     * of 0 counts as success. The user is saved before the screen is redrawn, so the cache and the
     * screen agree.
     */
    private AjaxCallback<String> userCallBack = new AjaxCallback<String>() {
        @Override
        public void callback(String url, String json, AjaxStatus status) {
            super.callback(url, json, status);
            progressDialog.dismiss();
            if(json == null){
                toast.setText(R.string.toast_network_problem);
                toast.show();
            }else{
                Gson parser = new Gson();
                User userResult = parser.fromJson(json, User.class);
                if(userResult.getResult_code() == 0){
                    PreferenceManager.saveUser(userResult);
                    userInfo = userResult;
                    setupUserInfo();
                    toast.setText(R.string.toast_user_update_success);
                    toast.show();
                }else{
                    toast.setText(R.string.toast_user_update_failed);
                    toast.show();
                }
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
        // May be null before any user has been saved; onCreateView checks for that case.
        userInfo =  PreferenceManager.getUser();
        aQuery = new AQuery(getActivity());
        toast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.progress_loading_api));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Built once, with a single OK button that only closes it.
        alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.text_warning).setMessage(R.string.no_coupons_des).setNegativeButton(R.string.text_ok, null).create();
        accessor = ((HomeInnApplication) getActivity().getApplication()).getAccessor();
    }

    @Override
    public void onResume() {
        // The request is sent before super.onResume. The callback needs contentView, which
        // onCreateView has already set by the time a fragment resumes.
        setupTopBar(getString(R.string.title_user_detail));
        progressDialog.show();
        accessor.getUserInfo(PreferenceManager.getUserToken(), userCallBack);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_user_detail, container, false);
        // With no cached user, both sections stay hidden until userCallBack calls setupUserInfo,
        // which makes them visible.
        if(userInfo == null){
            contentView.findViewById(R.id.user_detail_tag_1).setVisibility(View.GONE);
            contentView.findViewById(R.id.user_detail_tag_2).setVisibility(View.GONE);
        } else {
            setupUserInfo();
        }
        return contentView;
    }

    private void setupUserInfo(){
        contentView.findViewById(R.id.user_detail_tag_1).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.user_detail_tag_2).setVisibility(View.VISIBLE);
        aQuery.id(contentView.findViewById(R.id.user_info_name)).text(userInfo.getName());
        // Utils.shadeString gets 5 and the phone's length minus 2; for an 11-character phone those
        // are 5 and 9. getPhone must be non-null because its length is read.
        String phone = Utils.shadeString(5, userInfo.getPhone().length() - 2, userInfo.getPhone());
        aQuery.id(contentView.findViewById(R.id.user_info_tel)).text(phone);
        aQuery.id(contentView.findViewById(R.id.user_info_email)).text(userInfo.getEmail());
        String cardCode;
        // A null or empty credential shows a grey prompt. Otherwise shadeString is called with 8
        // and the code's length, and the result is shown in orange #ff6000.
        if(userInfo.getCtf_code() == null || userInfo.getCtf_code().equals("")){
            cardCode = getString(R.string.user_detail_fill_info_des);
            aQuery.id(contentView.findViewById(R.id.user_info_credential)).textColor(Color.parseColor("#888888"));
        }else{
            cardCode = Utils.shadeString(8, userInfo.getCtf_code().length(), userInfo.getCtf_code());
            aQuery.id(contentView.findViewById(R.id.user_info_credential)).textColor(Color.parseColor("#ff6000"));
        }
        aQuery.id(contentView.findViewById(R.id.user_info_credential)).text(cardCode);
        // Points and balance are inserted into formatted resource strings.
        aQuery.id(contentView.findViewById(R.id.user_info_score)).text(getString(R.string.score_formatter, userInfo.getPoints()));
        aQuery.id(contentView.findViewById(R.id.user_info_balance)).text(getString(R.string.price_formatter, userInfo.getBalance()));
        contentView.findViewById(R.id.user_coupons).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.show();
            }
        });
    }

    private void setupTopBar(String text) {
        ((TextView)getActivity().findViewById(R.id.top_title)).setText(text);
        ((TextView)getActivity().findViewById(R.id.top_title)).setCompoundDrawablesWithIntrinsicBounds(0, 0,0, 0);
        getActivity().findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
        // The left button toggles the sliding menu, so the host must be MainActivity or the cast
        // throws ClassCastException on click.
        getActivity().findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).getSlidingMenu().toggle();
            }
        });
    }

}
