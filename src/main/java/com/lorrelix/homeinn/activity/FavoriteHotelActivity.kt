/*
 * Lists the signed-in user's favourite hotels. onCreate chooses between a festival animation and a
 * normal progress bar, sets up the list with its adapter and listeners, and then calls
 * loadFavorites. loadFavorites shows the progress layout, hides the no-data layout and enqueues
 * getFavoriteHotels with the stored user token. The result reaches loadCallback, and the retry
 * button's listener is given the activity, as are the callback and the other listeners.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.view.View

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.FavoriteHotelAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.util.CardUtils
import com.lorrelix.homeinn.util.PreferenceManager
import com.lorrelix.homeinn.view.maxwin.view.XListView

import kotlinx.android.synthetic.main.activity_favorite_hotel.*

class FavoriteHotelActivity : BaseActivity() {
    lateinit var userApi: UserAPIService
    //对话框
    lateinit var toast: HomeInnToastDialog

    private lateinit var listView: XListView
    lateinit var adapter: FavoriteHotelAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_favorite_hotel)

        userApi = ApiFactory.create(UserAPIService::class.java)
        toast = HomeInnToastDialog(this)

        val progressBar = normal_progress
        val gifView = festival_progress
        // Only one indicator is visible: the animation when isFestival is true, the plain bar
        // otherwise.
        if (CardUtils.isFestival()) {
            progressBar.setVisibility(View.GONE)
            gifView.setVisibility(View.VISIBLE)
            gifView.setOneShot(false)
            gifView.setMovieResource(R.drawable.festival_progress)
        } else {
            progressBar.setVisibility(View.VISIBLE)
            gifView.setVisibility(View.GONE)
        }

        back_btn.setOnClickListener(FavoriteBackClickListener(this))

        listView = favorite_list
        // With pull refresh and pull load off, the list starts no loads itself; data comes through
        // loadFavorites.
        listView.setPullLoadEnable(false)
        listView.setPullRefreshEnable(false)

        adapter = FavoriteHotelAdapter(this)
        // The adapter's listener is set before the adapter is attached to the list.
        adapter.listener = FavoriteAdapterListener(this)
        listView.setAdapter(adapter)
        listView.setOnItemClickListener(FavoriteItemClickListener(this))

        retry_btn.setOnClickListener(FavoriteRetryClickListener(this))

        // Called last, after the list and adapter are assigned, which loadCallback may need when
        // it runs.
        loadFavorites()
    }

    override fun onDestroy() {
        // The toast is closed before super.onDestroy tears the window down.
        toast.dismiss()
        super.onDestroy()
    }

    // Created at construction, so it is ready when onCreate calls loadFavorites.
    private val loadCallback: FavoriteLoadCallback = FavoriteLoadCallback(this)

    val clickListener: FavoriteItemListener = FavoriteItemListener(this)

    fun loadFavorites() {
        progress_layout.setVisibility(View.VISIBLE)
        no_data_layout.setVisibility(View.GONE)
        val userToken = PreferenceManager.getUserToken()
        // The call is queued rather than run here, so this method returns while the progress
        // layout is still showing.
        userApi.getFavoriteHotels(userToken, 0).enqueue(loadCallback)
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
