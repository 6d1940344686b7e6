// Stand-in for Getui SDK's com.igexin.sdk.message.GTNotificationMessage: a notification message's ids.
package com.igexin.sdk.message;

public class GTNotificationMessage {
    private final String taskId, messageId;

    public GTNotificationMessage(String taskId, String messageId) {
        this.taskId = taskId;
        this.messageId = messageId;
    }

    public String getTaskId() { return taskId; }
    public String getMessageId() { return messageId; }

    @Override public String toString() { return getClass().getSimpleName() + "{taskId=" + taskId + ", messageId=" + messageId + "}"; }
}
