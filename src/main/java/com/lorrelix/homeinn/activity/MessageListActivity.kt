/*
 * Loads one category's messages with getMessageListByType, using the user token and the
 * message_type extra. The messages are kept in messages and shown through an inline adapter of
 * RowHolder rows. A row's delete action calls deleteMessagee; on success, loadData fetches the
 * whole list again instead of removing the row. Both callbacks drive the BaseActivity status view:
 * progress while a request runs, then done, no-data or network error.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.RowHolder
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.MessageListData
import kotlinx.android.synthetic.main.activity_message_list.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The messages of one category ("message_type" from MessageActivity). A tap opens the message in
 * MessageDetailActivity; each row can be deleted, after which the list is loaded again.
 */
class MessageListActivity : BaseActivity() {
    private lateinit var userApi: UserAPIService
    private lateinit var dataManager: DataManager
    private lateinit var toast: HomeInnToastDialog
    /**
     * Empty when the extra is missing, and sent as it is to both the list and delete requests.
     */
    private var type = ""
    /**
     * Replaced whole on each successful load. The adapter reads it directly, so
     * notifyDataSetChanged must follow every replacement.
     */
    private var messages = arrayOf<MessageListData.Message2>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type = intent.getStringExtra("message_type") ?: ""
        setContentView(R.layout.activity_message_list)
        changeTitle("消息")
        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        toast = HomeInnToastDialog(this)
        message_list.layoutManager = LinearLayoutManager(this)
        // adapter is a property declared further down. It is already set here because property
        // initializers run during construction, before onCreate.
        message_list.adapter = adapter
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing the toast dialog keeps it from outliving the activity's window.
        toast.dismiss()
    }

    override fun loadData() {
        showStatus(STATUS_PROGRESS)
        userApi.getMessageListByType(dataManager.getUserToken(), type, 0).enqueue(listCallback)
    }

    private val adapter = object : RecyclerView.Adapter<RowHolder>() {
        override fun getItemCount() = messages.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)
        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            val message = messages[position]
            // The extras carry the message texts themselves, so MessageDetailActivity gets
            // everything it shows from the intent.
            holder.bind(message.title, message.content, message.created_at).onClick {
                startActivity(Intent(this@MessageListActivity, MessageDetailActivity::class.java)
                        .putExtra("message_title", message.title)
                        .putExtra("message_body", message.content)
                        .putExtra("message_date", message.created_at))
            }
            // The delete request is keyed by the message's id and the current type, and progress
            // shows until deleteCallback answers.
            holder.action("删除") {
                showStatus(STATUS_PROGRESS)
                userApi.deleteMessagee(dataManager.getUserToken(), message.id, type).enqueue(deleteCallback)
            }
        }
    }

    private val listCallback = object : Callback<ApiResponse<Array<MessageListData.Message2>>> {
        override fun onResponse(call: Call<ApiResponse<Array<MessageListData.Message2>>>, response: Response<ApiResponse<Array<MessageListData.Message2>>>) {
            showStatus(STATUS_DONE)
            val body = response.body()
            // A failed or non-zero answer keeps the previous messages and shows the server's text,
            // or the no-response string.
            if (!response.isSuccessful || body == null || body.result_code != 0) {
                toast.show(body?.result ?: getString(R.string.label_api_no_response))
                return
            }
            messages = body.data ?: arrayOf()
            adapter.notifyDataSetChanged()
            // STATUS_DONE was set first, so a non-empty list stays visible and an empty one
            // switches to the no-data view.
            if (messages.isEmpty()) showStatus(STATUS_ERROR_NODATA, R.drawable.no_data_icon, "暂无消息")
        }

        override fun onFailure(call: Call<ApiResponse<Array<MessageListData.Message2>>>, t: Throwable) {
            // A network failure switches to the network-error status and leaves the old rows in
            // messages.
            showStatus(STATUS_ERROR_NETWORK)
        }
    }

    private val deleteCallback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
            val body = response.body()
            if (response.isSuccessful && body?.result_code == 0) {
                // Success reloads from the server, and loadData shows the progress status again.
                loadData()
            } else {
                // On a failed delete the progress status is cleared, so the unchanged list can be
                // used again.
                showStatus(STATUS_DONE)
                toast.show(body?.result ?: getString(R.string.label_api_no_response))
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            showStatus(STATUS_DONE)
            toast.show(R.string.label_api_no_response)
        }
    }
}
