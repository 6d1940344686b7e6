/*
 * Flattens the tab's data into one list of rows and binds each row by its kind. updateJson,
 * setCheckInStatus, setExpScore and setLoading rebuild the rows at once. setMemberConfig,
 * setGiftCardActivity, setRecommendations and setMoreItems only store their data, so refresh must
 * follow them before the list changes. The user row is read fresh from DataManager on every bind.
 * Rows without their own branch are turned into JSON and read by key, so any model with title or
 * name, desc, image or icon, and android_url fields fits.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.model.Coupon2
import com.lorrelix.homeinn.model.HomeData
import com.lorrelix.homeinn.model.MemberConfig
import com.lorrelix.homeinn.openUrl

/**
 * The Property tab: the member card (or a login row), check-in, the member rights config, the
 * gift-card activity, recommendations grouped by display_type, and the "more" entries. Entries
 * with an android_url open it; recommendations of display_type "coupon" go to the coupon callback.
 */
class PropertyAdapter(private val activity: Activity) : RecyclerView.Adapter<RowHolder>() {
    private val gson = Gson()
    private val dataManager = DataManager(activity)
    /**
     * Affects only the login row, where it adds a loading line.
     */
    private var loading = false
    private var json: JsonObject? = null
    private var memberConfig: MemberConfig? = null
    private var giftCard: HomeData.GiftCardActivity? = null
    private var recommendations = mapOf<String, List<HomeData.Recommendation>>()
    private var moreItems = arrayOf<HomeData.MoreItem>()
    private var rows = listOf<Any>()
    private var checkedIn = false
    /**
     * Read for score and exp_date; a score above 0 adds an expiry notice to the user row.
     */
    private var expScore: JsonObject? = null

    private var loginClick: () -> Unit = {}
    private var couponClick: (Coupon2) -> Unit = {}
    private var checkInClick: () -> Unit = {}

    fun setOnLoginClick(l: () -> Unit) = apply { loginClick = l }
    fun setOnCouponClick(l: (Coupon2) -> Unit) = apply { couponClick = l }
    fun setOnCheckInClick(l: () -> Unit) = apply { checkInClick = l }

    fun updateJson(jsonObject: JsonObject?) {
        json = jsonObject
        refresh()
    }

    fun setCheckInStatus(checked: Boolean) {
        checkedIn = checked
        refresh()
    }

    fun setExpScore(data: JsonObject?) {
        expScore = data
        refresh()
    }

    fun setLoading(isRefresh: Boolean) {
        loading = isRefresh
        refresh()
    }

    fun setMemberConfig(config: MemberConfig?) {
        memberConfig = config
    }

    fun setGiftCardActivity(giftCard: HomeData.GiftCardActivity) {
        this.giftCard = giftCard
    }

    fun setRecommendations(recommendations: Map<String, List<HomeData.Recommendation>>) {
        this.recommendations = recommendations
    }

    fun setMoreItems(moreItems: Array<HomeData.MoreItem>) {
        this.moreItems = moreItems
    }

    fun refresh() {
        // USER always comes first, whether or not anyone is logged in.
        val list = mutableListOf<Any>(USER)
        memberConfig?.let { list.add(it) }
        json?.let { list.add(it) }
        // A gift card with neither a title nor an image is skipped.
        giftCard?.let { if (it.title.isNotEmpty() || it.image.isNotEmpty()) list.add(it) }
        // Recommendation groups follow the map's iteration order. The display_type keys only group
        // them and are never shown.
        recommendations.values.forEach { list.addAll(it) }
        list.addAll(moreItems)
        rows = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val row = rows[position]
        when (row) {
            USER -> {
                val user = dataManager.getUser()
                // A stored user with a blank auth token still gets the login row.
                if (dataManager.getAuthToken().isBlank() || user == null) {
                    holder.bind("登录 / 注册", if (loading) "加载中…" else null).onClick { loginClick() }
                } else {
                    val account = dataManager.getAccountInfo()
                    holder.bind(user.name, "积分 ${user.points}",
                            account?.let { "优惠券 ${it.coupon_num}" }).action(if (checkedIn) "已签到" else "签到") { checkInClick() }
                    // The expiry notice is a button whose tap does nothing; it only carries the
                    // text.
                    expScore?.takeIf { it.has("score") && it["score"].asInt > 0 }?.let {
                        holder.action("${it["score"].asInt} 积分将于 ${it["exp_date"]?.asString ?: ""} 过期") {}
                    }
                }
            }
            is HomeData.GiftCardActivity -> holder.bind(row.title, image = row.image).onClick { open(row.android_url, "") }
            else -> {
                // Gson turns the row into a JsonObject, so member config, the config json,
                // recommendations and more items share one binding by field name.
                val item = gson.toJsonTree(row).asJsonObject
                // Example: a row with a name and no title shows the name as its title.
                val title = text(item, "title").ifEmpty { text(item, "name") }
                holder.bind(title, text(item, "desc"), image = text(item, "image").ifEmpty { text(item, "icon") }).onClick {
                    if (row is HomeData.Recommendation && row.display_type == "coupon") {
                        // Coupon recommendations are read again as Coupon2 from the same JSON, so
                        // fields with matching names carry over.
                        couponClick(gson.fromJson(item, Coupon2::class.java))
                    } else {
                        open(text(item, "android_url"), text(item, "redirect_type"))
                    }
                }
            }
        }
    }

    private fun open(url: String, type: String) {
        // An empty url does nothing; a redirect_type of "oauth2" makes openUrl get true.
        if (url.isNotEmpty()) openUrl(activity, url, type == "oauth2")
    }

    private fun text(item: JsonObject, key: String): String =
            if (item.has(key) && item[key].isJsonPrimitive) item[key].asString else ""

    companion object {
        /**
         * Marker for the user row, matched by identity.
         */
        private val USER = Any()
    }
}
