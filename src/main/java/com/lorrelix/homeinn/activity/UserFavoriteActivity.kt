/*
 * Shows the user's favorite hotels, fetched page by page with the stored user token. Tapping a row
 * opens that hotel's room screen, and a swipe menu removes a favorite. onCreate wires up the list,
 * adapter, swipe menu and listeners. Every fetch goes through loadFestivalProgress, and its reply
 * lands in favoriteListCallback. The page counter and the favorites array are shared state:
 * load-more raises page, and the list callback either replaces favorites (page 0) or appends to
 * them. A successful delete resets page and fetches the first page again.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import com.an.xrecyclerview.swipemenu.SwipeMenu
import com.an.xrecyclerview.swipemenu.SwipeMenuCreator
import com.an.xrecyclerview.swipemenu.SwipeMenuItem
import com.an.xrecyclerview.view.XRecyclerView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.FavoriteAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Hotel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserFavoriteActivity : BaseActivity() {

    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    private lateinit var dataManager: DataManager
    private lateinit var userApi: UserAPIService

    private lateinit var toast: HomeInnToastDialog

    /**
     * Zero-based page index sent with each list request. Load-more raises it, resume and a
     * successful delete reset it to 0, and a failed later page lowers it again.
     */
    private var page = 0
    /**
     * All hotels loaded so far across pages. Page 0 replaces it, later pages append to it, and
     * each successful change is also written through dataManager.saveFavorites.
     */
    private var favorites: Array<Hotel> = emptyArray()

    private lateinit var adapter: FavoriteAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_favorite)
        dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)

        toast = HomeInnToastDialog(this)
        // Load-more stays off until a first-page reply holds more than eight hotels;
        // favoriteListCallback decides this on every reply.
        findViewById<XRecyclerView>(R.id.favorite_list)?.setPullLoadMoreEnable(false)
        findViewById<XRecyclerView>(R.id.favorite_list)?.setPullRefreshEnable(false) // 禁止下拉刷新
        findViewById<XRecyclerView>(R.id.favorite_list)?.layoutManager = LinearLayoutManager(this)
        findViewById<XRecyclerView>(R.id.favorite_list)?.setSwipeEnable(true) // 开启滑动删除
        // Row tap opens HotelRoomActivity, passing the tapped hotel's code and name as extras.
        adapter = FavoriteAdapter(this) { hotel: Hotel ->
            Analytics.onEvent("user_favorite_list")
            val intent = Intent(this, HotelRoomActivity::class.java)
            intent.putExtra("hotel_code", hotel.hotel_code)
            intent.putExtra("hotel_name", hotel.name)
            startActivity(intent)
        }
        findViewById<XRecyclerView>(R.id.favorite_list)?.adapter = adapter
        // The menu has a single item, so the click listener below treats index 0 as delete.
        findViewById<XRecyclerView>(R.id.favorite_list)?.setMenuCreator(object: SwipeMenuCreator {
            override fun create(menu: SwipeMenu) {
                val deleteItem: SwipeMenuItem = SwipeMenuItem(applicationContext)
                deleteItem.setBackground(R.color.white)
                deleteItem.setWidth(dp2px(this@UserFavoriteActivity, 90f))
                deleteItem.setTitle("取消收藏")
                deleteItem.setTitleColor(Color.BLACK)
                deleteItem.setTitleSize(12)
                deleteItem.setIcon(R.drawable.item_del_btn)
                menu.addMenuItem(deleteItem)
            }
        })
        findViewById<XRecyclerView>(R.id.favorite_list)?.setPullRefreshListener(object : XRecyclerView.OnPullRefreshListener {
            // Left empty because pull-to-refresh is disabled above; fresh data comes from onResume
            // instead.
            override fun onRefresh() {
            }

            override fun onLoadMore() {
                // Page is raised before the request so it carries the next index. If the request
                // fails, favoriteListCallback steps page back.
                page++
                loadData()
            }
        })
        findViewById<XRecyclerView>(R.id.favorite_list)?.setOnSwipedMenuItemClickListener(object : XRecyclerView.OnSwipeMenuItemClickListener {
            override fun onMenuItemClick(position: Int, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?, menu: SwipeMenu, index: Int) {
                when (index) {
                    0 -> {
                        // Skips the delete when the adapter has no hotel at the swiped position.
                        if (this@UserFavoriteActivity.adapter.getItem(position) == null) {
                            return
                        }
                        Analytics.onEvent("user_favorite_del")
                        showStatus(STATUS_PROGRESS)
                        // Sends the hotel code of the swiped row; the reply is handled by
                        // deleteCallback, which hides the progress indicator again.
                        userApi.postDelFavoriteHotel(dataManager.getUserToken(), this@UserFavoriteActivity.adapter.getItem(position)!!.hotel_code)
                                .enqueue(deleteCallback)
                    }
                }
            }
        })
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onDestroy() {
        // The toast dialog is dismissed before the activity is torn down, so it is not left
        // showing on a finishing activity.
        toast.dismiss()
        super.onDestroy()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        // Favorites are requested again on every resume, starting from the first page.
        page = 0
        loadFestivalProgress()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    /**
     * Reloads using whatever page currently holds, through the same path as onResume.
     */
    public override fun loadData() {
        loadFestivalProgress()
    }

    private fun loadFestivalProgress() {
        showStatus(STATUS_PROGRESS)
        // Progress is shown first; the asynchronous reply clears it in favoriteListCallback.
        userApi.getFavoriteHotels(dataManager.getUserToken(), page).enqueue(favoriteListCallback)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

    private val favoriteListCallback = object : Callback<ApiResponse<Array<Hotel>>> {
        override fun onFailure(call: Call<ApiResponse<Array<Hotel>>>, t: Throwable) {
            // A failed later page steps page back and redraws the hotels already held. Load-more
            // is re-enabled so the same page can be tried again.
            if (page > 0) {
                page--
                adapter.setData(favorites)
                findViewById<XRecyclerView>(R.id.favorite_list)?.setPullLoadMoreEnable(true)
            } else {
                showStatus(STATUS_ERROR_NETWORK)
                findViewById<XRecyclerView>(R.id.favorite_list)?.setPullLoadMoreEnable(false)
            }
        }

        override fun onResponse(call: Call<ApiResponse<Array<Hotel>>>?, response: Response<ApiResponse<Array<Hotel>>>?) {
            showStatus(STATUS_DONE)
            val body = response?.body()
            // Load-more is enabled only for a good reply with more than eight hotels. For example,
            // 9 hotels enables it and 8 or fewer disables it.
            findViewById<XRecyclerView>(R.id.favorite_list)?.setPullLoadMoreEnable(response?.isSuccessful == true && body != null && body.result_code == 0 && body.data != null && body.data!!.size > 8)
            findViewById<XRecyclerView>(R.id.favorite_list)?.loadMoreComplete()
            findViewById<XRecyclerView>(R.id.favorite_list)?.refreshComplete()
            // First page: the held list is cleared before the reply is applied, so stale hotels
            // never mix with fresh ones.
            if (page <= 0) {
                favorites = emptyArray()
                if (response?.isSuccessful == true) {
                    if (body != null && body.result_code == 0 && body.data != null) {
                        favorites = favorites.plus(body.data!!)
                        // Saved even when empty, so the stored favorites match the server after
                        // the last item is removed.
                        dataManager.saveFavorites(favorites)
                        // An empty list shows the no-data status, using the server's message if
                        // present. The return skips the setData below.
                        if (body.data!!.isEmpty()) {
                            adapter.setData(null)
                            showStatus(STATUS_ERROR_NODATA,
                                    R.drawable.no_data_icon,
                                    body.result ?: getString(R.string.label_no_favorite))
                            return
                        }
                        adapter.setData(favorites)
                    } else {
                        adapter.setData(null)
                        // An error result code also saves the now-empty array, clearing any
                        // previously stored favorites.
                        dataManager.saveFavorites(favorites)
                        showStatus(STATUS_ERROR_SERVER, R.drawable.no_data_icon, "暂无收藏酒店", 8)
                    }
                } else {
                    showStatus(STATUS_ERROR_NETWORK)
                    adapter.setData(null)
                }
            } else if (response?.isSuccessful == true) {
                if (body != null && body.result_code == 0 && body.data != null) {
                    favorites = favorites.plus(body.data!!)
                    adapter.setData(favorites)
                    dataManager.saveFavorites(favorites)
                }
            }
        }
    }

    private val deleteCallback = object : Callback<ApiResponse<Any>> {
        // A failed delete request only hides progress and shows a no-response message; the list is
        // left as it was.
        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            showStatus(STATUS_DONE)
            toast.show(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            showStatus(STATUS_DONE)
            if (response?.isSuccessful == true) {
                val body = response.body()
                if (body?.result_code == 0) {
                    // The block given to the toast empties the list, resets page to 0 and fetches
                    // the first page again.
                    toast.show(R.string.warning_favorite_del_success) {
                        adapter.setData(null)
                        page = 0
                        loadFestivalProgress()
                    }
                } else {
                    toast.show(R.string.warning_favorite_del_failed)
                }
            } else {
                toast.show(R.string.label_api_no_response)
            }
        }
    }
}
