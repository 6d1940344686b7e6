/*
 * One entry of the activities list; its code is what opens the entry's detail page.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class ActItem : Serializable {
    var code: String = ""
    var detail_image: String = ""
    var end_date: String = ""
    var start_date: String = ""
    var title: String = ""
}
