/*
 * Collects the details for giving a gift card from an order to someone else, then posts them to
 * the order API. onCreate reads the order number from the launching intent and prefills the sender
 * phone from stored user info. It also caps the message field at 300 characters with a live
 * remaining count. The button handler checks the fields in order, stopping at the first failure
 * with a toast, and stores the values in fields. Only after every check passes does
 * loadFestivalProgress send them, keeping a progress dialog up until the callback.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ApiFactory
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.dialog.HomeInnProgressDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.model.ApiResponse

import java.util.regex.Pattern

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GiveGiftCardActivity : BaseActivity() {
    /**
     * 文字草稿暂存
     */
    private var wordsDraft = ""
    /**
     * Comes from the "order_no" intent extra; the other fields below stay empty until the button
     * handler fills them just before the request is sent.
     */
    private var orderNo = ""
    private var phone = ""
    private var recipientName = ""
    private var email = ""
    private var words = ""

    private lateinit var dataManager: DataManager
    private lateinit var progressDialog: HomeInnProgressDialog
    private lateinit var toast: HomeInnToastDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_give_giftcard)

        orderNo = intent.getStringExtra("order_no")

        dataManager = DataManager(this)

        progressDialog = HomeInnProgressDialog(this)
        toast = HomeInnToastDialog(this)

        val phoneEditText = findViewById<EditText>(R.id.phone_text)
        val userInfo = dataManager.getUserInfo()
        // With no stored user, or a user without a phone, the field starts empty.
        val userPhone = userInfo?.phone ?: ""
        phoneEditText.setText(userPhone)

        val wordsEditText = findViewById<EditText>(R.id.words_text)
        wordsEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            // Setting the cut text fires this method again, now with exactly 300 characters, so
            // the branch does not repeat. If 305 characters are typed with the cursor at the end,
            // the text becomes the first 300 and the cursor is clamped from 305 to 300.
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                wordsDraft = charSequence.toString()
                if (wordsDraft.length > 300) {
                    var selEndIndex = Selection.getSelectionEnd(charSequence)
                    val str = charSequence.toString()
                    //截取新字符串
                    val newStr = str.substring(0, 300)
                    findViewById<EditText>(R.id.words_text).setText(newStr)

                    //旧光标位置超过字符串长度
                    if (selEndIndex > findViewById<EditText>(R.id.words_text).text.length) {
                        //新字符串的长度
                        selEndIndex = findViewById<EditText>(R.id.words_text).text.length
                    }
                    //设置新的光标所在位置
                    Selection.setSelection(findViewById<EditText>(R.id.words_text).text, selEndIndex)
                }
            }

            // wordsDraft was already updated in onTextChanged, so 120 characters show 180
            // remaining.
            override fun afterTextChanged(editable: Editable) {
                val wordsCount = findViewById<TextView>(R.id.words_num)
                wordsCount.text = getString(R.string.label_edit_tips, 300 - wordsDraft.length)
            }
        })

        val giveGiftCardBtn = findViewById<Button>(R.id.give_gift_card_btn)
        giveGiftCardBtn.setOnClickListener {
            phone = findViewById<EditText>(R.id.phone_text).text.toString().trim()

            if (phone.isEmpty()) {
                toast.show("手机号不能为空")
                return@setOnClickListener
            }

            // Only the length and the first character are tested: an 11-character value beginning
            // with 1 passes.
            if (!(phone.isNotEmpty() && phone.length == 11 && phone.startsWith("1"))) {
                toast.show(R.string.label_wrong_tel)
                return@setOnClickListener
            }

            recipientName = findViewById<EditText>(R.id.name_text).text.toString().trim()

            if (recipientName.isEmpty()) {
                toast.show("对方姓名不能为空")
                return@setOnClickListener
            }

            email = findViewById<EditText>(R.id.email_text).text.toString().trim()

            if (email.isEmpty()) {
                toast.show("对方邮箱不能为空")
                return@setOnClickListener
            }

            var emailRegex = "^[a-zA-Z0-9._+-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$"
            val pattern = Pattern.compile(emailRegex)
            val matcher = pattern.matcher(email)
            if (!matcher.matches()) {
                toast.show("邮箱格式错误")
                return@setOnClickListener
            }

            // This value is not trimmed while email is, so a confirmation with a trailing space
            // does not match.
            var verifyEmail = findViewById<EditText>(R.id.verify_email_text).text.toString()
            if (email != verifyEmail) {
                toast.show("两次输入邮箱账号不一致")
                return@setOnClickListener
            }

            // The message is sent untrimmed and may be empty.
            words = findViewById<EditText>(R.id.words_text).text.toString()

            loadFestivalProgress()
        }
    }

    /**
     * Runs asynchronously through Retrofit's enqueue. The callbacks dismiss the dialog first, so
     * it closes on both success and failure.
     */
    private fun loadFestivalProgress() {
        progressDialog.show()

        val loginService = ApiFactory.create(OrderAPIService::class.java, dataManager, true)
        loginService.postGiftCardDonation(dataManager.getToken(), orderNo, recipientName, email, words, phone).enqueue(object :
            Callback<ApiResponse<Any>> {
            // Reached on network or parsing failure; a generic no-response message is shown.
            override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                progressDialog.dismiss()
                toast.show(getString(R.string.label_api_no_response))
            }

            override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
                progressDialog.dismiss()

                if (response.isSuccessful) {
                    // A result_code of 0 counts as success. The server's message is shown for 5000
                    // ms, then the activity finishes. Any other code shows the message and keeps
                    // the form open for another try.
                    if (response.body()?.result_code == 0) {
                        toast.show(response.body()?.result, 5000) {
                            finish()
                        }
                    } else {
                        toast.show(response.body()?.result)
                    }
                } else {
                    toast.show(response.body()?.result)
                }
            }

        })
    }

}
