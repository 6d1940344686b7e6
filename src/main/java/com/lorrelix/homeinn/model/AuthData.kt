package com.lorrelix.homeinn.model

/** The sign-up answer: the same user info (with its auth_token) that the sign-in screens read as UserInfo. */
typealias AuthData = UserInfo
