/*
 * Lists the signed-in user's message categories and, after a login started from this screen, may
 * offer a ticket in a dialog. onResume chooses between showing the login prompt and calling
 * loadData, whose callback either fills the adapter or shows an empty status. The login button
 * starts LoginActivity with request code 3002. A matching OK result whose extras ask for it
 * triggers the ticket request. ticketCallback then builds the dialog, and the dialog's second
 * button posts the claim, whose reply sendTicketCallback shows as a toast.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.MessageAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.TicketDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.MessageListData

import kotlinx.android.synthetic.main.activity_message_index.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessageActivity : BaseActivity() {
    private lateinit var userApi: UserAPIService
    private lateinit var dataManager: DataManager
    private lateinit var ticketDialog: TicketDialog
    private lateinit var adapter: MessageAdapter
    private lateinit var toast: HomeInnToastDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_index)
        dataManager = DataManager(this)
        // The API factory takes dataManager, so dataManager has to be created on the line above
        // first.
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        ticketDialog = TicketDialog(this)
        toast = HomeInnToastDialog(this)
        val layoutManager = LinearLayoutManager(this)
        message_list.layoutManager = layoutManager
        // Pull-to-refresh, load-more and swipe are all turned off, so the list is refreshed only
        // through onResume.
        message_list.setPullLoadMoreEnable(false)
        message_list.setPullRefreshEnable(false)
        message_list.setSwipeEnable(false)
        adapter = MessageAdapter(this){
            // Tapping an item opens MessageListActivity, passing that item's type as the
            // "message_type" extra.
            startActivity(Intent(this, MessageListActivity::class.java).putExtra("message_type", it.type))
        }
        message_list.adapter = adapter
        login_btn.setOnClickListener {
            val intent = Intent(this@MessageActivity, LoginActivity::class.java)
            intent.putExtra("back_type", true)
            // The request code must equal the one checked in onActivityResult, or the ticket step
            // never runs.
            startActivityForResult(intent, 3002)
        }
    }

    override fun onResume() {
        super.onResume()
        // With no stored token, the login layout is shown and no request is sent. Returning from
        // LoginActivity runs onResume again, which loads the list once a token exists.
        if (dataManager.getUserToken().isEmpty()) {
            login_layout.visibility = View.VISIBLE
        } else {
            login_layout.visibility = View.GONE
            loadData()
        }
    }


    private val messagesCallback = object : Callback<ApiResponse<MessageListData>> {
        override fun onResponse(call: Call<ApiResponse<MessageListData>>?, response: Response<ApiResponse<MessageListData>>?) {
            // Progress is cleared before the response is inspected, so every response ends the
            // loading state.
            showStatus(STATUS_DONE)
            if (response != null) {
                if (response.isSuccessful) {
                    // A null body, data or messages list leaves the adapter as it was.
                    response.body()?.data?.messages?.let {
                        if (it.isNotEmpty()) {
                            adapter.setMessages(it)
                        } else {
                            showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, "暂无消息")
                        }

                    }
                }
            }

        }

        override fun onFailure(call: Call<ApiResponse<MessageListData>>?, t: Throwable?) {
            showStatus(STATUS_ERROR_NETWORK)
        }
    }

    private fun loadFestivalProgress() {
        userApi.getSendTicket(dataManager.getUserToken()).enqueue(ticketCallback)
    }

    override fun loadData() {
        showStatus(STATUS_PROGRESS)
        userApi.getMessageStatus(dataManager.getUserToken()).enqueue(messagesCallback)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 3002 && resultCode == Activity.RESULT_OK) {
            data?.let {
                // A missing extra reads as false, so the ticket request is made only when
                // LoginActivity sets it to true.
                if (it.getBooleanExtra("is_show_dialog",false))
                loadFestivalProgress()
            }
        }
    }


    private val ticketCallback = object : Callback<ApiResponse<ApiResponse.SendTicket>>{
        override fun onResponse(call: Call<ApiResponse<ApiResponse.SendTicket>>, response: Response<ApiResponse<ApiResponse.SendTicket>>) {
            if (response.isSuccessful){
                // If either the image or text_left is null or empty, no dialog is shown.
                if(response.body()?.data?.image.isNullOrEmpty()||response.body()?.data?.text_left.isNullOrEmpty()){
                    return
                }
                // Touching outside does not close the dialog. The second button sends the claim
                // and dismisses the dialog at once, without waiting for the reply.
                ticketDialog.cancelOutside(false)
                        .setActivityTicket(response.body()?.data)
                        .setSecondButton(View.OnClickListener { userApi.postSendTicket(dataManager.getUserToken()).enqueue(sendTicketCallback);ticketDialog.dismiss() }).show()
            }
        }

        // A failed ticket lookup is dropped silently, with no dialog and no message.
        override fun onFailure(call: Call<ApiResponse<ApiResponse.SendTicket>>, t: Throwable) {

        }

    }

    private val sendTicketCallback = object : Callback<ApiResponse<Any>>{
        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {

        }

        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
            // The server's result text is shown, or the fallback text when the body or its result
            // is null, which also covers unsuccessful responses.
            toast.show(response.body()?.result ?: "领取出错")
        }

    }


}
