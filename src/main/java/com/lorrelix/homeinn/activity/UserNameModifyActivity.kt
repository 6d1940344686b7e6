/*
 * Lets the user edit their name. The screen prefills the old name from an intent extra, checks the
 * length locally, then sends the new name to the server with the stored token. A progress status
 * covers the request and is cleared in both callbacks. On result_code 0 the returned name is
 * written into the cached user info, and the screen closes once the toast is acknowledged.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.support.v4.text.HtmlCompat
import android.text.method.LinkMovementMethod
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import kotlinx.android.synthetic.main.activity_user_name_modify.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserNameModifyActivity : BaseActivity() {
    private lateinit var toast: HomeInnToastDialog
    /**
     * Supplies the token and cached user info, and is also handed to ApiFactory when the service
     * is built.
     */
    private lateinit var dataManager: DataManager
    private lateinit var userApi: UserAPIService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_name_modify)
        toast = HomeInnToastDialog(this)
        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)

        changeTitle("修改姓名")
        // The tips are rendered from HTML. Setting LinkMovementMethod on the next line makes the
        // tel: link tappable.
        txt_user_name_modify_tips.text = HtmlCompat.fromHtml("<p>1.姓名仅可修改一次，请谨慎修改；</p>" +
                "<p>2.无法修改姓名或其他疑问请联系客服" +
                "<font color='red'>" +
                "<a href='tel:4000-123-456'>4000-123-456</a></font>" +
                "</p>", HtmlCompat.FROM_HTML_MODE_COMPACT)
        txt_user_name_modify_tips.movementMethod = LinkMovementMethod.getInstance()

        // A missing extra becomes an empty string. The selection is only set for a non-empty name,
        // so the whole old name is selected and typing replaces it.
        val oldName = intent.getStringExtra("old_name") ?: ""
        txt_new_user_name.setText(oldName, TextView.BufferType.NORMAL)
        if (oldName.isNotEmpty()) txt_new_user_name.setSelection(0, oldName.length)

        save_name_btn.setOnClickListener {
            val name = txt_new_user_name.text.toString()
            val length = name.length
            // Only the character count is checked here: 1 or 21 characters are rejected, while 2
            // through 20 go to the server.
            if (length < 2 || length > 20) {
                toast.show("只能为中文,长度在2~20个中文字符")
            } else {
                changeName(name)
            }
        }

        toast = HomeInnToastDialog(this)
    }

    private fun changeName(name: String) {
        showStatus(STATUS_PROGRESS)
        userApi.changeName(dataManager.token, name).enqueue(object : Callback<ApiResponse<ApiResponse.NameChangeResult>> {
            override fun onFailure(call: Call<ApiResponse<ApiResponse.NameChangeResult>>, t: Throwable) {
                // A network failure only clears the progress status and prints the stack trace.
                showStatus(STATUS_DONE)
                t.printStackTrace()
            }

            override fun onResponse(call: Call<ApiResponse<ApiResponse.NameChangeResult>>, response: Response<ApiResponse<ApiResponse.NameChangeResult>>) {
                showStatus(STATUS_DONE)
                // Non-2xx responses and a null body end here with only the progress status
                // cleared.
                if (response.isSuccessful) {
                    response.body()?.let {
                        // Result_code 0 means success; any other code shows the server's result
                        // text without closing.
                        if (it.result_code == 0) {
                            val user = dataManager.userInfo
                            // The cached user is updated and saved only when the server returns
                            // new_name.
                            it.data?.new_name?.let {
                                user?.name = it
                                dataManager.saveUserInfo(user)
                            }
                            // Finish runs from the toast's callback, so the message is seen before
                            // the screen closes.
                            toast.show(it.result){
                                finish()
                            }
                        } else toast.show(it.result)
                    }
                }
            }
        })


    }
}
