/*
 * Checks AddContactActivity's name and phone fields and, when they pass, sends them with the
 * stored user token to postNewContact.
 */
package com.lorrelix.homeinn.activity

import android.view.View
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.util.PreferenceManager

/**
 * Saves the typed contact of AddContactActivity as a frequent contact. A name and an 11-digit phone
 * are needed; otherwise nothing is sent. The answer goes to the owner's AddContactCallback.
 */
class AddContactClickListener(private val activity: AddContactActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val name = activity.nameInput.text.toString().trim()
        val phone = activity.phoneInput.text.toString().trim()
        // Only the trimmed length is checked: "12345678901" passes, while a 10-digit or
        // 12-character entry shows the warning and sends nothing.
        if (name.isEmpty() || phone.length != 11) {
            activity.toast.show(R.string.warning_right_input)
            return
        }
        // AddContactCallback dismisses this dialog in both outcomes.
        activity.progressDialog.show()
        val params = hashMapOf("auth_token" to PreferenceManager.getUserToken(), "name" to name, "mobile" to phone)
        activity.userApi.postNewContact(params).enqueue(activity.listener)
    }
}
