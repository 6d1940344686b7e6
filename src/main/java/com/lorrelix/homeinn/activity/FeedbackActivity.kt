/*
 * Collects user feedback and posts it through UserAPIService. A Feedback read from the intent may
 * supply checkable options, and a multi-line text field takes free text under a weighted length
 * filter. The text watcher sets inputLength and option clicks toggle entries in selOption; both
 * then call loadFestivalProgress to enable or disable the submit button. Submitting builds a form
 * map, shows the progress dialog and enqueues responseCallback, which dismisses the dialog and
 * shows a toast, closing the screen on success. The lifecycle overrides report to the NBS
 * instrumentation around their super calls.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.lorrelix.homeinn.model.Feedback
import com.lorrelix.homeinn.util.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FeedbackActivity : BaseActivity() {

    companion object

    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    private lateinit var userApi: UserAPIService
    private lateinit var toast: HomeInnToastDialog
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var inflater: LayoutInflater
    /**
     * Plain character count of the input field, set in onTextChanged; it is not the weighted count
     * used by the length filter.
     */
    private var inputLength = 0

    private var feedback: Feedback? = null
    /**
     * Keys are option ids and a non-null value marks an option as selected; the key set is sent as
     * advice_item_ids.
     */
    private var selOption = HashMap<Int, Feedback.FeedbackItem?>()

    /**
     * Both submit paths share this callback, so the progress dialog is dismissed here on every
     * outcome.
     */
    private val responseCallback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            // Success needs an HTTP success status and a body with result_code 0; the activity
            // finishes only after the success toast's callback runs.
            if (response != null && response.isSuccessful && response.body()?.result_code == 0) {
                toast.show(R.string.label_send_success) { finish() }
            } else {
                // Any other response shows the server's result text from the body, which may be
                // null when there is no body.
                toast.show(response?.body()?.result)
            }
        }

        // Network or conversion failures get a generic no-response message.
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this@FeedbackActivity.javaClass.name);
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        toast = HomeInnToastDialog(this)
        progressDialog = HomeInnProgressDialog(this).cancelable(true)
        userApi = ApiFactory.create(UserAPIService::class.java, DataManager(this))
        inflater = LayoutInflater.from(this)

        // May be null; the option area then stays hidden and only text can make the form
        // submittable.
        feedback = intent.getSerializableExtra("feed") as Feedback?
        Utils.log("get feed = $feedback")

        // Hidden by default and shown only when the feedback has at least one advice item.
        findViewById<LinearLayout>(R.id.feed_extra_layout).visibility = View.GONE
        VdsAgent.onSetViewVisibility(findViewById<LinearLayout>(R.id.feed_extra_layout), View.GONE)
        feedback?.let {
            findViewById<TextView?>(R.id.feedback_option_title)?.apply {
                text = getString(R.string.feed_option_format, it.title)
            }
            if (it.advice_items != null && it.advice_items!!.isNotEmpty()) {
                findViewById<LinearLayout>(R.id.feed_extra_layout).visibility = View.VISIBLE
                VdsAgent.onSetViewVisibility(findViewById<LinearLayout>(R.id.feed_extra_layout), View.VISIBLE)
                // Cleared first so that the rows added below are the only ones in the container.
                findViewById<LinearLayout>(R.id.feed_item_container)?.removeAllViews()
                it.advice_items!!.forEach { options ->
                    options.title?.let {
                        if (it.isNotEmpty()) {
                            val item = inflater.inflate(R.layout.item_checker,
                                    findViewById(R.id.feed_item_container), false)
                            // The id and item are stored as view tags, and the click handler reads
                            // them back from the clicked view.
                            item.findViewById<View>(R.id.check_layout).apply {
                                setTag(R.id.tag_first, options.id)
                                setTag(R.id.tag_second, options)
                                this.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(view: View) {
                                        NBSActionInstrumentation.onClickEventEnter(view, this)
                                        VdsAgent.onClick(this, view)
                                        val optionId = view.getTag(R.id.tag_first) as Int
                                        val optionItem = view.getTag(R.id.tag_second) as Feedback.FeedbackItem?
                                        var selected = false
                                        // Toggle: a second click on a selected option removes it
                                        // and clears its check mark.
                                        if (selOption[optionId] != null) {
                                            selOption.remove(optionId)
                                        } else {
                                            selOption[optionId] = optionItem
                                            selected = true
                                        }
                                        val param = HashMap<String, String>()
                                        param.put("content_name", optionItem?.title?:"")

                                        view.findViewById<ImageView>(R.id.check_tag).isSelected = selected
                                        // Re-checks the submit rule after every toggle, so
                                        // removing the last option can disable the button again.
                                        this@FeedbackActivity.findViewById<Button?>(R.id.submit_btn)?.isEnabled = loadFestivalProgress()
                                        NBSActionInstrumentation.onClickEventExit()
                                    }
                                })
                            }
                            item.findViewById<TextView>(R.id.check_text).text = options.title
                            findViewById<LinearLayout>(R.id.feed_item_container)?.addView(item)
                        }
                    }
                }
            }
        }

        // 计算EditText字数
        val lengthFilter = object : InputFilter {
            override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
                val maxLen = 200
                // Budget is 200 minus the current length in characters. For example, with 195
                // characters already present, keep is 5. Pasting 12 ASCII characters exceeds 5, so
                // the else branch runs with start 0. findFitLength counts each ASCII character as
                // 0.5, reaches 5 after 10 characters and keeps "abcdefghij". Mostly single-byte
                // input can therefore add up to twice the budget.
                val keep = maxLen.toFloat() - dest.length
                return when {
                    // No budget left, so the insertion is dropped entirely.
                    keep <= 0 -> ""
                    keep >= source.length ->
                        //return null if accept all input
                        null
                    else -> source.subSequence(start, findFitLength(source, keep.toInt() + start))
                }
            }
        }
        findViewById<EditText>(R.id.feedback_input)
                .filters = arrayOf<InputFilter>(lengthFilter)
        findViewById<EditText>(R.id.feedback_input)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {

                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    // Updates the count shown to the user and the submit state on every edit.
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        inputLength = s.length
                        findViewById<Button?>(R.id.submit_btn)?.isEnabled = loadFestivalProgress()
                        findViewById<TextView>(R.id.feedback_num_tag).text = getString(R.string.feed_num_format, inputLength.toString())
                    }
                })

        // Starts disabled because there is no text and no selection yet.
        findViewById<Button?>(R.id.submit_btn)?.isEnabled = false
        findViewById<TextView>(R.id.feedback_num_tag).text = getString(R.string.feed_num_format, inputLength.toString())
        findViewById<Button>(R.id.submit_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                VdsAgent.onClick(this, view)
                val input = findViewById<EditText>(R.id.feedback_input)
                val otherText = input.text.toString().trim()

                val map = HashMap<String, String>()
                map.put("other", otherText)
                // A new DataManager is built on each click to read the current token.
                map.put("auth_token", DataManager(this@FeedbackActivity).authToken())
                // With options present, either text or at least one selection is enough; without
                // options, text is required. loadFestivalProgress applies the same rule.
                if (feedback != null && feedback?.advice_items != null && feedback?.advice_items?.isNotEmpty() == true) {
                    if (inputLength >= 1 || selOption.isNotEmpty()) {
                        progressDialog.show()
                        feedback?.let { map.put("advice_id", it.id.toString()) }
                        val idList = selOption.keys
                        // The set's toString gives, for example, "[3, 7]". Stripping the brackets
                        // and removing spaces yields "3,7". An empty set gives "[]", which becomes
                        // an empty string.
                        val idArray = idList.toString().run {
                            this.substring(1, this.length - 1)
                        }.replace(" ", "")
                        map.put("advice_item_ids", idArray)
                        userApi.postFeedback(map).enqueue(responseCallback)
                    } else {
                        toast.show(R.string.warning_right_feed)
                    }
                } else {
                    if (inputLength >= 1) {
                        progressDialog.show()
                        // advice_id is sent only when a feedback object exists, even if it has no
                        // items.
                        feedback?.let { map.put("advice_id", it.id.toString()) }
                        userApi.postFeedback(map).enqueue(responseCallback)
                    } else {
                        toast.show(R.string.warning_right_feedback)
                    }
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Walks the string from index 0 and adds 0.5 for characters that encode to one UTF-8 byte and
     * 1 for longer ones. It returns the count of characters taken when the sum first reaches
     * maxLen, or the full length if it never does.
     */
    private fun findFitLength(source: CharSequence, maxLen: Int): Int {
        var len = 0
        var sum = 0.toFloat()
        while (len < source.length) {
            val s = source[len].toString()
            val clen = s.toByteArray(charset("utf-8")).size
            sum += when {
                clen < 2 -> 0.5.toFloat()
                else -> 1.toFloat()
            }
            len++
            if (sum >= maxLen) break
        }
        return len
    }

    /**
     * Decides whether submit is enabled: with options, text or a selection suffices, and otherwise
     * at least one character is needed.
     */
    private fun loadFestivalProgress(): Boolean {
        if (feedback != null && feedback?.advice_items != null
                && feedback?.advice_items?.isNotEmpty() == true) {
            return if (inputLength < 1 && selOption.isEmpty()) {
                false
            } else {
                true
            }
        } else {
            Utils.log("len = $inputLength")
            return if (inputLength < 1) false else true
        }
    }
    /**
     * Reports the key press to NBS, then falls back to the default key handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this@FeedbackActivity.javaClass.name)
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Restart is bracketed by NBS begin and end markers around the super call.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this@FeedbackActivity.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    /**
     * Resume is bracketed the same way.
     */
    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this@FeedbackActivity.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    /**
     * Tells the NBS state monitor that this activity started before running the super call.
     */
    override fun onStart() {

        NBSApplicationStateMonitor.getInstance().activityStarted(this@FeedbackActivity.javaClass.name);
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    /**
     * Tells the NBS state monitor that this activity stopped.
     */
    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this@FeedbackActivity.javaClass.name);
        super.onStop()
    }
}
