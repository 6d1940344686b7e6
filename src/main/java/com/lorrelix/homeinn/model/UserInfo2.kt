package com.lorrelix.homeinn.model

/** The user answered by the code sign-in: the API answers UserInfo, callers name it UserInfo2. */
typealias UserInfo2 = UserInfo
