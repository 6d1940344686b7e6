package com.lorrelix.homeinn.view

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet

/**
 * The field for a six-digit verification code: digits only, six at most; the listener hears every change of
 * length and the completed code.
 */
class VerCodeInputView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {
    private var listener: OnCompleteListener? = null

    val editContent: String
        get() = text?.toString() ?: ""

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(LENGTH))
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val content = s?.toString() ?: ""
                listener?.onInputLengthChanged(content.length)
                if (content.length == LENGTH) listener?.onInputComplete(content)
            }
        })
    }

    fun requestInputFocus() {
        requestFocus()
    }

    fun setOnCompleteListener(listener: OnCompleteListener?) {
        this.listener = listener
    }

    interface OnCompleteListener {
        fun onInputComplete(content: String)
        fun onInputLengthChanged(length: Int)
    }

    private companion object {
        const val LENGTH = 6
    }
}
