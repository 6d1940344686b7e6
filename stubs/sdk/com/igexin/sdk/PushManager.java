// Stand-in for Getui SDK's com.igexin.sdk.PushManager. No Getui server is reachable: it keeps the app's intent
// service class and the feedback sent, and deliverTransmit / deliverNotificationClick (called by tests, or by the
// vendor-channel receivers here) hand a message to a new instance of the registered intent service.
package com.igexin.sdk;

import android.content.Context;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import java.util.ArrayList;
import java.util.List;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private Context context;
    private Class<? extends GTIntentService> intentService;
    /** Feedback sent, as "taskId/messageId/actionId". */
    public final List<String> feedback = new ArrayList<>();

    public static PushManager getInstance() { return INSTANCE; }

    /**
     * This stub ignores userServiceClass and starts no service, unlike Getui, which starts that
     * push service here.
     */
    public void initialize(Context context, Class<?> userServiceClass) { this.context = context.getApplicationContext(); }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> serviceClass) {
        this.context = context.getApplicationContext();
        intentService = serviceClass;
    }

    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        feedback.add(taskId + "/" + messageId + "/" + actionId);
        return true;
    }

    private GTIntentService service() throws Exception {
        if (intentService == null) throw new IllegalStateException("no push intent service registered");
        // This stub makes a bare instance that Android never starts, so onCreate does not run and
        // it has no base context, unlike Getui, whose services the system starts.
        return intentService.getDeclaredConstructor().newInstance();
    }

    /** Hands a pass-through message to the registered intent service's onReceiveMessageData. */
    public static void deliverTransmit(byte[] payload, String taskId, String messageId) throws Exception {
        INSTANCE.service().onReceiveMessageData(INSTANCE.context, new GTTransmitMessage(taskId, messageId, payload));
    }

    /** Hands a notification click to the registered intent service's onNotificationMessageClicked. */
    public static void deliverNotificationClick(String taskId, String messageId) throws Exception {
        INSTANCE.service().onNotificationMessageClicked(INSTANCE.context, new GTNotificationMessage(taskId, messageId));
    }
}
