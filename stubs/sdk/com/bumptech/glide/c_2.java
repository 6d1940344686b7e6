// Stand-in for an obfuscated Glide entry name (in no release): a(host) = Glide.with(host);
// f() asks for a Bitmap, g() for an animated GIF; both hand on to Glide.
package com.bumptech.glide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import com.bumptech.glide.load.resource.gif.GifDrawable;

public class c_2 {
    private final RequestManager manager;

    private c_2(RequestManager manager) { this.manager = manager; }

    public static c_2 a(Activity activity) { return new c_2(Glide.with(activity)); }
    public static c_2 a(Fragment fragment) { return new c_2(Glide.with(fragment)); }

    public Request<Bitmap> f() { return new Request<>(manager.asBitmap()); }
    public Request<GifDrawable> g() { return new Request<>(manager.asGif()); }
}
