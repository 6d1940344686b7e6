/*
 * Holds a member's profile, level, growth, points and balances, plus an auth token and link; User
 * and UserInfo2 are aliases of this class.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class UserInfo : Serializable {
    var account_desc: String = ""
    var account_level: Int = 0
    var android_url: String = ""
    var auth_token: String = ""
    var b_points: Int = 0
    /**
     * balance is a Double while new_balance is a String, so the two are read differently.
     */
    var balance: Double = 0.0
    var btn_text: String = ""
    var card_code: String = ""
    var card_level: Int = 0
    var carbon_points: Int = 0
    var code: String = ""
    var ctf_code: String = ""
    var desc: String = ""
    var down_expire_date: String = ""
    /**
     * email and phone are the only nullable fields; all other Strings start as empty text.
     */
    var email: String? = null
    var level_up_growth_value: Int = 0
    var name: String = ""
    var new_balance: String = ""
    var next_account_desc: String = ""
    var next_level_nights: String = ""
    var phone: String? = null
    var points: Int = 0
    var tags: String = ""
    var title: String = ""
    var user_markers: String = ""
}
