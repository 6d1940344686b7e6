/*
 * Shows a name and an ID field. The owner reads userCodeText after the dialog closes to decide
 * whether to send anything. Every path that closes without a valid submit leaves it null, and
 * setUserName and setUserText also clear it so that an earlier submit is not sent again.
 */
package com.lorrelix.homeinn.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lorrelix.homeinn.R

/**
 * Asks a newly signed-up user for an ID number. Submit closes it with userCodeText set to the
 * entered number; cancel closes it with userCodeText null, so the dismiss listener sends nothing.
 */
class CompleteInfoDialog(context: Context) : Dialog(context) {

    var userCodeText: String? = null
        private set
    private var lastCode = ""
    private val nameText: TextView
    private val codeEdit: EditText

    init {
        setContentView(R.layout.dialog_complete_info)
        nameText = findViewById(R.id.complete_user_name)
        codeEdit = findViewById(R.id.complete_user_code)
        findViewById<View>(R.id.complete_cancel).setOnClickListener {
            userCodeText = null
            dismiss()
        }
        findViewById<View>(R.id.complete_submit).setOnClickListener {
            // Saved before the check, so an empty submit also replaces the text that setUserText
            // later restores.
            lastCode = codeEdit.text.toString().trim()
            // A blank entry keeps the dialog open.
            if (lastCode.isNotEmpty()) {
                userCodeText = lastCode
                dismiss()
            }
        }
        // Covers the back key and touches outside the dialog; the dialog then dismisses, so the
        // dismiss listener sees null.
        setOnCancelListener { userCodeText = null }
    }

    fun setUserName(name: String?) {
        nameText.text = name
        userCodeText = null
    }

    /** Puts the last entered number back for another try, to be sent only if submitted again. */
    fun setUserText() {
        codeEdit.setText(lastCode)
        userCodeText = null
    }
}
