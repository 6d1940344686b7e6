/*
 * Reads the outcome of the Alipay sign-in from its raw key–value map, splitting the "result" text
 * into pairs separated by "&".
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class AuthResult(rawResult: Map<String, String>, removeBrackets: Boolean) : Serializable {
    /** Outcome of the Alipay sign-in: its status and the "user_id" pair of its "result" text. */
    var resultStatus: String = rawResult["resultStatus"] ?: ""
    var userID: String = ""

    init {
        // A missing "result" key splits an empty string, which leaves userID empty. If several
        // user_id pairs appear, the last one wins. For example, the result text user_id="208" with
        // removeBrackets set gives 208.
        for (pair in (rawResult["result"] ?: "").split("&")) {
            if (pair.startsWith("user_id=")) {
                // Only the text before the first "=" is dropped, so a value that itself contains
                // "=" is kept whole.
                val value = pair.substringAfter("=")
                userID = if (removeBrackets) value.removeSurrounding("\"") else value
            }
        }
    }
}
