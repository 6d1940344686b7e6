// Stand-in for Shumei's SmAntiFraud (device fingerprint): keeps the options, reports no device id.
package com.ishumei.smantifraud;

import android.content.Context;

public class SmAntiFraud {
    public static class SmOption {
        private String organization;
        private String channel;
        public String getOrganization() { return organization; }
        public void setOrganization(String organization) { this.organization = organization; }
        public String getChannel() { return channel; }
        public void setChannel(String channel) { this.channel = channel; }
    }

    /**
     * This stub does nothing here, unlike Shumei's SDK, which starts collecting the device
     * fingerprint.
     */
    public static void create(Context context, SmOption option) {}

    public static String getDeviceId() { return null; }
}
