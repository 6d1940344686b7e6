/*
 * Collects a bank card number, shows it in groups of four digits as it is typed, and posts it for
 * verification before opening the card binding screen. onCreate reads an optional order and two
 * prices from the intent. When an order is present it shows the payment title and price row;
 * otherwise it shows the bind title. The Next button sends the JSON-encoded number with the user's
 * token, and verifyCallback restores the button on both its success and failure paths. The shared
 * formatting flag lets the watcher's own edits insert spaces, which CardNumberFilter otherwise
 * rejects.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.NumberKeyListener
import android.view.View

import com.google.gson.Gson
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.OrderInfo
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.UnionAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog

import kotlinx.android.synthetic.main.activity_union_verify.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UnionVerifyActivity : BaseActivity() {

    private lateinit var unionApi: UnionAPIService
    private lateinit var progress: HomeInnProgressDialog
    private lateinit var toast: HomeInnToastDialog
    private lateinit var dataManager: DataManager
    private var order: OrderInfo? = null
    private var showPrice = 0
    private var orderPrice = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra yields a null order, which selects bind mode below; missing prices
        // default to 0.
        order = intent.getSerializableExtra("order_item") as OrderInfo?
        showPrice = intent.getIntExtra("show_price", 0)
        orderPrice = intent.getIntExtra("order_price", 0)
        setContentView(R.layout.activity_union_verify)
        dataManager = DataManager(this)
        unionApi = ApiFactory.create(UnionAPIService::class.java, dataManager, true)
        progress = HomeInnProgressDialog(this)
        progress.cancelable(true)
        toast = HomeInnToastDialog(this)
        if (order != null) {
            changeTitle(R.string.title_unionpay)
            union_price_layout.visibility = View.VISIBLE
            union_pay_price.text = getString(R.string.price_format, showPrice.toString())
        } else {
            changeTitle(R.string.title_union_bind)
            union_price_layout.visibility = View.GONE
        }
        union_card_layout.visibility = View.VISIBLE
        union_tip_text.visibility = View.INVISIBLE
        val filters = arrayOf<InputFilter>(CardNumberFilter())
        union_card_num_input.inputType = InputType.TYPE_CLASS_DATETIME
        union_card_num_input.filters = filters

        union_card_num_input.addTextChangedListener(object : TextWatcher {
            // The start offset of the latest change is later used as the point where surplus
            // characters are deleted.
            private var beforePosition = 0
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                beforePosition = start
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // formatCardNumber edits the same Editable, which fires afterTextChanged again;
                // the flag stops that re-entry and, while set, lets CardNumberFilter accept
                // spaces.
                if (!formatting) {
                    formatting = true
                    formatCardNumber(s, beforePosition)
                    formatting = false
                }
            }
        })

        union_next_btn.isEnabled = true
        union_next_btn.setText(R.string.label_next)
        union_next_btn.setOnClickListener {
            // trim removes only outer whitespace, so the grouping spaces stay in the number sent,
            // e.g. "6222 0212 3456".
            val result = union_card_num_input.text.toString().trim()
            if (result.isEmpty()) {
                toast.show(R.string.union_card_input_warning)
            } else {
                progress.show()
                // The button stays disabled until either callback method re-enables it, which
                // blocks repeated submissions while a request is pending.
                union_next_btn.isEnabled = false
                union_next_btn.setText(R.string.union_valid_text)
                //验证银联卡
                val gson = Gson()
                val map = HashMap<String, String>()
                map.put("acc_no", result)
                val json = gson.toJson(map)
                val post = Utils.encode(json)
                unionApi.postCodeVerify(dataManager.token, post)
                        .enqueue(verifyCallback)
            }
        }
    }

    private val verifyCallback: Callback<ApiResponse<Boolean>> = object : Callback<ApiResponse<Boolean>> {
        override fun onResponse(call: Call<ApiResponse<Boolean>>,
                                response: Response<ApiResponse<Boolean>>) {
            progress.dismiss()
            if (response == null || !response.isSuccessful) {
                toast.show(R.string.label_api_no_response)
            } else {
                val result = response.body()
                // Only result_code 0 counts as a valid card; any other code, or a missing body,
                // falls to the error toast.
                if (result != null && result.result_code == 0) {
                    //进入下一页面
                    val intent = Intent(this@UnionVerifyActivity, UnionBindActivity::class.java)
                    // The card text, both prices and the order are passed on unchanged, so the
                    // next screen works in the same pay or bind mode.
                    intent.putExtra("card", union_card_num_input.text.toString().trim { it <= ' ' })
                    intent.putExtra("order_price", orderPrice)
                    intent.putExtra("show_price", showPrice)
                    val bundle = Bundle()
                    bundle.putSerializable("order_item", order)
                    intent.putExtras(bundle)
                    startActivityForResult(intent, 1)
                } else {
                    // Shows the server's result text; when the body is null this passes null to
                    // the toast.
                    toast.show(response.body()?.result)
                }
            }
            // Runs after both the success and error branches, so the button is always usable again
            // once a response arrives.
            union_next_btn.isEnabled = true
            union_next_btn.setText(R.string.label_next)
        }

        override fun onFailure(call: Call<ApiResponse<Boolean>>, t: Throwable) {
            progress.dismiss()
            toast.show(R.string.label_api_no_response)
            union_next_btn.isEnabled = true
            union_next_btn.setText(R.string.label_next)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This screen closes only when request 1 returns OK with redirect_type 213; any other
        // result leaves it open.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val redirect_type = data.getIntExtra("redirect_type", 0)
                if (redirect_type == 213) {
                    finish()
                }
            }
        }
    }

    private var formatting: Boolean = false

    /**
     * Rebuilds the text as digits with a space at each index where i % 5 == 4. Example: "1234"
     * plus a typed 5 gives 5 digits and 1 space, so one space is appended to "12345" and the loop
     * rewrites it to "1234 5".
     */
    private fun formatCardNumber(editable: Editable, position: Int) {
        var position = position
        val text = editable.toString().replace(" ".toRegex(), "")
        // Gives one space per full group after the first digit: 4 digits give 0 spaces and 5
        // digits give 1. An empty field also gives 0.
        val spaces = if (text.length - 1 > 0) (text.length - 1) / 4 else 0
        val appendSpace = text.length + spaces - editable.length
        val builder = StringBuilder()
        for (i in 0 until appendSpace) {
            builder.append(" ")
        }
        editable.append(builder)

        // A negative value means the field holds more characters than digits plus spaces. For
        // example, deleting the 5 from "1234 5" leaves "1234 " with 4 digits and 0 spaces, so 1
        // character is removed.
        val deleteSpace = text.length + spaces - editable.length
        if (deleteSpace < 0) {
            val length = editable.length - text.length - spaces
            // If the edit was at the end, the deletion point moves back so the range stays within
            // the text; in the example, position 5 becomes 4 and "1234" remains.
            if (position >= editable.length) {
                position = editable.length - length
            }
            editable.delete(position, position + length)
        }

        var j = 0
        // The length now equals digits plus spaces, so j consumes every digit exactly once. Each
        // replace re-triggers the watcher, but the formatting flag is already set.
        for (i in 0 until editable.length) {
            if (i % 5 == 4) {
                editable.replace(i, i + 1, " ")
            } else {
                editable.replace(i, i + 1, text.substring(j, j + 1))
                j++
            }
        }
    }

    private inner class CardNumberFilter : NumberKeyListener() {
        // digits and the separating space
        override fun getAcceptedChars(): CharArray {
            return charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8',
                    '9', ' ')
        }

        override fun getInputType(): Int {
            return InputType.TYPE_CLASS_NUMBER
        }

        // rejects input past the length limit and spaces not inserted by the formatter
        override fun filter(source: CharSequence, start: Int, end: Int,
                            dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            // super.filter returns null when every character is accepted; in that case the
            // original range is kept.
            var src = super.filter(source, start, end, dest, dstart, dend)
            if (src == null) {
                src = source.subSequence(start, end)
            }
            val sb = StringBuilder()
            // Builds the text as it would look after this edit, so the length limit applies to the
            // final result.
            sb.append(dest.subSequence(0, dstart).toString())
            sb.append(src)
            sb.append(dest.subSequence(dend, dest.length))
            val result = sb.toString()
            // 39 characters in the grouped layout means 32 digits with spaces at indexes 4, 9, 14,
            // 19, 24, 29 and 34.
            if (result.length > maxLength) {
                return ""
            }
            return if (src == " " && !formatting) {
                ""
            } else src
        }

        // longest formatted card number accepted
        private val maxLength = 39
    }

}
