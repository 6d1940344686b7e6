// Stand-in for GrowingIO's Configuration (analytics setup): keeps nothing that matters.
package com.growingio.android.sdk.collection;

public class Configuration {
    public Configuration trackAllFragments() { return this; }
    public Configuration setDebugMode(boolean debug) { return this; }
    public Configuration setTestMode(boolean test) { return this; }
}
