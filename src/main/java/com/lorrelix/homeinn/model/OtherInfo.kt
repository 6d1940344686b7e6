package com.lorrelix.homeinn.model

/** The account counters answered by getUserNum, which the API declares as AccountInfo. */
typealias OtherInfo = AccountInfo
