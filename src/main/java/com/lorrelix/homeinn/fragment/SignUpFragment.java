/*
 * Runs the sign-up screen: the user checks a phone number, receives a code, validates it, sets a
 * password and registers. Each server step runs through an AjaxCallback field, which dismisses the
 * progress dialog and starts the next step on an "ok" result: phone check, then code request, then
 * the countdown; the sign-up button triggers code validation, then the password dialog, then
 * signUp. The countdown is driven by a self-reposting Handler and deltaTime, and its start time is
 * stored in HomeInnApplication so it can resume after the fragment is paused or recreated. A
 * successful registration leaves the user name, auth token and card code in the host activity's
 * intent and switches the host's content.
 */
package com.lorrelix.homeinn.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.act.UserOperateActivity;
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.dialog.PasswordDialog;
import com.lorrelix.homeinn.server.data.BaseResult;
import com.lorrelix.homeinn.server.data.RegResult;

public class SignUpFragment extends Fragment {
    public static final String TAG = "SignUpFragment";
    /**
     * Seconds the user must wait between code requests.
     */
    private static final int WAIT_TIME = 60;
    private EditText idInput, telInput, codeInput;
    private Button getCodeBtn;
    private CheckBox sexChecker;
    private ProgressDialog progressDialog;
    private Toast toast;
    private PasswordDialog setPassword;
    /**
     * Seconds left before the get-code button is re-enabled; the handler decrements it and
     * onResume rebuilds it from the stored start time.
     */
    private int deltaTime;
    // counts down once per second until the code can be requested again
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each message shows deltaTime, decrements it and reposts itself 1000 ms later,
            // re-enabling the button once it reaches zero; starting from 60 the button reads 60
            // down to 1, and the following message restores the label about 60 seconds after the
            // start.
            if(msg.what == 1){
                if(deltaTime == 0){
                    getCodeBtn.setEnabled(true);
                    getCodeBtn.setText(getString(R.string.sign_up_get_code_text));

                }else{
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
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.progress_loading_api));
        setPassword = new PasswordDialog(getActivity());
        // Closing the password dialog drives the final registration: the form is read again, the
        // checkbox maps to "1" or "0", and signUp is sent only when getPwd returns a non-null
        // password, so a dialog closed without one sends nothing.
        setPassword.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String id = idInput.getText().toString().trim();
                String tel = telInput.getText().toString().trim();
                String code = codeInput.getText().toString().trim();
                String s = sexChecker.isChecked() ? "1" : "0";
                String pwd = setPassword.getPwd();
                if(pwd != null){
                    progressDialog.setMessage(getString(R.string.progress_sign_up));
                    progressDialog.show();
                    ((HomeInnApplication) getActivity().getApplication()).getAccessor().signUp(id, tel, code, s, pwd, regCallBack);
                }

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_sign_up, container, false);
        idInput = (EditText) contentView.findViewById(R.id.sign_up_name_input);
        telInput = (EditText) contentView.findViewById(R.id.sign_up_tel_input);
        codeInput = (EditText) contentView.findViewById(R.id.sign_up_code_input);
        sexChecker = (CheckBox) contentView.findViewById(R.id.sex_checker);
        contentView.findViewById(R.id.sign_up_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = idInput.getText().toString().trim();
                String tel = telInput.getText().toString().trim();
                String code = codeInput.getText().toString().trim();
                if(code == null | tel == null | id == null){
                    toast.setText(getString(R.string.sign_input_des));
                    toast.show();
                }else{
                    // Any empty field shows the input hint; otherwise the code is first validated
                    // with the server, and the password dialog appears only after validCallBack
                    // reports "ok".
                    if(id.equals("")|tel.equals("")|code.equals("")){
                        toast.setText(getString(R.string.sign_input_des));
                        toast.show();
                    }else{
                        progressDialog.setMessage(getString(R.string.progress_valid_code));
                        progressDialog.show();
                        ((HomeInnApplication) getActivity().getApplication()).getAccessor().validCode(tel, code, validCallBack);

                    }

                }
            }
        });
        getCodeBtn = (Button) contentView.findViewById(R.id.sign_up_get_code_btn);
        getCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tel = telInput.getText().toString().trim();
                if(tel != null && !tel.equals("")){
                    // The phone must be 11 characters starting with "1", so "12345678901" passes
                    // and "2345678901" shows the wrong-number toast.
                    if(tel.length() == 11 & tel.startsWith("1")){
                        progressDialog.setMessage(getString(R.string.progress_check_phone));
                        ((HomeInnApplication) getActivity().getApplication()).getAccessor().checkPhone(tel, phoneCallBack);
                    } else{
                        toast.setText(R.string.login_wrong_tel_alert);
                        toast.show();
                    }
                }else{
                    toast.setText(getString(R.string.sign_up_tel_hint));
                    toast.show();
                }


            }
        });
        return contentView;
    }

    /**
     * Records now as the start of the wait in the application object, then sets the full wait time
     * and sends an immediate message to start the countdown.
     */
    private void startWait(){
        Message msg = new Message();
        ((HomeInnApplication) getActivity().getApplication()).setVaildTime(System.currentTimeMillis());
        msg.what = 1;
        deltaTime = WAIT_TIME;
        handler.sendMessage(msg);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupTopBar(getString(R.string.title_sign_up));
        // Whole seconds since the last code request; for example, 25 elapsed seconds resume the
        // countdown at 35, while 60 or more leaves the button as it is.
        int time = (int)((System.currentTimeMillis()-((HomeInnApplication) getActivity().getApplication()).getVaildTime())/1000);
        if(time < WAIT_TIME){
            deltaTime = (WAIT_TIME-time);
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Moving the stored start time back by 62 seconds makes the next elapsed value at least
        // 62, so a recreated screen does not resume the countdown.
        long time = ((HomeInnApplication) getActivity().getApplication()).getVaildTime();
        ((HomeInnApplication) getActivity().getApplication()).setVaildTime(time-(WAIT_TIME+2)*1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the countdown from reposting while paused; onResume reseeds it from the stored
        // start time.
        handler.removeMessages(1);
    }

    /**
     * Sets the title, hides the right button and swaps the menu button for a back button that
     * finishes the host activity.
     */
    private void setupTopBar(String text) {
        ((TextView) getActivity().findViewById(R.id.top_title)).setText(text);
        ((ImageButton) getActivity().findViewById(R.id.btn_right)).setVisibility(View.INVISIBLE);

        getActivity().findViewById(R.id.btn_left).setVisibility(View.GONE);
        getActivity().findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * A null body or any result other than "ok" shows the failure toast; on "ok" the user name,
     * auth token and card code go into the host activity's intent before switchContent(327782), so
     * the next content can read them there. The host must be UserOperateActivity.
     */
    private AjaxCallback<String> regCallBack = new AjaxCallback<String>(){
        @Override
        public void callback(String url, String json, AjaxStatus status) {
            super.callback(url, json, status);
            System.out.println("reg call back url = " + url);
            progressDialog.dismiss();
            if(json == null){
                toast.setText(R.string.toast_reg_failed);
                toast.show();
            }else{
                Gson parser = new Gson();
                RegResult result = parser.fromJson(json, RegResult.class);
                if(result.getResult().equals("ok")){
                    getActivity().getIntent().putExtra("user_name", idInput.getText().toString().trim());
                    getActivity().getIntent().putExtra("auth_token", result.getAuth_token());
                    getActivity().getIntent().putExtra("card_code", result.getCard_code());
                    ((UserOperateActivity) getActivity()).switchContent(327782);
                }else{
                    toast.setText(R.string.toast_reg_failed);
                    toast.show();
                }
            }
        }
    };

    /**
     * On "ok" the code is requested for the trimmed phone number; otherwise the server's result
     * string itself is shown as the toast.
     */
    private AjaxCallback<String> phoneCallBack = new AjaxCallback<String>(){
        @Override
        public void callback(String url, String json, AjaxStatus status) {
            super.callback(url, json, status);
            System.out.println("phone call back url = " + url + " json = " + json);
            progressDialog.dismiss();
            if(json == null){
                toast.setText(R.string.toast_check_phone_failed);
                toast.show();
            }else{
                Gson parser = new Gson();
                BaseResult result = parser.fromJson(json, BaseResult.class);
                if(result.getResult().equals("ok")){
                    toast.setText(R.string.toast_check_phone_success);
                    toast.show();
                    progressDialog.setMessage(getString(R.string.progress_valid_code));
                    progressDialog.show();
                    // The button stays disabled until codeCallback either starts the countdown or
                    // restores it.
                    getCodeBtn.setEnabled(false);
                    getCodeBtn.setText(R.string.progress_get_code);
                    ((HomeInnApplication) getActivity().getApplication()).getAccessor().getRegCode(telInput.getText().toString().trim(), codeCallback);
                }else{
                    toast.setText(result.getResult());
                    toast.show();
                }
            }
        }
    };

    /**
     * Only an "ok" result opens the password dialog, whose dismissal sends the registration.
     */
    private AjaxCallback<String> validCallBack = new AjaxCallback<String>(){
        @Override
        public void callback(String url, String json, AjaxStatus status) {
            super.callback(url, json, status);
            System.out.println(">>>>>>>>>>>call back url = " + url + " json = " + json);
            Gson parser = new Gson();
            BaseResult result = parser.fromJson(json, BaseResult.class);
            progressDialog.dismiss();
            if(json == null){
                toast.setText(R.string.valid_faild_des);
                toast.show();
            }else{
                if(result.getResult().equals("ok")){
                    setPassword.show();
                }else{
                    toast.setText(R.string.valid_faild_des);
                    toast.show();
                }
            }
        }
    };

    /**
     * On "ok" the countdown starts; on a null body or another result the button is re-enabled with
     * its label. In every case the toast text is set in the branch and shown once at the end.
     */
    private AjaxCallback<String> codeCallback = new AjaxCallback<String>(){
        @Override
        public void callback(String url, String json, AjaxStatus status) {
            super.callback(url, json, status);
            Gson paser = new Gson();
            BaseResult result = paser.fromJson(json, BaseResult.class);
            progressDialog.dismiss();
            if(json == null){
                toast.setText(R.string.get_code_failed_des);
                getCodeBtn.setEnabled(true);
                getCodeBtn.setText(getString(R.string.sign_up_get_code_text));
            }else{
                if(result.getResult().equals("ok")){
                    toast.setText(R.string.get_code_success_des);
                    startWait();
                }else{
                    toast.setText(R.string.get_code_failed_des);
                    getCodeBtn.setEnabled(true);
                    getCodeBtn.setText(getString(R.string.sign_up_get_code_text));
                }
            }
            toast.show();
        }
    };
}
