/*
 * Shows a dialog that collects a name and an identity document number and sends both, with the
 * stored user's auth token, through userApi.updateUserInfo. init does all the setup: it inflates
 * the layout, hides the name field when the stored name already fits a strict pattern, fills the
 * tip, text and rights row from the "ctf_notices" object in homeConfig, and wires both buttons.
 * The second button submits the request on a Retrofit queue while the progress dialog is shown,
 * then maps result_code to a toast or a RegisterTipDialog. The chained setters run after init and
 * can replace what it set, such as the first button's listener or the completion callback.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.JsonObject
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.drawable.PlaceholderDrawable
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.view.RegisterIconView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CtfDialog(context: Context, theme: Int = R.style.AppDialog_Trans, private val toast: HomeInnToastDialog, private val progressDialog: HomeInnProgressDialog, private val userApi: UserAPIService) : HomeInnViewDialog(context, theme) {
  private val initManager = PreferenceManager(context)
  private val dataManager = DataManager(context)
  private lateinit var nameEdit: EditText
  private lateinit var ctfEdit: EditText
  /**
   * Starts as a no-op, so a successful submit only dismisses the dialog unless setOnComplete
   * supplied a callback.
   */
  private var onComplete = {}
  private lateinit var llRights: ViewGroup
  private lateinit var right: TextView
  private lateinit var tip: TextView
  private lateinit var firstBtn: TextView
  private lateinit var secBtn: TextView

  /**
   * Recolours the watched field on each change: the normal colour when Utils.isValid accepts the
   * trimmed text, red otherwise. With a null edit nothing happens, and only onTextChanged does any
   * work.
   */
  inner class InputWatcher(val edit: EditText? = null) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      edit?.let {
        val name = it.text.toString()
        if (Utils.isValid(name.trim())) {
          it.setTextColor(ContextCompat.getColor(mContext, R.color.normal_text_color))
        } else {
          it.setTextColor(ContextCompat.getColor(mContext, R.color.v8_secondary_red))
        }
      }
    }
  }

  init {
    // Converts 320dp to pixels for the current density; at density 2.0 this gives 640 px. conLay
    // is assigned before setContentViews receives the inflated view.
    val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320f, mContext.resources.displayMetrics).toInt()
    conLay = ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    val view = inflater.inflate(R.layout.dialog_ctf, null, false)
    setContentViews(view)
    val user = dataManager.getUser()
    nameEdit = view.findViewById(R.id.et_username)
    ctfEdit = view.findViewById(R.id.et_ctf)
    llRights = view.findViewById(R.id.ll_root_icon)
    right = view.findViewById(R.id.ctf_right_text)
    tip = view.findViewById(R.id.ctf_tip_text)
    firstBtn = view.findViewById(R.id.first_btn)
    secBtn = view.findViewById(R.id.second_btn)
    // Appends to the existing filters instead of replacing them, so filters declared in the layout
    // stay in force.
    nameEdit.filters = nameEdit.filters + NameInputFilter()
    ctfEdit.removeTextChangedListener(InputWatcher(ctfEdit))
    ctfEdit.addTextChangedListener(InputWatcher(ctfEdit))
    val pattern = Regex("[\\u4e00-\\u9fa5]{2,20}")
    // Holds only when the first match equals the whole name, so the name must be made only of 2 to
    // 20 characters in U+4E00–U+9FA5. A three-character name of that kind hides the field. A name
    // with a Latin letter, or one of 21 such characters (its first match stops at 20), leaves the
    // field visible, as does a null user or name.
    if (user?.name?.let {
          it.isNotEmpty() &&
              pattern.findAll(it).iterator().hasNext() &&
              pattern.findAll(it).first().value == it
        } == true) {
      nameEdit.visibility = View.GONE
      // 姓名为中文并且全部符合规范时不让修改，否则可以修改。
    } else {
      nameEdit.visibility = View.VISIBLE
    }
    // When homeConfig has no "ctf_notices", the tip, the right text and the rights row keep
    // whatever the layout defines.
    if (initManager.homeConfig.has("ctf_notices")) {
      val asJsonObject = initManager.homeConfig.get("ctf_notices").asJsonObject ?: JsonObject()
      if (asJsonObject.has("sign_in_tip")) {
        if (asJsonObject.get("sign_in_tip").asString.isNotEmpty()) {
          tip.visibility = View.VISIBLE
          // The tip is parsed as HTML, then at most two trailing newlines are cut, because
          // Html.fromHtml ends block elements with line breaks; for example "<p>abc</p>" gives
          // "abc\n\n", which becomes "abc".
          tip.text = Html.fromHtml(asJsonObject.get("sign_in_tip").asString).let { spanned ->
            return@let SpannableStringBuilder().let {
              it.append(spanned)
              if (it.last() == '\n') {
                it.replace(it.length - 1, it.length, "")
              }
              if (it.last() == '\n') {
                it.replace(it.length - 1, it.length, "")
              }
              it
            }
          }
        } else {
          tip.visibility = View.GONE
        }
      } else {
        tip.visibility = View.GONE
      }
      // If the key is missing the layout text stays; if its value is empty, the built-in default
      // sentence is used instead.
      if (asJsonObject.has("room_page_text")) {
        right.text = if (asJsonObject.get("room_page_text").asString.isNotEmpty()) {
          asJsonObject.get("room_page_text").asString
        } else {
          "为了保障您的权益，请完善证件信息，以便享受完整会员权益"
        }
      }
      // Clears the row and rebuilds it with one RegisterIconView per array element; weight 1 on
      // each makes them share the row width equally.
      if (asJsonObject.has("sign_in_rights") && asJsonObject.get("sign_in_rights").isJsonArray) {
        llRights.removeAllViews()
        asJsonObject.get("sign_in_rights").asJsonArray.forEach {
          val item = RegisterIconView(context)
          val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            weight = 1f
            gravity = Gravity.CENTER_HORIZONTAL
          }
          item.layoutParams = lp
          // Loads the element's "icon" into the item's image, or an empty string when there is no
          // icon. The placeholder and the error image are the same default_app_icon wrapped in
          // PlaceholderDrawable with identical arguments.
          Glide.with(context)
              .load(if (it.asJsonObject.has("icon")) it.asJsonObject.get("icon").asString else "")
              .placeholder(PlaceholderDrawable(
                  ResourcesCompat.getDrawable(context.resources,
                      R.drawable.default_app_icon, context.theme), Color.parseColor("#00cdcdcd"), 0f, 0.6f))
              .error(PlaceholderDrawable(ResourcesCompat.getDrawable(context.resources,
                  R.drawable.default_app_icon, context.theme), Color.parseColor("#00cdcdcd"), 0f, 0.6f)).into(item.getImageIcon())
          item.setContent(if (it.asJsonObject.has("text")) it.asJsonObject.get("text").asString else "")
          // The tip badge shows only when "tip" is present and non-empty; in every other case it
          // is hidden.
          if (it.asJsonObject.has("tip")) {
            if (it.asJsonObject.get("tip").asString.isNotEmpty()) {
              item.setTip(it.asJsonObject.get("tip").asString)
              item.setTipVisiable(true)
            } else {
              item.setTipVisiable(false)
            }
          } else {
            item.setTipVisiable(false)
          }
          llRights.addView(item)
        }
      }
    }
    // Default behaviour is to dismiss; setFirstButton replaces this listener.
    firstBtn.setOnClickListener {
      dismiss()
    }
    secBtn.setOnClickListener {
      // A hidden field means the stored name already matched the pattern, so that stored name is
      // sent instead of the field's text.
      val name = if (nameEdit.visibility == View.VISIBLE) {
        nameEdit.text.toString().trim()
      } else {
        user?.name ?: ""
      }
      val ctf = ctfEdit.text.toString().trim()
      // The request is made only when both values are non-empty after trimming; otherwise the
      // toast names the first missing one, checking the name first.
      if (name.isNotEmpty() && ctf.isNotEmpty()) {
        // Shown before the call is queued and dismissed first thing in both callbacks, so it never
        // outlives the request.
        progressDialog.show()
        userApi.updateUserInfo(name, ctf, user?.auth_token
            ?: "").enqueue(object : Callback<JsonObject> {
          override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            progressDialog.dismiss()
            toast.show(R.string.label_api_no_response)
          }

          override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>?) {
            progressDialog.dismiss()
            // result_code 0 means success. Codes 1001, 1003 and 1004 open a RegisterTipDialog and
            // leave this dialog open for correction. Any other code shows a toast with the
            // server's "result" text. A null response, an HTTP failure, or a missing or
            // non-primitive result_code falls through to the generic toast at the end.
            if (response != null && response.isSuccessful) {
              if (response.body()?.has("result_code") == true && response.body()?.get("result_code")?.isJsonPrimitive == true) {
                if (response.body()?.get("result_code")?.asInt == 0) {
                  // Toasts the server's "result" text or a default success message. The lambda
                  // given to toast.show dismisses this dialog and then calls onComplete, so both
                  // happen whenever the toast invokes it.
                  toast.show(if (response.body()?.has("result") == true && response.body()?.get("result")?.isJsonPrimitive == true) {
                    response.body()?.get("result")?.asString ?: "提交成功"
                  } else {
                    "提交成功"
                  }) {
                    this@CtfDialog.dismiss()
                    onComplete()
                  }
                  // Each branch returns so that the generic no-response toast below is not shown
                  // as well.
                  return
                } else if (response.body()?.get("result_code")?.asInt == 1001) {
                  // Name error: the title and content come from "result_title" and "result" when
                  // they are primitives, otherwise from the built-in defaults.
                  val dialog = RegisterTipDialog(mContext)
                  dialog.setTitles(if (response.body()?.has("result_title") == true && response.body()?.get("result_title")?.isJsonPrimitive == true) {
                    response.body()?.get("result_title")?.asString ?: "姓名格式不正确"
                  } else {
                    "姓名格式不正确"
                  })
                  dialog.setContent(if (response.body()?.has("result") == true && response.body()?.get("result")?.isJsonPrimitive == true) {
                    response.body()?.get("result")?.asString
                        ?: "请输入正确的姓名(需与身份证一致)"
                  } else {
                    "请输入正确的姓名(需与身份证一致)"
                  })
                  dialog.show()
                  return
                } else if (response.body()?.get("result_code")?.asInt == 1003) {
                  // ID number error; title and content are filled the same way as for 1001.
                  val dialog = RegisterTipDialog(mContext)
                  dialog.setTitles(if (response.body()?.has("result_title") == true && response.body()?.get("result_title")?.isJsonPrimitive == true) {
                    response.body()?.get("result_title")?.asString ?: "身份证不正确"
                  } else {
                    "身份证不正确"
                  })
                  dialog.setContent(if (response.body()?.has("result") == true && response.body()?.get("result")?.isJsonPrimitive == true) {
                    response.body()?.get("result")?.asString ?: "请输入正确的身份证号"
                  } else {
                    "请输入正确的身份证号"
                  })
                  dialog.show()
                  return
                } else if (response.body()?.get("result_code")?.asInt == 1004) {
                  // ID already linked to another account; title and content are filled the same
                  // way as for 1001.
                  val dialog = RegisterTipDialog(mContext)
                  dialog.setTitles(if (response.body()?.has("result_title") == true && response.body()?.get("result_title")?.isJsonPrimitive == true) {
                    response.body()?.get("result_title")?.asString ?: "身份证已绑定其他账号"
                  } else {
                    "身份证已绑定其他账号"
                  })
                  dialog.setContent(if (response.body()?.has("result") == true && response.body()?.get("result")?.isJsonPrimitive == true) {
                    response.body()?.get("result")?.asString
                        ?: "您输入的身份证已绑定其他示例酒店账号，如有疑问请联系示例酒店客服12345678"
                  } else {
                    "您输入的身份证已绑定其他示例酒店账号，如有疑问请联系示例酒店客服12345678"
                  })
                  dialog.show()
                  return
                }
                // Any other result_code: shows the server's text or a default failure message, and
                // this dialog stays open.
                toast.show(if (response.body()?.has("result") == true && response.body()?.get("result")?.isJsonPrimitive == true) {
                  response.body()?.get("result")?.asString ?: "提交失败"
                } else {
                  "提交失败"
                })
                return
              }
            }
            // Reached for a null or unsuccessful response, or a body without a primitive
            // result_code.
            toast.show(R.string.label_api_no_response)
          }
        })
      } else {
        if (name.isEmpty()) {
          toast.show("请填写姓名")
        } else {
          toast.show("请填写证件号")
        }
      }
    }
  }

  /**
   * Makes the button visible and replaces init's listener; the caller's listener runs first
   * (skipped when null), then the dialog is dismissed.
   */
  fun setFirstButton(listener: View.OnClickListener?): CtfDialog {
    this.firstBtn.visibility = View.VISIBLE
    this.firstBtn.setOnClickListener {
      listener?.onClick(it)
      dismiss()
    }
    return this
  }

  /**
   * The stored callback runs only after a result_code 0 response, right after the dialog is
   * dismissed.
   */
  fun setOnComplete(onComplete: () -> Unit = {}): CtfDialog {
    this.onComplete = onComplete
    return this
  }

  /**
   * Like the other setters, it returns this so calls can be chained after construction.
   */
  fun cancelable(cancelable: Boolean): CtfDialog {
    setCancelable(cancelable)
    return this
  }

  fun cancelOutside(cancelable: Boolean): CtfDialog {
    setCanceledOnTouchOutside(cancelable)
    return this
  }

  /**
   * Ignores start, end and dest and always returns a new String built from the whole source with
   * flagged characters removed, so the inserted text is always replaced by this copy, without
   * spans.
   */
  private inner class NameInputFilter() : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {
      return checkEmoji(source)
    }

    /**
     * Walks the text one UTF-16 unit at a time. A high surrogate is joined with the next unit into
     * a code point; for example 0xD83D and 0xDE00 give (0x3D)*0x400 + 0x200 + 0x10000 = 0x1F600,
     * which lies in 0x1D000..0x1F77F, so both units are dropped. If the joined value is outside
     * that range, only the high unit is handled here, and the low unit is checked on the next
     * pass, where no listed value matches it, so it is kept.
     */
    private fun checkEmoji(source: CharSequence): CharSequence {
      val buffer = StringBuilder()
      var i = 0
      while (i < source.length) {
        val codePoint = source[i]
        var isEmoji = false
        var codePointCount = 1
        if (codePoint.toInt() in 0xD800..0xDBFF) {
          if (source.length > 1) {
            val low = source[i + 1]
            val codePointStr = (codePoint.toInt() - 0xD800) * 0x400 + (low.toInt() - 0xDC00) + 0x10000
            if (codePointStr in 0x1D000..0x1F77F) {
              isEmoji = true
              codePointCount = 2
            }
          }
        } else {
          // Single units are flagged by the listed ranges and values; 0x263b is left out of the
          // 0x2100..0x27FF range.
          isEmoji = codePoint.toInt() in 0x2100..0x27FF && codePoint.toInt() != 0x263b ||
              codePoint.toInt() in 0x2B05..0x2B07 ||
              codePoint.toInt() in 0X2934..0X2935 ||
              codePoint.toInt() in 0X3297..0X3299 ||
              codePoint.toInt() == 0Xa9 || codePoint.toInt() == 0Xae || codePoint.toInt() == 0X303d
              || codePoint.toInt() == 0X3030 || codePoint.toInt() == 0X2b55 || codePoint.toInt() == 0X2b1c
              || codePoint.toInt() == 0X2b1b || codePoint.toInt() == 0X2b50 || codePoint.toInt() == 0X231a
          // a character followed by a combining keycap is dropped together with it
          if (!isEmoji && source.length > 1 && i < source.length - 1) {
            val codePointStr = source.get(i + 1).toInt()
            if (codePointStr == 0x20e3) {
              isEmoji = true
              codePointCount = 2
            }
          }
        }
        // Steps past one unit, or past two for a dropped pair. codePoint still holds the first
        // unit, so a kept character is appended one unit at a time.
        i += codePointCount
        if (!isEmoji) {
          buffer.append(codePoint)
        }
      }
      return buffer.toString()
    }
  }
}
