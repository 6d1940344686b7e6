/*
 * Final registration step: reads the user name and auth token passed in the intent, shows the name
 * above a code input, and wires the back and done buttons to listener objects that are given this
 * activity. The API service and the progress and toast dialogs are created in onCreate, while
 * callback is made as soon as the activity is constructed.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog

class RegisterCompleteActivity : BaseActivity() {

    /**
     * Null when the starting intent has no auth_token extra.
     */
    var authToken: String? = null
    private var userName: String? = null
    private var verifyCode: String? = null
    private val callback: RegisterCallback = RegisterCallback(this)
    /**
     * Set in onCreate; reading these lateinit fields before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userApi: UserAPIService
    lateinit var progressDialog: HomeInnProgressDialog
    lateinit var toast: HomeInnToastDialog
    lateinit var userCode: EditText
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userName = intent.getStringExtra("user_name")
        authToken = intent.getStringExtra("auth_token")

        setContentView(R.layout.activity_complete_user)
        userApi = ApiFactory.create(UserAPIService::class.java)
        progressDialog = HomeInnProgressDialog(this)
        toast = HomeInnToastDialog(this)
        (findViewById(R.id.complete_user_name) as TextView).text = userName
        userCode = findViewById(R.id.complete_user_code_input) as EditText

        val backBtn = findViewById(R.id.back_btn) as ImageButton
        backBtn.setOnClickListener(RegisterBackListener(this))

        val doneBtn = findViewById(R.id.complete_done_btn) as Button
        doneBtn.setOnClickListener(RegisterDoneListener(this));
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

}
