// Stand-in for Tingyun's NBSJSONObjectInstrumentation: hands each call through to org.json.
package com.networkbench.agent.impl.instrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class NBSJSONObjectInstrumentation {
    public static JSONObject init(String json) throws JSONException { return new JSONObject(json); }
    public static String toString(JSONObject object, int indent) throws JSONException { return object.toString(indent); }
}
