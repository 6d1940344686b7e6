package com.lorrelix.homeinn.model

/** The signed-in user: the API answers user info as UserInfo, callers name it User. */
typealias User = UserInfo
