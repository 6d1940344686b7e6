// Stand-in for Tingyun's NBSGsonInstrumentation: hands each call through to Gson.
package com.networkbench.agent.impl.instrumentation;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class NBSGsonInstrumentation {
    public static String toJson(Gson gson, Object src) { return gson.toJson(src); }
    public static <T> T fromJson(Gson gson, JsonElement json, Class<T> type) { return gson.fromJson(json, type); }
}
