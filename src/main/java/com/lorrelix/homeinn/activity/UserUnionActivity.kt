/*
 * Lists the user's linked bank cards, lets a card be unbound by swiping its row, and opens
 * UnionVerifyActivity to add one. Every resume calls loadData, which fetches the cards;
 * unionInfoCallback passes the response to handleUnionInfoResponse, which fills the adapter or
 * shows an empty or error status. A swipe-menu click sends an encrypted unbind request to
 * unbindCallback. On success, that callback fetches the cards again the same way loadData does.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.an.xrecyclerview.swipemenu.a_2
import com.an.xrecyclerview.swipemenu.c
import com.an.xrecyclerview.swipemenu.d
import com.an.xrecyclerview.view.XRecyclerView
import com.google.gson.Gson
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.adapter.UnionCardAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.UnionCardInfo
import com.lorrelix.homeinn.util.Utils
import kotlinx.android.synthetic.main.activity_user_union.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserUnionActivity : BaseActivity() {

    /**
     * Only onResume reads this. loadData hides the add button again straight after, until a
     * card-info response or failure shows it.
     */
    private var hideAddButton = false

    private lateinit var adapter: UnionCardAdapter

    private lateinit var userApi: UserAPIService

    private lateinit var dataManager: DataManager

    private lateinit var toast: HomeInnToastDialog

    private lateinit var parser: Gson

    /**
     * Holds the last non-empty card array the server returned.
     */
    private var infos: Array<UnionCardInfo>? = null

    /**
     * Cleared whenever a fetch starts or a response lacks cards. It is set only once a non-empty
     * list is shown.
     */
    private var menuEnable = false
    /**
     * dataManager must exist before ApiFactory.create, which takes it. Pull refresh and load-more
     * are off, so cards are fetched only through loadData.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this::class.java.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_union)

        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)

        adapter = UnionCardAdapter(this)
        toast = HomeInnToastDialog(this)

        parser = Gson()

        union_list.setPullLoadMoreEnable(false)
        union_list.setPullRefreshEnable(false)
        union_list.setSwipeEnable(true)
        union_list.setLayoutManager(LinearLayoutManager(this))
        union_list.adapter = adapter
        // One menu item is added per call, with its size given as 90 converted by dp2px.
        union_list.setMenuCreator(object : c {
            override fun a(menu: a_2) {
                //设置删除菜单
                val menuItem = d(applicationContext)
                menuItem.d(R.color.white)
                menuItem.e(dp2px(this@UserUnionActivity, 90f))
                menuItem.c(R.drawable.item_del_btn)
                menu.a(menuItem)
            }
        })
        union_list.setOnSwipedMenuItemClickListener(object : XRecyclerView.c {
            // The position picks the adapter item. If there is no item or no bank number, acc_no
            // falls back to an empty value rather than failing.
            override fun a(position: Int, recyclerAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, menu: a_2?, direction: Int) {
                Analytics.logEvent("asset_wallet_bankcard_del")
                val info = adapter.getItem(position)
                val json = HashMap<String,String>()
                json["acc_no"] = info?.bankNo ?: ""

                // A map with only acc_no is turned into JSON such as {"acc_no":"…"}, then
                // encrypted with Utils.encrypt. The result is posted with the user id.
                val jsonString = parser.toJson(json)
                val pojo = Utils.encrypt(jsonString)
                // The progress status stays up until unbindCallback replaces it.
                showStatus(STATUS_PROGRESS)
                userApi.postUnBind(dataManager.userId(), pojo).enqueue(unbindCallback)
            }
        })

        union_add_btn.setOnClickListener {
            Analytics.logEvent("asset_wallet_bankcard_add")
            startActivity(Intent(this, UnionVerifyActivity::class.java))
        }

    }


    /**
     * This is a property, so it is built when the activity is constructed. That makes it ready
     * before the swipe listener set in onCreate can fire.
     */
    private val unbindCallback = object : Callback<ApiResponse<String>> {
        override fun onResponse(call: Call<ApiResponse<String>>, response: Response<ApiResponse<String>>) {
            if (response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    showStatus(STATUS_DONE)
                    // On a zero result_code the server message is shown. The block given to
                    // toast.show hides the list and button and fetches the cards again.
                    toast.show(response.body()?.result) {
                        showStatus(STATUS_PROGRESS)
                        union_list.visibility = View.GONE
                        union_add_btn.visibility = View.GONE
                        menuEnable = false
                        userApi.getUnionInfo(dataManager.userId()).enqueue(unionInfoCallback)
                    }
                } else {
                    // A non-zero result_code or an unsuccessful HTTP response leaves the list as
                    // it was and only shows a message.
                    showStatus(STATUS_DONE)
                    toast.show(response.body()?.result)
                }
            } else {
                showStatus(STATUS_DONE)
                toast.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<String>>, t: Throwable) {
            showStatus(STATUS_DONE)
            toast.show(R.string.label_api_no_response)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Because the cards are reloaded on every resume, a card added in UnionVerifyActivity appears
     * when the user returns.
     */
    override fun onResume() {
        super.onResume()
        invalidateOptionsMenu()
        union_add_btn.visibility = if (hideAddButton) View.GONE else View.VISIBLE
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
    }

    /**
     * The list and add button stay hidden while the request runs. unionInfoCallback decides what
     * is shown next.
     */
    override fun loadData() {
        showStatus(STATUS_PROGRESS)
        union_list.visibility = View.GONE
        union_add_btn.visibility = View.GONE
        menuEnable = false
        userApi.getUnionInfo(dataManager.userId()).enqueue(unionInfoCallback)
    }

    /**
     * The add button is shown after every response, whatever handleUnionInfoResponse did with the
     * list.
     */
    private val unionInfoCallback = object : Callback<ApiResponse<Array<UnionCardInfo>>> {
        override fun onResponse(call: Call<ApiResponse<Array<UnionCardInfo>>>, response: Response<ApiResponse<Array<UnionCardInfo>>>) {
            showStatus(STATUS_DONE)
            union_list.visibility = View.GONE
            menuEnable = false
            handleUnionInfoResponse(response)
            union_add_btn.visibility = View.VISIBLE
        }

        // A transport failure empties the adapter and shows the network error status.
        override fun onFailure(call: Call<ApiResponse<Array<UnionCardInfo>>>, t: Throwable) {
            union_list.visibility = View.GONE
            menuEnable = false
            union_add_btn.visibility = View.VISIBLE
            showStatus(STATUS_ERROR_NETWORK)
            adapter.setData(null)
        }
    }

    /**
     * Handles four cases. A zero result_code with two cards shows the list and hands both cards to
     * the adapter. A zero code with a null or empty array shows the server text, or
     * union_no_card_text when that text is empty. A non-zero code clears the adapter and shows the
     * server text. An unsuccessful HTTP status clears the adapter and shows the network error.
     */
    private fun handleUnionInfoResponse(response: Response<ApiResponse<Array<UnionCardInfo>>>) {
        if (response.isSuccessful) {
            if (response.body()?.result_code == 0) {
                if (response.body()?.data != null && response.body()?.data!!.isNotEmpty()) {
                    infos = response.body()?.data!!
                    union_list.visibility = View.VISIBLE
                    menuEnable = true
                    adapter.setData(response.body()!!.data)
                } else {
                    val result =if (!response.body()?.result.isNullOrEmpty()) response.body()?.result else getString(
                            R.string.union_no_card_text)
                    showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, result, 8)
                }
            } else {
                adapter.setData(null)
                showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, response.body()?.result, 0)
            }
        } else {
            adapter.setData(null)
            showStatus(STATUS_ERROR_NETWORK)
        }
    }
}
