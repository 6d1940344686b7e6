/*
 * Collects a guest's review of one hotel stay and posts it to the server. onCreate fills a
 * CommentItem from router extras or from a serialized extra, and sets four star-rating rows to 5
 * by default. It also wires listeners that keep the score fields and their labels in step.
 * aimClick keeps at most one trip purpose in aim. The send menu item checks the text length, then
 * sends the scores, aim, text and stay details through userApi.postComment, and submitCallback
 * handles the reply. The remaining lifecycle overrides wrap their super calls with NBS tracing
 * calls.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.CommentItem
import com.lorrelix.homeinn.util.ActivityHelper
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.view.StarRadioView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
@description 评论提交
 */
class CommentActivity : BaseActivity() {

    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    // 评论项目
    private var commentItem: CommentItem? = null
    /**
     * Both dialogs are created in onCreate, and the later !! uses depend on onCreate having run
     * first.
     */
    private var toast: HomeInnToastDialog? = null
    private var progressDialog: HomeInnProgressDialog? =null
    private lateinit var userApi: UserAPIService
    /**
     * Each score starts at 5 to match the five stars set in onCreate, and each rating listener
     * overwrites it; on send the four are joined into one comma string.
     */
    private var serverScore = 5
    private var cleanScore = 5
    private var enrScore = 5
    private var deviceScore = 5
    /**
     * An empty string means no trip purpose is chosen, and aimClick changes it.
     */
    private var aim: String = ""
    /**
     * Indexed by score minus one, so a score of 3 shows ratings[2] and a score of 5 shows
     * ratings[4].
     */
    private val ratings = arrayOf("非常差", "差", "一般", "好", "非常好")

    override fun onCreate(savedInstanceState: Bundle?) {
       // Tracing starts before super.onCreate and is closed by activityCreateEndIns at the end of
       // this method.
       NBSTraceEngine.startTracing(javaClass.name)
                super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)
        val dataManager = DataManager(this)
        userApi = ApiFactory.create(UserAPIService::class.java, dataManager,true)

        progressDialog = HomeInnProgressDialog(this).cancelable(true)

        // There are two launch paths: a router launch builds a CommentItem from five string extras
        // only, and any other launch reads a serialized CommentItem from "comment_item".
        val item = if (intent.hasExtra("from_router") && intent.getBooleanExtra("from_router", false)) {
            CommentItem().apply {
                hotel_code = intent.getStringExtra("hotelcode")
                hotel_name = intent.getStringExtra("hotelname")
                booking_no = intent.getStringExtra("bookingno")
                arr_date = intent.getStringExtra("arrdate")
                dep_date = intent.getStringExtra("depdate")
            }.also { ActivityHelper.onRouterLaunch(this) }
        } else {
            intent.getSerializableExtra("comment_item") as CommentItem?
        }
        // If no item is found, commentItem stays null, and the two header labels below are set to
        // null text.
        if (item != null) {
            this.commentItem = item
        }
        findViewById<TextView>(R.id.hotel_name)?.text = commentItem?.hotel_name
        // The room_name view is filled with the item's address, not with a room field.
        findViewById<TextView>(R.id.room_name)?.text = commentItem?.address
        this.toast = HomeInnToastDialog(this)
        // 默认评价最高
        findViewById<StarRadioView>(R.id.device_score_rating).setRating(5)
        findViewById<StarRadioView>(R.id.device_score_rating).setRatingPadding(6f)
        findViewById<TextView>(R.id.device_score_text).text = "非常好"
        findViewById<StarRadioView>(R.id.enr_score_rating).setRating(5)
        findViewById<StarRadioView>(R.id.enr_score_rating).setRatingPadding(6f)
        findViewById<TextView>(R.id.enr_score_text).text = "非常好"
        findViewById<StarRadioView>(R.id.clean_score_rating).setRating(5)
        findViewById<StarRadioView>(R.id.clean_score_rating).setRatingPadding(6f)
        findViewById<TextView>(R.id.clean_score_text).text = "非常好"
        findViewById<StarRadioView>(R.id.service_score_rating).setRating(5)
        findViewById<StarRadioView>(R.id.service_score_rating).setRatingPadding(6f)
        findViewById<TextView>(R.id.service_score_text).text = "非常好"

        // Each listener truncates the float rating to an Int and stores it in its own field; for
        // example, 3.0 on the clean row sets cleanScore to 3 and its label to ratings[2].
        findViewById<StarRadioView>(R.id.device_score_rating)
                .setOnRatingChangeListener(object : StarRadioView.RatingChangeListener {
                    override fun onRatingChanged(rating: Float) {
                        deviceScore = rating.toInt()
                        findViewById<TextView>(R.id.device_score_text).text = ratings[deviceScore - 1]
                    }
                })
        findViewById<StarRadioView>(R.id.enr_score_rating)
                .setOnRatingChangeListener(object : StarRadioView.RatingChangeListener {
                    override fun onRatingChanged(rating: Float) {
                        enrScore = rating.toInt()
                        findViewById<TextView>(R.id.enr_score_text).text = ratings[enrScore - 1]
                    }
                })
        findViewById<StarRadioView>(R.id.clean_score_rating)
                .setOnRatingChangeListener(object : StarRadioView.RatingChangeListener {
                    override fun onRatingChanged(rating: Float) {
                        cleanScore = rating.toInt()
                        findViewById<TextView>(R.id.clean_score_text).text = ratings[cleanScore - 1]
                    }
                })
        findViewById<StarRadioView>(R.id.service_score_rating)
                .setOnRatingChangeListener(object : StarRadioView.RatingChangeListener {
                    override fun onRatingChanged(rating: Float) {
                        serverScore = rating.toInt()
                        findViewById<TextView>(R.id.service_score_text).text = ratings[serverScore - 1]
                    }
                })
        // The counter starts at 0, and onTextChanged then shows the raw length including spaces,
        // while the send check counts only trimmed text.
        findViewById<TextView>(R.id.comment_num_text).text = getString(R.string.comment_num_text_formatter, 0)
        findViewById<EditText>(R.id.comment_input).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                findViewById<TextView>(R.id.comment_num_text).text =
                        getString(R.string.comment_num_text_formatter, s.length)
            }

        })
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflates the menu that supplies the send item handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.menu_comment_send, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The NBS enter/exit and VdsAgent calls bracket every path out of this method, including
        // the early return for send.
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this)
        VdsAgent.onOptionsItemSelected(this, item)
        when (item.itemId) {
            R.id.send -> {
                // Input is trimmed before the check, so "  hello  " counts as 5 characters and
                // shows the length warning, blank input shows the no-text warning, and 10 or more
                // characters are submitted.
                val inputText = findViewById<EditText>(R.id.comment_input).text.toString().trim()
                if (inputText.length < 10) {
                    if (inputText.isEmpty()) {
                        toast!!.show(R.string.comment_no_text_warning)
                    } else {
                        toast!!.show(R.string.comment_num_warning)
                    }
                } else {
                    // The progress dialog stays up until submitCallback dismisses it on either a
                    // response or a failure.
                    progressDialog!!.show()
                    // The user token is read through a new DataManager at send time, and the
                    // scores go in device, clean, enr, service order, for example "5,5,3,4";
                    // enqueue runs the call asynchronously and reports to submitCallback.
                    userApi.postComment(DataManager(this).getUserToken(), commentItem!!.hotel_code,
                            commentItem!!.arr_date, commentItem!!.dep_date,
                            commentItem!!.booking_no, aim,
                            "$deviceScore,$cleanScore,$enrScore,$serverScore", inputText, commentItem!!.order_no).enqueue(submitCallback)
                }
                // Send always counts as handled, whether or not a request was made; other menu
                // items fall through to super.
                VdsAgent.handleClickResult(true)
                NBSActionInstrumentation.onOptionsItemSelectedExit()
                return true
            }
        }
        val handled = super.onOptionsItemSelected(item)
        VdsAgent.handleClickResult(handled)
        NBSActionInstrumentation.onOptionsItemSelectedExit()
        return handled
    }

    // 点击的是目的标签，选中状态设置在各自的标记视图上
    fun aimClick(v: View) {
        // All three views with numeric ids are deselected first, so at most one stays selected.
        // Tapping the active tab again clears aim and leaves all three deselected; for example,
        // with aim "business", tapping travel sets aim to "travel" and selects only its view.
        findViewById<View>(2131296326)?.isSelected = false
        findViewById<View>(2131296332)?.isSelected = false
        findViewById<View>(2131296327)?.isSelected = false
        when (v.id) {
            R.id.aim_tab_business -> {
                if (aim == "business") {
                    aim = ""
                    findViewById<View>(2131296326)?.isSelected = false
                } else {
                    aim = "business"
                    findViewById<View>(2131296326)?.isSelected = true
                }
            }
            R.id.aim_tab_meet -> {
                if (aim == "conference") {
                    aim = ""
                    findViewById<View>(2131296327)?.isSelected = false
                } else {
                    aim = "conference"
                    findViewById<View>(2131296327)?.isSelected = true
                }
            }
            R.id.aim_tab_travel -> {
                if (aim == "travel") {
                    aim = ""
                    findViewById<View>(2131296332)?.isSelected = false
                } else {
                    aim = "travel"
                    findViewById<View>(2131296332)?.isSelected = true
                }
            }
        }
    }

    override fun onDestroy() {
        // The toast and progress dialog are dismissed here so that no dialog window stays attached
        // after the activity is destroyed.
        super.onDestroy()
        toast?.dismiss()
        progressDialog?.dismiss()
    }

    /**
     * On Android, Retrofit delivers these callbacks on the main thread, so the dialogs can be
     * updated directly.
     */
    private val submitCallback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog!!.dismiss()
            // There are three outcomes: an HTTP success with result_code 0 counts as success, an
            // HTTP success with any other code shows the server's result text, and a null or
            // non-successful response shows the no-response message.
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    // finish is passed to the toast as its action, so the screen closes through
                    // the toast rather than right away.
                    toast!!.show(R.string.label_send_success) { finish() }
                } else {
                    toast!!.show(response.body()?.result)
                }
            } else {
                toast!!.show(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            // A network or conversion failure is logged and gets the same no-response message as
            // an unsuccessful HTTP reply.
            Utils.log(t.toString())
            progressDialog!!.dismiss()
            toast!!.show(R.string.label_api_no_response)
        }

    }

    /**
     * NBS START
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The key press is reported to NBS before normal key handling, and the result from super
        // is returned unchanged.
        NBSActionInstrumentation.onKeyDownAction(keyCode, javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {

        // The restart, resume and start overrides each bracket their super call with NBS begin and
        // end calls, and onStop only reports the stop before calling super.
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
      super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
        }

   override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name);
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns();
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

}
