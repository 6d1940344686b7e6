/*
 * Collects invoice details for a gift card and returns them to the calling activity as a result.
 * onCreate seeds the fields from the launching intent and mirrors them into the form. From then
 * on, text watchers and the area picker keep the private string fields current. The done button
 * checks those fields with isInputComplete. It then sets the need flag before calling
 * onBackPressed, which returns either RESULT_OK with every field as an extra or RESULT_CANCELED.
 * Invoice type "P" hides the tax row, and any other value is treated as "C", which requires a tax
 * code.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.City2
import com.lorrelix.homeinn.model.District
import com.lorrelix.homeinn.model.Province
import com.lorrelix.homeinn.dialog.CityPickerDialog
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.util.CityRepository
import kotlinx.android.synthetic.main.activity_wallet_invoice.*

class GiftCardInvoiceActivity : BaseActivity() {

    private lateinit var toast: HomeInnToastDialog
    private lateinit var cityDialog: CityPickerDialog
    private var selProv: Province? = null
    private var selCity: City2? = null
    private var selDist: District? = null

    // Decides what onBackPressed returns. It stays false until the done button passes validation,
    // so a plain back press or the no-invoice button cancels.
    private var need = false

    // Holds "P" or "C" once onCreate has run. Both type buttons and the done check branch on it.
    private var invoiceType: String? = ""
    private var title: String? = ""
    private var taxCode: String? = ""
    private var invoiceName: String? = ""
    private var invoiceTel: String? = ""
    private var invoiceAddress: String? = ""
    // The area fields are not bound to any text watcher. Only the intent extras and the city
    // picker callback change them.
    private var city: String? = ""
    private var province: String? = ""
    private var district: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_invoice)
        toast = HomeInnToastDialog(this)
        val dm = DisplayMetrics()
        // These display metrics turn the 24dp checker size into pixels below. For example, at
        // density 3.0 this gives 72 px.
        window.windowManager.defaultDisplay.getMetrics(dm)

        // Shows the delivery layout and the no-invoice button, and hides the content layout.
        btn_no_invoice.visibility = View.VISIBLE
        layout_wallet_delivery.visibility = View.GONE
        layout_invoice_delivery.visibility = View.VISIBLE
        layout_invoice_content.visibility = View.GONE
        view_line.visibility = View.VISIBLE

        btn_no_invoice.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                need = false
                this@GiftCardInvoiceActivity.onBackPressed()
            }
        })

        val normalChecker = ResourcesCompat.getDrawable(
            resources,
            R.drawable.normal_checker,
            theme
        )
        // setCompoundDrawables uses the drawable's existing bounds, so they must be set first or
        // the checker would not appear at the intended size.
        normalChecker?.setBounds(
            0,
            0,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, dm).toInt(),
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, dm).toInt()
        )
        // A second drawable is loaded so each type TextView has its own instance to carry bounds
        // and selected state.
        val normalChecker2 = ResourcesCompat.getDrawable(
            resources,
            R.drawable.normal_checker,
            theme
        )
        normalChecker2?.setBounds(
            0,
            0,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, dm).toInt(),
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, dm).toInt()
        )

        findViewById<TextView>(R.id.special_type_text).setCompoundDrawables(
            null,
            null,
            normalChecker,
            null
        )
        findViewById<TextView>(R.id.normal_type_text).setCompoundDrawables(
            null,
            null,
            normalChecker2,
            null
        )

        // The picker hands back three names. The label shows them space-separated, and the name
        // fields are stored so isInputComplete sees the new province and city.
        cityDialog = CityPickerDialog(this, R.style.AppDialog_tans_Bottom) { selectProvince: String, selectCity: String, selectCounty: String ->
            findViewById<TextView>(R.id.invoice_area_text).text = "$selectProvince $selectCity $selectCounty"
            // Each name is resolved to a model object through CityRepository.
            selProv = CityRepository.findProvince(this@GiftCardInvoiceActivity, selectProvince)
            selCity = CityRepository.getCity(this@GiftCardInvoiceActivity, selectCity)
            selDist = CityRepository.findDistrict(this@GiftCardInvoiceActivity, selectCounty)

            city = selectCity
            province = selectProvince
            district = selectCounty
        }

        invoiceType = intent.getStringExtra("invoice_type")
        // Company is selected by default here. fillInvoiceInfo later switches the UI to personal
        // if the intent asked for "P".
        findViewById<TextView>(R.id.normal_type_text).isSelected = false
        findViewById<TextView>(R.id.special_type_text).isSelected = true
        findViewById<LinearLayout>(R.id.invoice_tax_layout).visibility = View.VISIBLE
        findViewById<View>(R.id.invoice_tax_split).visibility = View.VISIBLE
        findViewById<EditText>(R.id.invoice_header_input).hint = getString(R.string.invoice_header_comp)

        // Any value other than "P", including a missing extra, becomes "C". For example, null or
        // "X" gives "C".
        if (invoiceType != "P") invoiceType = "C"
        // The personal option hides the tax row and switches the header hint. This is the same UI
        // that fillInvoiceInfo applies for "P".
        findViewById<TextView>(R.id.normal_type_text).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                findViewById<TextView>(R.id.special_type_text).isSelected = false
                findViewById<TextView>(R.id.normal_type_text).isSelected = true
                findViewById<LinearLayout>(R.id.invoice_tax_layout).visibility = View.GONE
                findViewById<View>(R.id.invoice_tax_split).visibility = View.GONE
                findViewById<EditText>(R.id.invoice_header_input).hint =
                        getString(R.string.invoice_header_self)
                invoiceType = "P"
            }
        })
        findViewById<TextView>(R.id.special_type_text).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                findViewById<TextView>(R.id.normal_type_text).isSelected = false
                findViewById<TextView>(R.id.special_type_text).isSelected = true
                findViewById<LinearLayout>(R.id.invoice_tax_layout).visibility = View.VISIBLE
                findViewById<View>(R.id.invoice_tax_split).visibility = View.VISIBLE
                findViewById<EditText>(R.id.invoice_header_input).hint =
                        getString(R.string.invoice_header_comp)
                invoiceType = "C"
            }
        })

        // Watchers are attached before fillInvoiceInfo runs, so its setText calls also pass
        // through them and the stored fields end up as trimmed text.
        findViewById<EditText>(R.id.invoice_name_input).addTextChangedListener(InvoiceFieldWatcher("name"))
        findViewById<EditText>(R.id.invoice_contact_input).addTextChangedListener(InvoiceFieldWatcher("mobile"))
        findViewById<EditText>(R.id.invoice_address_input).addTextChangedListener(InvoiceFieldWatcher("address"))
        findViewById<EditText>(R.id.invoice_header_input).addTextChangedListener(InvoiceFieldWatcher("head"))
        findViewById<EditText>(R.id.invoice_tag_input).addTextChangedListener(InvoiceFieldWatcher("tax"))

        btn_done.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val complete = isInputComplete()
                if (complete) {
                    need = true
                    this@GiftCardInvoiceActivity.onBackPressed()
                } else {
                    // The checks run in a fixed order: a missing header is reported first, then a
                    // missing tax code for company invoices. Anything else, such as an empty name
                    // or area, gets the generic delivery warning. For example, title "Acme", type
                    // "C", tax "123" and an empty name shows the generic warning.
                    when {
                        title.isNullOrEmpty() -> toast.show(R.string.invoice_no_header)
                        invoiceType == "C" -> when {
                            taxCode.isNullOrEmpty() -> toast.show(R.string.invoice_no_tax_code)
                            else -> toast.show(R.string.invoice_delivery_input_warning)
                        }
                        else -> toast.show(R.string.invoice_delivery_input_warning)
                    }
                }
            }
        })
        // These extras may be absent, leaving the fields null. isInputComplete treats null and
        // empty the same.
        invoiceName = intent.getStringExtra("invoice_name")
        invoiceAddress = intent.getStringExtra("invoice_address")
        invoiceTel = intent.getStringExtra("invoice_tel")
        district = intent.getStringExtra("district")
        city = intent.getStringExtra("city")
        province = intent.getStringExtra("province")
        title = intent.getStringExtra("title")
        taxCode = intent.getStringExtra("tax_code")
        fillInvoiceInfo()

        // Tapping the area row opens the picker, whose callback updates the label and the area
        // fields.
        findViewById<LinearLayout>(R.id.invoice_province_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                cityDialog.show()
            }
        })
    }

    // All delivery fields must be filled; company invoices also need a tax code
    private fun isInputComplete(): Boolean {
        // Values are trimmed by the watchers, so a field holding only spaces counts as empty.
        // District is not required, so "P" with name, phone, address, province, city and title
        // filled passes.
        if (invoiceName.isNullOrEmpty()
            || invoiceTel.isNullOrEmpty()
            || invoiceAddress.isNullOrEmpty()
            || city.isNullOrEmpty()
            || province.isNullOrEmpty()
            || title.isNullOrEmpty()
        ) {
            return false
        }
        // The tax code is checked only for company invoices. A "P" invoice with an empty tax code
        // still completes.
        if (invoiceType == "C") {
            if (taxCode.isNullOrEmpty()) {
                return false
            }
        }
        return true
    }

    // Copies the current field values into the form and sets the type selection to match
    // invoiceType. It is used once, after the intent extras are read.
    private fun fillInvoiceInfo() {
        findViewById<EditText>(R.id.invoice_name_input)?.setText(invoiceName)
        findViewById<EditText>(R.id.invoice_contact_input)?.setText(invoiceTel)
        // The area label is built from the stored names in province, city and district order, the
        // same format the picker callback uses.
        findViewById<TextView>(R.id.invoice_area_text)?.text = "$province $city $district"
        findViewById<EditText>(R.id.invoice_address_input)?.setText(invoiceAddress)
        findViewById<EditText>(R.id.invoice_tag_input)?.setText(taxCode)
        findViewById<EditText>(R.id.invoice_header_input)?.setText(title)
        // Lookups run only for non-null names, so a missing extra leaves the matching selection
        // null.
        selProv = province?.let { CityRepository.findProvince(this, it) }
        selCity = city?.let { CityRepository.getCity(this, it) }
        selDist = district?.let { CityRepository.findDistrict(this, it) }
        // Every type other than "P" falls through to the company layout with the tax row visible.
        if (invoiceType == "P") {
            findViewById<TextView>(R.id.special_type_text)?.isSelected = false
            findViewById<TextView>(R.id.normal_type_text)?.isSelected = false
            findViewById<TextView>(R.id.normal_type_text)?.isSelected = true
            findViewById<LinearLayout>(R.id.invoice_tax_layout)?.visibility = View.GONE
            findViewById<View>(R.id.invoice_tax_split)?.visibility = View.GONE
            findViewById<EditText>(R.id.invoice_header_input)?.hint =
                    getString(R.string.invoice_header_self)
        } else {
            findViewById<TextView>(R.id.special_type_text)?.isSelected = false
            findViewById<TextView>(R.id.normal_type_text)?.isSelected = false
            findViewById<TextView>(R.id.special_type_text)?.isSelected = true
            findViewById<LinearLayout>(R.id.invoice_tax_layout)?.visibility = View.VISIBLE
            findViewById<View>(R.id.invoice_tax_split)?.visibility = View.VISIBLE
            findViewById<EditText>(R.id.invoice_header_input)?.hint =
                    getString(R.string.invoice_header_comp)
        }
    }

    override fun onBackPressed() {
        // The extra keys match the ones onCreate reads. The caller can therefore pass a returned
        // result straight back in to prefill the form.
        if (need) {
            val intent = Intent()
            intent.putExtra("invoice_name", invoiceName)
            intent.putExtra("invoice_tel", invoiceTel)
            intent.putExtra("invoice_address", invoiceAddress)
            intent.putExtra("district", district)
            intent.putExtra("city", city)
            intent.putExtra("province", province)
            intent.putExtra("title", title)
            intent.putExtra("invoice_type", invoiceType)
            intent.putExtra("tax_code", taxCode)
            setResult(Activity.RESULT_OK, intent)
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        super.onBackPressed()
    }

    // One watcher class serves all five inputs. mType selects which field it writes, and an
    // unrecognised key changes nothing.
    private inner class InvoiceFieldWatcher constructor(private val mType: String) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        /**
         * Only onTextChanged does work. It stores the trimmed text on every keystroke, so the
         * fields always match what the user sees, minus leading and trailing spaces.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            when (mType) {
                "name" -> invoiceName = s.toString().trim()
                "mobile" -> invoiceTel = s.toString().trim()
                "address" -> invoiceAddress = s.toString().trim()
                "tax" -> taxCode = s.toString().trim()
                "head" -> title = s.toString().trim()
            }
        }
    }
}
