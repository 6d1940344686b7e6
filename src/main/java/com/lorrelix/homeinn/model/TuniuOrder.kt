package com.lorrelix.homeinn.model

/** A travel order: the API answers these as Order. */
typealias TuniuOrder = Order
