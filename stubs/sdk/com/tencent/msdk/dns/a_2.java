// Stand-in for the obfuscated config class of Tencent's HTTPDNS SDK; a_3 is its builder. Holds what the app sets, nothing more.
package com.tencent.msdk.dns;

public class a_2 {
    public int logLevel;
    public String appId;
    public String dnsId;
    public String dnsKey;
    public int timeoutMills;

    public static class a_3 {
        private final a_2 config = new a_2();
        public a_3 a(int logLevel) { config.logLevel = logLevel; return this; }
        public a_3 a(String appId) { config.appId = appId; return this; }
        public a_3 a() { return this; }
        public a_3 b(String dnsId) { config.dnsId = dnsId; return this; }
        public a_3 c(String dnsKey) { config.dnsKey = dnsKey; return this; }
        public a_3 b(int timeoutMills) { config.timeoutMills = timeoutMills; return this; }
        public a_2 d() { return config; }
    }
}
