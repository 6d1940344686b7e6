/*
 * Collects a traveller's name, phone and credential and returns them to the screen that started
 * this one, inside the result Intent. One shared text watcher keeps the submit button disabled
 * while any of the three inputs is blank. The credential type comes from a selection dialog and is
 * held in a field until submit. On each resume, an empty name or phone field is filled from the
 * stored user info. Submit checks the phone and the credential, then sets RESULT_OK and finishes.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.dialog.CredentialsTypeSelDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.HomeInnViewDialog

class TravelerAddActivity : BaseActivity() {
    private lateinit var toast: HomeInnToastDialog
    private lateinit var dataManager: DataManager
    /**
     * Type code sent back with the result; it stays "ID_CARD" unless the user picks another type
     * in the dialog.
     */
    private var credentialType = "ID_CARD"

    private lateinit var dialog : HomeInnViewDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_traveler_add)
        dataManager = DataManager(this)
        toast = HomeInnToastDialog(this)

        //证件类型
        dialog = CredentialsTypeSelDialog(this) { type, typeName ->
            val txt = this@TravelerAddActivity.findViewById<TextView>(R.id.txt_traveller_credentials_type)
            // The dialog callback updates the shown name and the stored code together, so the
            // label and the returned type stay in step.
            txt.text = typeName
            credentialType = type
        }
        findViewById<TextView>(R.id.txt_traveller_credentials_type)
                .setOnClickListener {
                    dialog.show()
                }
        // All three inputs share one watcher, so an edit to any field re-checks all of them, not
        // just the edited one.
        findViewById<EditText>(R.id.input_name).addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.input_phone).addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.input_credential).addTextChangedListener(textWatcher)

        findViewById<Button>(R.id.btn_submit).setOnClickListener {
            val phone = findViewById<EditText>(R.id.input_phone).text.toString()
            // Only exactly 11 characters starting with "1" pass. For example, "1" plus ten digits
            // is accepted, but a 10-character entry or one starting with "0" shows the wrong-phone
            // toast and keeps the screen open.
            if (phone == "" || phone.length != 11 || !phone.startsWith("1")) {
                toast.show(R.string.label_wrong_tel)
                return@setOnClickListener
            }
            val credential = findViewById<EditText>(R.id.input_credential).text.toString()
            // The credential is checked as raw text, whatever credentialType is selected.
            if (!Utils.isValidCredential(credential)) {
                toast.show(R.string.label_ticket_code_hit)
                return@setOnClickListener
            }

            val intent = Intent()
            // Values are read again from the inputs at submit time; the caller reads them back
            // under these extra keys.
            intent.putExtra("traveller_name", findViewById<EditText>(R.id.input_name).text.toString())
            intent.putExtra("traveller_phone", findViewById<EditText>(R.id.input_phone).text.toString())
            intent.putExtra("traveller_credential_type", credentialType)
            intent.putExtra("traveller_credential", findViewById<EditText>(R.id.input_credential).text.toString())

            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        findViewById<TextView>(R.id.txt_call).setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:12345678"))
            startActivity(intent)
        }

    }

    override fun onResume() {
        super.onResume()
        val userInfo = dataManager.getUserInfo()
        // Runs on every resume, but only an empty name or phone field is filled from the stored
        // user info, so typed text is kept.
        val nameInput = findViewById<EditText>(R.id.input_name)
        val phoneInput = findViewById<EditText>(R.id.input_phone)
        // When user info is null, the field gets empty text. setText also triggers the watcher, so
        // the button state is re-evaluated after prefilling.
        if (nameInput.text.isEmpty()) nameInput.setText(userInfo?.name ?: "", TextView.BufferType.EDITABLE)
        if (phoneInput.text.isEmpty()) phoneInput.setText(userInfo?.phone ?: "", TextView.BufferType.EDITABLE)

    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED)
    }

    /**
     * This property is created during construction, so it already exists when onCreate registers
     * it.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val btn = findViewById<Button>(R.id.btn_submit)
            // The button is enabled only when no field is blank. Whitespace-only text counts as
            // blank, so a name of "  " keeps it disabled.
            btn.isEnabled = !(findViewById<EditText>(R.id.input_name)
                    .text.isBlank()
                    || findViewById<EditText>(R.id.input_phone).text.isBlank()
                    || findViewById<EditText>(R.id.input_credential).text.isBlank()
                    )
        }
    }
}
