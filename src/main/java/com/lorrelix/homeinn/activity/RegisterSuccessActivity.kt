/*
 * Displays the card code after registration and offers two follow-ups: going on to order and
 * completing the user's details. onCreate reads the "from", "auth_token" and "card_code" extras
 * and wires the order button. onResume switches the complete-info row on userInfoCompleted, a flag
 * that only onActivityResult sets. A back press shows the progress dialog and enqueues a user-info
 * request with authToken to userInfoCallback.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog

/**
 * 开卡成功
 */
class RegisterSuccessActivity : BaseActivity() {

    lateinit var toast: HomeInnToastDialog
    lateinit var progressDialog: HomeInnProgressDialog
    /**
     * Only onActivityResult sets this. Android delivers that result before onResume, so the row is
     * switched as soon as this screen is shown again.
     */
    private var userInfoCompleted = false
    private lateinit var userApi: UserAPIService
    var from = ""
    /**
     * This token comes from the "auth_token" extra and is sent with every user-info request made
     * on back press.
     */
    var authToken = ""
    /**
     * One instance holds this activity and is reused for each request enqueued in onBackPressed.
     */
    private val userInfoCallback = UserInfoCallback(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_regist_success)
        userApi = ApiFactory.create(UserAPIService::class.java)
        progressDialog = HomeInnProgressDialog(this)
        toast = HomeInnToastDialog(this)
        from = intent.getStringExtra("from")
        authToken = intent.getStringExtra("auth_token")

        val cardCode = intent.getStringExtra("card_code")
        val codeTextView = findViewById<TextView>(R.id.user_card_id)
        // The card code fills the single argument of the format resource.
        codeTextView.text = getString(R.string.user_card_format, cardCode)
        findViewById<Button>(R.id.success_goto_order).setOnClickListener(GotoOrderClickListener(this))

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The flag is set only when request 111 returns RESULT_OK. Any other request or result
        // leaves it as it was, so cancelling keeps the prompt showing.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            userInfoCompleted = true
        }
    }

    override fun onBackPressed() {
        // super is not called, so the press does not close the activity by itself. The dialog
        // shows while the request runs through userInfoCallback.
        progressDialog.show()
        userApi.getUserInfo(authToken).enqueue(userInfoCallback)
    }

    override fun onResume() {
        super.onResume()
        // Not completed: show the prompt text and tag, and make the row clickable. Completed: swap
        // the text, hide the tag with INVISIBLE so its space is kept, and clear the listener so
        // the row no longer responds.
        if (!userInfoCompleted) {
            val completeTextView = findViewById<TextView>(R.id.complete_text)
            completeTextView.setText(R.string.label_finish_user_info)
            findViewById<ImageView>(R.id.complete_tag).setVisibility(View.VISIBLE)
            findViewById<FrameLayout>(R.id.complete_user_info_layout).setOnClickListener(CompleteInfoClickListener(this))
        } else {
            val completeTextView = findViewById<TextView>(R.id.complete_text)
            completeTextView.setText(R.string.label_finished_user_info)
            findViewById<ImageView>(R.id.complete_tag).setVisibility(View.INVISIBLE)
            findViewById<FrameLayout>(R.id.complete_user_info_layout).setOnClickListener(null)
        }

        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both dialogs are dismissed here so they do not outlive the activity's window.
        toast.dismiss()
        progressDialog.dismiss()
    }
}
