// Stand-in for GrowingIO (analytics): events and user ids go nowhere.
package com.growingio.android.sdk.collection;

import android.app.Application;
import org.json.JSONObject;

public class GrowingIO {
    private static final GrowingIO INSTANCE = new GrowingIO();

    /**
     * Both arguments are ignored, unlike GrowingIO, which starts collecting for the application
     * here.
     */
    public static GrowingIO startWithConfiguration(Application application, Configuration configuration) { return INSTANCE; }
    public static GrowingIO getInstance() { return INSTANCE; }

    public GrowingIO track(String event) { return this; }
    public GrowingIO track(String event, JSONObject variables) { return this; }
    public GrowingIO setUserId(String userId) { return this; }
    public GrowingIO clearUserId() { return this; }
}
