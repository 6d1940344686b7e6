/*
 * Shows the device's phone contacts as a letter-grouped list with a side index bar. onCreate wires
 * the views, then starts an asynchronous query on the contacts phone data. The query handler
 * copies each row into ContentValues, normalising the number, and hands the list to the adapter.
 * The adapter stores the rows, records where each section letter starts in the activity's
 * sectionPositions and sections, and draws a section header on the first row of each letter group.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.AsyncQueryHandler
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.view.ListSideBar
import java.util.regex.Pattern

class SysContactActivity : Activity() {
    private var adapter: ContactAdapter? = null

    /**
     * Section letters in list order, rebuilt by updateContacts.
     */
    var sections: Array<String>? = null

    /**
     * Maps a section letter to the list index where it was recorded by updateContacts.
     */
    var sectionPositions: HashMap<String, Int>? = null

    /**
     * Which stored key the section letter is read from; onCreate sets it from the SDK level before
     * the query starts.
     */
    private var labelColumn = "phonebook_label"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sys_contact)
        adapter = ContactAdapter(this)
        // Above SDK 18 the phonebook_label column is queried; otherwise sort_key doubles as the
        // label.
        if (Build.VERSION.SDK_INT > 18) {
            labelColumn = "phonebook_label"
        } else {
            labelColumn = "sort_key"
        }
        findViewById<View>(R.id.iv_back).setOnClickListener(ButtonClickListener(this))

        val conlist = findViewById(R.id.contact_list) as ListView
        conlist.adapter = adapter
        conlist.onItemClickListener = ContactItemClickListener(this)

        val listSideBar = findViewById(R.id.MyLetterListView01) as ListSideBar
        listSideBar.setSideTexts(resources.getStringArray(R.array.contact_sider))
        listSideBar.setOnTouchingLetterChangedListener(LetterChangeListener(this, conlist))

        // Runs after the adapter's init has already assigned a map, so this map is the one
        // updateContacts fills.
        sectionPositions = HashMap<String, Int>()

        val uri = Uri.parse("content://com.android.contacts/data/phones")
        val projection = if (Build.VERSION.SDK_INT > 18)
            // Column order here fixes the cursor indexes 1 to 4 read in onQueryComplete.
            arrayOf("_id", "display_name", "data1", "sort_key",
                    labelColumn)
        else
            arrayOf("_id", "display_name", "data1", "sort_key")


        // Token 0, no cookie and no selection; rows come back ordered by sort_key with localized
        // collation.
        ContactQueryHandler(contentResolver).startQuery(0, null, uri, projection, null, null, "sort_key "
                + "COLLATE LOCALIZED asc")
    }


    /**
     * Delivers the query result on the thread that created it, here the one running onCreate, so
     * the adapter can be updated directly.
     */
    private inner class ContactQueryHandler(cr: ContentResolver) : AsyncQueryHandler(cr) {

        override fun onQueryComplete(token: Int, cookie: Any?, cursor: Cursor?) {

            // An empty cursor is closed without touching the adapter, so the list stays as it was.
            if (cursor == null) return
            if (cursor.count > 0) {
                val list = ArrayList<ContentValues>()
                cursor.moveToFirst()
                for (i in 0.. cursor.count - 1) {
                    val cv = ContentValues()
                    cursor.moveToPosition(i)
                    val name = cursor.getString(1)
                    val number = cursor.getString(2)
                    val sortKey = cursor.getString(3)
                    // A leading "+86" is cut off and spaces removed, e.g. "+86 123 45" becomes
                    // "12345".
                    if (number.startsWith("+86")) {
                        cv.put(SysContactActivity.nameColumn,name)
                        cv.put(numberColumn, number.substring(3).replace(" ", ""))
                        cv.put(sortKeyColumn, sortKey)
                    } else {
                        cv.put(SysContactActivity.nameColumn, name)
                        cv.put(numberColumn, number.replace(" ", ""))
                        cv.put(sortKeyColumn, sortKey)
                    }
                    // On older SDKs labelColumn is "sort_key", so this writes the same value under
                    // the key already set above.
                    if (Build.VERSION.SDK_INT > 18) {
                        cv.put(labelColumn, cursor.getString(4))
                    } else {
                        cv.put(labelColumn, sortKey)
                    }
                    list.add(cv)
                }
                if (list.size > 0) {
                    adapter!!.updateContacts(list)
                }
            }
            cursor.close()
        }
    }

    /**
     * Holds the rows as ContentValues keyed by the companion column names.
     */
    inner class ContactAdapter(context: Context) : BaseAdapter() {
        private val inflater: LayoutInflater
        private var contacts: List<ContentValues> = ArrayList()

        // 返回调指定位置的数据对象
        override fun getItem(position: Int): Any {
            return getContact(position)
        }

        init {
            // Resets the activity's section state so sections starts as an empty array.
            this@SysContactActivity.sectionPositions = HashMap<String, Int>()
            val list = ArrayList<String>()
            sections = list.toTypedArray()
            inflater = LayoutInflater.from(context)
        }

        override fun getCount(): Int {
            return contacts.size
        }


        fun getContact(position: Int): ContentValues {
            return contacts[position]
        }


        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override
        fun getView(position: Int, v: View?, parent: ViewGroup): View {
            var lv = v
            if (lv == null) {
                lv = inflater.inflate(R.layout.item_sys_contact, null, false)!!
            }

            val entity = contacts[position]

            val mName = lv.findViewById(R.id.name) as TextView
            val mSectionLayout = lv.findViewById<View>(R.id.alpha_layout)
            val mSectionView = lv.findViewById(R.id.alpha) as TextView
            val mNumber = lv.findViewById(R.id.number) as TextView
            mName.setText(entity.getAsString(nameColumn))
            mNumber.setText(entity.getAsString(numberColumn))

            // The header shows only when this row's letter differs from the previous row's; the
            // first row is compared with " ", which getSectionLetter never returns, so it always
            // gets a header.
            val sectionLetter = getSectionLetter(contacts[position].getAsString(labelColumn))
            // 获取前一个item的分组字母
            val lastSectionLetter: String
            if (position - 1 >= 0) {
                lastSectionLetter = getSectionLetter(contacts[position - 1].getAsString(labelColumn))
            } else {
                lastSectionLetter = " "
            }

            if ((lastSectionLetter != sectionLetter)) {
                mSectionLayout.visibility = View.VISIBLE
                mSectionView.visibility = View.VISIBLE
                mSectionView.text = sectionLetter
            } else {

                mSectionLayout.visibility = View.GONE
                mSectionView.visibility = View.GONE
            }
            return lv
        }


        /**
         * Returns the upper-cased first non-blank character if it is an ASCII letter, otherwise
         * "#". Null or blank input gives "#"; " b" gives "B" and "3" gives "#".
         */
        private fun getSectionLetter(string: String?): String {
            if (string == null) {
                return "#"
            }
            val trimResult = string.trim { it <= ' ' }

            if (trimResult.length == 0) {
                return "#"
            }

            val resultStr = string.trim { it <= ' ' }.substring(0, 1)
            val ch = resultStr[0]   //获取所在组的标记字母
            val pattern = Pattern.compile("^[A-Za-z]+$")
            val matcher = pattern.matcher(ch + "")
            if (matcher.matches()) {
                return (ch + "").toUpperCase()
            } else {
                return "#"
            }

        }

        /**
         * Replaces the rows and rebuilds the section data before redrawing. Example: labels A, A,
         * B give sectionPositions {A=0, B=2} and sections [A, B]. A letter that reappears after a
         * different one overwrites its index with the later position and is listed twice in
         * sections.
         */
        fun updateContacts(list: List<ContentValues>) {

            this.contacts = list

            val sectionList = ArrayList<String>()

            if (list.size > 0) {
                for (i in 0..list.size - 1) {
                    val curStr = getSectionLetter(list[i].getAsString(labelColumn))
                    val previous: String
                    if (i - 1 >= 0) {
                        previous = getSectionLetter(list[i - 1].getAsString(labelColumn))
                    } else {
                        previous = " "
                    }
                    if ((previous != curStr)) {
                        // If sectionPositions is null, a NullPointerException is thrown and
                        // neither sections nor the list is refreshed.
                        if (null != sectionPositions) {
                            sectionPositions!!.put(getSectionLetter(list[i].getAsString(labelColumn)), i)
                            sectionList.add(getSectionLetter(list[i].getAsString(labelColumn)))
                        } else {
                            throw NullPointerException()
                        }
                    }
                }
            }

            // Assigned after the loop, so sections and the stored rows change together just before
            // notifyDataSetChanged.
            sections = sectionList.toTypedArray<String>()

            this.notifyDataSetChanged()
        }


    }


    /**
     * The analytics agent's onResume here and onPause below are called as a pair with the activity
     * lifecycle.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    companion object {
        /**
         * These names are the ContentValues keys written in onQueryComplete and read in getView.
         */
        var nameColumn = "name"
        var numberColumn = "number"
        private var sortKeyColumn = "sort_key"
    }


}
