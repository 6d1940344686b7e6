/*
 * Has no properties itself; only the nested ScoreOption pairs an Int price with a score.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class ScoreInfo : Serializable {

    class ScoreOption : Serializable {
        var price: Int = 0
        var score: Int = 0
    }
}
