// Stand-in for youth banner's image loader under its obfuscated name (in no release): a(...) shows one image.
package com.youth.banner.b;

import android.content.Context;
import android.widget.ImageView;

public abstract class a_2 {
    public abstract void a(Context context, Object path, ImageView imageView);
}
