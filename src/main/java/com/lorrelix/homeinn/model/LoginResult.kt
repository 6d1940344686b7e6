package com.lorrelix.homeinn.model

/** The login tag answered by the API as LoginData. */
typealias LoginResult = LoginData
