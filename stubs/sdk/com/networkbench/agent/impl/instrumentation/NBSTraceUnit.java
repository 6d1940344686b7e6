// Stand-in for Tingyun's NBSTraceUnit: the type of the instrumented `_nbs_trace` fields.
package com.networkbench.agent.impl.instrumentation;

public class NBSTraceUnit {}
