/*
 * Shows the signed-in user's phone number in masked form, with a button that starts
 * PhoneVerifyActivity for a result. If that flow returns RESULT_OK, this screen returns RESULT_OK
 * to its own caller and closes.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.util.Utils

class PhoneDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_phone_detail)

        val dataManager = DataManager(this)

        val userInfo = dataManager.getUserInfo()

        val phoneText = findViewById<TextView>(R.id.phone_text)

        // A missing user record or phone number falls back to an empty string, so the masking call
        // always receives a non-null value.
        phoneText.text = Utils.maskPhone(3, 8, userInfo?.phone ?: "")

        val changeBtn = findViewById<TextView>(R.id.change_btn)

        changeBtn.setOnClickListener {
            startActivityForResult(Intent(this, PhoneVerifyActivity::class.java), 231)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 231 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

}
