/*
 * Holds a single compile-time constant, inlined into every caller that reads it.
 */
package com.lorrelix.homeinn.base.search

object SearchTypes {
    /** The search type a brand search starts with (ControlActivity's initial value). */
    const val defaultType = 4194560
}
