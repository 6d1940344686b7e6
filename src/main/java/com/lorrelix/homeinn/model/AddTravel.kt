/*
 * Holds trip schedules, each a name and a date string; the array is null when the answer leaves it
 * out.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class AddTravel : Serializable {
    var schedules: Array<Schedule>? = null

    class Schedule : Serializable {
        var name: String = ""
        var trip_date: String = ""
    }
}
