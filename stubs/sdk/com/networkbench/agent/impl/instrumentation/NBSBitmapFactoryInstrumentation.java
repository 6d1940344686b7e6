// Stand-in for Tingyun's NBSBitmapFactoryInstrumentation: hands the call through to BitmapFactory.
package com.networkbench.agent.impl.instrumentation;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class NBSBitmapFactoryInstrumentation {
    public static Bitmap decodeResource(Resources resources, int id) { return BitmapFactory.decodeResource(resources, id); }
}
