/*
 * Shows the balance twice per visit: first from the stored user in onCreate, then from the server
 * answer in userCallback, which also writes the merged user back through DataManager. balance
 * holds the last shown value as text, and the top-up screen receives it.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.UserInfo
import com.lorrelix.homeinn.util.Utils
import kotlinx.android.synthetic.main.activity_user_wallet.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The wallet: the stored-value balance, top-up (WalletAddActivity, handed the balance as "price")
 * and the transaction records (UserWalletDetailActivity). The balance is shown from the stored
 * user at once and refreshed from getUserInfo on every resume, so a top-up shows on return.
 */
class UserWalletActivity : BaseActivity() {
    private lateinit var userApi: UserAPIService
    private lateinit var dataManager: DataManager
    private lateinit var toast: HomeInnToastDialog
    /**
     * Text of the last shown balance; it is "0" until showBalance first runs.
     */
    private var balance = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_wallet)
        changeTitle("我的钱包")
        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        toast = HomeInnToastDialog(this)
        // The stored value is shown first, so the screen is not blank while the request runs.
        showBalance(dataManager.getUserInfo())
        wallet_add_item.setOnClickListener {
            // Reads balance at click time, so the top-up screen gets the latest value shown.
            startActivity(Intent(this, WalletAddActivity::class.java).putExtra("price", balance))
        }
        wallet_balance_item.setOnClickListener {
            startActivity(Intent(this, UserWalletDetailActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, the first one included; onCreate makes no separate request.
        userApi.getUserInfo(dataManager.getAuthToken()).enqueue(userCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
    }

    private fun showBalance(user: UserInfo?) {
        // A null user or balance shows 0.0; e.g. 12.5 gives "12.5" and 100 gives "100.0", through
        // Double's toString.
        balance = (user?.balance ?: 0.0).toString()
        wallet_balance_text.text = getString(R.string.price_format, balance)
    }

    private val userCallback = object : Callback<ApiResponse<UserInfo>> {
        override fun onResponse(call: Call<ApiResponse<UserInfo>>, response: Response<ApiResponse<UserInfo>>) {
            val body = response.body()
            val user = body?.data
            if (!response.isSuccessful || body?.result_code != 0 || user == null) {
                // On failure the stored balance stays on screen, and only a message is shown.
                toast.show(body?.result ?: getString(R.string.label_api_no_response))
                return
            }
            // Saved before it is displayed, so other screens read the same refreshed user.
            val merged = Utils.mergeUserInfo(dataManager.getUserInfo(), user, 0)
            dataManager.saveUserInfo(merged)
            showBalance(merged)
        }

        override fun onFailure(call: Call<ApiResponse<UserInfo>>, t: Throwable) {
            toast.show(R.string.label_api_no_response)
        }
    }
}
