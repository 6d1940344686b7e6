package com.lorrelix.homeinn.model

import java.io.Serializable

class MessageListData : Serializable {
    var messages: Array<Message2>? = null

    class Message2 : Serializable {
        var id: Int = 0
        var title: String = ""
        var content: String = ""
        var created_at: String = ""
        var date: String = ""
        var type: String = ""
    }
}
