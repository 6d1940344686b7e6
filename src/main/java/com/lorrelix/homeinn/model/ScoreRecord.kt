/*
 * Holds one dated points entry with a title, the same fields as PointDetail.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class ScoreRecord : Serializable {
    var date: String = ""
    var points: Int = 0
    var title: String = ""
}
