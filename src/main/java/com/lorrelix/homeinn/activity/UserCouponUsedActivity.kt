/*
 * Shows a list of coupons fetched from the server, picking the request and the adapter from an
 * integer coupon type passed in the launching intent. onCreate reads that type, builds the API
 * service from a DataManager, configures the list, attaches one of two adapters and then calls
 * loadData. loadData hides the list, shows a progress status and sends one asynchronous Retrofit
 * request for that type. Each callback turns the outcome into a status: network error, server
 * error, no data, or a filled adapter with the list made visible. The remaining lifecycle and key
 * overrides call NBS tracing hooks around the base implementation.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Coupon2
import com.lorrelix.homeinn.model.YXCoupon
import com.lorrelix.homeinn.adapter.CouponAdapter2
import com.lorrelix.homeinn.adapter.YxCouponAdapter
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import kotlinx.android.synthetic.main.activity_used_coupon.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserCouponUsedActivity : BaseActivity() {
    @JvmField
    var _nbs_trace: NBSTraceUnit? = null
    /**
     * Built in onCreate from DataManager; every request in loadData goes through it, so loadData
     * must not run before onCreate has set it.
     */
    private lateinit var userApi: UserAPIService
    private lateinit var layoutInflater: LayoutInflater
    /**
     * Only one of the two adapters is assigned, depending on couponType. Reading the other one
     * throws UninitializedPropertyAccessException, so each loadData branch uses only the adapter
     * that onCreate created for its type.
     */
    private lateinit var couponAdapter:CouponAdapter2
    private lateinit var yxCouponAdapter:YxCouponAdapter
    /**
     * Supplies the token sent with every request and is also passed to ApiFactory when the service
     * is built.
     */
    private lateinit var dataManager: DataManager


    /**
     * The order matters: the layout must be set before content_list is touched, and couponType
     * must be read before the adapter is chosen and before loadData branches on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate, and activityCreateEndIns is called last, so the
        // traced span covers the whole creation, including the first loadData call.
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)

        // content_list comes from the synthetic import for this layout, so it resolves only after
        // this call.
        setContentView(R.layout.activity_used_coupon)

        // The extra is read only when it is present; otherwise couponType keeps its initializer
        // value of 1. The field initializers run at construction, before onCreate, so the value is
        // already set here even though the field is declared further down.
        if(intent.hasExtra("coupon_type")){
            couponType = intent.getIntExtra("coupon_type",1)
        }

        dataManager = DataManager(this)
        // The DataManager is created first because ApiFactory.create takes it as an argument.
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager)
        layoutInflater = LayoutInflater.from(this)
        content_list.layoutManager = LinearLayoutManager(this)
        // Pull-to-load-more, pull-to-refresh and swipe are all turned off, so the list is filled
        // only by the single loadData call below.
        content_list.setPullLoadMoreEnable(false)
        content_list.setPullRefreshEnable(false)
        content_list.setSwipeEnable(false)
        //判断优惠券类型，类型 2 用 YxCouponAdapter，其余用 CouponAdapter2
        if(couponType != 2) {
            couponAdapter = CouponAdapter2(this)
            content_list.adapter = couponAdapter
        }else{
            yxCouponAdapter = YxCouponAdapter(this)
            content_list.adapter = yxCouponAdapter
        }
        // Sends the first and only request from onCreate; its result arrives later on the Retrofit
        // callback.
        loadData()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Set to true when a request starts and set back to false only in the result-code-0 branch of
     * each callback. After a failure or a non-zero result code it stays true.
     */
    private var isULoading = false
    /**
     * These two values choose the header text passed to the adapter: "1" gives Titles.title1(),
     * "3" gives Titles.title2(). queryType is also sent as a request parameter for types 1 and 3.
     */
    private val defaultQueryType = "1"
    private val alternateQueryType = "3"
    /**
     * Starts at "1", so unless it is reassigned the adapters receive Titles.title1().
     */
    private var queryType = defaultQueryType
    //优惠券类型
    private var couponType = 1
    /**
     * Sends one request chosen by couponType. A type outside 1 to 5 matches no branch, so no
     * request is sent and the progress status set here stays on screen.
     */
    override fun loadData() {
        isULoading = true
        // The list stays hidden until a callback gets a non-empty array, so stale or empty content
        // never shows alongside a status view.
        content_list.visibility = View.GONE
        showStatus(STATUS_PROGRESS)
        when(couponType){
            1 -> {
                // Type 1 calls getCoupons with the token and queryType only. Type 3 calls the same
                // method with an extra empty string argument.
                userApi.getCoupons(dataManager.getToken(), queryType)
                        .enqueue(object : Callback<ApiResponse<Array<Coupon2>>> {
                            // Fires when no HTTP response is received; it is shown the same way as
                            // a non-2xx response.
                            override fun onFailure(call: Call<ApiResponse<Array<Coupon2>>>?, t: Throwable?) {
                                content_list.visibility = View.GONE
                                showStatus(STATUS_ERROR_NETWORK)
                            }

                            // The list is hidden and STATUS_DONE is set first, and a later
                            // showStatus call may then replace it. Example: HTTP 200 with
                            // result_code 1001 ends on STATUS_ERROR_NODATA with the server's
                            // result text, while HTTP 500 ends on STATUS_ERROR_NETWORK.
                            override fun onResponse(call: Call<ApiResponse<Array<Coupon2>>>?, response: Response<ApiResponse<Array<Coupon2>>>?) {
                                content_list?.visibility = View.GONE
                                showStatus(STATUS_DONE)
                                // isSuccessful is true only for HTTP 2xx; a null response also
                                // fails this check and goes to the network-error branch.
                                if (response?.isSuccessful == true) {
                                    // A missing body makes result_code null, which matches neither
                                    // 0 nor 1001 and falls to the server-error branch with a null
                                    // message.
                                    when (response.body()?.result_code) {
                                        0 -> {
                                            isULoading = false
                                            // A null data field and an empty array are handled the
                                            // same way: both show the no-data status with the
                                            // local warning string instead of a server message.
                                            if(response.body()?.data != null && response.body()?.data!!.isNotEmpty()) {
                                                // Example: queryType "3" maps to Titles.title2().
                                                // Any value other than "1" or "3" falls back to
                                                // title1, the same as "1".
                                                val status: String = when (queryType) {
                                                    defaultQueryType -> CouponAdapter2.Titles.title1()
                                                    alternateQueryType -> CouponAdapter2.Titles.title2()
                                                    else -> CouponAdapter2.Titles.title1()
                                                }

                                               // data was checked for null just above, so the !!
                                               // only restates that check. The status string is
                                               // passed along with the rows.
                                               couponAdapter.setData(response.body()?.data!!, status)
                                                content_list.visibility = View.VISIBLE
                                                content_list.visibility = View.VISIBLE
                                            }else{
                                                content_list?.visibility = View.GONE
                                                showStatus(STATUS_ERROR_NODATA,
                                                        R.drawable.no_data_icon, getString(R.string.warning_no_used_coupon))
                                            }
                                        }
                                        // Code 1001 is shown as "no data" using the server's own
                                        // result text rather than the local warning string.
                                        1001 -> {
                                            showStatus(
                                                    STATUS_ERROR_NODATA,
                                                    R.drawable.no_data_icon,
                                                    response.body()?.result)
                                        }
                                        else -> {
                                            // Any other result code is shown as a server error
                                            // with the server's message and a trailing 0 argument,
                                            // which the other branches do not pass.
                                            showStatus(
                                                    STATUS_ERROR_SERVER,
                                                    R.drawable.no_data_icon,
                                                    response.body()?.result,
                                                    0
                                            )
                                        }
                                    }
                                } else {
                                    showStatus(STATUS_ERROR_NETWORK)
                                }
                            }
                        })
            }
            2 ->{
                // Type 2 calls queryYXCoupons with an empty second argument. It feeds
                // yxCouponAdapter, the only adapter created when couponType is 2.
                userApi.queryYXCoupons(dataManager.getToken(),"").enqueue(object : Callback<ApiResponse<Array<YXCoupon>>>{
                    override fun onFailure(call: Call<ApiResponse<Array<YXCoupon>>>?, t: Throwable?) {
                        content_list.visibility = View.GONE
                        showStatus(STATUS_ERROR_NETWORK)
                    }

                    override fun onResponse(
                            call: Call<ApiResponse<Array<YXCoupon>>>?,
                            response: Response<ApiResponse<Array<YXCoupon>>>?
                    ) {
                        // Same status sequence as the type 1 callback: hide the list, set
                        // STATUS_DONE, then possibly replace that with an error or no-data status.
                        content_list?.visibility = View.GONE
                        showStatus(STATUS_DONE)
                        if (response?.isSuccessful == true) {
                            when (response.body()?.result_code) {
                                0 -> {
                                    isULoading = false
                                    if(response.body()?.data != null && response.body()?.data!!.isNotEmpty()) {
                                        // The YX adapter also gets its header text from
                                        // CouponAdapter2.Titles, chosen by queryType in the same
                                        // way as the other branches.
                                        val status: String = when (queryType) {
                                            defaultQueryType -> CouponAdapter2.Titles.title1()
                                            alternateQueryType -> CouponAdapter2.Titles.title2()
                                            else -> CouponAdapter2.Titles.title1()
                                        }

                                        // This is the only branch that writes to yxCouponAdapter;
                                        // every other branch relies on couponAdapter having been
                                        // created.
                                        yxCouponAdapter.setData(response.body()?.data!!, status)
                                        content_list.visibility = View.VISIBLE
                                    }else{
                                        content_list?.visibility = View.GONE
                                        showStatus(STATUS_ERROR_NODATA,
                                                R.drawable.no_data_icon, getString(R.string.warning_no_used_coupon))
                                    }
                                }
                                1001 -> {
                                    showStatus(
                                            STATUS_ERROR_NODATA,
                                            R.drawable.no_data_icon,
                                            response.body()?.result)
                                }
                                else -> {
                                    showStatus(
                                            STATUS_ERROR_SERVER,
                                            R.drawable.no_data_icon,
                                            response.body()?.result,
                                            0
                                    )
                                }
                            }
                        } else {
                            showStatus(STATUS_ERROR_NETWORK)
                        }
                    }
                })
            }
            3 ->{
                // Same handling as type 1. Only the extra empty string argument differs, which
                // selects a different getCoupons overload or parameter set.
                userApi.getCoupons(dataManager.getToken(),queryType,"")
                        .enqueue(object :Callback<ApiResponse<Array<Coupon2>>>{
                            // Here call and t are declared non-null, while types 1 and 2 declare
                            // them nullable. Both forms are accepted when overriding the Java
                            // Callback interface.
                            override fun onFailure(call: Call<ApiResponse<Array<Coupon2>>>, t: Throwable) {
                                content_list.visibility = View.GONE
                                showStatus(STATUS_ERROR_NETWORK)
                            }

                            override fun onResponse(call: Call<ApiResponse<Array<Coupon2>>>, response: Response<ApiResponse<Array<Coupon2>>>?) {
                                content_list?.visibility = View.GONE
                                showStatus(STATUS_DONE)
                                if (response?.isSuccessful == true) {
                                    when (response.body()?.result_code) {
                                        0 -> {
                                            isULoading = false
                                            if(response.body()?.data != null && response.body()?.data!!.isNotEmpty()) {
                                                val status: String = when (queryType) {
                                                    defaultQueryType -> CouponAdapter2.Titles.title1()
                                                    alternateQueryType -> CouponAdapter2.Titles.title2()
                                                    else -> CouponAdapter2.Titles.title1()
                                                }

                                                couponAdapter.setData(response.body()?.data!!, status)
                                                content_list.visibility = View.VISIBLE
                                                content_list.visibility = View.VISIBLE
                                            }else{
                                                content_list?.visibility = View.GONE
                                                showStatus(STATUS_ERROR_NODATA,
                                                        R.drawable.no_data_icon, getString(R.string.warning_no_used_coupon))
                                            }
                                        }
                                        1001 -> {
                                            showStatus(
                                                    STATUS_ERROR_NODATA,
                                                    R.drawable.no_data_icon,
                                                    response.body()?.result)
                                        }
                                        else -> {
                                            showStatus(
                                                    STATUS_ERROR_SERVER,
                                                    R.drawable.no_data_icon,
                                                    response.body()?.result,
                                                    0
                                            )
                                        }
                                    }
                                } else {
                                    showStatus(STATUS_ERROR_NETWORK)
                                }
                            }

                        })
            }
            5 -> {//外部领取的优惠券
                // Type 5 asks getExternalCoupons with the positional arguments "1" and "2". Type 4
                // below passes only type = "2" by name, leaving the other parameter at its
                // default.
                userApi.getExternalCoupons(dataManager.getToken(),"1","2")
                        .enqueue(object : Callback<ApiResponse<Array<Coupon2>>>{
                            override fun onFailure(call: Call<ApiResponse<Array<Coupon2>>>, t: Throwable) {
                                content_list.visibility = View.GONE
                                showStatus(STATUS_ERROR_NETWORK)
                            }

                            override fun onResponse(call: Call<ApiResponse<Array<Coupon2>>>, response: Response<ApiResponse<Array<Coupon2>>>?) {
                                content_list?.visibility = View.GONE
                                showStatus(STATUS_DONE)
                                if (response?.isSuccessful == true) {
                                    when (response.body()?.result_code) {
                                        0 -> {
                                            isULoading = false
                                            if(response.body()?.data != null && response.body()?.data!!.isNotEmpty()) {
                                                val status: String = when (queryType) {
                                                    defaultQueryType -> CouponAdapter2.Titles.title1()
                                                    alternateQueryType -> CouponAdapter2.Titles.title2()
                                                    else -> CouponAdapter2.Titles.title1()
                                                }

                                                couponAdapter.setData(response.body()?.data!!, status)
                                                content_list.visibility = View.VISIBLE
                                                content_list.visibility = View.VISIBLE
                                            }else{
                                                content_list?.visibility = View.GONE
                                                showStatus(STATUS_ERROR_NODATA,
                                                        R.drawable.no_data_icon, getString(R.string.warning_no_used_coupon))
                                            }
                                        }
                                        1001 -> {
                                            showStatus(
                                                    STATUS_ERROR_NODATA,
                                                    R.drawable.no_data_icon,
                                                    response.body()?.result)
                                        }
                                        else -> {
                                            showStatus(
                                                    STATUS_ERROR_SERVER,
                                                    R.drawable.no_data_icon,
                                                    response.body()?.result,
                                                    0
                                            )
                                        }
                                    }
                                } else {
                                    showStatus(STATUS_ERROR_NETWORK)
                                }
                            }
                        })
            }

            4 -> {
                // The named argument type = "2" sets only that parameter of getExternalCoupons.
                // The response is handled exactly as in the other Coupon2 branches.
                userApi.getExternalCoupons(dataManager.getToken(), type = "2")
                        .enqueue(object :Callback<ApiResponse<Array<Coupon2>>>{
                            override fun onFailure(call: Call<ApiResponse<Array<Coupon2>>>, t: Throwable) {
                                content_list.visibility = View.GONE
                                showStatus(STATUS_ERROR_NETWORK)
                            }

                            override fun onResponse(call: Call<ApiResponse<Array<Coupon2>>>, response: Response<ApiResponse<Array<Coupon2>>>?) {
                                content_list?.visibility = View.GONE
                                showStatus(STATUS_DONE)
                                if (response?.isSuccessful == true) {
                                    when (response.body()?.result_code) {
                                        0 -> {
                                            isULoading = false
                                            if(response.body()?.data != null && response.body()?.data!!.isNotEmpty()) {
                                                val status: String = when (queryType) {
                                                    defaultQueryType -> CouponAdapter2.Titles.title1()
                                                    alternateQueryType -> CouponAdapter2.Titles.title2()
                                                    else -> CouponAdapter2.Titles.title1()
                                                }

                                                couponAdapter.setData(response.body()?.data!!, status)
                                                content_list.visibility = View.VISIBLE
                                                content_list.visibility = View.VISIBLE
                                            }else{
                                                content_list?.visibility = View.GONE
                                                showStatus(STATUS_ERROR_NODATA,
                                                        R.drawable.no_data_icon, getString(R.string.warning_no_used_coupon))
                                            }
                                        }
                                        1001 -> {
                                            showStatus(
                                                    STATUS_ERROR_NODATA,
                                                    R.drawable.no_data_icon,
                                                    response.body()?.result)
                                        }
                                        else -> {
                                            showStatus(
                                                    STATUS_ERROR_SERVER,
                                                    R.drawable.no_data_icon,
                                                    response.body()?.result,
                                                    0
                                            )
                                        }
                                    }
                                } else {
                                    showStatus(STATUS_ERROR_NETWORK)
                                }
                            }

                        })

            }
        }

    }

    /**
     * Reports the key code to the tracing library first, then returns whatever the base activity
     * decides.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The begin hook runs before super and the end hook after it, so the restart is bracketed by
     * the two tracing calls.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    /**
     * Same bracketing as onRestart, placed around the base onResume.
     */
    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    /**
     * The state monitor is told about the start before super runs, and the end hook is called
     * after it.
     */
    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    /**
     * Unlike the other overrides, only a monitor call precedes super here; no end hook follows it.
     */
    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
