// Stand-in for Getui SDK's com.igexin.sdk.message.GTTransmitMessage: a pass-through message and its payload.
package com.igexin.sdk.message;

public class GTTransmitMessage extends GTNotificationMessage {
    private final byte[] payload;

    public GTTransmitMessage(String taskId, String messageId, byte[] payload) {
        super(taskId, messageId);
        this.payload = payload;
    }

    public byte[] getPayload() { return payload; }
}
