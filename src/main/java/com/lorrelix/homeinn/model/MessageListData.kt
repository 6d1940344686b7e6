package com.lorrelix.homeinn.model

import java.io.Serializable

class MessageListData : Serializable {
    var messages: Array<Message2>? = null

    class Message2 : Serializable {
        var content: String = ""
        var date: String = ""
        var title: String = ""
        var type: String = ""
    }
}
