package com.lorrelix.homeinn.model

/** A banner: the welcome dialog shows banners as BusService. */
typealias Banner = BusService
