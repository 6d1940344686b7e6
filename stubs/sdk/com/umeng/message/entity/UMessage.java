// Stand-in for Umeng push SDK's com.umeng.message.entity.UMessage: a push message read from its JSON
// ({"msg_id", "display_type", "body": {"title", "text", "custom", "after_open", ...}, "extra": {...}}).
package com.umeng.message.entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

public class UMessage {
    public String msg_id, display_type, title, text, custom, after_open, url, activity;
    public Map<String, String> extra = new HashMap<>();
    private final JSONObject raw;

    public UMessage(JSONObject json) {
        raw = json;
        msg_id = json.optString("msg_id");
        display_type = json.optString("display_type");
        JSONObject body = json.optJSONObject("body");
        if (body != null) {
            title = body.optString("title");
            text = body.optString("text");
            custom = body.optString("custom");
            after_open = body.optString("after_open");
            url = body.optString("url");
            activity = body.optString("activity");
        }
        JSONObject ex = json.optJSONObject("extra");
        if (ex != null) {
            for (Iterator<String> keys = ex.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, ex.optString(key));
            }
        }
    }

    public JSONObject getRaw() { return raw; }
}
