/*
 * Holds one review with its hotel, stay dates, order numbers, grade and text, all as strings.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class CommentItem : Serializable {
    var address: String = ""
    var arr_date: String = ""
    var booking_no: String = ""
    var content: String = ""
    var created_at: String = ""
    var dep_date: String = ""
    var grade: String = ""
    var hotel_code: String = ""
    var hotel_name: String = ""
    var order_no: String = ""
}
