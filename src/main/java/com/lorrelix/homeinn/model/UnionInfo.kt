/*
 * Holds the uns array of UnionCardInfo, which starts empty rather than null.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class UnionInfo : Serializable {
    var uns: Array<UnionCardInfo> = arrayOf()
}
