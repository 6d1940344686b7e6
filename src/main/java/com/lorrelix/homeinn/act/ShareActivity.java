/*
 * Lets the user edit and send a text share, with the title and the authorization chosen from the
 * integer share_type extra. Both onCreate and onNewIntent load share_content into the editor, set
 * the title and call auth. auth keeps the intent in currentIntent and asks ShareAuthManager to
 * authorize that share type. The send button passes the edited text and any OAuthV2 token from
 * onActivityResult to ShareAuthManager.shareContent and acts on the integer code it returns. A
 * text watcher keeps a label showing how many of MAX_LEN characters remain.
 */
package com.lorrelix.homeinn.act;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.umeng.analytics.MobclickAgent;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.share.ShareAuthManager;

public class ShareActivity extends Activity {

	/**
	 * Character budget for the counter label; for example, 150 characters of text give a label of
	 * -10 followed by the unit character.
	 */
	private final static int MAX_LEN = 140;

	private Intent currentIntent;

	private AQuery aQuery;
	private ShareAuthManager shareAuthManager;

	private EditText contentInput;

	private String content;

	/**
	 * Token delivered to onActivityResult by the authorization screen; it stays null until a
	 * result with request code 2 and result code 2 arrives.
	 */
	private OAuthV2 oAuth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aQuery = new AQuery(this);
		setContentView(R.layout.activity_share);
		shareAuthManager = new ShareAuthManager(this);

		setTitle(getIntent());

		// find view
		contentInput = (EditText) findViewById(R.id.share_content_input);
		// set listener
		contentInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				aQuery.id(R.id.share_text_len).text(MAX_LEN - s.length() + "字");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

		findViewById(R.id.share_send_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String content = contentInput.getText().toString();
						int rCode = shareAuthManager.shareContent(content,
								oAuth, null);
						// A result of 16 closes the screen: three of the share types close at
						// once, and every other type shows the success toast first. A result of 32
						// shows the failure toast and keeps the screen open, and any other value
						// does nothing.
						if (rCode == 16) {
							// Reads currentIntent, which auth sets, so the type comes from the
							// most recent intent and not from the launching one.
							int shareType = currentIntent.getIntExtra(
									"share_type", 0x0);
							switch (shareType) {
							case 35782659:
							case 35782660:
							case 35782657:
								finish();
								break;
							default:
								Toast.makeText(ShareActivity.this,
										R.string.toast_share_success,
										Toast.LENGTH_SHORT).show();
								finish();
								break;
							}
						} else if (rCode == 32) {
							Toast.makeText(ShareActivity.this,
									R.string.toast_share_failed,
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		content = getIntent()
				.getStringExtra("share_content");
		contentInput.setText(content);

		auth(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		content = intent.getStringExtra("share_content");
		contentInput.setText(content);
		auth(intent);

		setTitle(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	private void auth(Intent intent) {
		// Stored so the send button later reads the share type of this same intent.
		currentIntent = intent;
		int shareType = intent.getIntExtra("share_type",
				0x0);
		shareAuthManager.shareAuth(shareType);
	}

	private void setTitle(Intent intent) {
		// Any type code not listed below keeps this generic title.
		String titleText = "分享";

		int shareType = intent.getIntExtra("share_type", 0x0);
		switch (shareType) {
		case 35782657:
			titleText = "分享到新浪微博";
			break;
		case 35782658:
			titleText = "分享到腾讯微博";
			break;
		case 35782659:
			titleText = "分享到微信好友";
			break;
		case 35782660:
			titleText = "分享到微信朋友圈";
			break;
		}

		((TextView) findViewById(R.id.top_title)).setText(titleText);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 2 is handled; a result code other than 2 shows a toast and closes the
		// screen.
		if (requestCode == 2) {
			if (resultCode == 2) {
				// 此处代表认证成功
				oAuth = (OAuthV2) data.getExtras().getSerializable("oauth");
				// 判断是否已经获取Authrization Code
				if (oAuth.getStatus() == 0) {
					Toast.makeText(ShareActivity.this, "登陆成功",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// 此处代表认证失败
				Toast.makeText(ShareActivity.this, "取消分享", Toast.LENGTH_SHORT)
						.show();
				finish();
			}
		}
	}
}
