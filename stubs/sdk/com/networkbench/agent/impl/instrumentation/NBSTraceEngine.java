// Stand-in for Tingyun's NBSTraceEngine (APM tracing): traces nothing.
package com.networkbench.agent.impl.instrumentation;

public class NBSTraceEngine {
    public static void startTracing(String name) {}
    public static void startTracingInFragment(String name) {}
}
