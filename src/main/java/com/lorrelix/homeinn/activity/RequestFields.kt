/*
 * Extension helpers for reading the form fields of an OkHttp request after it has been sent.
 */
package com.lorrelix.homeinn.activity

import okhttp3.FormBody
import okhttp3.Request

// LoginActivity reads back a form field of the request it sent, under short OkHttp names:
// Request.e() is its form body and a(key) that field's value.
internal fun Request.e(): FormBody? = body() as? FormBody

/**
 * Scans the fields in order and returns the value of the first matching name, or null when none
 * matches.
 */
internal fun FormBody.a(key: String): String? = (0 until size()).firstOrNull { name(it) == key }?.let { value(it) }
