/*
 * Shows one message's title, date and body in three text views, reading them from one of two sets
 * of intent extras.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle

import com.lorrelix.homeinn.R

import kotlinx.android.synthetic.main.activity_message_detail.*

class MessageDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_detail)
        changeTitle("消息详情")
        val message: String?
        val title: String?
        val date : String?
        if (intent!!.hasExtra("from_router")&&intent.getBooleanExtra("from_router",false)){
            message = intent.getStringExtra("message")
            title = intent.getStringExtra("title")
            date = ""
        } else {
            message = intent.getStringExtra("message_body")
            title = intent.getStringExtra("message_title")
            date = intent.getStringExtra("message_date")
        }
        if (message.isNullOrBlank()){
            finish()
        }
        message_title.text = title
        message_date.text = date
        message_body.text = message
    }
}
