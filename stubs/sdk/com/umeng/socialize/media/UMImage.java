// Stand-in for Umeng share SDK's com.umeng.socialize.media.UMImage: an image from a file, resource, URL or bitmap.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;
import java.io.File;

public class UMImage extends BaseMediaObject {
    private Object source;

    public UMImage(Context context, File file) { source = file; }
    public UMImage(Context context, int resId) { source = resId; }
    public UMImage(Context context, String url) { source = url; mUrl = url; }
    public UMImage(Context context, Bitmap bitmap) { source = bitmap; }

    public Object getSource() { return source; }
}
