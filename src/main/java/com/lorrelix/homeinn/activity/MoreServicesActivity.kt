/*
 * Shows a list of extra services fetched from the config API and routes each tap to an app, a deep
 * link, a WeChat applet dialog or an in-app web page. Data flows from loadData, through sorting by
 * group sequence and grouping by group name, into the adapter. The adapter's click lambda either
 * opens an OptionsDialog of sub-services or routes the item's URL directly. Deep links carrying
 * auth_code need a login token, and without one loginAlert sends the user to login. A successful
 * login return triggers a reload.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.UrlRouter
import com.lorrelix.homeinn.UrlUtils
import com.lorrelix.homeinn.adapter.MoreServicesAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.ConfigAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.OptionsDialog
import com.lorrelix.homeinn.dialog.WeChatAppletDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.ModuleData
import com.lorrelix.homeinn.model.WXSharePolicy
import com.lorrelix.homeinn.util.Utils

import kotlinx.android.synthetic.main.activity_more_services.*

import kotlin.comparisons.compareValues

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MoreServicesActivity : BaseActivity() {

    /**
     * Holds the last grouped result from loadData, keyed by group name in the order the sorted
     * list first meets each group.
     */
    private var groupedServices: Map<String, List<ModuleData>>? = HashMap()
    private lateinit var dataManager: DataManager
    private lateinit var api: ConfigAPIService
    private lateinit var adapter: MoreServicesAdapter
    private lateinit var loginAlert: HomeInnAlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_services)
        changeTitle("更多服务")
        dataManager = DataManager(this)
        // Request code 3002 here must match the check in onActivityResult, or a successful login
        // will not reload the list.
        loginAlert = HomeInnAlertDialog(this)
                .setContent(R.string.label_unlogin_alert)
                .cancelOutside(true)
                .setSecondButton(R.string.label_yes, View.OnClickListener {
                    //跳转至登录界面
                    val intent = Intent(this@MoreServicesActivity, LoginActivity::class.java)
                    intent.putExtra("back_type", true)
                    startActivityForResult(intent, 3002)
                })
                .setFirstButton(R.string.label_cancel, View.OnClickListener {
                    loginAlert.dismiss()
                })

        // Items with sub-services open a picker of those sub-services, and items without them go
        // straight to UrlRouter.
        adapter = MoreServicesAdapter(this) { moreService ->
            //处理选择
            if (moreService.sub_services.isNotEmpty()) {
                OptionsDialog(this) { op ->
                    if (UrlUtils.UrlChecks.isAppUrl(op.android_url)) {
                        if (UrlUtils.UrlChecks.isDeepLink(op.android_url)) {
                            if (op.android_url.contains("auth_code")) {
                                if (dataManager.loginToken().isNotEmpty()) {
                                    openUrl(op.android_url)
                                } else {
                                    loginAlert.show()
                                }
                            } else {
                                openUrl(op.android_url)
                            }
                        } else {
                            UrlUtils.UrlChecks.openApp(this, op.android_url)
                        }
                    } else {
                        val intent = Intent(this, WebViewActivity::class.java)
                        intent.putExtra("web_title", op.name)
                        // The web page only receives a token when the option's redirect_type is
                        // exactly "oauth2".
                        intent.putExtra("need_token", op.redirect_type == "oauth2")
                        intent.putExtra("url_data", op.android_url)
                        startActivity(intent)
                    }
                }
                        .setOptionTitle(moreService.group_name ?: moreService.name)
                        .setOptions(moreService.sub_services)
                        .show()
            } else {
                UrlRouter.route(this, moreService.android_url)
            }
        }

        service_list.layoutManager = LinearLayoutManager(this)
        service_list.setPullLoadMoreEnable(false)
        service_list.setPullRefreshEnable(false)
        service_list.adapter = adapter

    }

    /**
     * A non-empty WeChat path from extractWxPath means the share policy is fetched first.
     * Otherwise a type 1 applet dialog is built from the URL's own query parameters.
     */
    private fun openUrl(u: String) {
        val wxName = UrlUtils.UrlChecks.extractWxPath(u)
        if (wxName.isNotEmpty()) {
            requestWxSharePolicy(wxName, u)
        } else {
            //展示执行分享的dialog
            val dialog = WeChatAppletDialog(this) {
                UrlUtils.UrlChecks.openApp(this, u)
            }
            val uri = Uri.parse(u)
            // Uri.getQueryParameter returns null when the parameter is absent, and that null is
            // passed to the dialog as is.
            var name = uri.getQueryParameter("wx_name")
            dialog.setName(name)
            name = uri.getQueryParameter("wx_title")
            dialog.setTitle(name)
            dialog.setType(1)
            dialog.show()
        }

    }

    /**
     * Uses api, which loadData assigns synchronously on every onResume, so it is set before any
     * list item can be tapped.
     */
    private fun requestWxSharePolicy(wxName: String, u: String) {
        //获取政策
        api.getWXSharePolicy(wxName).enqueue(object : Callback<ApiResponse<WXSharePolicy>> {

            override fun onResponse(call: Call<ApiResponse<WXSharePolicy>>, response: Response<ApiResponse<WXSharePolicy>>) {
                if (response.isSuccessful) {
                    // A dialog appears only for HTTP success, result_code 0 and non-null data. Any
                    // other outcome shows nothing to the user.
                    if (response.body()?.result_code == 0) {
                        response.body()?.data?.also {
                            val dialog = WeChatAppletDialog(this@MoreServicesActivity) {
                                // Confirming opens the URL as an app when it is an app URL,
                                // otherwise UrlRouter handles it.
                                if (UrlUtils.UrlChecks.isAppUrl(u)) {
                                    UrlUtils.UrlChecks.openApp(this@MoreServicesActivity, u)
                                } else {
                                    UrlRouter.route(this@MoreServicesActivity, u)
                                }
                            }
                            dialog.setName(it.redirect_name)
                            dialog.setTitle(it.act_title)
                            dialog.setObtainMsg(it.terms)
                            dialog.setPolicyText(it.policies)
                            // Type 3 is the policy variant carrying terms and policies, unlike the
                            // type 1 dialog in openUrl.
                            dialog.setType(3)
                            dialog.show()
                        }
                    }
                }
            }

            override fun onFailure(call: Call<ApiResponse<WXSharePolicy>>, t: Throwable) {
                Utils.log(t.toString())
            }

        })
    }

    override fun onResume() {
        super.onResume()
        // Reloads every time the screen becomes visible, including after returning from login or a
        // web page.
        loadData()
    }

    override fun loadData() {
        super.loadData()
        // A fresh service instance is created on each load, so api is replaced on every onResume.
        api = ApiFactory.create(ConfigAPIService::class.java)
        api.getMoreServices().enqueue(object : Callback<ApiResponse<Array<ModuleData>>> {
            override fun onResponse(call: Call<ApiResponse<Array<ModuleData>>>, response: Response<ApiResponse<Array<ModuleData>>>) {
                if (response.isSuccessful) {
                    if (response.body()?.result_code == 0) {
                        // Example: items (B, seq 2), (A, seq 1), (B, seq 2) sort to A, B, B and
                        // group to {A: [1 item], B: [2 items]}. The sort is stable, so items with
                        // equal sequence keep their server order.
                        groupedServices = response.body()?.data?.sortedWith(GroupSequenceComparator())?.groupBy { it.group_name }
                        showServices(groupedServices)
                    }
                }
            }

            // A failed request leaves the previously shown groups in place.
            override fun onFailure(call: Call<ApiResponse<Array<ModuleData>>>, t: Throwable) {
                // do nothing first
            }

        })
    }

    private fun showServices(map: Map<String, List<ModuleData>>?) {
        adapter.setServices(map)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads only when login returns RESULT_OK with is_show_dialog set to true.
        if (requestCode == 3002 && resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("is_show_dialog", false)) {
            loadData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the login prompt so it does not outlive the activity's window.
        loginAlert.dismiss()
    }

    internal class GroupSequenceComparator : java.util.Comparator<ModuleData> {
        override fun compare(first: ModuleData, second: ModuleData): Int {
            // compareValues orders null before any non-null value, so services without a sequence
            // sort first.
            return compareValues(first.group_sequence, second.group_sequence)
        }

    }
}
