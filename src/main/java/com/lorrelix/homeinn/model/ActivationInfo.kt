package com.lorrelix.homeinn.model

/** The activation answer, which the API declares as Activation. */
typealias ActivationInfo = Activation
