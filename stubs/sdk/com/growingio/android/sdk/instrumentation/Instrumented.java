// Stand-in for GrowingIO's marker annotation on instrumented click handlers: carries nothing.
package com.growingio.android.sdk.instrumentation;

public @interface Instrumented {}
