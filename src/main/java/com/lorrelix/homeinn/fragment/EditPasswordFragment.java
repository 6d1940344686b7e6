/*
 * Lets the user change their password. The three fields are read when the commit button is tapped,
 * checked locally, and sent with the stored user token through the application's shared
 * ServiceAccessor. The reply arrives in mCallBack, which closes the modal progress dialog and
 * parses the body as a BaseResult. It then either toasts success and leaves the screen, or toasts
 * the server's message. onCreate builds the toast, accessor and dialog that the click handler and
 * callback rely on, so it must run before the view is used.
 */
package com.lorrelix.homeinn.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.lorrelix.homeinn.app.HomeInnApplication;
import com.lorrelix.homeinn.server.data.BaseResult;
import com.lorrelix.homeinn.server.manager.ServiceAccessor;
import com.lorrelix.homeinn.tools.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class EditPasswordFragment extends Fragment{
	
	public static final String TAG="EditPasswordFragment";

	private ServiceAccessor accessor;
	private ProgressDialog progressDialog;
	/**
	 * Created once with empty text and reused for every message, so repeated taps update one toast
	 * instead of queueing several.
	 */
	private Toast mToast;
	
	/**
	 * Runs when changePwd completes; a null body and a body Gson cannot parse both end in the same
	 * network-problem toast.
	 */
	private AjaxCallback<String> mCallBack=new AjaxCallback<String>(){

		@Override
		public void callback(String url, String json,
				AjaxStatus status) {
			System.out.println("change pwd call back url = "+url+" json = "+json);
			progressDialog.dismiss();
			if(json==null){
				mToast.setText(R.string.toast_network_problem);
				mToast.show();
			}else{
				Gson parser=new Gson();
				BaseResult result;
				try{
					result=parser.fromJson(json,BaseResult.class);
				}catch(JsonParseException e){
					result=null;
				}
				if(result==null){
					mToast.setText(R.string.toast_network_problem);
					mToast.show();
				}else if(result.getResult_code()==0){
					mToast.setText(getString(R.string.edit_pwd_success));
					mToast.show();
					getActivity().onBackPressed();
				}else{
					//show result string
					mToast.setText(result.getResult());
					mToast.show();
				}
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built here rather than in field initializers because each needs getActivity(), which is
		// not available when the fields are initialized.
		mToast=Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
		accessor=((HomeInnApplication)getActivity().getApplication()).getAccessor();
		progressDialog=new ProgressDialog(getActivity());
		progressDialog.setCanceledOnTouchOutside(false);
		// Back and outside taps cannot dismiss the dialog, so only the callback closes it, which
		// keeps the user from submitting again while a request is pending.
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getResources().getString(R.string.progress_dialog_msg));
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The top bar belongs to the host activity and other screens change it, so it is reset on
		// every resume.
		setupTopBar(getString(R.string.title_edit_pwd));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView=inflater.inflate(R.layout.fragment_edit_password, container, false);
		final EditText oldInput=(EditText)contentView.findViewById(R.id.edit_pwd_old);
		final EditText  newInput=(EditText)contentView.findViewById(R.id.edit_pwd_new);
		final EditText confirmInput=(EditText)contentView.findViewById(R.id.edit_pwd_confirm);
		Button commitBtn=(Button)contentView.findViewById(R.id.edit_commit_btn);
		commitBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				String old=oldInput.getText().toString().trim();
				String news=newInput.getText().toString().trim();
				String confirm=confirmInput.getText().toString().trim();
				if(old==null||news==null||confirm==null){
					mToast.setText(getString(R.string.edit_pwd_des));
					mToast.show();
				}else{
					// Only the case where all three fields are blank is rejected as empty; for
					// example old "", new "abcdef", confirm "abcdef" passes the later checks and
					// is sent with an empty old_password.
					if(old.equals("")&&news.equals("")&&confirm.equals("")){
						mToast.setText(getString(R.string.edit_pwd_des));
						mToast.show();
					}else if(news.equals(confirm)){
						// The length is taken from the raw field text rather than the trimmed
						// news, so " abcd  " (7 characters) meets the 6 minimum while "abcd" is
						// what gets sent.
						if(newInput.getText().length()<6){
							mToast.setText(getString(R.string.sign_up_pwd_short_des));
							mToast.show();
						}else{
							// The request body keys are auth_token, old_password and new_password;
							// the dialog is shown before the call so it covers the whole round
							// trip.
							Map<String ,Object>params=new HashMap<String, Object>();
							params.put("auth_token", PreferenceManager.getUserToken());
							params.put("old_password", old);
							params.put("new_password", news);
							progressDialog.show();
							accessor.changePwd(params, mCallBack);
						}
					}else{
						mToast.setText(getString(R.string.alert_pwd_not_same));
						mToast.show();
					}
				}
			}
		});
		
		
		return contentView;
	}
	
	/**
	 * Hides the right and left buttons, shows the back button, and makes the back button behave
	 * like the system back key.
	 */
	private void setupTopBar(String text){
		((TextView)getActivity().findViewById(R.id.top_title)).setText(text);
		((ImageButton)getActivity().findViewById(R.id.btn_right)).setVisibility(View.INVISIBLE);
		getActivity().findViewById(R.id.btn_left).setVisibility(View.GONE);
		getActivity().findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
	}

}
