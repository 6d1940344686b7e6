/*
 * Holds one dated points entry with a title; ScoreRecord has identical fields.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class PointDetail : Serializable {
    var date: String = ""
    var points: Int = 0
    var title: String = ""
}
