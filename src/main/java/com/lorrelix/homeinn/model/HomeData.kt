/*
 * Holds the Property tab data: a gift card activity, the "more" entries and two recommendation
 * lists.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class HomeData : Serializable {
    var gift_card_activity: GiftCardActivity? = null
    var more: Array<MoreItem> = arrayOf()
    var rec: Array<Recommendation> = arrayOf()
    /**
     * rec and rec_acts share the Recommendation type, and each defaults to an empty array.
     */
    var rec_acts: Array<Recommendation> = arrayOf()

    /**
     * Every parameter has a default, so it can be built with no arguments.
     */
    class GiftCardActivity(var image: String = "", var title: String = "", var android_url: String = "") : Serializable

    /** An entry of the Property tab's "more" list (title or name, desc, image or icon, android_url, redirect_type). */
    open class MoreItem : Serializable {
        var title: String = ""
        var name: String = ""
        var desc: String = ""
        var image: String = ""
        var icon: String = ""
        var android_url: String = ""
        var redirect_type: String = ""
    }

    /**
     * Extends MoreItem, so recommendations carry the same fields as "more" entries plus
     * display_type and type_number.
     */
    class Recommendation : MoreItem() {
        var display_type: String = ""
        var type_number: String = ""
    }
}
