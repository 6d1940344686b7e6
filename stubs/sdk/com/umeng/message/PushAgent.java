// Stand-in for Umeng push SDK's com.umeng.message.PushAgent. No push server is reachable: register answers a
// device token made and kept on this device, aliases and the enabled switch are kept here, and a message reaches
// the app only through deliver(...) / clickNotification(...), which tests call to hand it to the app's handlers.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import com.umeng.message.entity.UMessage;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private UHandler messageHandler, notificationClickHandler;
    private boolean enabled = true;
    /** Aliases by type. */
    public final Map<String, String> aliases = new HashMap<>();

    private PushAgent(Context context) { this.context = context.getApplicationContext(); }

    /** Once made, the agent needs no context again: a null one gets the same agent. */
    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null || context != null && instance.context != context.getApplicationContext()) instance = new PushAgent(context);
        return instance;
    }

    private SharedPreferences prefs() { return context.getSharedPreferences("umeng_push_stand_in", Context.MODE_PRIVATE); }

    public void register(final IUmengRegisterCallback callback) {
        final String token = getRegistrationId();
        main.post(() -> callback.onSuccess(token));
    }

    public String getRegistrationId() {
        String token = prefs().getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs().edit().putString("device_token", token).apply();
        }
        return token;
    }

    public void enable(IUmengCallback callback) { enabled = true; if (callback != null) callback.onSuccess(); }
    public void disable(IUmengCallback callback) { enabled = false; if (callback != null) callback.onSuccess(); }
    public boolean isEnabled() { return enabled; }
    public void onAppStart() {}

    public void addAlias(String alias, String type, UTrack.ICallBack callback) {
        // Umeng binds an alias through its server and answers later; this stub only keeps it in
        // the map, one per type, and calls back with success before addAlias returns.
        aliases.put(type, alias);
        callback.onMessage(true, "");
    }

    public void deleteAlias(String alias, String type, UTrack.ICallBack callback) {
        boolean had = alias.equals(aliases.get(type));
        if (had) aliases.remove(type);
        callback.onMessage(had, had ? "" : "alias not found");
    }

    public void setMessageHandler(UHandler handler) { messageHandler = handler; }
    public UHandler getMessageHandler() { return messageHandler; }
    public void setNotificationClickHandler(UHandler handler) { notificationClickHandler = handler; }
    public UHandler getNotificationClickHandler() { return notificationClickHandler; }

    /** Hands an arrived message to the app's message handler (when push is enabled). */
    public static void deliver(Context context, UMessage msg) {
        PushAgent agent = getInstance(context);
        if (agent.enabled && agent.messageHandler != null) agent.messageHandler.handleMessage(context, msg);
    }

    /** Hands a clicked notification to the app's click handler. */
    public static void clickNotification(Context context, UMessage msg) {
        UHandler handler = getInstance(context).notificationClickHandler;
        (handler != null ? handler : new UmengNotificationClickHandler()).handleMessage(context, msg);
    }
}
