package com.lorrelix.homeinn.model

/** A comment: the API answers a user's comments as CommentItem. */
typealias HotelComment = CommentItem
