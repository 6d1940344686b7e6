/*
 * Shows a hotel's details taken from the launching intent and, when opened with type 0, pages
 * through that hotel's comments from the hotel API. onCreate checks the HotelInfo extra and then
 * builds the adapter, the share dialog and the list. The adapter's reload hook and the list's pull
 * listener reset or advance page and then call loadFestivalProgress. One shared
 * HotelCommentCallback appends each returned page to comments and pushes the whole list to the
 * adapter. The loading flag is set before each request and cleared in both callback paths, and
 * failures step page back so the next attempt asks for the same page again.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import com.an.xrecyclerview.view.XRecyclerView
import com.umeng.socialize.UMShareAPI
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.HotelDetailAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.HotelAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.ShareDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.HotelComment
import com.lorrelix.homeinn.model.HotelInfo
import kotlinx.android.synthetic.main.activity_hotel_detail.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HotelDetailActivity : BaseActivity(){
    private lateinit var toast : HomeInnToastDialog
    private lateinit var hotelApi: HotelAPIService // 酒店API

    /**
     * Read from the "type" extra, with 1 as the default; only 0 enables loading more comments and
     * the automatic load in onResume.
     */
    private var type = 0 // 此页面打开类型

    private lateinit var adapter : HotelDetailAdapter
    private lateinit var hotelInfo: HotelInfo
    private var loading = false

    /**
     * One callback instance serves every page request and reads page when the reply arrives, so
     * page should not change while a request is in flight.
     */
    private val commentCallback = HotelCommentCallback()
    private val comments = arrayListOf<HotelComment>()
    private lateinit var shareDialog: ShareDialog

    private var page = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toast = HomeInnToastDialog(this)
        type = intent.getIntExtra("type",1)
        val info = intent.getSerializableExtra("hotel_info") as HotelInfo?
        if(info != null){
            hotelInfo = info
        }else{
            toast.show("酒店信息错误"){finish()}
            return
        }

        setContentView(R.layout.activity_hotel_detail)

        changeTitle(hotelInfo.name)

        hotelApi = ApiFactory.create(HotelAPIService::class.java,DataManager(this),true)

        // 分享弹窗
        shareDialog = ShareDialog(this,toast)
        shareDialog.setShareContent(hotelInfo)

        adapter = HotelDetailAdapter(this, type).setOnReload {
            if(!loading){
                comments.clear()
                // A reload starts over at page 1 with an empty list, so the first page's empty and
                // error branches in the callback apply.
                page = 1
                loadFestivalProgress()
            }
        }.setOnOpenLink {
            val intent = Intent(this, WebViewActivity::class.java)
            // Missing keys fall back to empty strings, and a token is requested only when
            // redirect_type is exactly "oauth2".
            intent.putExtra("url_data", it["android_url"]?.asString ?: "")
            intent.putExtra("web_title", it["name"]?.asString ?: "")
            intent.putExtra("need_token", it["redirect_type"]?.asString == "oauth2")
            startActivity(intent)
        }
        detail_rv.setPullRefreshEnable(false)
        detail_rv.setPullLoadMoreEnable(intent.getIntExtra("type",1) == 0)
        detail_rv.layoutManager = LinearLayoutManager(this)
        detail_rv.adapter = adapter
        detail_rv.setPullRefreshListener(object : XRecyclerView.b{
            override fun a() {}
            // 上拉加载下一页评论
            override fun b() {
                // Incrementing before the request means that after page is reset to 0, the first
                // request asks for page 1.
                page++
                loadFestivalProgress()
            }
        })
        adapter.updateData(hotelInfo)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_hotel_detail,menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.share -> {
                Analytics.logEvent("book_hotel_detail_share")
                shareDialog.show()
                return true
            }
            else -> {}
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // 尚无评论时自动触发加载
        if(type == 0 && comments.size == 0 && !loading){
            page = 0
            detail_rv?.b()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Activity results are also passed to the share SDK.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    private fun loadFestivalProgress(){
        // Stays true until either callback method clears it; the reload hook and onResume skip
        // loading while it is set.
        loading = true
        hotelApi.getHotelComment(hotelInfo.code,page).enqueue(commentCallback)
    }

    // 酒店评论接口的回调
    private inner class HotelCommentCallback : Callback<ApiResponse<List<HotelComment>>> {
        override fun onResponse(call: Call<ApiResponse<List<HotelComment>>>?, response: Response<ApiResponse<List<HotelComment>>>?) {
            loading = false
            detail_rv?.d()
            detail_rv?.c()
            if(response != null && response.isSuccessful){
                // A non-empty page is appended and the whole accumulated list is redrawn; the
                // return skips the empty-result handling below.
                if(response.body()?.data != null && response.body()?.data!!.isNotEmpty()){
                    comments += response.body()?.data!!
                    adapter.updateData(hotelInfo, comments)
                    return
                }
                // An empty first page shows the no-data placeholder, while an empty later page
                // only shows a toast and keeps the list and page as they are.
                if(page == 1){
                    adapter.updateData(hotelInfo, arrayListOf(), getString(R.string.label_no_hotel_common), R.drawable.no_data_icon, true)
                }else{
                    toast.show(getString(R.string.label_no_hotel_common))
                }
            }else if(page == 1){
                adapter.updateData(hotelInfo, arrayListOf(), getString(R.string.label_api_no_response), R.drawable.no_network_icon, true)
                // Stepping back lets the next request ask for this page again, e.g. a failed page
                // 3 leaves page at 2, and the next increment requests 3.
                page--
            }else{
                toast.show(R.string.label_api_no_response)
                page--
            }
        }

        override fun onFailure(call: Call<ApiResponse<List<HotelComment>>>?, t: Throwable?) {
            loading = false
            detail_rv?.d()
            detail_rv?.c()
            if(page == 1){
                adapter.updateData(hotelInfo, arrayListOf(), getString(R.string.label_api_no_response), R.drawable.no_network_icon, true)
            }else{
                toast.show(getString(R.string.label_api_no_response))
            }
            page--
        }
    }
}
