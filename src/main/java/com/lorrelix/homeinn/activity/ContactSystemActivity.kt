/*
 * Lets the user pick one phone number from the device address book and hands its name and number
 * back to the calling activity. onCreate checks the READ_CONTACTS permission. If it is granted,
 * loadFestivalProgress wires up the list and the letter side bar and starts an asynchronous query
 * on phone data rows. ContactQueryHandler turns the cursor into ContentValues and passes them to
 * ContactAdapter, which fills the shared letterPositions map that the side bar reads to jump. If
 * the permission is missing, a dialog requests it with code 693, and onRequestPermissionsResult
 * then starts the load.
 */
package com.lorrelix.homeinn.activity

import android.Manifest
import android.app.Activity
import android.content.AsyncQueryHandler
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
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
import com.lorrelix.homeinn.dialog.HomeInnToastDialog
import com.lorrelix.homeinn.dialog.PermissionDialog
import com.lorrelix.homeinn.view.ListSideBar

import java.util.Arrays
import java.util.regex.Pattern

class ContactSystemActivity : BaseActivity() {

    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    private var adapter: ContactAdapter? = null
    /**
     * Maps a section letter to the list position where that section starts. setContacts writes it
     * and the side bar listener reads it. It stays null until the adapter's init or
     * loadFestivalProgress assigns it.
     */
    private var letterPositions: HashMap<String, Int>? = null
    /**
     * Section letters in order of first appearance, rebuilt on each setContacts call.
     */
    private var sections: Array<String>? = null
    private var userApiService: UserAPIService? = null
    private lateinit var dataManager: DataManager
    private var toastDialog: HomeInnToastDialog? = null
    /**
     * Serves both as a projected column name and as the ContentValues key for each contact's
     * phonebook label; section letters come from this value, not from sort_key.
     */
    private var BOOK_LABEL = "phonebook_label"

    private val logTag: String = "ContactSystemActivity"

    /**
     * dataManager has to exist before ApiFactory.create because it is passed in. Contacts load
     * here only when the permission is already held; otherwise loading waits for the permission
     * callback.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this::class.java.name)
        super.onCreate(savedInstanceState)
        dataManager = DataManager(this)
        userApiService = ApiFactory.create(UserAPIService::class.java, dataManager)

        toastDialog = HomeInnToastDialog(this)

        setContentView(R.layout.activity_sys_contact)
        if (setupToolbar()) {
            loadFestivalProgress()
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * The query is asynchronous, so the list stays empty until onQueryComplete calls setContacts
     * on the adapter created here.
     */
    private fun loadFestivalProgress() {
        adapter = ContactAdapter(this)
        BOOK_LABEL = "phonebook_label"
        val contactList = findViewById<ListView>(R.id.contact_list)
        contactList.adapter = adapter
        listView@ contactList.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this)
                VdsAgent.onItemClick(this, parent, view, position, id)
                // The result is set before finish() so the caller receives the "name" and "phone"
                // extras. The position indexes the adapter's contact list directly.
                this@ContactSystemActivity.setResult(Activity.RESULT_OK,
                        Intent().putExtra("name", adapter!!.getContact(position).getAsString(nameColumn))
                                .putExtra("phone", adapter!!.getContact(position).getAsString(numberColumn)))
                finish()
                NBSActionInstrumentation.onItemClickExit()
            }
        })
        val listSideBar = findViewById<ListSideBar>(R.id.MyLetterListView01)
        listSideBar.setSideTexts(resources.getStringArray(R.array.contact_sider))
        listSideBar.setOnTouchingLetterChangedListener(object : ListSideBar.OnTouchingLetterChangedListener {
            override fun onTouchingLetterChanged(s: String?) {
                // A letter with no contacts has no map entry and is ignored; touching "Q" with no
                // Q section leaves the list where it is.
                if (letterPositions!![s] != null) {
                    val position = letterPositions!![s]
                    contactList.setSelection(position!!)
                }
            }
        })
        // Resets the map after the adapter's init has already reset it, so only positions from the
        // coming query remain.
        letterPositions = HashMap()
        // This URI returns one row per phone number, so a contact with two numbers appears twice
        // in the list.
        val uri: Uri = Uri.parse("content://com.android.contacts/data/phones")
        // The order matters: onQueryComplete reads columns by index, where 1 is the name, 2 the
        // number, 3 sort_key and 4 the label. Reordering this array shifts every field.
        val projection = arrayOf(ContactsContract.RawContacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                "sort_key",
                BOOK_LABEL)
        val queryHandler = ContactQueryHandler(contentResolver)
        // The token and cookie are not read in onQueryComplete. Rows are sorted by sort_key using
        // localized collation.
        queryHandler.startQuery(0, null, uri, projection, null, null, "sort_key COLLATE LOCALIZED asc")
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it shows a dialog and
     * returns false, and onCreate then skips loading.
     */
    private fun setupToolbar(): Boolean {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true
        }

        // Both branches build the same dialog. Whichever branch runs, its request button asks for
        // the permission with code 693, which onRequestPermissionsResult matches.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
            val dialog = PermissionDialog(this)
            dialog.cancelOutside(true)
            dialog.setTitles(R.string.label_permission_read_contacts_title)
            dialog.setContent(R.string.label_permission_read_contacts_rationale)
            dialog.setFirstButton(R.string.label_request_permission, object : View.OnClickListener {
                override fun onClick(v: View?) {
                    NBSActionInstrumentation.onClickEventEnter(v, this)
                    VdsAgent.onClick(this, v)
                    ActivityCompat.requestPermissions(this@ContactSystemActivity,
                            arrayOf(Manifest.permission.READ_CONTACTS),
                            693)
                    NBSActionInstrumentation.onClickEventExit()
                }
            })
            dialog.setSecondButton(R.string.label_request_permission_cancel, object : View.OnClickListener {
                override fun onClick(v: View?) {
                    NBSActionInstrumentation.onClickEventEnter(v, this)
                    VdsAgent.onClick(this, v)
                    // Cancelling only closes the dialog; nothing is loaded, so the list stays
                    // empty.
                    dialog.dismiss()
                    NBSActionInstrumentation.onClickEventExit()
                }
            })
            dialog.show()
            VdsAgent.showDialog(dialog)
        } else {
            val dialog = PermissionDialog(this)
            dialog.cancelOutside(true)
            dialog.setTitles(R.string.label_permission_read_contacts_title)
            dialog.setContent(R.string.label_permission_read_contacts_rationale)
            dialog.setFirstButton(R.string.label_request_permission, object : View.OnClickListener {
                override fun onClick(v: View?) {
                    NBSActionInstrumentation.onClickEventEnter(v, this)
                    VdsAgent.onClick(this, v)
                    ActivityCompat.requestPermissions(this@ContactSystemActivity,
                            arrayOf(Manifest.permission.READ_CONTACTS),
                            693)
                    NBSActionInstrumentation.onClickEventExit()
                }
            })
            dialog.setSecondButton(R.string.label_request_permission_cancel, object : View.OnClickListener {
                override fun onClick(v: View?) {
                    NBSActionInstrumentation.onClickEventEnter(v, this)
                    VdsAgent.onClick(this, v)
                    dialog.dismiss()
                    NBSActionInstrumentation.onClickEventExit()
                }
            })
            dialog.show()
            VdsAgent.showDialog(dialog)
        }

        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // grantResults is only logged and not checked before loading begins.
        if (requestCode == 693) {
            Log.d(logTag, "permissions > " + Arrays.toString(permissions) + " , grantResults > " + Arrays.toString(grantResults))
            loadFestivalProgress()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Adapts the ContentValues list for the ListView. Its init resets the outer letterPositions
     * and sections, so creating an adapter clears any earlier side bar positions.
     */
    private inner class ContactAdapter(context: Context) : BaseAdapter() {
        private val inflater: LayoutInflater

        /**
         * Empty until setContacts replaces it with the query results.
         */
        private var contacts: List<ContentValues>? = null

        init {
            inflater = LayoutInflater.from(context)
            contacts = ArrayList()
            letterPositions = HashMap()
            sections = ArrayList<String>().toTypedArray()

        }

        override fun getCount(): Int {
            return contacts!!.size
        }

        override fun getItem(position: Int): Any {
            return getContact(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        fun getContact(position: Int): ContentValues {
            return contacts!![position]
        }

        // Records the first position of every section letter for the side bar
        fun setContacts(list: List<ContentValues>) {
            this.contacts = list
            val sectionList = ArrayList<String>()
            // Position 0 is compared with " ", which getSectionLetter never returns, so the first
            // item always starts a section. Labels A, A, B give A at 0 and B at 2.
            if (list.isNotEmpty()) {
                for (i in list.indices) {
                    val sortKey = getSectionLetter(list[i].getAsString(BOOK_LABEL))
                    val preSectionKey = if (i - 1 >= 0) getSectionLetter(list[i - 1].getAsString(BOOK_LABEL)) else " "
                    if (preSectionKey != sortKey) {
                        val sectionKey = getSectionLetter(list[i].getAsString(BOOK_LABEL))
                        // If one letter appears in two separate runs, the later run overwrites the
                        // earlier position in the map.
                        letterPositions!![sectionKey] = i
                        sectionList.add(sectionKey)
                    }
                }
            }

            sections = sectionList.toTypedArray()
            // Triggers getView for the visible rows so that headers and data refresh.
            notifyDataSetChanged()
        }

        /**
         * Shows a letter header only when a row's letter differs from the previous row's, which is
         * the same rule setContacts uses. Headers therefore line up with the positions the side
         * bar jumps to.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            // A recycled row is reused; only new rows are inflated, and with no parent.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_sys_contact, null, false)
            }

            val contact = contacts!![position]

            val tvName = convertView!!.findViewById<TextView>(R.id.name)
            val aphaLayout = convertView.findViewById<View>(R.id.alpha_layout)
            val tvAlpha = convertView.findViewById<TextView>(R.id.alpha)
            val tvNumber = convertView.findViewById<TextView>(R.id.number)

            tvName.text = contact.getAsString(nameColumn)
            tvNumber.text = contact.getAsString(numberColumn)

            val sortKey = getSectionLetter(contacts!![position].getAsString(BOOK_LABEL))
            val prevSortKey = if (position - 1 >= 0) getSectionLetter(contacts!![position - 1].getAsString(BOOK_LABEL)) else " "
            // For rows labelled A, B, B, positions 0 and 1 show the headers "A" and "B" and
            // position 2 hides its header.
            if (prevSortKey != sortKey) {
                aphaLayout.visibility = View.VISIBLE
                VdsAgent.onSetViewVisibility(aphaLayout, View.VISIBLE)
                tvAlpha.visibility = View.VISIBLE
                VdsAgent.onSetViewVisibility(tvAlpha, View.VISIBLE)
                tvAlpha.text = sortKey
            } else {
                aphaLayout.visibility = View.GONE
                VdsAgent.onSetViewVisibility(aphaLayout, View.GONE)
                tvAlpha.visibility = View.GONE
                VdsAgent.onSetViewVisibility(tvAlpha, View.GONE)
            }

            return convertView
        }

        // Upper-case first letter of the label, or "#" when it is not a Latin letter
        private fun getSectionLetter(sortKeyString: String?): String {
            var sortKey = "#"
            if (sortKeyString == null) {
                return sortKey
            }
            // Strips leading and trailing characters up to and including space, then tests only
            // the first character. " b" gives "B", a non-Latin first character gives "#", and null
            // or blank input also gives "#".
            val word = sortKeyString.trim { it <= ' ' }
            if (word.isEmpty()) {
                return sortKey
            }
            word.substring(0, 1).toCharArray()[0].let {
                val firstStr = "" + it
                if (Pattern.compile("^[A-Za-z]+$").matcher(firstStr).matches()) {
                    sortKey = (it + "").toUpperCase()
                }
            }
            return sortKey
        }
    }

    /**
     * Keys into each contact's ContentValues, shared by the query handler, the adapter and the
     * click listener.
     */
    companion object {
        private var nameColumn = "name"
        private var numberColumn = "number"
        private var sortKeyColumn = "sort_key"
    }

    /**
     * AsyncQueryHandler runs the query on a worker thread and calls onQueryComplete on the thread
     * that created the handler. Here that is the UI thread, so the adapter is updated directly.
     */
    private inner class ContactQueryHandler(cr: ContentResolver) : AsyncQueryHandler(cr) {
        override fun onQueryComplete(token: Int, cookie: Any?, cursor: Cursor?) {
            // A null or empty cursor leaves the adapter unchanged; the cursor is closed in every
            // case.
            if (cursor != null && cursor.count > 0) {
                val contacts = ArrayList<ContentValues>()
                cursor.moveToFirst()
                for (index in 0 until cursor.count) {
                    val contact = ContentValues()
                    cursor.moveToPosition(index)
                    val name = cursor.getString(1)
                    val number = cursor.getString(2)
                    val sortKey = cursor.getString(3)
                    // A "+86" prefix is cut off before spaces are removed, so "+86 12 34" becomes
                    // "1234". Other numbers only lose their spaces.
                    if (number.startsWith("+86")) {//中国
                        contact.put(nameColumn, name)
                        contact.put(numberColumn, number.substring(3).replace(" ".toRegex(), ""))
                        contact.put(sortKeyColumn, sortKey)
                    } else {//海外
                        contact.put(nameColumn, name)
                        contact.put(numberColumn, number.replace(" ".toRegex(), ""))
                        contact.put(sortKeyColumn, sortKey)
                    }
                    // Stored under the same string used as the projected column name, which the
                    // adapter reads back for section letters.
                    contact.put(BOOK_LABEL, cursor.getString(4))
                    contacts.add(contact)
                }
                if (contacts.size > 0) {
                    adapter!!.setContacts(contacts)
                }
            }
            cursor?.close()

        }
    }


    /**
     * These lifecycle overrides wrap the super call: each begin hook runs before super and each
     * end hook runs after it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this::class.java.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this::class.java.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this::class.java.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this::class.java.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    /**
     * The stopped state is reported before super.onStop, with no end hook afterwards.
     */
    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this::class.java.name)
        super.onStop()
    }

}
