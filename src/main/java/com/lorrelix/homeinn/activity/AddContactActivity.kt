/*
 * Runs a screen for entering a contact's name and phone number. onCreate builds the user API
 * service, the toast and progress dialogs and the click listeners, handing the activity itself to
 * each listener. When a picked contact comes back with request code 114 and an OK result,
 * onActivityResult copies its name and phone extras into the two inputs. onDestroy closes both
 * dialogs, and the Umeng calls in onResume and onPause report the session.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog

import kotlinx.android.synthetic.main.activity_add_contact.*

class AddContactActivity : BaseActivity() {
    // Lateinit: it is assigned only in onCreate, so reading it earlier throws
    // UninitializedPropertyAccessException.
    lateinit var userApi: UserAPIService

    lateinit var toast: HomeInnToastDialog
    lateinit var progressDialog: HomeInnProgressDialog

    lateinit var nameInput: EditText
    lateinit var phoneInput: EditText

    override fun onDestroy() {
        super.onDestroy()
        // Both dialogs are always assigned in onCreate, which has no early return, so dismissing
        // them here cannot hit an unset lateinit.
        toast.dismiss()
        progressDialog.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_contact)

        userApi = ApiFactory.create(UserAPIService::class.java)
        toast = HomeInnToastDialog(this)
        progressDialog = HomeInnProgressDialog(this)

        // Keeping the inputs in fields lets onActivityResult fill them without looking the views
        // up again.
        nameInput = contact_name_input
        phoneInput = contact_tel_input

        back_btn.setOnClickListener(BackClickListener(this))
        sel_contact_btn.setOnClickListener(SelectContactClickListener(this))
        contact_add_btn.setOnClickListener(AddContactClickListener(this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // result of picking a contact: fills in its name and phone number
        if (requestCode == 114 && resultCode == Activity.RESULT_OK && data != null) {
            // A missing extra gives null, and EditText shows null as empty text.
            nameInput.setText(data.getStringExtra("name"))
            phoneInput.setText(data.getStringExtra("phone"))
        }
    }

    // Built when the activity is constructed, before onCreate, so the callback holds the activity
    // before its lateinit fields are set.
    val listener: AddContactCallback = AddContactCallback(this)

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
