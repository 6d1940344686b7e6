/*
 * Holds a feedback topic with its id, title and advice items; the item array is null when absent.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Feedback : Serializable {
    var advice_items: Array<FeedbackItem>? = null
    var id: Int = 0
    var title: String = ""

    class FeedbackItem : Serializable {
        var id: Int = 0
        var title: String = ""
    }
}
